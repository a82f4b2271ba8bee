/*
 * Stores a songbook in SQLite: songs with composer, style and time-signature rows that are looked
 * up or created on demand, image blobs, playlists ordered through a relation table, and links.
 * Writes go through insert, update and delete, which take the static fileLock and then tell
 * BackupManager the data changed. Reads take the same lock only while the query is issued. Songs
 * are read back through wide joined cursors, and the get helpers pick columns out of them with
 * fallback defaults. On first creation the constructor overwrites the fresh empty file with a
 * zipped database from the app assets, and static methods copy that zip format in and out for
 * backup and reset; a playlist id of null, 0 or -1 means the all-songs list.
 */
package com.calrania.fakebook.android;

import android.app.SearchManager;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import com.calrania.fakebook.android.utils.Image;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Instances and the static file-copy methods all serialize on the static fileLock, so one monitor
 * guards every open of the database file and every overwrite of it.
 */
public class Database extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "fakebook";
	private static final String EMPTY_DATABASE_NAME = "fakebook_empty";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on older files; each step there is keyed
	 * to an old version below this number, so a new schema step needs a matching bump here.
	 */
	private static final int DATABASE_VERSION = 33;

	private final Context mContext;
	private final BackupManager mBackupManager;
	/**
	 * Set by onCreate or onUpgrade during the first check() in the constructor and read right
	 * after it; the constructor resets it to DATABASE_OK at its end and is the only reader.
	 */
	private int mState = DATABASE_OK;

	private static final int DATABASE_OK = 0;
	private static final int DATABASE_UPGRADE = 1;
	private static final int DATABASE_CREATE = 2;

	/**
	 * Byte cap passed to Image.compressToByteArray when an annotation bitmap is stored; byte
	 * arrays given to addBlob(byte[], int) are stored at whatever size they have.
	 */
	public static final int MAX_BLOB_SIZE = 2000000;

	private static final String PLAYLIST_ID = "playlist_id";
	private static final String SONG_ID = "song_id";
	private static final String SONG_TITLE = "song_title";
	private static final String COMPOSER_ID = "composer_id";
	private static final String STYLE_ID = "style_id";
	private static final String KEY = "key";
	private static final String TRANSPOSE = "transpose";
	private static final String TEMPO = "tempo";
	private static final String ORIGINAL_TEMPO = "original_tempo";
	private static final String SIGNATURE_ID = "signature_id";
	private static final String CHORDS = "chords";
	private static final String LYRICS = "lyrics";
	private static final String BLOB_ID = "blob_id";
	private static final String BLOB_ROTATION = "blob_rotation";
	private static final String ANNOTATION_ID = "annotation_id";
	private static final String SONG_COMMENT = "song_comment";
	private static final String SONG_SOURCE = "song_source";
	private static final String PLAYLIST_TITLE = "playlist_title";
	private static final String PLAYLIST_COMMENT = "playlist_comment";
	private static final String PLAYLIST_SOURCE = "playlist_source";
	private static final String LINK_URL = "link_url";
	private static final String LINK_NAME = "link_name";
	private static final String LINK_COMMENT = "link_comment";
	private static final String LINK_SOURCE = "link_source";
	/**
	 * Column name for a song's position within a playlist; order_nr keeps it apart from the SQL
	 * keyword ORDER.
	 */
	private static final String ORDER = "order_nr";
	/**
	 * Android cursor adapters need a column named _id, which is why the song queries alias their
	 * song id AS _id.
	 */
	private static final String ID = "_id";
	private static final String LAST_NAME = "last_name";
	private static final String FIRST_NAME = "first_name";
	private static final String FULL_NAME = "full_name";
	private static final String AKA = "aka";
	private static final String NUMERATOR = "numerator";
	private static final String DENOMINATOR = "denominator";
	private static final String STYLE = "style";
	private static final String BLOB_TYPE = "blob_type";
	private static final String DATA = "data";

	private static final String PLAYLIST_TABLE_NAME = "playlists";
	private static final String PLAYLIST_TABLE_CREATE = "CREATE TABLE "
			+ PLAYLIST_TABLE_NAME + " (" 
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ PLAYLIST_TITLE + " TEXT NOT NULL, " 
			+ PLAYLIST_COMMENT + " TEXT, " 
			+ PLAYLIST_SOURCE + " TEXT);";

	private static final String PLAYLIST_SONG_TABLE_NAME = "playlist_song_relations";
	/**
	 * Has no key of its own: a row is told apart only by playlist, song and order number together,
	 * so the same song may sit in one playlist more than once at different positions.
	 */
	private static final String PLAYLIST_SONG_TABLE_CREATE = "CREATE TABLE "
			+ PLAYLIST_SONG_TABLE_NAME + " (" 
			+ PLAYLIST_ID + " INTEGER NOT NULL, " 
			+ SONG_ID + " INTEGER NOT NULL, "
			+ ORDER + " INTEGER NOT NULL);";

	private static final String SONG_TABLE_NAME = "songs";
	/**
	 * Composer, style, signature, image and annotation are stored as ids into their own tables;
	 * the read queries join them with LEFT OUTER JOIN, so a song lacking any of them still shows.
	 */
	private static final String SONG_TABLE_CREATE = "CREATE TABLE " 
			+ SONG_TABLE_NAME + " (" 
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ SONG_TITLE + " TEXT NOT NULL, " 
			+ COMPOSER_ID + " INTEGER, " 
			+ STYLE_ID + " INTEGER, " 
			+ KEY + " TEXT, " 
			+ TRANSPOSE + " INTEGER, "
			+ TEMPO + " INTEGER, " 
			+ ORIGINAL_TEMPO + " INTEGER, "
			+ SIGNATURE_ID + " INTEGER, " 
			+ CHORDS + " TEXT, " 
			+ LYRICS + " TEXT, " 
			+ BLOB_ID + " INTEGER, " 
			+ BLOB_ROTATION + " INTEGER, " 
			+ ANNOTATION_ID + " INTEGER, " 
			+ SONG_COMMENT + " TEXT, " 
			+ SONG_SOURCE + " TEXT);";

	private static final String COMPOSER_TABLE_NAME = "composers";
	private static final String COMPOSER_TABLE_CREATE = "CREATE TABLE "
			+ COMPOSER_TABLE_NAME + " ("
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ LAST_NAME	+ " TEXT NOT NULL, " 
			+ FIRST_NAME + " TEXT, " 
			+ AKA + " TEXT);";

	private static final String SIGNATURE_TABLE_NAME = "signatures";
	private static final String SIGNATURE_TABLE_CREATE = "CREATE TABLE "
			+ SIGNATURE_TABLE_NAME + " ("
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ NUMERATOR + " INTEGER NOT NULL, "
			+ DENOMINATOR + " INTEGER NOT NULL);";

	private static final String STYLE_TABLE_NAME = "styles";
	private static final String STYLE_TABLE_CREATE = "CREATE TABLE "
			+ STYLE_TABLE_NAME + " ("
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ STYLE + " TEXT NOT NULL);";

	private static final String BLOB_TABLE_NAME = "blobs";
	/**
	 * Holds image bytes referenced by songs.blob_id and songs.annotation_id; blob_type records the
	 * mime type passed in, or Image.DEFAULT for annotations.
	 */
	private static final String BLOB_TABLE_CREATE = "CREATE TABLE "
			+ BLOB_TABLE_NAME + " (" 
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ BLOB_TYPE + " INTEGER NOT NULL, " 
			+ DATA + " BLOB NOT NULL);";

	private static final String LINK_TABLE_NAME = "links";
	/**
	 * song_id ties a link to one song; getLinksAdapter also shows rows with song ids 1, 2000000001
	 * and 2000000002 for every song, the last two being the search links onUpgrade inserts.
	 */
	private static final String LINK_TABLE_CREATE = "CREATE TABLE "
			+ LINK_TABLE_NAME + " ("
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ SONG_ID + " INTEGER NOT NULL, "
			+ LINK_URL + " TEXT NOT NULL, " 
			+ LINK_NAME + " TEXT NOT NULL, " 
			+ LINK_COMMENT + " TEXT, " 
			+ LINK_SOURCE + " TEXT);";

	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);	
		mContext = context;
		mBackupManager = new BackupManager(mContext);

		// Opening through SQLiteOpenHelper runs onCreate on a missing file or onUpgrade on an
		// older one, and either sets mState; the handle is closed straight away.
		check();
		//Check called onUpgrade/onCreate
		switch (mState) {
		case DATABASE_CREATE:
			// The file now holds only the empty tables from onCreate; it is overwritten with the
			// bundled fakebook.zip asset, and an IOException there surfaces as SQLiteException
			// from this constructor.
			initialize(mContext, DATABASE_NAME);
			break;
		default:
			break;
		}
		// Reopens the copied file so SQLiteOpenHelper checks its stored version; if it is below
		// DATABASE_VERSION, onUpgrade runs on it now.
		check();
		mState = DATABASE_OK;
	}

	/**
	 * Absolute path of the live database file, which replace and manualBackup copy to and from.
	 */
	public static String getFileName(Context context) {
		return context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
	}

	/**
	 * Song with chords only and transpose 0.
	 */
	public Long addSong(String songTitle, String composerSureName, String composerName, String composerAka, String style, String key, Long tempo, Long signatureNumerator, Long signatureDenominator, String chords, String songComment, String songSource) {
		return addSong(songTitle, composerSureName, composerName, composerAka, style, key, 0L, tempo, signatureNumerator, signatureDenominator, chords, songComment, songSource); 
	}

	public Long addSong(String songTitle, String composerSureName, String composerName, String composerAka, String style, String key, Long transpose, Long tempo, Long signatureNumerator, Long signatureDenominator, String chords, String songComment, String songSource) {
		return addSong(songTitle, composerSureName, composerName, composerAka, style, key, transpose, tempo, signatureNumerator, signatureDenominator, chords, null, null, null, songComment, songSource); 
	}

	/**
	 * Like the chords form but with lyrics too; transpose is 0.
	 */
	public Long addSong(String songTitle, String composerSureName, String composerName, String composerAka, String style, String key, Long tempo, Long signatureNumerator, Long signatureDenominator, String chords, String lyrics, String songComment, String songSource) {
		return addSong(songTitle, composerSureName, composerName, composerAka, style, key, 0L, tempo, signatureNumerator, signatureDenominator, chords, lyrics, null, null, songComment, songSource); 
	}

	/**
	 * Image song with no chords or lyrics and transpose 0; bitmap holds the encoded image bytes
	 * and mimeType is stored as the blob type.
	 */
	public Long addSong(String songTitle, String composerSureName, String composerName, String composerAka, String style, String key, Long tempo, Long signatureNumerator, Long signatureDenominator, byte[] bitmap, int mimeType, String songComment, String songSource) {
		return addSong(songTitle, composerSureName, composerName, composerAka, style, key, 0L, tempo, signatureNumerator, signatureDenominator, null, null, bitmap, mimeType, songComment, songSource);
	}

	/**
	 * Returns the id of an existing song that matches every given field, otherwise inserts a new
	 * row. The lookup itself runs through songValues, so composer, style and signature rows are
	 * created even when a match is found; the insert then finds those same rows again instead of
	 * adding duplicates. tempo is passed as both tempo and original tempo, and a new image blob is
	 * stored only when no match exists.
	 */
	private Long addSong(String songTitle, String composerSureName, String composerName, String composerAka, String style, String key, Long transpose, Long tempo, Long signatureNumerator, Long signatureDenominator, String chords, String lyrics, byte[] bitmap, Integer mimeType, String songComment, String songSource) {
		Long songId;

		Cursor cursor = getSongCursor(songTitle, composerSureName, composerName, composerAka, style, key, transpose, tempo, signatureNumerator, signatureDenominator, chords, lyrics, bitmap, songComment, songSource);
		// The empty MatrixCursor that getSongCursor returns when the image size differs also lands
		// in the else branch, so a song with a different image is inserted.
		if (cursor.moveToFirst()) {
			songId = getSongId(cursor);
		} else {
			ContentValues initialValues = songValues(songTitle, composerSureName, composerName, composerAka, style, key, transpose, tempo, tempo, signatureNumerator, signatureDenominator, chords, lyrics, bitmap, mimeType, null, null, songComment, songSource);
			songId = insert(SONG_TABLE_NAME, null, initialValues);
		}
		cursor.close();

		return songId;
	}

	public Long addSong() {
		// Inserts a placeholder song with an empty title; the empty first and last names make
		// songValues look up or create a composer row with both names empty, and every other
		// column stays null.
		ContentValues initialValues = songValues("", "", "", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
		return insert(SONG_TABLE_NAME, null, initialValues);
	}

	public Long updateSong(Cursor cursor, String songTitle, String composerSureName, String composerName, String composerAka, String style, String key, Long transpose, Long tempo, Long originalTempo, Long signatureNumerator, Long signatureDenominator, String chords, String lyrics, byte[] bitmap, Integer mimeType, Integer rotation, Bitmap annotation, String songComment, String songSource) {
		// Takes the id from the cursor's song_id column, which all three song cursors provide; a
		// cursor lacking it or off a row gives 0, and the update then matches no row.
		Long songId = getSongId(cursor);
		return updateSong(songId, songTitle, composerSureName, composerName, composerAka, style, key, transpose, tempo, originalTempo, signatureNumerator, signatureDenominator, chords, lyrics, bitmap, mimeType, rotation, annotation, songComment, songSource);
	}

	public Long updateSong(Long songId, String songTitle, String composerSureName, String composerName, String composerAka, String style, String key, Long transpose, Long tempo, Long originalTempo, Long signatureNumerator, Long signatureDenominator, String chords, String lyrics, byte[] bitmap, Integer mimeType, Integer rotation, Bitmap annotation, String songComment, String songSource) {
		// songValues puts only non-null arguments, so any field passed as null keeps its stored
		// value; a non-null image or annotation is stored as a new blob row and the song is
		// pointed at it.
		ContentValues args = songValues(songTitle, composerSureName, composerName, composerAka, style, key, transpose, tempo, originalTempo, signatureNumerator, signatureDenominator, chords, lyrics, bitmap, mimeType, rotation, annotation, songComment, songSource);
		update(SONG_TABLE_NAME, args, ID + "=" + songId, null);
		return songId;
	}

	public void deleteSong(Long songId) {
		delete(SONG_TABLE_NAME, ID + "=" + songId, null);
	}

	/**
	 * Before deleting, the cursor steps to the previous row, or the next one when on the first,
	 * and that neighbour's song id positions the fresh cursor returned for the same playlist. With
	 * a single row the cursor stays put, the neighbour id is the deleted one, and the new cursor
	 * is left on its first row. Only the songs row is removed here.
	 */
	public Cursor deleteSong(Cursor cursor) {
		Long playlistId = getPlaylistId(cursor);
		Long oldSongId = getSongId(cursor);
		Long newSongId;
		if (!cursor.isFirst()) {
			cursor.moveToPrevious();
		} else if (!cursor.isLast()) {
			cursor.moveToNext();
		}
		newSongId = getSongId(cursor);
		deleteSong(oldSongId);
		return getSongCursor(playlistId, newSongId);
	}

	/**
	 * Reuses a playlist whose title LIKE-matches the given one, which in SQLite ignores ASCII
	 * case, so adding "rock" returns the id of an existing "Rock"; otherwise it inserts one with
	 * double quotes stripped.
	 */
	public Long addPlaylist(String playlistTitle, String playlistComment, String playlistSource) {
		Long playlistId;
		Cursor cursor = getPlaylistCursor(playlistTitle);
		if (cursor.moveToFirst()) {
			playlistId = getId(cursor);
		} else {
			ContentValues initialValues = playlistValues(playlistTitle, playlistComment, playlistSource);
			playlistId = insert(PLAYLIST_TABLE_NAME, null, initialValues);
		}
		cursor.close();
		return playlistId;
	}

	/**
	 * Renumbers the playlist 1..n by title, ignoring case; for example titles "b", "A", "C" get 2,
	 * 1, 3. All rows are first reset to 0. Each update then touches one row of that song still
	 * at 0, so a number is never written over a row that already has its new one. Null, 0 and -1
	 * mean no playlist and are returned unchanged.
	 */
	public Long sortPlaylist(Long playlistId) {
		if ((playlistId != null) && (0L != playlistId) && (-1L != playlistId)) {
			Long orderNumber = 1L;
			Long songId;
			ContentValues initialValues = new ContentValues();

			initialValues.put(ORDER, 0);
			update(PLAYLIST_SONG_TABLE_NAME, initialValues, PLAYLIST_ID + "=" + playlistId, null);
			// The join lists a song once per relation row, so a song placed twice is visited twice
			// and each visit numbers one of its rows.
			String query = "SELECT " + SONG_ID + "," + PLAYLIST_ID + "," + SONG_TITLE + " FROM " + SONG_TABLE_NAME + " JOIN " + PLAYLIST_SONG_TABLE_NAME + " ON " + SONG_TABLE_NAME + "." + ID + "=" + SONG_ID + " WHERE " + PLAYLIST_ID + "=" + playlistId + " ORDER BY " + SONG_TITLE + " COLLATE NOCASE";
			Cursor cursor = rawQuery(query, null);
			// For a playlist with no songs the cursor is already after the last row, so the loop
			// does nothing.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				songId = getSongId(cursor);
				// The same ContentValues is reused for every update; only ORDER changes between
				// them.
				initialValues.put(ORDER, orderNumber++);
				update(PLAYLIST_SONG_TABLE_NAME, initialValues, PLAYLIST_ID + "=" + playlistId + " AND " + SONG_ID + "=" + songId + " AND " + ORDER + "=0"
						+ " AND ROWID=(SELECT MIN(ROWID) FROM " + PLAYLIST_SONG_TABLE_NAME + " WHERE " + PLAYLIST_ID + "=? AND " + SONG_ID + "=? AND " + ORDER + "=0)",
						new String[] { String.valueOf(playlistId), String.valueOf(songId) });
				cursor.moveToNext();
			}
			cursor.close();
		}
		return playlistId;
	}

	/**
	 * Null title, comment or source are left out of the update and keep their stored values; the
	 * others lose any double quotes.
	 */
	public Long updatePlaylist(Long playlistId, String playlistTitle, String playlistComment, String playlistSource) {
		ContentValues args = playlistValues(playlistTitle, playlistComment, playlistSource);
		update(PLAYLIST_TABLE_NAME, args, ID + "=" + playlistId, null);
		return playlistId;
	}

	public void deletePlaylist(Long playlistId) {
		// Relation rows go first; the songs themselves stay in the table and remain in other
		// playlists and in the all-songs list.
		delete(PLAYLIST_SONG_TABLE_NAME, PLAYLIST_ID + "=" + playlistId, null);
		delete(PLAYLIST_TABLE_NAME, ID + "=" + playlistId, null);
	}

	public void deletePlaylistAndSongs(Long playlistId) {
		// Removes only songs that belong to this playlist and to no other one. It must run before
		// the relation rows are deleted, because both subqueries read them. Example: songs 4 and 5
		// in playlist 2, with song 5 also in playlist 3, deletes only song 4.
		delete(SONG_TABLE_NAME, ID + " IN ( SELECT DISTINCT " + SONG_ID + " FROM " + PLAYLIST_SONG_TABLE_NAME + " WHERE " + PLAYLIST_ID + "=" + playlistId + " ) AND " + ID + " NOT IN ( SELECT DISTINCT " + SONG_ID + " FROM " + PLAYLIST_SONG_TABLE_NAME + " WHERE " + PLAYLIST_ID + "!=" + playlistId + " )", null);
		delete(PLAYLIST_SONG_TABLE_NAME, PLAYLIST_ID + "=" + playlistId, null);
		delete(PLAYLIST_TABLE_NAME, ID + "=" + playlistId, null);
	}

	public void addSongToPlaylistUnique(Long playlistId, Long songId, Long orderNumber) {
		// With an order number, a row counts as a duplicate only at that exact position, so the
		// same song can still be added elsewhere; with null, any row of this song in the playlist
		// counts.
		Cursor duplicateCursor = query(PLAYLIST_SONG_TABLE_NAME, new String[] { PLAYLIST_ID }, PLAYLIST_ID + "=" + playlistId + " AND " + SONG_ID + "=" + songId + (orderNumber != null ? " AND " + ORDER + "=" + orderNumber : ""), null, null, null, null);
		if (!duplicateCursor.moveToFirst()) {
			addSongToPlaylist(playlistId, songId, orderNumber);
		}
		duplicateCursor.close();
	}

	/**
	 * A null order number appends the song after the current highest position through
	 * nextOrderNumber.
	 */
	public void addSongToPlaylist(Long playlistId, Long songId, Long orderNumber) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(PLAYLIST_ID, playlistId);
		initialValues.put(SONG_ID, songId);

		if (orderNumber != null) {
			initialValues.put(ORDER, orderNumber);
		} else {
			initialValues.put(ORDER, nextOrderNumber(playlistId));
		}

		insert(PLAYLIST_SONG_TABLE_NAME, null, initialValues);
	}

	public void deleteSongFromPlaylist(Long playlistId, Long songId, Long orderNumber) {
		// All three values must match, so when a song sits twice in the playlist only the row at
		// orderNumber is removed; the remaining rows are not renumbered.
		delete(Database.PLAYLIST_SONG_TABLE_NAME, Database.PLAYLIST_ID + "=" + playlistId + " AND " + Database.SONG_ID + "=" + songId + " AND " + Database.ORDER + "=" + orderNumber, null);
	}

	/**
	 * Works like deleteSong(Cursor) but removes only the relation row under the cursor, whose
	 * order number is read before the cursor moves, and keeps the song itself.
	 */
	public Cursor deleteSongFromPlaylist(Cursor cursor) {
		Long playlistId = getPlaylistId(cursor);
		Long orderNumber = getOrder(cursor);
		Long oldSongId = getSongId(cursor);
		Long newSongId;
		if (!cursor.isFirst()) {
			cursor.moveToPrevious();
		} else if (!cursor.isLast()) {
			cursor.moveToNext();
		}
		newSongId = getSongId(cursor);
		deleteSongFromPlaylist(playlistId, oldSongId, orderNumber);
		return getSongCursor(playlistId, newSongId);
	}

	/**
	 * Rewrites the order number of the row found by its old position; the other rows keep their
	 * numbers.
	 */
	public void moveSongInPlaylist(Long playlistId, Long songId, Long oldOrderNumber, Long newOrderNumber) {
		String[] args = { playlistId.toString(), songId.toString(), oldOrderNumber.toString() };
		ContentValues newValues = new ContentValues();
		newValues.put(PLAYLIST_ID, playlistId);
		newValues.put(SONG_ID, songId);
		newValues.put(ORDER, newOrderNumber);
		update(PLAYLIST_SONG_TABLE_NAME, newValues, PLAYLIST_ID + "=" + "? AND " + SONG_ID + "=" + "? AND " + ORDER + "=" + "?", args);
	}

	/**
	 * Writes the same metadata to every song in the playlist and renames them in playlist order,
	 * so a title "Intro" gives "Intro (1)", "Intro (2)" and so on. Chords, lyrics, image and
	 * annotation are passed as null, so each song keeps its own.
	 */
	public Long updateSongsInPlaylist(Long playlistId, String songTitle, String composerSureName, String composerName, String composerAka, String style, String key, Long transpose, Long tempo, Long originalTempo, Long signatureNumerator, Long signatureDenominator, Integer rotation, String songComment, String songSource) {
		ContentValues args = songValues(songTitle, composerSureName, composerName, composerAka, style, key, transpose, tempo, originalTempo, signatureNumerator, signatureDenominator, null, null, null, null, rotation, null, songComment, songSource);
		Long songId;
		int orderNumber = 1;
		Cursor cursor = getSongCursor(playlistId);
		// The numbered titles are put straight into args below, not through songValues, so double
		// quotes are stripped here.
		songTitle = songTitle.replace("\"", "");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			songId = getSongId(cursor);
			args.put(SONG_TITLE, songTitle + " (" + orderNumber++ + ")");
			update(SONG_TABLE_NAME, args, ID + "=" +songId, null);
			cursor.moveToNext();
		}
		cursor.close();
		return playlistId;
	}

	/**
	 * Real playlists get the item layout with a drag handle; null, 0 or -1 means the all-songs
	 * list, which uses the plain item layout.
	 */
	public ListEditorCursorAdapter getPlaylistEditAdapter(Long playlistId) {
		Cursor cursor = getSongCursor(playlistId);
		int localListItem = R.layout.list_item;
		if ((playlistId != null) && (0L != playlistId) && (-1L != playlistId)) {
			localListItem = R.layout.list_item_handle;
		}
		ListEditorCursorAdapter adapter = new ListEditorCursorAdapter(
				mContext, localListItem, cursor, new String[] { SONG_TITLE,
						FULL_NAME, KEY, SONG_COMMENT }, new int[] {
						android.R.id.text1, android.R.id.text2, R.id.text3,
						R.id.text4 }, this, playlistId);
		return adapter;
	}

	/**
	 * Returns one song with composer, style and signature joined in, moved to its row; null, 0 or
	 * -1 gives the all-songs cursor instead. FULL_NAME is null when either name part is null,
	 * because SQLite's || yields null with a null operand.
	 */
	public Cursor getSingleSongCursor(Long songId) {
		Cursor cursor;
		if ((songId != null) && (0L != songId) && (-1L != songId)) {
			String query = "SELECT "
					+ SONG_TABLE_NAME + "." + ID + " AS " + ID + ","
					+ SONG_TABLE_NAME + "." + ID + " AS " + SONG_ID + "," 
					+ FIRST_NAME + " || \" \" || " + LAST_NAME + " AS " + FULL_NAME	+ "," 
					+ SONG_TITLE + ","
					+ LAST_NAME + "," 
					+ FIRST_NAME + "," 
					+ STYLE + "," 
					+ KEY + "," 
					+ TRANSPOSE + "," 
					+ TEMPO + ","
					+ ORIGINAL_TEMPO + "," 
					+ NUMERATOR + "," 
					+ DENOMINATOR + "," 
					+ CHORDS + "," 
					+ LYRICS + "," 
					+ BLOB_ID + ","
					+ BLOB_ROTATION + "," 
					+ ANNOTATION_ID + "," 
					+ SONG_COMMENT + "," 
					+ SONG_SOURCE + " FROM "
					+ SONG_TABLE_NAME + " LEFT OUTER JOIN "
					+ COMPOSER_TABLE_NAME + " ON " + COMPOSER_ID + "=" + COMPOSER_TABLE_NAME + "." + ID + " LEFT OUTER JOIN "
					+ STYLE_TABLE_NAME + " ON " + STYLE_ID + "=" + STYLE_TABLE_NAME + "." + ID + " LEFT OUTER JOIN "
					+ SIGNATURE_TABLE_NAME + " ON " + SIGNATURE_ID + "=" + SIGNATURE_TABLE_NAME + "." + ID + " WHERE "
					+ SONG_ID + "=" + songId;
			cursor = rawQuery(query, null);
			cursor.moveToFirst();
		} else {
			cursor = getSongCursor();
		}

		return cursor;
	}

	private Cursor getPlaylistCursor(String playlistTitle) {
		// LIKE with the bound title ignores ASCII case and treats % and _ inside it as wildcards.
		String query = "SELECT " + ID + " FROM " + PLAYLIST_TABLE_NAME + " WHERE " + PLAYLIST_TITLE + " LIKE ?";
		String[] args = { playlistTitle };
		Cursor cursor = null;
		cursor = rawQuery(query, args);
		return cursor;
	}

	/**
	 * Leaves the cursor on the first row whose song_id equals songId, or on the first row when
	 * none does or songId is null, 0 or -1. The playlist order is kept, so a caller can show the
	 * list already at that song.
	 */
	public Cursor getSongCursor(Long playlistId, Long songId) {
		Cursor cursor = getSongCursor(playlistId);
		if ((songId != null) && (0L != songId) && (-1L != songId)) {
			int column = cursor.getColumnIndexOrThrow(SONG_ID);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (cursor.getLong(column) == songId) {
					return cursor;
				}
				cursor.moveToNext();
			}
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Rows come out in playlist order with playlist_id and order_nr included, which
	 * deleteSongFromPlaylist and nextOrderNumber read; song_id is also aliased as _id for
	 * adapters, so _id repeats when a song sits twice.
	 */
	public Cursor getSongCursor(Long playlistId) {
		Cursor cursor;
		if ((playlistId != null) && (0L != playlistId) && (-1L != playlistId)) {
			String query = "SELECT "
					+ SONG_ID + " AS " + ID + "," 
					+ ORDER + "," 
					+ SONG_ID + "," 
					+ PLAYLIST_ID + "," 
					+ FIRST_NAME + " || \" \" || " + LAST_NAME + " AS " + FULL_NAME + "," 
					+ SONG_TITLE + ","
					+ LAST_NAME + "," 
					+ FIRST_NAME + "," 
					+ STYLE + "," 
					+ KEY + "," 
					+ TRANSPOSE + ","
					+ TEMPO + "," 
					+ ORIGINAL_TEMPO + "," 
					+ NUMERATOR + "," 
					+ DENOMINATOR + "," 
					+ CHORDS + "," 
					+ LYRICS + "," 
					+ BLOB_ID + "," 
					+ BLOB_ROTATION + "," 
					+ ANNOTATION_ID + "," 
					+ SONG_COMMENT + "," 
					+ SONG_SOURCE + " FROM "
					+ SONG_TABLE_NAME + " JOIN " + PLAYLIST_SONG_TABLE_NAME + " ON " + SONG_TABLE_NAME + "." + ID + "=" + SONG_ID + " JOIN "
					+ PLAYLIST_TABLE_NAME + " ON " + PLAYLIST_ID + "=" + PLAYLIST_TABLE_NAME + "." + ID + " LEFT OUTER JOIN "
					+ COMPOSER_TABLE_NAME + " ON " + COMPOSER_ID + "=" + COMPOSER_TABLE_NAME + "." + ID + " LEFT OUTER JOIN "
					+ STYLE_TABLE_NAME + " ON " + STYLE_ID + "=" + STYLE_TABLE_NAME + "." + ID + " LEFT OUTER JOIN "
					+ SIGNATURE_TABLE_NAME + " ON " + SIGNATURE_ID + "=" + SIGNATURE_TABLE_NAME + "." + ID + " WHERE "
					+ PLAYLIST_ID + "=" + playlistId + " ORDER BY "
					+ ORDER;
			cursor = rawQuery(query, null);
			cursor.moveToFirst();
		} else {
			cursor = getSongCursor();
		}

		return cursor;
	}

	/**
	 * Every song sorted by title ignoring case, with playlist_id fixed to 0 so getPlaylistId on
	 * these rows reports the all-songs list; this cursor has no order_nr column, so getOrder on it
	 * returns 0.
	 */
	public Cursor getSongCursor() {
		String query = "SELECT "
				+ SONG_TABLE_NAME + "." + ID + " AS " + ID + "," 
				+ SONG_TABLE_NAME + "." + ID + " AS " + SONG_ID + "," 
				+ "0 AS " + PLAYLIST_ID + "," 
				+ FIRST_NAME + " || \" \" || " + LAST_NAME + " AS " + FULL_NAME + "," 
				+ SONG_TITLE + "," 
				+ LAST_NAME + "," 
				+ FIRST_NAME + "," 
				+ STYLE + "," 
				+ KEY + "," 
				+ TRANSPOSE + ","
				+ TEMPO + "," 
				+ ORIGINAL_TEMPO + "," 
				+ NUMERATOR + "," 
				+ DENOMINATOR + "," 
				+ CHORDS + "," 
				+ LYRICS + "," 
				+ BLOB_ID + "," 
				+ BLOB_ROTATION + "," 
				+ ANNOTATION_ID + "," 
				+ SONG_COMMENT + "," 
				+ SONG_SOURCE + " FROM " 
				+ SONG_TABLE_NAME + " LEFT OUTER JOIN " 
				+ COMPOSER_TABLE_NAME + " ON " + COMPOSER_ID + "=" + COMPOSER_TABLE_NAME + "." + ID + " LEFT OUTER JOIN " 
				+ STYLE_TABLE_NAME + " ON " + STYLE_ID + "=" + STYLE_TABLE_NAME + "." + ID + " LEFT OUTER JOIN " 
				+ SIGNATURE_TABLE_NAME + " ON " + SIGNATURE_ID + "=" + SIGNATURE_TABLE_NAME + "." + ID + " ORDER BY "
				+ SONG_TITLE + " COLLATE NOCASE";
		Cursor cursor = rawQuery(query, null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Builds one WHERE clause with a condition per song field, so a match needs all of them equal.
	 * A null text field matches NULL or empty stored text, a null number matches only NULL, and
	 * text is compared with LIKE, which ignores ASCII case. The original_tempo check uses the
	 * tempo argument and tempo itself is not compared. Composer, style and signature become ids
	 * through songValues, which creates those rows when they are new.
	 */
	private Cursor getSongCursor(String songTitle, String composerSureName, String composerName, String composerAka, String style, String key, Long transpose, Long tempo, Long signatureNumerator, Long signatureDenominator, String chords, String lyrics, byte[] bitmap, String songComment, String songSource) {
		Cursor cursor;
		ContentValues initialValues = songValues(songTitle, composerSureName, composerName, composerAka, style, key, transpose, tempo, tempo, signatureNumerator, signatureDenominator, chords, lyrics, null, null, null, null, songComment, songSource);
		if (bitmap != null) {
			// No blob is stored for the lookup; -1 only marks that an image was given, which turns
			// into the blob_id IS NOT NULL condition below.
			initialValues.put(BLOB_ID, -1L);
		}
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT " + ID + ", " + ID + " AS " + SONG_ID + "," + BLOB_ID + " FROM " + SONG_TABLE_NAME + " WHERE ");

		if (initialValues.getAsString(SONG_TITLE) != null) {
			sb.append(SONG_TITLE + " LIKE ? ");
			args.add(initialValues.getAsString(SONG_TITLE));
		}
		if (initialValues.getAsLong(COMPOSER_ID) != null) {
			sb.append(" AND " + COMPOSER_ID + " = ? ");
			args.add(Long.toString(initialValues.getAsLong(COMPOSER_ID)));
		} else {
			sb.append(" AND " + COMPOSER_ID + " IS NULL ");
		}
		if (initialValues.getAsLong(STYLE_ID) != null) {
			sb.append(" AND " + STYLE_ID + " = ? ");
			args.add(Long.toString(initialValues.getAsLong(STYLE_ID)));
		} else {
			sb.append(" AND " + STYLE_ID + " IS NULL ");
		}
		if (initialValues.getAsString(KEY) != null) {
			sb.append(" AND " + KEY + " LIKE ? ");
			args.add(initialValues.getAsString(KEY));
		} else {
			sb.append(" AND ( " + KEY + " IS NULL OR " + KEY + " LIKE \"\" ) ");
		}
		if (initialValues.getAsLong(TRANSPOSE) != null) {
			sb.append(" AND " + TRANSPOSE + " = ? ");
			args.add(Long.toString(initialValues.getAsLong(TRANSPOSE)));
		} else {
			sb.append(" AND " + TRANSPOSE + " IS NULL ");
		}
		if (initialValues.getAsLong(ORIGINAL_TEMPO) != null) {
			sb.append(" AND " + ORIGINAL_TEMPO + " = ? ");
			args.add(Long.toString(initialValues.getAsLong(ORIGINAL_TEMPO)));
		} else {
			sb.append(" AND " + ORIGINAL_TEMPO + " IS NULL ");
		}
		if (initialValues.getAsLong(SIGNATURE_ID) != null) {
			sb.append(" AND " + SIGNATURE_ID + " = ? ");
			args.add(Long.toString(initialValues.getAsLong(SIGNATURE_ID)));
		} else {
			sb.append(" AND " + SIGNATURE_ID + " IS NULL ");
		}
		if (initialValues.getAsString(CHORDS) != null) {
			sb.append(" AND " + CHORDS + " LIKE ? ");
			args.add(initialValues.getAsString(CHORDS));
		} else {
			sb.append(" AND ( " + CHORDS + " IS NULL OR " + CHORDS + " LIKE \"\" ) ");
		}
		if (initialValues.getAsString(LYRICS) != null) {
			sb.append(" AND " + LYRICS + " LIKE ? ");
			args.add(initialValues.getAsString(LYRICS));
		} else {
			sb.append(" AND ( " + LYRICS + " IS NULL OR " + LYRICS + " LIKE \"\" ) ");
		}
		if (initialValues.getAsLong(BLOB_ID) != null) {
			sb.append(" AND " + BLOB_ID + " IS NOT NULL ");
		} else {
			sb.append(" AND " + BLOB_ID + " IS NULL ");
		}
		if (initialValues.getAsString(SONG_COMMENT) != null) {
			sb.append(" AND " + SONG_COMMENT + " LIKE ? ");
			args.add(initialValues.getAsString(SONG_COMMENT));
		} else {
			sb.append(" AND ( " + SONG_COMMENT + " IS NULL OR " + SONG_COMMENT + " LIKE \"\" ) ");
		}
		if (initialValues.getAsString(SONG_SOURCE) != null) {
			sb.append(" AND " + SONG_SOURCE + " LIKE ? ");
			args.add(initialValues.getAsString(SONG_SOURCE));
		} else {
			sb.append(" AND ( " + SONG_SOURCE + " IS NULL OR " + SONG_SOURCE + " LIKE \"\" ) ");
		}

		cursor = rawQuery(sb.toString(), args.toArray(new String[args.size()]));
		// The SQL only tells that some image exists, so the first match's stored blob length is
		// compared with the new bytes; on a difference an empty one-column cursor is returned and
		// the caller inserts a new song. Only the first match is checked.
		if (cursor.moveToFirst()) {
			if (bitmap != null) {
				if (getBlobSize(cursor) != bitmap.length) {
					cursor.close();
					cursor = new MatrixCursor(new String[] { ID });
				}
			}
		}
		return cursor;
	}

	/**
	 * Each of the four placeholders receives query wrapped in %, so "ell" matches any title,
	 * composer full name, style or comment containing it, ignoring ASCII case. The suggestion
	 * columns let the search framework show title, then composer, key and comment, and carry the
	 * song id as intent data; the ifnull calls keep that second line non-null when a field is
	 * missing.
	 */
	public Cursor findSongCursor(String query, Long playlistId) {
		query = "%" + query + "%";
		String[] findArgs = { query, query, query, query };
		query = "SELECT "
				+ SONG_TABLE_NAME + "." + ID + " AS " + ID + ","
				+ SONG_TABLE_NAME + "." + ID + " AS " + SONG_ID + "," 
				+ PLAYLIST_ID + "," 
				+ FIRST_NAME + " || \" \" || " + LAST_NAME + " AS " + FULL_NAME + "," 
				+ SONG_TITLE + "," 
				+ LAST_NAME + "," 
				+ FIRST_NAME + "," 
				+ STYLE + "," 
				+ KEY + "," 
				+ SONG_COMMENT + "," 
				
				// Suggestions adapter
				+ SONG_TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1 + "," 
				+ "ifnull(" + FIRST_NAME + ",\"\") || \" \" || ifnull(" + LAST_NAME + ",\"\") || " + "\"     \" || ifnull(" + KEY + ",\"\") || " + "\"  \" || ifnull(" + SONG_COMMENT + ",\"\")" + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2	+ "," 
				+ SONG_TABLE_NAME + "." + ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA + " FROM " 
				+ SONG_TABLE_NAME + " JOIN " + PLAYLIST_SONG_TABLE_NAME + " ON " + SONG_TABLE_NAME + "." + ID + "=" + SONG_ID + " JOIN "
				+ PLAYLIST_TABLE_NAME + " ON " + PLAYLIST_ID + "=" + PLAYLIST_TABLE_NAME + "." + ID
				+ " LEFT OUTER JOIN " /* composers left outer to show songs without composers */
				+ COMPOSER_TABLE_NAME + " ON " + COMPOSER_ID + "=" + COMPOSER_TABLE_NAME + "." + ID + " LEFT OUTER JOIN "
				+ STYLE_TABLE_NAME + " ON " + STYLE_ID + "=" + STYLE_TABLE_NAME + "." + ID + " WHERE "
				+ PLAYLIST_ID + "=" + playlistId
				+ " AND ( "
				+ SONG_TITLE + " LIKE ? OR "
				+ FULL_NAME + " LIKE ? OR "
				+ STYLE + " LIKE ? OR "
				+ SONG_COMMENT + " LIKE ?"
				+ " ) ORDER BY " + SONG_TITLE + " COLLATE NOCASE";

		return rawQuery(query, findArgs);
	}

	/**
	 * Same search over every song without the playlist join, so a song is listed once however many
	 * playlists hold it.
	 */
	public Cursor findSongCursor(String query) {
		query = "%" + query + "%";
		String[] findArgs = { query, query, query, query };
		query = "SELECT "
				+ SONG_TABLE_NAME + "." + ID + " AS " + ID + "," 
				+ SONG_TABLE_NAME + "." + ID + " AS " + SONG_ID	+ ","
				+ FIRST_NAME + " || \" \" || " + LAST_NAME + " AS " + FULL_NAME	+ ","
				+ SONG_TITLE + "," 
				+ LAST_NAME + "," 
				+ FIRST_NAME + "," 
				+ STYLE + "," 
				+ KEY + "," 
				+ SONG_COMMENT + "," 
				
				// Suggestions adapter
				+ SONG_TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1 + "," 
				+ "ifnull(" + FIRST_NAME + ",\"\") || \" \" || ifnull(" + LAST_NAME + ",\"\") || " + "\"     \" || ifnull(" + KEY + ",\"\") || " + "\"  \" || ifnull(" + SONG_COMMENT + ",\"\")" + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2 + "," 
				+ SONG_TABLE_NAME + "." + ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA + " FROM "
				+ SONG_TABLE_NAME + " LEFT OUTER JOIN 	"
				+ COMPOSER_TABLE_NAME + " ON " + COMPOSER_ID + "=" + COMPOSER_TABLE_NAME + "." + ID + " LEFT OUTER JOIN 	"
				+ STYLE_TABLE_NAME + " ON " + STYLE_ID + "=" + STYLE_TABLE_NAME + "." + ID
				+ " WHERE ( "
				+ SONG_TITLE + " LIKE ? OR "
				+ FULL_NAME + " LIKE ? OR "
				+ STYLE + " LIKE ? OR "
				+ SONG_COMMENT + " LIKE ?"
				+ " ) ORDER BY "
				+ SONG_TITLE + " COLLATE NOCASE";

		return rawQuery(query, findArgs);
	}

	/**
	 * The adapter gets playlist id 0 even when searching inside a playlist, so it is built as for
	 * the all-songs list.
	 */
	public ListEditorCursorAdapter findSongPlaylistEditAdapter(String query, Long playlistId) {
		Cursor c;
		if ((playlistId != null) && (0L != playlistId) && (-1L != playlistId)) {
			c = findSongCursor(query, playlistId);
		} else {
			c = findSongCursor(query);
		}

		ListEditorCursorAdapter results = new ListEditorCursorAdapter(mContext, R.layout.list_item, c, new String[] { SONG_TITLE, FULL_NAME, KEY, SONG_COMMENT }, new int[] { android.R.id.text1, android.R.id.text2, R.id.text3, R.id.text4 }, this, 0L);
		return results;
	}

	public ListAdapter findSongPlaylistAdapter(String query, Long playlistId) {
		Cursor c;
		if ((playlistId != null) && (0L != playlistId) && (-1L != playlistId)) {
			c = findSongCursor(query, playlistId);
		} else {
			c = findSongCursor(query);
		}

		SimpleCursorAdapter results = new SimpleCursorAdapter(mContext, R.layout.search_item, c, new String[] { SONG_TITLE, FULL_NAME, KEY, SONG_COMMENT }, new int[] { android.R.id.text1, android.R.id.text2, R.id.text3, R.id.text4 });
		return results;
	}

	/**
	 * Lists this song's links together with the rows stored under song ids 1, 2000000001 and
	 * 2000000002, which appear for every song, sorted by comment.
	 */
	public SimpleCursorAdapter getLinksAdapter(Long songId) {
		Cursor cursor = query(
				LINK_TABLE_NAME,
				new String[] { ID, LINK_URL, LINK_NAME, LINK_COMMENT },
				SONG_ID + "=" + songId + " OR " + SONG_ID + "= 1 OR " + SONG_ID + "= 2000000001 OR " + SONG_ID + "= 2000000002",
				null, null, null, LINK_COMMENT);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				mContext, android.R.layout.two_line_list_item, cursor, new String[] {
						LINK_COMMENT, LINK_NAME }, new int[] {
						android.R.id.text1, android.R.id.text2 });
		return adapter;
	}

	public SimpleCursorAdapter getPlaylistsAdapter() {
		Cursor cursor = query(
				PLAYLIST_TABLE_NAME,
				new String[] { ID, PLAYLIST_TITLE }, null, null, null, null,
				PLAYLIST_TITLE);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				mContext, android.R.layout.simple_list_item_1, cursor,
				new String[] { PLAYLIST_TITLE }, new int[] { android.R.id.text1 });
		return adapter;
	}

	/**
	 * Prepends a row with id 0 labelled from R.string.list_name_all_songs, matching the rule that
	 * 0 means all songs, then copies each playlist in title order. The adapter reads the
	 * MatrixCursor, so the query cursor can be closed here.
	 */
	public SpinnerAdapter getPlaylistsSpinnerAdapter(Context context) {
		Cursor cursor = query(
				PLAYLIST_TABLE_NAME,
				new String[] { ID, PLAYLIST_TITLE }, null, null, null, null,
				PLAYLIST_TITLE);
		MatrixCursor matrixCursor = new MatrixCursor(new String [] { ID, PLAYLIST_TITLE });
		matrixCursor.addRow(new Object[] { 0L, mContext.getResources().getString(R.string.list_name_all_songs) });

		// Moves before the first row so the moveToNext loop starts at row 0.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			matrixCursor.addRow(new Object[] { cursor.getLong(cursor.getColumnIndexOrThrow(ID)), cursor.getString(cursor.getColumnIndexOrThrow(PLAYLIST_TITLE)) });
		}
		cursor.close();

		SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(
				context, android.R.layout.simple_spinner_item,
				matrixCursor, new String[] { PLAYLIST_TITLE }, new int[] { android.R.id.text1 });
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return spinnerAdapter;
	}

	/**
	 * Returns the column as a long, or defaultValue when the cursor is off a row, the value is
	 * NULL, or any step throws, such as on a missing column.
	 */
	private long get(Cursor cursor, String column, long defaultValue) {
		try {
			int columnIndex = cursor.getColumnIndexOrThrow(column);
			if ((cursor != null) && (!cursor.isAfterLast()) && (!cursor.isBeforeFirst()) && (!cursor.isNull(columnIndex))) {
				return cursor.getLong(columnIndex);
			}
			return defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * String form of the getter above, with the same fallbacks.
	 */
	private String get(Cursor cursor, String column, String defaultValue) {
		try {
			int columnIndex = cursor.getColumnIndexOrThrow(column);
			if ((cursor != null) && (!cursor.isAfterLast()) && (!cursor.isBeforeFirst()) && (!cursor.isNull(columnIndex))) {
				return cursor.getString(columnIndex);
			}
			return defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Treats the column as a blob id and loads that row's bytes from the blobs table. Returns null
	 * when the id is NULL, the cursor is off a row, or any step throws, including for a blob id
	 * with no row.
	 */
	private byte[] getArray(Cursor cursor, String column) {
		try {
			int columnIndex = cursor.getColumnIndexOrThrow(column);
			if ((cursor != null) && (!cursor.isAfterLast()) && (!cursor.isBeforeFirst()) && (!cursor.isNull(columnIndex))) {
				int blobId  = cursor.getInt(columnIndex);
				Cursor blobCursor = query(
						BLOB_TABLE_NAME,
						new String[] { ID, DATA },
						ID + "=\"" + blobId + "\"",
						null, null, null, null);
				blobCursor.moveToFirst();
				byte[] bytes = blobCursor.getBlob(blobCursor.getColumnIndexOrThrow(DATA));
				blobCursor.close();
				return bytes;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Decodes the stored bytes through Image.decodeToBitmap, where a width or height of 0 or less
	 * becomes 1024; returns null when there is no blob.
	 */
	private Bitmap getBitmap(Cursor cursor, String column, int reqWidth, int reqHeight, int orientation) {
		byte[] bytes = getArray(cursor, column);

		return ( bytes != null ) ? Image.decodeToBitmap(
				bytes,
				( reqWidth <= 0 ) ? 1024 : reqWidth ,
				( reqHeight <= 0 ) ? 1024 : reqHeight ,
				orientation) : null;
	}

	/**
	 * Returns an empty string for null, 0, -1 or an id with no row.
	 */
	public String getPlaylistTitle(Long playlistId) {
		String playlistTitle = "";
		if ((playlistId != null) && (0L != playlistId) && (-1L != playlistId)) {
			Cursor cursor = query(PLAYLIST_TABLE_NAME,
					new String[] { ID,PLAYLIST_TITLE },
					ID + "=\"" + playlistId + "\"",
					null, null, null, null);
			if (cursor.moveToFirst()) {
				playlistTitle = get(cursor, PLAYLIST_TITLE, "");
			}
			cursor.close();
		}
		return playlistTitle;
	}

	/**
	 * These getters read the current row; ids default to 0, the song title to an empty string and
	 * other text to null.
	 */
	public Long getId(Cursor cursor) {
		return get(cursor, ID, 0L);
	}

	public Long getSongId(Cursor cursor) {
		return get(cursor, SONG_ID, 0L);
	}

	public Long getPlaylistId(Cursor cursor) {
		return get(cursor, PLAYLIST_ID, 0L);
	}

	public Long getOrder(Cursor cursor) {
		return get(cursor, ORDER, 0L);
	}

	public String getSongTitle(Cursor cursor) {
		return get(cursor, SONG_TITLE, "");
	}

	public String getComposerLastName(Cursor cursor) {
		return get(cursor, LAST_NAME, null);
	}

	public String getComposerFirstName(Cursor cursor) {
		return get(cursor, FIRST_NAME, null);
	}

	public String getStyle(Cursor cursor) {
		return get(cursor, STYLE, null);
	}

	public String getSongComment(Cursor cursor) {
		return get(cursor, SONG_COMMENT, null);
	}

	public String getChords(Cursor cursor) {
		return get(cursor, CHORDS, null);
	}

	public String getLyrics(Cursor cursor) {
		return get(cursor, LYRICS, null);
	}

	public String getUrl(Cursor cursor) {
		return get(cursor, LINK_URL, null);
	}

	/**
	 * Tempo, transpose and rotation default to 0 and are narrowed from long to int.
	 */
	public int getTempo(Cursor cursor) {
		return (int)get(cursor, TEMPO, 0);
	}

	public String getKey(Cursor cursor) {
		return get(cursor, KEY, null);
	}

	public int getTranspose(Cursor cursor) {
		return (int)get(cursor, TRANSPOSE, 0);
	}

	public int getBlobRotation(Cursor cursor) {
		return (int)get(cursor, BLOB_ROTATION, 0);
	}

	public Bitmap getBlob(Cursor cursor, int reqWidth, int reqHeight, int orientation) {
		return getBitmap(cursor, BLOB_ID, reqWidth, reqHeight, orientation);
	}

	/**
	 * Loads the whole blob just to measure it; 0 when the song has no image.
	 */
	public int getBlobSize(Cursor cursor) {
		byte[] bytes = getArray(cursor, BLOB_ID);
		return ( bytes != null ) ? bytes.length : 0;
	}

	/**
	 * Annotations are always decoded with orientation 0.
	 */
	public Bitmap getAnnotation(Cursor cursor, int reqWidth, int reqHeight) {
		return getBitmap(cursor, ANNOTATION_ID, reqWidth, reqHeight, 0);
	}

	/**
	 * Only non-null values are put, so an update leaves null fields as stored; double quotes are
	 * removed from each value.
	 */
	private ContentValues playlistValues(String playlistTitle, String playlistComment, String playlistSource) {
		ContentValues initialValues = new ContentValues();

		if (playlistTitle != null) {
			initialValues.put(PLAYLIST_TITLE, playlistTitle.replace("\"", ""));
		}

		if (playlistComment != null) {
			initialValues.put(PLAYLIST_COMMENT, playlistComment.replace("\"", ""));
		}

		if (playlistSource != null) {
			initialValues.put(PLAYLIST_SOURCE, playlistSource.replace("\"", ""));
		}

		return initialValues;
	}

	/**
	 * Turns song fields into column values, putting only non-null ones so an update keeps any
	 * field passed as null. Composer, style and signature are resolved to ids by addComposer,
	 * addStyle and addSignature, which reuse a matching row or insert one; an image or annotation
	 * is always inserted as a new blob. Double quotes are removed from every text field except
	 * chords and lyrics.
	 */
	private ContentValues songValues(String songTitle, String composerSureName, String composerName, String composerAka, String style, String key, Long transpose, Long tempo, Long originalTempo, Long signatureNumerator, Long signatureDenominator, String chords, String lyrics, byte[] bitmap, Integer mimeType, Integer rotation, Bitmap annotation, String songComment, String songSource) {
		ContentValues initialValues = new ContentValues();
		Long songId;

		if (songTitle != null) {
			initialValues.put(SONG_TITLE, songTitle.replace("\"", ""));
		}

		if ((composerSureName != null) || (composerName != null) || (composerAka != null)) {
			songId = addComposer((composerSureName != null ? composerSureName.replace("\"", "") : null), (composerName != null ? composerName.replace("\"", "") : null), (composerAka != null ? composerAka.replace("\"", "") : null));
			initialValues.put(COMPOSER_ID, songId);
		}

		if (style != null) {
			initialValues.put(STYLE_ID, addStyle(style.replace("\"", "")));
		}

		if (key != null) {
			initialValues.put(KEY, key.replace("\"", ""));
		}

		if (transpose != null) {
			initialValues.put(TRANSPOSE, transpose);
		}

		if (tempo != null) {
			initialValues.put(TEMPO, tempo);
		}

		if (originalTempo != null) {
			initialValues.put(ORIGINAL_TEMPO, originalTempo);
		}

		// When only one of the two is given, addSignature returns null and SIGNATURE_ID is put as
		// NULL, which clears a stored signature on update.
		if ((signatureNumerator != null) || (signatureDenominator != null)) {
			songId = addSignature(signatureNumerator, signatureDenominator);
			initialValues.put(SIGNATURE_ID, songId);
		}

		if (chords != null) {
			initialValues.put(CHORDS, chords);
		}

		if (lyrics != null) {
			initialValues.put(LYRICS, lyrics);
		}

		// A bitmap without a mime type is not stored.
		if ((bitmap != null) && (mimeType != null)) {
			songId = addBlob(bitmap, mimeType);
			initialValues.put(BLOB_ID, songId);
		}

		if (rotation != null) {
			initialValues.put(BLOB_ROTATION, rotation);
		}

		if (annotation != null) {
			songId = addBlob(annotation);
			initialValues.put(ANNOTATION_ID, songId);
		}

		if (songComment != null) {
			initialValues.put(SONG_COMMENT, songComment.replace("\"", ""));
		}

		if (songSource != null) {
			initialValues.put(SONG_SOURCE, songSource.replace("\"", ""));
		}

		return initialValues;
	}

	/**
	 * Builds an equality condition from the non-null parts only; for example last name A with aka
	 * C and no first name gives last_name="A" AND aka="C". A null part is not required to be NULL,
	 * so a stored composer with more fields set can be reused. Returns null when all three are
	 * null.
	 */
	private Long addComposer(String sureName, String name, String aka) {
		Long songId = null;
		if (!(sureName == null && name == null && aka == null)) {
			Cursor cursor = query(COMPOSER_TABLE_NAME, new String[] { ID },
					(sureName != null ? LAST_NAME + "=\"" + sureName + "\"" : "") + (sureName != null && name != null ? " AND " : "")	+ (name != null ? FIRST_NAME + "=\"" + name + "\"" : "") + (sureName == null && name == null || aka == null ? "" : " AND ") + (aka != null ? AKA + "=\"" + aka + "\"" : ""),
					null, null, null, null);

			if (cursor.moveToFirst()) {
				songId = getId(cursor);
			} else {
				ContentValues initialValues = new ContentValues();
				initialValues.put(LAST_NAME, sureName);
				initialValues.put(FIRST_NAME, name);
				initialValues.put(AKA, aka);
				songId = insert(COMPOSER_TABLE_NAME, null, initialValues);
			}
			cursor.close();
		}
		return songId;
	}

	/**
	 * Reuses a style whose text equals this one, compared with = so case matters, or inserts it;
	 * null gives null.
	 */
	private Long addStyle(String style) {
		Long styleId = null;
		if (style != null) {
			Cursor cursor = query(STYLE_TABLE_NAME, new String[] { ID }, STYLE + "=\"" + style + "\"", null, null, null, null);
			if (cursor.moveToFirst()) {
				styleId = getId(cursor);
			} else {
				ContentValues initialValues = new ContentValues();
				initialValues.put(STYLE, style);
				styleId = insert(STYLE_TABLE_NAME, null, initialValues);
			}
			cursor.close();
		}
		return styleId;
	}

	/**
	 * Both parts are required; a pair such as 3 and 4 maps to one shared row that every song in
	 * that signature points at.
	 */
	private Long addSignature(Long signatureNumerator, Long signatureDenominator) {
		Long signatureId = null;
		if (signatureNumerator != null && signatureDenominator != null) {
			Cursor cursor = query(SIGNATURE_TABLE_NAME, new String[] { ID }, NUMERATOR + "=\"" + signatureNumerator + "\" AND " + DENOMINATOR + "=\"" + signatureDenominator + "\"", null, null, null, null);
			if (cursor.moveToFirst()) {
				signatureId = getId(cursor);
			} else {
				ContentValues initialValues = new ContentValues();
				initialValues.put(NUMERATOR, signatureNumerator);
				initialValues.put(DENOMINATOR, signatureDenominator);
				signatureId = insert(SIGNATURE_TABLE_NAME, null, initialValues);
			}
			cursor.close();
		}
		return signatureId;
	}

	/**
	 * Compresses the bitmap through Image.compressToByteArray with MAX_BLOB_SIZE as the cap and
	 * always inserts a new row.
	 */
	private Long addBlob(Bitmap bitmap) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(BLOB_TYPE, Image.DEFAULT);
		initialValues.put(DATA, Image.compressToByteArray(bitmap, MAX_BLOB_SIZE));
		return insert(BLOB_TABLE_NAME, null, initialValues);
	}

	private Long addBlob(byte[] bitmap, int mimeType) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(BLOB_TYPE, mimeType);
		initialValues.put(DATA, bitmap);
		return insert(BLOB_TABLE_NAME, null, initialValues);
	}

	/**
	 * The playlist cursor is sorted by order_nr, so its last row holds the highest number: orders
	 * 1, 2 and 5 give 6, and an empty playlist gives 1. For 0 or -1 the all-songs cursor has no
	 * order_nr, getOrder yields 0 and the result is 1.
	 */
	private Long nextOrderNumber(long playlistId) {
		long orderNumber = 1;
		Cursor cursor = getSongCursor(playlistId);
		if (cursor.getCount() > 0) {
			cursor.moveToLast();
			orderNumber += getOrder(cursor);
		}
		cursor.close();
		return orderNumber;
	}

	/**
	 * Shared by every instance and by the static file methods, so opening the database and copying
	 * its file take turns within this process.
	 */
	static final Object fileLock = new Object();

	/**
	 * Only opening the database and starting the query are locked; the returned cursor is read
	 * later without the lock.
	 */
	private Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		synchronized (fileLock) {
			return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		}
	}

	private Cursor rawQuery(String sql, String[] selectionArgs) {
		synchronized (fileLock) {
			return getReadableDatabase().rawQuery(sql, selectionArgs);
		}
	}

	/**
	 * Opening runs any pending onCreate or onUpgrade; closing the handle right away makes the next
	 * open read the file afresh, including after it was replaced.
	 */
	private void check() {
		synchronized (fileLock) {
			getReadableDatabase().close();
		}
	}

	/**
	 * Each write flags the backup service through dataChanged after the lock is released, whether
	 * or not a row changed.
	 */
	private long insert(String table, String nullColumnHack, ContentValues values) {
		long result;
		synchronized (fileLock) {
			result = getWritableDatabase().insert(table, nullColumnHack, values);
		}
		mBackupManager.dataChanged();
		return result;
	}

	private int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		int result;
		synchronized (fileLock) {
			result = getWritableDatabase().update(table, values, whereClause, whereArgs);
		}
		mBackupManager.dataChanged();
		return result;
	}

	private int delete(String table, String whereClause, String[] whereArgs) {
		int result;
		synchronized (fileLock) {
			result = getWritableDatabase().delete(table, whereClause, whereArgs);
		}
		mBackupManager.dataChanged();
		return result;
	}

	/**
	 * Copies the asset named dbName plus .zip over the live database file; an IOException, such as
	 * a missing asset, is logged and rethrown as SQLiteException naming the asset.
	 */
	private static void initialize(Context context, String dbName) throws SQLiteException {
		final String DATABASE_ZIP = dbName + ".zip";

		try {
			InputStream is = context.getAssets().open(DATABASE_ZIP);
			replace(context, is);
			is.close();
		} catch (IOException e) {
			Log.e("Fakebook database", "Couldn't initialize database: " + DATABASE_ZIP, e);
			SQLiteException se = new SQLiteException(e.getMessage() + " : Couldn't initialize database: " + DATABASE_ZIP);
			throw se;
		}
	}

	/**
	 * Writes the bytes of the stream's first zip entry over the database file, holding fileLock
	 * for the whole copy; later entries are ignored. A stream with no entry throws, which is
	 * logged and rethrown as SQLiteException. The caller owns is and closes it.
	 */
	public static void replace(Context context, InputStream is) throws SQLiteException {
		synchronized (fileLock) {
			final String DATABASE_PATH = getFileName(context);

			try {
				ZipInputStream zis = new ZipInputStream(is);
				if (null == zis.getNextEntry()) throw new IOException("No zip entry");

				OutputStream os = new FileOutputStream(DATABASE_PATH);
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at the end of the entry, which ends the loop.
				while ((length = zis.read(buffer)) > 0){
					os.write(buffer, 0, length);
				}
				os.flush();
				os.close();
			} catch (IOException e) {
				Log.e("Fakebook database", "Couldn't copy database: " + DATABASE_PATH, e);
				SQLiteException se = new SQLiteException(e.getMessage() + " : Couldn't copy database: " + DATABASE_PATH);
				throw se;
			}
		}
	}

	/**
	 * Writes the database file into os as one zip entry named after the database, the layout
	 * replace reads back. finish completes the archive without closing os, which stays with the
	 * caller.
	 */
	public static void manualBackup(Context context, OutputStream os) {
		synchronized (fileLock) {
			final String DATABASE_PATH = getFileName(context);
			try {				
				InputStream is = new FileInputStream(DATABASE_PATH);
				ZipOutputStream zos = new ZipOutputStream(os);
				ZipEntry ze = new ZipEntry(DATABASE_NAME);
				zos.putNextEntry(ze);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = is.read(buffer)) > 0){
					zos.write(buffer, 0, length);
				}
				zos.closeEntry();
				zos.finish();
				zos.flush();
				is.close();
			} catch (IOException e) {
				Log.e("Fakebook database", "Couldn't copy database: " + DATABASE_PATH, e);
				SQLiteException se = new SQLiteException(e.getMessage() + " : Couldn't copy database: " + DATABASE_PATH);
				throw se;
			}	
		}
	}

	/**
	 * Resets the live file to the bundled fakebook.zip asset; a failure is only logged, not thrown
	 * as in the constructor.
	 */
	public static void restore(Context context) {
		synchronized (fileLock) {
			try {
				initialize(context, DATABASE_NAME);
			} catch (SQLiteException e) {
				Log.e("Fakebook database", "Couldn't initialize database", e);
			}
		}
	}

	/**
	 * Replaces the live file with the fakebook_empty.zip asset; a failure is only logged.
	 */
	public static void remove(Context context) {
		synchronized (fileLock) {
			try {
				initialize(context, EMPTY_DATABASE_NAME);
			} catch (SQLiteException e) {
				Log.e("Fakebook database", "Couldn't initialize database", e);
			}
		}
	}
	
	public void requestBackup() {
		mBackupManager.dataChanged();
	}

	/**
	 * Asks the backup service to restore this app's data and logs progress through the observer; a
	 * nonzero return means the request was not accepted and is only logged.
	 */
	public void requestRestore() {
		int err = mBackupManager.requestRestore(
				new RestoreObserver() {
					@Override
					public void restoreStarting(int numPackages) {
						Log.d("Fakebook database", "Restore started, " + numPackages + " packages");
					}

					@Override
					public void onUpdate(int nowBeingRestored, String currentPackage) {
						Log.d("Fakebook database", "Updating " + currentPackage + " (" + nowBeingRestored + ")");
					}

					@Override
					public void restoreFinished(int error) {
						Log.d("Fakebook database", "Restore finished, result: " + error);
					}
				});

		if (err != 0) {
			Log.e("Fakebook database", "Failed to request restore from backup");
		}
	}

	/**
	 * Runs when the file does not exist yet; setting mState makes the constructor then overwrite
	 * these empty tables with the bundled database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		mState = DATABASE_CREATE;

		db.execSQL(COMPOSER_TABLE_CREATE);
		db.execSQL(SIGNATURE_TABLE_CREATE);
		db.execSQL(STYLE_TABLE_CREATE);
		db.execSQL(BLOB_TABLE_CREATE);
		db.execSQL(SONG_TABLE_CREATE);
		db.execSQL(PLAYLIST_TABLE_CREATE);
		db.execSQL(PLAYLIST_SONG_TABLE_CREATE);
		db.execSQL(LINK_TABLE_CREATE);
	}

	/**
	 * Left empty so that opening a file whose version is above DATABASE_VERSION keeps its schema
	 * as is instead of failing, which the SQLiteOpenHelper default would do.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Steps are cumulative and keyed to the old version: a file at version 30 gets lyrics,
	 * annotation_id and blob_rotation added in that order, while one below 26 runs every step.
	 * Data already in the tables is kept.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("fakebook", "Upgrading database from version " + oldVersion + " to " + newVersion + ", keeping all old data");
		mState = DATABASE_UPGRADE;

		if (oldVersion < 26) {
			db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN " + TRANSPOSE + " INTEGER;");
		}
		if (oldVersion < 27) {
			// Adds the two search links under fixed song ids that getLinksAdapter shows for every
			// song.
			db.execSQL("INSERT INTO " + LINK_TABLE_NAME + " ( " + SONG_ID + ", " + LINK_URL + ", " + LINK_NAME + ", " + LINK_COMMENT + " )"
					+ " VALUES ( "	+ "2000000001, 'Spotify', 'Spotify', '~ Search Spotify' );");
			db.execSQL("INSERT INTO " + LINK_TABLE_NAME + " ( " + SONG_ID + ", " + LINK_URL + ", " + LINK_NAME + ", " + LINK_COMMENT + " )"
					+ " VALUES ( " + "2000000002, 'YouTube', 'YouTube', '~ Search YouTube' );");
		}
		if (oldVersion < 31) {
			db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN " + LYRICS + " TEXT;");
		}
		if (oldVersion < 32) {
			db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN " + ANNOTATION_ID + " INTEGER;");
		}
		if (oldVersion < 33) {
			db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN " + BLOB_ROTATION + " INTEGER;");
		}
	}
}
