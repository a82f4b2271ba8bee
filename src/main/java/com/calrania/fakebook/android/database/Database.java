/*
 * Keeps a song book in SQLite. Songs point by id into lookup tables for composer, style, time
 * signature and image blobs, and playlists reach songs through a relation table that carries an
 * order number. Writes go through songValues or playlistValues, which find or insert lookup rows
 * and return ContentValues keyed by those ids. Reads build joined cursors whose column aliases
 * (_id, song_id, playlist_id, full_name, playlist_song_id) are read back by typed getters that
 * fall back to defaults. The private query, insert, update and delete wrappers share one
 * class-wide lock, and every write notifies BackupManager. The constructor opens the database once
 * so the helper callbacks run, swaps a freshly created file for a bundled zipped one, and the
 * static methods copy whole database files through zip streams.
 */
package com.calrania.fakebook.android.database;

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
import android.util.Log;

import com.calrania.fakebook.android.utils.Image;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Each instance is a separate SQLiteOpenHelper, yet every database access below locks on
 * Database.class, so all instances are serialized against one another and against the static file
 * copies.
 */
public class Database extends SQLiteOpenHelper {

	/**
	 * In this class only addBlob(Bitmap) reads this limit.
	 */
	public static final int MAX_BLOB_SIZE = 2000000;
	
	private static final String DATABASE_NAME = "fakebook";
	/**
	 * Raising this value calls for a matching guarded step in onUpgrade, and for the same column
	 * in SONG_TABLE_CREATE, so new and upgraded files end up with the same schema.
	 */
	private static final int DATABASE_VERSION = 35;
	/**
	 * Base name of the asset, with ".zip" appended, that remove() copies over the live database
	 * file.
	 */
	private static final String EMPTY_DATABASE_NAME = "fakebook_empty";
    public static final String    SONG_TABLE_NAME 			= "songs";
    public static final String    ANNOTATION_ID             = "annotation_id";
    public static final String    BLOB_ROTATION             = "blob_rotation";
    public static final String    VIEW_SCALE             	= "view_scale";
    public static final String    VIEW_POS_X                = "view_pos_x";
    public static final String    VIEW_POS_Y                = "view_pos_y";
    public static final String    FONT_SCALE                = "font_scale";
    public static final String    CONTRAST                 	= "contrast";
    public static final String    SONG_TITLE 				= "song_title";
    public static final String    SONG_COMMENT 				= "song_comment";
    public static final String    SONG_SOURCE 				= "song_source";
    public static final String    COMPOSER_ID 				= "composer_id";
    public static final String    STYLE_ID					= "style_id";
    public static final String    SIGNATURE_ID              = "signature_id";
    public static final String    BLOB_ID                   = "blob_id";
    public static final String    ORIGINAL_TEMPO            = "original_tempo";
    public static final String    TEMPO                     = "tempo";
    public static final String    CHORDS 					= "chords";
    public static final String    LYRICS 					= "lyrics";
    public static final String    KEY 						= "key";
    public static final String    TRANSPOSE 				= "transpose";
    public final static String 	  ID 						= "_id";
    /**
     * The relation table has no _id column, so its implicit row id is selected under this name and
     * exposed as playlist_song_id.
     */
    public final static String ROWID = "ROWID";

    public static final String    COMPOSER_TABLE_NAME 		= "composers";
    public static final String    LAST_NAME 				= "last_name";
    public static final String    FIRST_NAME 				= "first_name";
    /**
     * Not a stored column; queries build it as first_name, a space and last_name, and in SQLite
     * the result is NULL when either name is NULL.
     */
    public static final String    FULL_NAME 				= "full_name";
    public static final String    AKA 						= "aka";
    
    public static final String    LINK_TABLE_NAME 			= "links";
    public static final String    SONG_ID 					= "song_id";
    public static final String    LINK_URL 					= "link_url";
    public static final String    LINK_NAME 				= "link_name";
    public static final String    LINK_COMMENT				= "link_comment";
    public static final String    LINK_SOURCE 				= "link_source";

    public static final String    PLAYLIST_TABLE_NAME 		= "playlists";
    public static final String    PLAYLIST_TITLE 			= "playlist_title";
    public static final String    PLAYLIST_COMMENT 			= "playlist_comment";
    public static final String    PLAYLIST_SOURCE 			= "playlist_source";

    public static final String    SIGNATURE_TABLE_NAME 		= "signatures";
    public static final String    NUMERATOR 				= "numerator";
    public static final String    DENOMINATOR 				= "denominator";

    public static final String    STYLE_TABLE_NAME 			= "styles";
    public static final String    STYLE 					= "style";

    public static final String    PLAYLIST_SONG_TABLE_NAME 	= "playlist_song_relations";
    public static final String    PLAYLIST_SONG_ID 			= "playlist_song_id";
    public static final String    PLAYLIST_ID 				= "playlist_id";
    /**
     * Declared INTEGER, but getOrder, nextOrderNumber and the playlist methods carry it as a
     * double.
     */
    public static final String    ORDER 					= "order_nr";

    public static final String    BLOB_TABLE_NAME 			= "blobs";
    public static final String    BLOB_TYPE 				= "blob_type";
    public static final String    DATA 						= "data";
	
    /**
     * The *_ID columns hold row ids of other tables with no foreign key constraint, so deleteSong
     * removes the referenced blob rows itself.
     */
    private static final String SONG_TABLE_CREATE =
        "CREATE TABLE " + SONG_TABLE_NAME + " ("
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
        + VIEW_SCALE + " FLOAT, "
        + VIEW_POS_X + " FLOAT, "
        + VIEW_POS_Y + " FLOAT, "
        + FONT_SCALE + " FLOAT, "
        + CONTRAST + " FLOAT, "
        + SONG_COMMENT + " TEXT, "
        + SONG_SOURCE + " TEXT"
        + ");";

    private static final String COMPOSER_TABLE_CREATE =
        "CREATE TABLE " + COMPOSER_TABLE_NAME + " ("
        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + LAST_NAME + " TEXT NOT NULL, "
        + FIRST_NAME + " TEXT, "
        + AKA + " TEXT"
        + ");";

    private static final String PLAYLIST_TABLE_CREATE =
        "CREATE TABLE " + PLAYLIST_TABLE_NAME + " ("
        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + PLAYLIST_TITLE + " TEXT NOT NULL, "
        + PLAYLIST_COMMENT + " TEXT, "
        + PLAYLIST_SOURCE + " TEXT"
        + ");";

    /**
     * No primary key or unique constraint: one song can sit in a playlist several times, and those
     * rows differ only by order_nr or ROWID.
     */
    private static final String PLAYLIST_SONG_TABLE_CREATE =
        "CREATE TABLE " + PLAYLIST_SONG_TABLE_NAME + " ("
        + PLAYLIST_ID + " INTEGER NOT NULL, "
        + SONG_ID + " INTEGER NOT NULL, "
        + ORDER + " INTEGER NOT NULL"
        + ");";

    private static final String STYLE_TABLE_CREATE =
        "CREATE TABLE " + STYLE_TABLE_NAME + " ("
        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + STYLE + " TEXT NOT NULL"
        + ");";

    private static final String SIGNATURE_TABLE_CREATE =
        "CREATE TABLE " + SIGNATURE_TABLE_NAME + " ("
        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + NUMERATOR + " INTEGER NOT NULL, "
        + DENOMINATOR + " INTEGER NOT NULL"
        + ");";

    private static final String LINK_TABLE_CREATE =
        "CREATE TABLE " + LINK_TABLE_NAME + " ("
        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + SONG_ID + " INTEGER NOT NULL, "
        + LINK_URL + " TEXT NOT NULL, "
        + LINK_NAME + " TEXT NOT NULL, "
        + LINK_COMMENT + " TEXT, "
        + LINK_SOURCE + " TEXT"
        + ");";

    /**
     * Holds both the sheet images referenced by blob_id and the annotation PNGs referenced by
     * annotation_id.
     */
    private static final String BLOB_TABLE_CREATE =
            "CREATE TABLE " + BLOB_TABLE_NAME + " ("
            + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + BLOB_TYPE + " INTEGER NOT NULL, "
            + DATA + " BLOB NOT NULL"
            + ");";
    
    /**
     * Absolute path of the live database file; replace() writes over it and manualBackup() reads
     * from it.
     */
    public static String getFileName(Context _context) {
    	return _context.getDatabasePath(Database.DATABASE_NAME).getAbsolutePath();
	}

	/**
	 * Builds a new helper on each call, so the constructor's open, create-or-upgrade and replace
	 * sequence runs every time.
	 */
	public static Database getInstance(Context _context)
    {
        return new Database(_context);
    }
	
	/**
	 * Deduplicating insert. getSongCursor searches for a song with the same identifying fields; on
	 * a hit its id is returned, otherwise a new row is inserted. Calling twice with the same
	 * arguments gives the same id both times. The lookup itself can add composer, style and
	 * signature rows, but never a blob row, because it is passed no blob type.
	 */
	private long addSong(String title, String lastName, String firstName, String aka, String style,
			String key, Long transpose, Long tempo, Long numerator, Long denominator,
			String chords, String lyrics, byte[] blob, Integer type, String comment, String source)
	{
		long id = 0;

		Cursor cursor = getSongCursor(title, lastName, firstName, aka, style, key, transpose,
				tempo, numerator, denominator, chords, lyrics, blob, comment, source);
		if (cursor.moveToFirst()) {
			id = getSongId(cursor);
		} else {
			// tempo is passed twice, as current and as original tempo, so a new song starts out at
			// its original tempo; the blob is stored only here, on a real insert.
			ContentValues values = songValues(title, lastName, firstName, aka, style, key, transpose,
					tempo, tempo, numerator, denominator, chords, lyrics,
					blob, type, null, null, null, null, null, null, null, comment, source);
			// SQLiteDatabase.insert returns -1 when the row cannot be written, and that value is
			// returned as the id.
			id = insert(Database.SONG_TABLE_NAME, null, values);
		}
		cursor.close();
		
		return id;
	}
	public long addSong(String title, String lastName, String firstName, String aka, String style, String key,
			Long tempo, Long numerator, Long denominator, String chords, String comment, String source)
	{
		// Convenience overload. It delegates to the thirteen-argument overload with a transpose of
		// 0L ahead of the caller's numbers.
		return addSong(title, lastName, firstName, aka, style, key, 0L, tempo, numerator, denominator, chords, comment, source);
	}
	/**
	 * Text song with no lyrics and no image.
	 */
	public long addSong(String title, String lastName, String firstName, String aka, String style, String key,
			Long transpose, Long tempo, Long numerator, Long denominator, String chords, String comment, String source)
	{
		return addSong(title, lastName, firstName, aka, style, key, transpose, tempo, numerator, denominator, chords, null, null, null, comment, source);
	}
	/**
	 * Image song without chords or lyrics; the dedup lookup compares only whether a blob exists
	 * and its byte size.
	 */
	public long addSong(String title, String lastName, String firstName, String aka, String style, String key,
			Long tempo, Long numerator, Long denominator, byte[] blob, int type, String comment, String source)
	{
		return addSong(title, lastName, firstName, aka, style, key, 0L, tempo, numerator, denominator, null, null, blob, type, comment, source);
	}
	/**
	 * Text song carrying both chords and lyrics.
	 */
	public long addSong(String title, String lastName, String firstName, String aka, String style, String key,
			Long tempo, Long numerator, Long denominator, String chords, String lyrics, String comment, String source)
	{
		return addSong(title, lastName, firstName, aka, style, key, 0L, tempo, numerator, denominator, chords, lyrics, null, null, comment, source);
	}
    /**
     * Blank song. Because the last and first names are empty strings rather than null, songValues
     * still calls addComposer("", "", null), which finds or creates a composer row with empty
     * names.
     */
    public long addSong()
    {
        ContentValues values = songValues("", "", "", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        return insert(Database.SONG_TABLE_NAME, null, values);
    }
	
	/**
	 * Uses the song_id column of the cursor's current row; a row without one yields id 0.
	 */
	public long updateSong(
		Cursor _song, String title, String lastName, String firstName, String aka,
		String style, String key, Long transpose, Long tempo, Long original_tempo,
		Long numerator, Long denominator, String chords, String lyrics,
		byte[] blob, Integer blob_type, Integer blobRotation, Bitmap annotation,
		Float viewScale, Float viewPosX, Float viewPosY, Float fontScale, Float contrast,
		String comment, String source
	) {
		return updateSong(getSongId(_song),
				title, lastName, firstName, aka, style, key, transpose, tempo, original_tempo, numerator, denominator,
				chords, lyrics, blob, blob_type, blobRotation, annotation,
				viewScale, viewPosX, viewPosY, fontScale, contrast, comment, source);
	}
	/**
	 * Only non-null arguments reach the ContentValues, so passing null leaves that stored column
	 * as it is. A non-null blob or annotation inserts a new blobs row and points the song at it.
	 */
	public long updateSong(
		Long song_id, String title, String lastName, String firstName, String aka,
		String style, String key, Long transpose, Long tempo, Long original_tempo,
		Long numerator, Long denominator, String chords, String lyrics,
		byte[] blob, Integer blob_type, Integer blobRotation, Bitmap annotation,
		Float viewScale, Float viewPosX, Float viewPosY, Float fontScale, Float contrast,
		String comment, String source
	) {
		ContentValues values = songValues(
			title, lastName, firstName, aka,
			style, key, transpose, tempo, original_tempo,
			numerator, denominator, chords, lyrics,
			blob, blob_type, blobRotation, annotation,
			viewScale, viewPosX, viewPosY, fontScale, contrast, comment, source);
		update(Database.SONG_TABLE_NAME, values, Database.ID+"="+song_id, null);
		// Returns the given id whatever number of rows the update touched.
		return song_id;
	}
	public void deleteSong(Long song_id)
	{
		// Both blob deletes read the song row through subqueries, so they have to run before the
		// song row itself is removed.
		delete(BLOB_TABLE_NAME, ID+" IN ( SELECT DISTINCT "+BLOB_ID+" FROM "+SONG_TABLE_NAME+" WHERE "+ID+"="+song_id+" )", null);
		delete(BLOB_TABLE_NAME, ID+" IN ( SELECT DISTINCT "+ANNOTATION_ID+" FROM "+SONG_TABLE_NAME+" WHERE "+ID+"="+song_id+" )", null);
		delete(SONG_TABLE_NAME, Database.ID+"="+song_id, null);
	}
	/**
	 * Chooses a neighbour before deleting: the previous row, or the next one when the cursor is on
	 * the first row. With rows A, B, C, deleting A lands on B and deleting C lands on B. With a
	 * single row the cursor does not move, the returned cursor cannot find the deleted id, and it
	 * stays on its first row. The caller's cursor is moved but not closed.
	 */
	public Cursor deleteSong(Cursor _song)
	{
		long playlist_id = getPlaylistId(_song);
		long song_id = getSongId(_song);
		if (_song.isFirst()) {
			if (!_song.isLast()) {
				_song.moveToNext();
			}
		} else {
			_song.moveToPrevious();
		}
		long next_song_id = getSongId(_song);
		deleteSong(song_id);
		// For a cursor from getSongCursor() the playlist_id column is the constant 0, so this
		// returns the full song list again.
		return getSongCursor(playlist_id, next_song_id);
	}
	
	/**
	 * The title is matched with LIKE, so a title differing only in ASCII letter case returns the
	 * existing playlist's id instead of adding a new one.
	 */
	public long addPlaylist(String title, String comment, String source)
	{
		long id;
		
		Cursor cursor = getPlaylistCursor(title);
		if (cursor.moveToFirst()) {
			id = getId(cursor);
		} else {
			ContentValues values = playlistValues(title, comment, source);
			id = insert(Database.PLAYLIST_TABLE_NAME, null, values);
		}
		cursor.close();
		
		return id;
	}
	/**
	 * Renumbers a playlist by song title. Every order is first set to 0, then the songs are walked
	 * in case-insensitive title order and given 1, 2, 3 and so on. Each update touches only the
	 * lowest-ROWID row of that song still at 0, so a song listed twice gets two numbers. Example:
	 * rows B, a, B become a=1, B=2, B=3. Null, 0 and -1 ids are returned untouched.
	 */
	public Long sortPlaylist(Long playlist_id)
	{
		if (playlist_id != null && 0 != playlist_id && -1 != playlist_id) {
			ContentValues values = new ContentValues();
			// Resetting to 0 marks every row as not yet renumbered, which is what the ORDER=0
			// conditions in the loop depend on.
			values.put(Database.ORDER, 0);
			update(PLAYLIST_SONG_TABLE_NAME, values, PLAYLIST_ID+"="+playlist_id, null);
			// The join returns one row per relation row, so a duplicated song is visited once for
			// each of its entries.
			Cursor cursor = rawQuery("SELECT "
                    + SONG_ID + "," + PLAYLIST_ID + ","
                    + SONG_TITLE
				+ " FROM "
                    + SONG_TABLE_NAME + " JOIN "
					+ PLAYLIST_SONG_TABLE_NAME + " ON "
                    + SONG_TABLE_NAME+"."+ID+"=" + SONG_ID
				+ " WHERE "
                    + PLAYLIST_ID + "=" + playlist_id
				+ " ORDER BY " + SONG_TITLE + " COLLATE NOCASE", null);
			long new_order = 1;
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				values.put(Database.ORDER, new_order);
				// The MIN(ROWID) subquery limits each update to a single relation row, even when
				// the same song has several rows still at 0.
				update(PLAYLIST_SONG_TABLE_NAME, values,
                        PLAYLIST_ID+"=" + playlist_id
                        + " AND " + SONG_ID + "=" + getSongId(cursor)
                        + " AND " + ORDER + "=0"
                        + " AND ROWID=(SELECT MIN(ROWID) FROM " + PLAYLIST_SONG_TABLE_NAME
                        + " WHERE " + PLAYLIST_ID + "=? AND " + SONG_ID + "=? AND " + ORDER + "=0)",
                        new String[] { String.valueOf(playlist_id), String.valueOf(getSongId(cursor)) });
				new_order++;
			}
			cursor.close();
		}
		return playlist_id;
	}
	
	/**
	 * Null title, comment or source leave those columns unchanged, since playlistValues omits
	 * them.
	 */
	public Long updatePlaylist(Long playlist_id, String title, String comment, String source)
	{
		ContentValues values = playlistValues(title, comment, source);
		update(PLAYLIST_TABLE_NAME, values, ID + "=" + playlist_id, null);
		return playlist_id;
	}
	/**
	 * Only the relation rows and the playlist row go; the songs stay in the songs table.
	 */
	public void deletePlaylist(Long playlistId)
	{
		delete(Database.PLAYLIST_SONG_TABLE_NAME, Database.PLAYLIST_ID+"="+playlistId, null);
		delete(Database.PLAYLIST_TABLE_NAME, Database.ID+"="+playlistId, null);
	}
	/*
	Delete playlist and all songs only present in current playlist
	 */
	public void deletePlaylistAndSongs(Long playlist_id)
	{
        // Songs not present in any other playlist
        delete(SONG_TABLE_NAME, ID + " IN ( SELECT DISTINCT " + SONG_ID + " FROM " + PLAYLIST_SONG_TABLE_NAME + " WHERE " + PLAYLIST_ID + "=" + playlist_id + " ) AND " + ID + " NOT IN ( SELECT DISTINCT " + SONG_ID + " FROM " + PLAYLIST_SONG_TABLE_NAME + " WHERE " + PLAYLIST_ID + "!=" + playlist_id + " )", null);
        // The relation rows are deleted only after the song delete above, because its subqueries
        // read them to decide which songs belong to this playlist alone.
        delete(PLAYLIST_SONG_TABLE_NAME, PLAYLIST_ID+"="+playlist_id, null);
		delete(PLAYLIST_TABLE_NAME, ID+"="+playlist_id, null);
	}
	
	/**
	 * Adds only when no matching relation row exists. With a sort_order the match also requires
	 * that order, so the same song can still be added at another position. With null any existing
	 * entry of the song blocks the add; otherwise it is appended at the next order number.
	 */
	public void addSongToPlaylistUnique(Long playlist_id, Long song_id, Long sort_order)
	{
		Cursor tempCursor = query(Database.PLAYLIST_SONG_TABLE_NAME, new String[] { Database.PLAYLIST_ID }, Database.PLAYLIST_ID+"="+playlist_id+" AND "+Database.SONG_ID+"="+song_id+(sort_order != null ? " AND "+Database.ORDER+"="+sort_order : ""), null, null, null, null);
		if (!tempCursor.moveToFirst()) {
			addSongToPlaylist(playlist_id, song_id, sort_order);
		}
		tempCursor.close();
	}
	/**
	 * Never checks for an existing entry; null sort_order appends after the current last row via
	 * nextOrderNumber.
	 */
	public void addSongToPlaylist(Long playlist_id, Long song_id, Long sort_order)
	{
		ContentValues values = new ContentValues();
		values.put(Database.PLAYLIST_ID, playlist_id);
		values.put(Database.SONG_ID, song_id);
		if (sort_order != null) {
			values.put(Database.ORDER, sort_order);
		} else {
			values.put(Database.ORDER, nextOrderNumber(playlist_id));
		}
		insert(Database.PLAYLIST_SONG_TABLE_NAME, null, values);
	}
	/**
	 * The Double is written into the SQL as text such as 3.0, which SQLite compares numerically
	 * with the stored integer 3. Every row matching playlist, song and order is removed.
	 */
	public void deleteSongFromPlaylist(Long playlist_id, Long song_id, Double order)
	{
		delete(PLAYLIST_SONG_TABLE_NAME,
				PLAYLIST_ID+"="+playlist_id
				+ " AND " + SONG_ID + "=" + song_id
				+ " AND " + ORDER + "=" + order,	null);
	}
	/**
	 * Same neighbour choice as deleteSong(Cursor), but only the playlist entry identified by
	 * playlist, song and order is removed; the song row stays.
	 */
	public Cursor deleteSongFromPlaylist(Cursor _song)
	{
		long playlist_id = getPlaylistId(_song);
		double order = getOrder(_song);
		long song_id = getSongId(_song);
		if (_song.isFirst()) {
			if (!_song.isLast()) {
				_song.moveToNext();
			}
		} else {
			_song.moveToPrevious();
		}
		long next_song_id = getSongId(_song);
		deleteSongFromPlaylist(playlist_id, song_id, order);
		return getSongCursor(playlist_id, next_song_id);
	}
	/**
	 * Rows are picked by playlist, song and old order through bound arguments. The playlist and
	 * song columns are rewritten with their current values, so in effect only order_nr changes.
	 */
	public void moveSongInPlaylist(Long playlist_id, Long song_id, Double old_order, Double new_order)
	{
		String[] args = { playlist_id.toString(), song_id.toString(), old_order.toString() };
		ContentValues values = new ContentValues();
		values.put(Database.PLAYLIST_ID, playlist_id);
		values.put(Database.SONG_ID, song_id);
		values.put(Database.ORDER, new_order);
		update(Database.PLAYLIST_SONG_TABLE_NAME, values, Database.PLAYLIST_ID+"=? AND "+Database.SONG_ID+"=? AND "+Database.ORDER+"=?", args);
	}

	/**
	 * Writes the same metadata onto every song of a playlist and renames each one "title (n)" in
	 * playlist order. Example: title Book over three songs gives Book (1), Book (2), Book (3).
	 * Chords, lyrics, blobs, annotations and view settings are left alone. Composer, style and
	 * signature rows are resolved once, before the loop. title must not be null, because replace
	 * is called on it.
	 */
	public Long updateSongsInPlaylist(
		Long playlist_id, String title, String lastName, String firstName, String aka,
		String style, String key, Long transpose, Long tempo, Long original_tempo,
		Long numerator, Long denominator, Integer blobRotation,
		Float contrast, String comment, String source
	) {
		ContentValues values = songValues(
			title, lastName, firstName, aka, style,
			key, transpose, tempo, original_tempo,
			numerator, denominator, null, null,
			null, null, blobRotation, null,
			null, null, null, null, contrast, comment, source);
		// The per-song title put below overwrites the quote-stripped title that songValues stored,
		// so the quotes have to be removed again here.
		title = title.replace("\"", "");
		// A null, 0 or -1 playlist id yields the full song list, in which case every song in the
		// book is renamed.
		Cursor songCursor = getSongCursor(playlist_id);
		long index = 1;
		for (songCursor.moveToFirst(); !songCursor.isAfterLast(); songCursor.moveToNext()) {
			values.put(SONG_TITLE, title+" ("+index+")");
			update(SONG_TABLE_NAME, values, ID+"="+getSongId(songCursor), null);
			index++;
		}
		songCursor.close();

		return playlist_id;
	}

	/**
	 * Returns one song joined with composer, style and signature, already moved to its row; a
	 * null, 0 or -1 id returns the whole title-sorted list instead. This branch has no playlist_id
	 * or order_nr column, so getPlaylistId and getOrder read their defaults of 0. An unknown id
	 * gives an empty cursor, on which every getter returns its default.
	 */
	public Cursor getSingleSongCursor(Long id)
	{
		Cursor cursor;
		if (id == null || 0 == id || -1 == id) {
			cursor = getSongCursor();
		} else {
			cursor = rawQuery("SELECT "
                    + SONG_TABLE_NAME+"." + ID + " AS "+ID+","
                    + SONG_TABLE_NAME+"." + ID + " AS "+Database.SONG_ID+",first_name" + " || \" \" || " + "last_name" + " AS " + FULL_NAME + ","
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
					+ VIEW_SCALE + ","
					+ VIEW_POS_X + ","
					+ VIEW_POS_Y + ","
					+ FONT_SCALE + ","
					+ CONTRAST + ","
					+ SONG_COMMENT + ","
                    + SONG_SOURCE
                    + " FROM "
                    + SONG_TABLE_NAME
                    + " LEFT OUTER JOIN " + COMPOSER_TABLE_NAME + " ON " + COMPOSER_ID + "=" + COMPOSER_TABLE_NAME + "." + ID
                    + " LEFT OUTER JOIN " + STYLE_TABLE_NAME + " ON " + STYLE_ID + "=" + STYLE_TABLE_NAME + "." + ID
                    + " LEFT OUTER JOIN " + SIGNATURE_TABLE_NAME + " ON " + SIGNATURE_ID + "=" + SIGNATURE_TABLE_NAME	+ "." + ID
                    + " WHERE " + SONG_ID + "=" + id, null);
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	/**
	 * Lists every playlist in whatever order SQLite returns them; the caller closes the cursor.
	 */
	public Cursor getPlaylistCursor()
	{
		return rawQuery("SELECT "
                    + ID + "," + PLAYLIST_TITLE
                    + " FROM " + PLAYLIST_TABLE_NAME, null);
	}
	
	/**
	 * LIKE with a bound argument, so the name is never spliced into the SQL.
	 */
	private Cursor getPlaylistCursor(String name)
	{
		return rawQuery("SELECT "
                    + ID
                    + " FROM " + PLAYLIST_TABLE_NAME
                    + " WHERE " + PLAYLIST_TITLE + " LIKE ?", new String[] { name });
	}
	
	/**
	 * Returns a playlist's cursor moved to the first row whose song_id equals song_id. When no row
	 * matches, or the song id is null, 0 or -1, the cursor is left on its first row.
	 */
	public Cursor getSongCursor(Long playlist_id, Long song_id)
	{
		Cursor song_cursor = getSongCursor(playlist_id);
		if (song_id != null && 0 != song_id && -1 != song_id) {
			int song_id_column_index = song_cursor.getColumnIndexOrThrow(Database.SONG_ID);
			// Loop through all rows and check which song_id that matches
			for (song_cursor.moveToFirst(); !song_cursor.isAfterLast(); song_cursor.moveToNext()) {
				// The difference is zero only when the row's long value equals the unboxed
				// song_id.
				if (0 == song_cursor.getLong(song_id_column_index) - song_id) {// Found
					break;
				}
			}
			// Having run past the end means no match, so the cursor goes back to the first row
			// instead of being left past the last one.
			if (song_cursor.isAfterLast()) {
				song_cursor.moveToFirst();
			}
		}
		return song_cursor;
	}
	/**
	 * Lists a playlist one row per relation row, sorted by order_nr and joined with the song's
	 * details. _id is set to the song id, so a song listed twice yields two rows with the same
	 * _id; playlist_song_id tells them apart. A null, 0 or -1 id returns all songs instead.
	 */
	public Cursor getSongCursor(Long id)
	{
		Cursor cursor;
		
		if (id == null || 0 == id || -1 == id) {
			cursor = getSongCursor();
		} else {
			cursor = rawQuery("SELECT "
      				+ Database.SONG_ID + " AS " + ID + ","
					+ Database.ORDER + ","
					+ Database.SONG_ID + ","
					+ Database.PLAYLIST_ID + ","
					+ PLAYLIST_SONG_TABLE_NAME+"."+Database.ROWID+" AS "+Database.PLAYLIST_SONG_ID+","
      				+ "first_name" + " || \" \" || " + "last_name" + " AS " + FULL_NAME + ","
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
					+ VIEW_SCALE + ","
					+ VIEW_POS_X + ","
					+ VIEW_POS_Y + ","
					+ FONT_SCALE + ","
					+ CONTRAST + ","
					+ SONG_COMMENT + ","
      				+ SONG_SOURCE
                    + " FROM "
					+ SONG_TABLE_NAME
					+ " JOIN " + PLAYLIST_SONG_TABLE_NAME + " ON " + SONG_TABLE_NAME+"."+ID+"=" + SONG_ID
					+ " JOIN " + PLAYLIST_TABLE_NAME + " ON " + PLAYLIST_ID + "=" + PLAYLIST_TABLE_NAME+"."+ID
                    + " LEFT OUTER JOIN " + COMPOSER_TABLE_NAME + " ON " + COMPOSER_ID + "=" + COMPOSER_TABLE_NAME + "." + ID
                    + " LEFT OUTER JOIN " + STYLE_TABLE_NAME + " ON " + STYLE_ID + "=" + STYLE_TABLE_NAME + "." + ID
                    + " LEFT OUTER JOIN " + SIGNATURE_TABLE_NAME + " ON " + SIGNATURE_ID + "=" + SIGNATURE_TABLE_NAME	+ "." + ID
                    + " WHERE " + PLAYLIST_ID + "=" + id
                    + " ORDER BY " + ORDER, null);
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Lists every song sorted by title, ignoring case. playlist_id is the constant 0, which the
	 * Long overload treats as this same list. With no order_nr or playlist_song_id column,
	 * getOrder and getPlaylistSongId return 0 on these rows.
	 */
	public Cursor getSongCursor()
	{
		Cursor cursor = rawQuery("SELECT "
      		    + SONG_TABLE_NAME+"." + ID + " AS "+ID+","
      		    + SONG_TABLE_NAME+"." + ID + " AS "+Database.SONG_ID+","
                + "0 AS " + Database.PLAYLIST_ID + ","
                + "first_name" + " || \" \" || " + "last_name" + " AS " + FULL_NAME + ","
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
				+ VIEW_SCALE + ","
				+ VIEW_POS_X + ","
				+ VIEW_POS_Y + ","
				+ FONT_SCALE + ","
				+ CONTRAST + ","
                + SONG_COMMENT + ","
                + SONG_SOURCE
                + " FROM "
                + SONG_TABLE_NAME
                + " LEFT OUTER JOIN " + COMPOSER_TABLE_NAME + " ON " + COMPOSER_ID + "=" + COMPOSER_TABLE_NAME + "." + ID
                + " LEFT OUTER JOIN " + STYLE_TABLE_NAME + " ON " + STYLE_ID + "=" + STYLE_TABLE_NAME + "." + ID
                + " LEFT OUTER JOIN " + SIGNATURE_TABLE_NAME + " ON " + SIGNATURE_ID + "=" + SIGNATURE_TABLE_NAME + "." + ID
                + " ORDER BY " + SONG_TITLE + " COLLATE NOCASE", null);
		cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * Looks up an existing song equal to the given fields. A null text field matches NULL or
	 * empty, a null number matches only NULL, and a non-null value must match. Tempo goes in as
	 * both tempo and original tempo, and only original_tempo is compared. Building the values runs
	 * songValues, so missing composer, style and signature rows are inserted even when no song
	 * matches.
	 */
	private Cursor getSongCursor(
		String title, String lastName, String firstName, String aka,
		String style, String key, Long transpose, Long tempo,
		Long numerator, Long denominator, String chords,
		String lyrics, byte[] blob, String comment, String source
	) {
		ContentValues values = songValues(
				title, lastName, firstName, aka, style,
				key, transpose, tempo, tempo,
				numerator, denominator, chords, lyrics,
				null, null, null, null,
				null,null,null,null,null,
				comment,source);
		if (blob != null) {
			values.put(BLOB_ID, -1L);// Any non-null value because this is used to test if a blob exist or not
		}

		List<String> args = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT ")
			.append(ID)
			.append(", ")
			.append(ID)
			.append(" AS ")
			.append(Database.SONG_ID)
			.append(",")
			.append(BLOB_ID)
			.append(" FROM ")
			.append(SONG_TABLE_NAME)
			.append(" WHERE ");
		// Every later clause starts with AND, so a title is needed here for the WHERE to be valid
		// SQL.
		if (values.getAsString(SONG_TITLE) != null) {
			sql.append(SONG_TITLE)
				.append(" LIKE ? ");
			args.add(values.getAsString(SONG_TITLE));
		}
		// The composer id comes from addComposer inside songValues, so equal names resolve to the
		// same id before this comparison.
		if (values.getAsLong(COMPOSER_ID) != null) {
			sql.append(" AND ")
				.append(COMPOSER_ID)
				.append(" = ? ");
			args.add(Long.toString(values.getAsLong(COMPOSER_ID)));
		} else {
			sql.append(" AND ")
				.append(COMPOSER_ID)
				.append(" IS NULL ");
		}
		if (values.getAsLong(STYLE_ID) != null) {
			sql.append(" AND ")
				.append(STYLE_ID)
				.append(" = ? ");
			args.add(Long.toString(values.getAsLong(STYLE_ID)));
		} else {
			sql.append(" AND ")
				.append(STYLE_ID)
				.append(" IS NULL ");
		}
		if (values.getAsString(KEY) != null) {
			sql.append(" AND ")
				.append(KEY)
				.append(" LIKE ? ");
			args.add(values.getAsString(KEY));
		} else {
			// With no key given, a stored empty string counts the same as NULL.
			sql.append(" AND ")
				.append("( ")
				.append(KEY)
				.append(" IS NULL OR ")
				.append(KEY)
				.append(" LIKE \"\" ) ");
		}
		if (values.getAsLong(TRANSPOSE) != null) {
			sql.append(" AND ")
				.append(TRANSPOSE)
				.append(" = ? ");
			args.add(Long.toString(values.getAsLong(TRANSPOSE)));
		} else {
			sql.append(" AND ")
				.append(TRANSPOSE)
				.append(" IS NULL ");
		}
		if (values.getAsLong(ORIGINAL_TEMPO) != null) {
			sql.append(" AND ")
				.append(ORIGINAL_TEMPO)
				.append(" = ? ");
			args.add(Long.toString(values.getAsLong(ORIGINAL_TEMPO)));
		} else {
			sql.append(" AND ")
				.append(ORIGINAL_TEMPO)
				.append(" IS NULL ");
		}
		if (values.getAsLong(SIGNATURE_ID) != null) {
			sql.append(" AND ")
				.append(SIGNATURE_ID)
				.append(" = ? ");
			args.add(Long.toString(values.getAsLong(SIGNATURE_ID)));
		} else {
			sql.append(" AND ")
				.append(SIGNATURE_ID)
				.append(" IS NULL ");
		}
		if (values.getAsString(CHORDS) != null) {
			sql.append(" AND ")
				.append(CHORDS)
				.append(" LIKE ? ");
			args.add(values.getAsString(CHORDS));
		} else {
			sql.append(" AND ")
				.append("( ")
				.append(CHORDS)
				.append(" IS NULL OR ")
				.append(CHORDS)
				.append(" LIKE \"\" ) ");
		}
		if (values.getAsString(LYRICS) != null) {
			sql.append(" AND ")
				.append(LYRICS)
				.append(" LIKE ? ");
			args.add(values.getAsString(LYRICS));
		} else {
			sql.append(" AND ")
				.append("( ")
				.append(LYRICS)
				.append(" IS NULL OR ")
				.append(LYRICS)
				.append(" LIKE \"\" ) ");
		}
		// Only whether a blob exists is tested here; the byte size is checked after the query.
		if (values.getAsLong(BLOB_ID) != null) {
			sql.append(" AND ")
				.append(BLOB_ID)
				.append(" IS NOT NULL ");
        } else {
            sql.append(" AND ")
                .append(BLOB_ID)
                .append(" IS NULL ");
        }
		if (values.getAsString(SONG_COMMENT) != null) {
			sql.append(" AND ")
			    .append(SONG_COMMENT)
			    .append(" LIKE ? ");
			args.add(values.getAsString(SONG_COMMENT));
		} else {
			sql.append(" AND ")
			    .append("( ")
			    .append(SONG_COMMENT)
			    .append(" IS NULL OR ")
			    .append(SONG_COMMENT)
			    .append(" LIKE \"\" ) ");
		}
		if (values.getAsString(SONG_SOURCE) != null) {
			sql.append(" AND ")
			    .append(SONG_SOURCE)
			    .append(" LIKE ? ");
			args.add(values.getAsString(SONG_SOURCE));
		} else {
			sql.append(" AND ")
			    .append("( ")
			    .append(SONG_SOURCE)
			    .append(" IS NULL OR ")
			    .append(SONG_SOURCE)
			    .append(" LIKE \"\" ) ");
		}

		Cursor cursor = rawQuery(sql.toString(), args.toArray(new String[0]));
		// Only the first matching row is checked. If its blob is 1500 bytes and the new one 1600,
		// the sizes differ, the cursor is swapped for an empty one, and addSong inserts a new
		// song.
		if (cursor.moveToFirst() && blob != null) {
			if (getBlobSize(cursor) != blob.length) {// Compare size of new and old blob return
					cursor.close();
					// An empty cursor makes the caller's moveToFirst return false, which reads as
					// no duplicate.
					cursor = new MatrixCursor(new String[] {ID});
				}
		}

		return cursor;
	}
	
	/**
	 * Searches one playlist for the text anywhere in title, composer full name, style or comment,
	 * sorted by title. The extra SearchManager columns give the title as first line, composer, key
	 * and comment with NULLs as empty text as second line, and the song id as intent data, so the
	 * cursor can serve search suggestions.
	 */
	public Cursor findSongCursor(String search, Long id)
	{
		search = "%" + search + "%";
		return rawQuery("SELECT "
				+ SONG_TABLE_NAME + "." + ID + " AS " + Database.ID + ","
				+ SONG_TABLE_NAME + "." + ID + " AS " + Database.SONG_ID + ","
				+ Database.PLAYLIST_ID + ","
                + PLAYLIST_SONG_TABLE_NAME + "." + ROWID + " AS " + Database.PLAYLIST_SONG_ID + ","
				+ "first_name" + " || \" \" || " + "last_name" + " AS " + FULL_NAME + ","
				+ SONG_TITLE + ","
				+ LAST_NAME + ","
				+ FIRST_NAME + ","
				+ STYLE + ","
				+ KEY + ","
				+ SONG_COMMENT + ","
				+ SONG_TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1 + ","
				+ "ifnull(" + FIRST_NAME + ",\"\") || \" \" || ifnull(" + LAST_NAME + ",\"\") || \"     \" || ifnull(" + KEY + ",\"\") || \"  \" || ifnull(" + SONG_COMMENT + ",\"\") AS " + SearchManager.SUGGEST_COLUMN_TEXT_2 + ","
				+ SONG_TABLE_NAME+"."+Database.ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA
				+ " FROM "
				+ SONG_TABLE_NAME
				+ " JOIN " + PLAYLIST_SONG_TABLE_NAME + " ON " + SONG_TABLE_NAME + "." + ID + "=" + SONG_ID
				+ " JOIN " + PLAYLIST_TABLE_NAME + " ON " + PLAYLIST_ID + "=" + PLAYLIST_TABLE_NAME + "." + ID
				+ " LEFT OUTER JOIN " + COMPOSER_TABLE_NAME + " ON " + COMPOSER_ID + "=" + COMPOSER_TABLE_NAME + "." + ID
				+ " LEFT OUTER JOIN " + STYLE_TABLE_NAME + " ON " + STYLE_ID + "=" + STYLE_TABLE_NAME + "." + ID
				+ " WHERE " + PLAYLIST_ID + "=" + id
				+ " AND ( " + SONG_TITLE + " LIKE ? OR " + FULL_NAME + " LIKE ? OR " + STYLE + " LIKE ? OR " + SONG_COMMENT + " LIKE ? )"
				+ " ORDER BY " + Database.SONG_TITLE + " COLLATE NOCASE", new String[] { search, search, search, search });
	}
	/**
	 * Same search across every song, without playlist columns.
	 */
	public Cursor findSongCursor(String search)
	{
		search = "%" + search + "%";
		return rawQuery("SELECT "
				+ SONG_TABLE_NAME + "." + ID + " AS " + Database.ID + ","
				+ SONG_TABLE_NAME + "." + ID + " AS " + Database.SONG_ID + ","
				+ "first_name" + " || \" \" || " + "last_name" + " AS " + FULL_NAME + ","
				+ SONG_TITLE + ","
				+ LAST_NAME + ","
				+ FIRST_NAME + ","
				+ STYLE + ","
				+ KEY + ","
				+ SONG_COMMENT + ","
				+ SONG_TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1 + ","
				+ "ifnull(" + FIRST_NAME + ",\"\") || \" \" || ifnull(" + LAST_NAME + ",\"\") || \"     \" || ifnull(" + KEY + ",\"\") || \"  \" || ifnull(" + SONG_COMMENT + ",\"\") AS " + SearchManager.SUGGEST_COLUMN_TEXT_2 + ","
				+ SONG_TABLE_NAME + "." + ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA
				+ " FROM "
				+ SONG_TABLE_NAME
				+ " LEFT OUTER JOIN " + COMPOSER_TABLE_NAME + " ON " + COMPOSER_ID + "=" + COMPOSER_TABLE_NAME + "." + ID
				+ " LEFT OUTER JOIN " + STYLE_TABLE_NAME + " ON " + STYLE_ID + "=" + STYLE_TABLE_NAME + "." + ID
				+ " WHERE " + SONG_TITLE + " LIKE ? OR " + FULL_NAME + " LIKE ? OR " + STYLE + " LIKE ? OR " + SONG_COMMENT + " LIKE ?"
				+ " ORDER BY " + Database.SONG_TITLE + " COLLATE NOCASE", new String[] { search, search, search, search });
	}

	/**
	 * Returns defaultValue when the column is absent (getColumnIndexOrThrow throws and the catch
	 * swallows it), when the cursor is before the first or after the last row, or when the value
	 * is NULL. Example: a song with NULL transpose reads as 0 through getTranspose.
	 */
	private long get(Cursor cursor, String name, long defaultValue)
	{
		long value = defaultValue;
		
		try {
			int columnIndex = cursor.getColumnIndexOrThrow(name);
			if (!cursor.isAfterLast() && !cursor.isBeforeFirst() && !cursor.isNull(columnIndex)) {
				value = cursor.getLong(columnIndex);
			}
		} catch (Exception e) {}
		return value;
	}
	/**
	 * Same fallbacks as the long overload, reading a double.
	 */
	private double get(Cursor cursor, String name, double defaultValue)
	{
		double value = defaultValue;
		
		try {
			int columnIndex = cursor.getColumnIndexOrThrow(name);
			if (!cursor.isAfterLast() && !cursor.isBeforeFirst() && !cursor.isNull(columnIndex)) {
				value = cursor.getDouble(columnIndex);
			}
		} catch (Exception e) {}
		return value;
	}
	/**
	 * Same fallbacks, reading a string; callers pass "" or null as the default.
	 */
	private String get(Cursor cursor, String name, String defaultValue)
	{
		String value = defaultValue;
		
		try {
			int columnIndex = cursor.getColumnIndexOrThrow(name);
			if (!cursor.isAfterLast() && !cursor.isBeforeFirst() && !cursor.isNull(columnIndex)) {
				value = cursor.getString(columnIndex);
			}
		} catch (Exception e) {}
		return value;
	}

	/**
	 * The named column holds a blobs row id, and the bytes are fetched from the blobs table. Any
	 * failure, such as a missing blobs row making getBlob throw, ends in the catch and returns
	 * null.
	 */
	private byte[] getArray(Cursor cursor, String name)
	{
		byte[] value = null;
		
		try {
			int columnIndex = cursor.getColumnIndexOrThrow(name);
			if (!cursor.isAfterLast() && !cursor.isBeforeFirst() && !cursor.isNull(columnIndex)) {
				int id = cursor.getInt(columnIndex);
				Cursor blobCursor = query(BLOB_TABLE_NAME, new String[]{ID, DATA},
						ID+"=\""+id+"\"", null, null, null, null);
				blobCursor.moveToFirst();
				value = blobCursor.getBlob(blobCursor.getColumnIndexOrThrow(Database.DATA));
				blobCursor.close();
			}
		} catch (Exception e) {}
		return value;
	}
	/**
	 * Returns null when the column holds no blob id or the blob cannot be read.
	 */
	private Bitmap getBitmap(Cursor cursor, String name, int maxWidth, int maxHeight, int rotation, float contrast)
	{
		byte[] data = getArray(cursor, name);
		Bitmap bitmap = null;
		if (data != null) {
			// Non-positive limits fall back to the default size.
			if (maxWidth <= 0) { maxWidth = Image.DEFAULT_WIDTH; }
			if (maxHeight <= 0) { maxHeight = Image.DEFAULT_HEIGHT; }
			bitmap = Image.decodeToBitmap(data, maxWidth, maxHeight, rotation, contrast);
		}
		return bitmap;
	}

	/**
	 * Returns "" for a null, 0 or -1 id and for an id with no playlist row.
	 */
	public String getPlaylistTitle(Long id)
	{
		String playlistTitle = "";
		
		if (id != null && 0 != id && -1 != id) {
			Cursor playlistCursor = query(PLAYLIST_TABLE_NAME, new String[] { Database.ID, Database.PLAYLIST_TITLE }, Database.ID+"=\""+id+"\"", null, null, null, null);
			if (playlistCursor.moveToFirst()) {
				playlistTitle = get(playlistCursor, Database.PLAYLIST_TITLE, "");
			}
			playlistCursor.close();
		}

		return playlistTitle;
	}
	/**
	 * All these getters read the cursor's current row and never move it.
	 */
	public long getId(Cursor _cursor)
	{
		return get(_cursor, Database.ID, 0L);
	}
	public long getSongId(Cursor _song)
	{
		return get(_song, Database.SONG_ID, 0L);
	}
	public long getPlaylistId(Cursor _song)
	{
		return get(_song, Database.PLAYLIST_ID, 0L);
	}
	public long getPlaylistSongId(Cursor _song)
	{
		return get(_song, Database.PLAYLIST_SONG_ID, 0L);
	}
	/**
	 * Read as a double to match the other order-number methods.
	 */
	public double getOrder(Cursor _song)
	{
		return get(_song, Database.ORDER, 0.0);
	}
	public String getSongTitle(Cursor _song)
	{
		return get(_song, Database.SONG_TITLE, "");
	}
	public String getComposerLastName(Cursor _song)
	{
		return get(_song, Database.LAST_NAME, null);
	}
	public String getComposerFirstName(Cursor _song)
	{
		return get(_song, Database.FIRST_NAME, null);
	}
    public String getComposerFullName(Cursor _song)
    {
        return get(_song, Database.FULL_NAME, null);
    }
	public String getStyle(Cursor _song)
	{
		return get(_song, Database.STYLE, null);
	}
    public String getSongComment(Cursor _song)
    {
        return get(_song, Database.SONG_COMMENT, null);
    }
	public String getChords(Cursor _song)
	{
		return get(_song, Database.CHORDS, null);
	}
	public String getLyrics(Cursor _song)
	{
		return get(_song, Database.LYRICS, null);
	}
	public String getUrl(Cursor _song)
	{
		return get(_song, Database.LINK_URL, null);
	}
	/**
	 * Narrowed from long; an unset tempo reads as 0.
	 */
	public int getTempo(Cursor _song)
	{
		return (int)get(_song, Database.TEMPO, 0L);
	}
	public String getKey(Cursor _song)
	{
		return get(_song, Database.KEY, null);
	}
	public int getTranspose(Cursor _song)
	{
		return (int)get(_song, Database.TRANSPOSE, 0L);
	}
	public int getBlobRotation(Cursor _song)
	{
		return (int)get(_song, Database.BLOB_ROTATION, 0L);
	}
	public Bitmap getBlob(Cursor _song, int maxWidth, int maxHeight, int rotation, float contrast)
	{
		return getBitmap(_song, Database.BLOB_ID, maxWidth, maxHeight, rotation, contrast);
	}
	/**
	 * Loads the whole blob only to measure it; 0 means no blob.
	 */
	public int getBlobSize(Cursor _song)
    {
        byte[] data = getArray(_song, Database.BLOB_ID);
		return (data != null) ? data.length : 0;
    }
	/**
	 * Annotations are decoded unrotated and with contrast 0.0.
	 */
	public Bitmap getAnnotation(Cursor _song, int maxWidth, int maxHeight)
	{
		return getBitmap(_song, Database.ANNOTATION_ID, maxWidth, maxHeight, 0, 0.0f);
	}
	/**
	 * Unset view values read as scale 1.0 and offset 0.0, which also covers rows upgraded before
	 * these columns were added.
	 */
	public float getViewScale(Cursor _song)
	{
		return (float)get(_song, Database.VIEW_SCALE, 1.0);
	}
	public float getViewPosX(Cursor _song)
	{
		return (float)get(_song, Database.VIEW_POS_X, 0.0);
	}
	public float getViewPosY(Cursor _song)
	{
		return (float)get(_song, Database.VIEW_POS_Y, 0.0);
	}
	public float getFontScale(Cursor _song)
	{
		return (float)get(_song, Database.FONT_SCALE, 1.0);
	}
	public float getContrast(Cursor _song)
	{
		return (float)get(_song, Database.CONTRAST, 0.0);
	}

	/**
	 * Double quotes are stripped from each field, and null fields are left out, so an update keeps
	 * the stored values.
	 */
	private ContentValues playlistValues(String title, String comment, String source)
	{
		ContentValues values = new ContentValues();
		if (title != null) { values.put(Database.PLAYLIST_TITLE, title.replace("\"", "")); }
		if (comment != null) { values.put(PLAYLIST_COMMENT, comment.replace("\"", "")); }
		if (source != null) { values.put(PLAYLIST_SOURCE, source.replace("\"", "")); }
		return values;
	}
	/**
	 * Turns song fields into ContentValues and omits nulls, so updates change only what is given.
	 * It has side effects: composer, style and signature rows are found or inserted, and a blob or
	 * annotation adds a blobs row. Double quotes are removed from the text fields that addComposer
	 * and addStyle embed in quoted SQL, while chords and lyrics are stored as given.
	 */
	private ContentValues songValues(
		String title, String lastName, String firstName, String aka,
		String style, String key, Long transpose, Long tempo, Long original_tempo,
		Long numerator, Long denominator, String chords,
		String lyrics, byte[] blob, Integer type,
		Integer blobRotation, Bitmap annotation, Float viewScale, Float viewPosX, Float viewPosY, Float fontScale, Float contrast,
		String comment, String source
	) {
		ContentValues values = new ContentValues();
		if (title != null) { values.put(Database.SONG_TITLE, title.replace("\"", "")); }
		// Any one of the three names is enough to resolve a composer; a null name is not
		// constrained in the lookup.
		if (lastName != null || firstName != null || aka != null) { values.put(COMPOSER_ID, addComposer((lastName != null ? lastName.replace("\"", "") : null), (firstName != null ? firstName.replace("\"", "") : null), (aka != null ? aka.replace("\"", "") : null))); }
		if (style != null) { values.put(STYLE_ID, addStyle(style.replace("\"", ""))); }
		if (key != null) { values.put(Database.KEY, key.replace("\"", "")); }
		if (transpose != null) { values.put(Database.TRANSPOSE, transpose); }
		if (tempo != null) { values.put(Database.TEMPO, tempo); }
		if (original_tempo != null) { values.put(Database.ORIGINAL_TEMPO, original_tempo); }
		// addSignature returns null unless both parts are present, so giving only one part stores
		// a NULL signature_id and clears any earlier signature on update.
		if (numerator != null || denominator != null) { values.put(SIGNATURE_ID, addSignature(numerator, denominator)); }
		if (chords != null) { values.put(Database.CHORDS, chords); }
		if (lyrics != null) { values.put(Database.LYRICS, lyrics); }
		// A blob without a type is ignored.
		if (blob != null && type != null) { values.put(Database.BLOB_ID, addBlob(blob, type)); }
		if (blobRotation != null) { values.put(Database.BLOB_ROTATION, blobRotation); }
		if (annotation != null) { values.put(Database.ANNOTATION_ID, addBlob(annotation)); }
		if (viewScale != null) { values.put(Database.VIEW_SCALE, viewScale); }
		if (viewPosX != null) { values.put(Database.VIEW_POS_X, viewPosX); }
		if (viewPosY != null) { values.put(Database.VIEW_POS_Y, viewPosY); }
		if (fontScale != null) { values.put(Database.FONT_SCALE, fontScale); }
		if (contrast != null) { values.put(Database.CONTRAST, contrast); }
		if (comment != null) { values.put(SONG_COMMENT, comment.replace("\"", "")); }
		if (source != null) { values.put(SONG_SOURCE, source.replace("\"", "")); }
		return values;
	}
	/**
	 * Find-or-insert on composers, using only the names that are non-null. Example: last name A,
	 * first name null and aka B give last_name="A" AND aka="B", so that lookup matches whatever
	 * first name is stored.
	 */
	private Long addComposer(String lastName, String firstName, String aka)
	{
		Long idLong = null;
		
		if (lastName != null || firstName != null || aka != null) {
			String composer = (lastName != null ? LAST_NAME+"=\""+lastName+"\"" : "") + (lastName != null && firstName != null ? " AND " : "") + (firstName != null ? FIRST_NAME+"=\""+firstName+"\"" : "") + ((lastName != null || firstName != null) && aka != null ? " AND " : "") + (aka != null ? AKA+"=\""+aka+"\"" : "");
			Cursor cursor = query(COMPOSER_TABLE_NAME, new String[] { ID }, composer, null, null, null, null);
			if (cursor.moveToFirst()) {
				idLong = getId(cursor);
			} else {
				ContentValues values = new ContentValues();
				values.put(LAST_NAME, lastName);
				values.put(FIRST_NAME, firstName);
				values.put(AKA, aka);
				idLong = insert(COMPOSER_TABLE_NAME, null, values);
			}
			cursor.close();
		}
		
		return idLong;
	}
	/**
	 * Find-or-insert on an exact style text; returns null for a null style.
	 */
	private Long addStyle(String style)
	{
		Long idLong = null;

		if (style != null) {
			Cursor cursor = query(STYLE_TABLE_NAME, new String[]{ID}, STYLE+"=\""+style+"\"", null, null, null, null);
			if (cursor.moveToFirst()) {
				idLong = getId(cursor);
			} else {
				ContentValues values = new ContentValues();
				values.put(STYLE, style);
				idLong = insert(STYLE_TABLE_NAME, null, values);
			}
			cursor.close();
		}

		return idLong;
	}
	/**
	 * Find-or-insert on a numerator and denominator pair; returns null unless both are given.
	 */
	private Long addSignature(Long numerator, Long denominator)
	{
		Long idLong = null;

		if (numerator != null && denominator != null) {
			Cursor cursor = query(SIGNATURE_TABLE_NAME, new String[]{ID}, NUMERATOR+"=\""+numerator+"\" AND "+DENOMINATOR+"=\""+denominator+"\"", null, null, null, null);
			if (cursor.moveToFirst()) {
				idLong = getId(cursor);
			} else {
				ContentValues values = new ContentValues();
				values.put(NUMERATOR, numerator);
				values.put(DENOMINATOR, denominator);
				idLong = insert(SIGNATURE_TABLE_NAME, null, values);
			}
			cursor.close();
		}

		return idLong;
	}
	/**
	 * Each call inserts a new blobs row; blobs are never reused or shared between songs.
	 */
	private long addBlob(Bitmap bitmap) {
		ContentValues values = new ContentValues();
		// Annotations are always stored as PNG, with MAX_BLOB_SIZE passed to the compressor.
		values.put(BLOB_TYPE, Image.PNG);
		values.put(DATA, Image.compressToByteArray(bitmap, MAX_BLOB_SIZE));
		return insert(BLOB_TABLE_NAME, null, values);
	}
	/**
	 * Stores the bytes and type as given, with no size check.
	 */
	private long addBlob(byte[] blob, int type) {
		ContentValues values = new ContentValues();
		values.put(BLOB_TYPE, type);
		values.put(DATA, blob);
		return insert(BLOB_TABLE_NAME, null, values);
	}
	/**
	 * One more than the order of the playlist's last row, or 1 for an empty playlist. Example:
	 * orders 1, 2, 5 give 6. For playlist 0 the all-songs cursor has no order_nr column, so the
	 * result is 1.
	 */
	private double nextOrderNumber(long playlist_id)
	{
    	Cursor songCursor = getSongCursor(playlist_id);
    	
    	double newOrder = 1;
    	if (songCursor.getCount() > 0) {
    		songCursor.moveToLast();
			newOrder += getOrder(songCursor);
    	}
    	songCursor.close();
    	
    	return newOrder;
	}

    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Access the database to check status (state)
		mBackupManager = new BackupManager(context);
		// check() opens the file, which runs onCreate or onUpgrade and sets mState, then closes it
		// so initialize can overwrite the file.
		check();
        switch (mState) {
            case DATABASE_CREATE:
				// A newly created database is replaced by the bundled one
				initialize(context, DATABASE_NAME);
            default:
        }
        // Reopening the copied file lets SQLiteOpenHelper run onUpgrade when the bundled database
        // is older than DATABASE_VERSION.
        check();
		mState = DATABASE_OK;
    }
    
    /**
     * Set only by the helper callbacks while check() runs, and read by the constructor.
     */
    private static final int DATABASE_OK = 0;
    private static final int DATABASE_UPGRADE = 1;
    private static final int DATABASE_CREATE = 2;
    
    private int mState = DATABASE_OK;

    /**
     * Told about every write so the platform schedules a backup.
     */
    private final BackupManager mBackupManager;

    /**
     * The lock covers opening and querying only; the returned cursor is read outside it and must
     * be closed by the caller.
     */
    public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		synchronized(Database.class) {
            return super.getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
	}

    private Cursor rawQuery(String sql, String[] selectionArgs) {
		synchronized(Database.class) {
            return super.getReadableDatabase().rawQuery(sql, selectionArgs);
        }
    }

	/**
	 * Opening runs the helper callbacks; closing straight away releases the file before any
	 * replacement.
	 */
	private void check() {
		synchronized(Database.class) {
            super.getReadableDatabase().close();
        }
    }
	
	/**
	 * Returns the new row id, or -1 when the insert fails; the backup notice is sent after the
	 * lock is released.
	 */
	private long insert(String table, String nullColumnHack, ContentValues values) {
		long _id = 0;
		
		synchronized(Database.class) {
			_id = super.getWritableDatabase().insert(table, nullColumnHack, values);
		}
		mBackupManager.dataChanged();
		
		return _id;
	}
	
	/**
	 * Returns the number of rows changed; the backup notice is sent even when that number is 0.
	 */
	private int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		int r = 0;
		
		synchronized(Database.class) {
			r = super.getWritableDatabase().update(table, values, whereClause, whereArgs);
		}
		mBackupManager.dataChanged();

		Log.d("Fakebook database", "Update result: "+ r);
		
		return r;
	}

	/**
	 * Returns the number of rows deleted, with the same backup notice.
	 */
	private int delete(String table, String whereClause, String[] whereArgs) {
		int r = 0;
		
		synchronized(Database.class) {
			r = super.getWritableDatabase().delete(table, whereClause, whereArgs);
		}
		mBackupManager.dataChanged();
		
		return r;
	}
	
	/**
	 * Copies the asset named databaseFileName plus ".zip" over the live file; an IOException is
	 * rethrown as SQLiteException.
	 */
	private static void initialize(Context context, String databaseFileName) throws SQLiteException {
		String zipFileName = databaseFileName+".zip";
		try {
			InputStream sourceStream = context.getAssets().open(zipFileName);
			replace(context, sourceStream);
			sourceStream.close();
		} catch (IOException e) {
			Log.e("Fakebook database", "Couldn't initialize database: "+zipFileName, e);
			throw new SQLiteException(e.getMessage()+" : Couldn't initialize database: "+zipFileName);
		}
	}

	/**
	 * Writes the bytes of the first zip entry over the database file, whatever that entry is
	 * named. The zip stream is not closed, so the caller still owns and closes sourceStream.
	 */
	public static void replace(Context context, InputStream sourceStream) throws SQLiteException {
		synchronized(Database.class) {
			String destinationFileName = getFileName(context);
			try {
				ZipInputStream inputZipStream = new ZipInputStream(sourceStream);

				// Data entry; without one the database file is left as it is
				if (null == inputZipStream.getNextEntry()) throw new IOException("No zip entry");

				OutputStream outputStream = new FileOutputStream(destinationFileName);

				// Transfer bytes from the zip file to the output file
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inputZipStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}

				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				Log.e("Fakebook database", "Couldn't copy database: " + destinationFileName, e);
				throw new SQLiteException(e.getMessage() + " : Couldn't copy database: " + destinationFileName);
			}
		}
	}

	/**
	 * Zips the live database file as a single entry named after the database, so replace() can
	 * read it back from the first entry.
	 */
	public static void manualBackup(Context context, OutputStream destinationStream) {
		synchronized (Database.class) {
			String sourceFileName = getFileName(context);
			try {
				InputStream sourceStream = new FileInputStream(sourceFileName);
				ZipOutputStream outputZipStream = new ZipOutputStream(destinationStream);

				ZipEntry zipEntry = new ZipEntry(DATABASE_NAME);
				outputZipStream.putNextEntry(zipEntry);

				// Transfer bytes from the database file to the zip file
				byte[] buffer = new byte[1024];
				int length;
				while ((length = sourceStream.read(buffer)) > 0) {
					outputZipStream.write(buffer, 0, length);
				}

				outputZipStream.closeEntry();
				outputZipStream.finish();

				outputZipStream.flush(); // Don't close the destination stream!
				sourceStream.close();
			} catch (IOException e) {
				Log.e("Fakebook database", "Couldn't copy database: " + sourceFileName, e);
				throw new SQLiteException(e.getMessage() + " : Couldn't copy database: " + sourceFileName);
			}
		}
	}

	/**
	 * Reinstalls the bundled database; failures are logged, not thrown.
	 */
	public static void restore(Context context) {
		synchronized(Database.class) {
			try {
				initialize(context, DATABASE_NAME);
			} catch (SQLiteException e) {
				Log.e("Fakebook database", "Couldn't initialize database", e);
			}
		}
	}
	
	/**
	 * Replaces the live file with the bundled empty database; failures are logged, not thrown.
	 */
	public static void remove(Context context) {
		synchronized(Database.class) {
			try {
				initialize(context, EMPTY_DATABASE_NAME);
			} catch (SQLiteException e) {
				Log.e("Fakebook database", "Couldn't initialize database", e);
			}
		}
	}

	public void requestBackup()
	{
		mBackupManager.dataChanged();
	}

	/**
	 * A non-zero result means the restore could not be requested; the observer only logs progress.
	 */
	public void requestRestore()
	{
		int r = mBackupManager.requestRestore(
                new RestoreObserver() {
                    @Override
                    public void restoreStarting(int numPackages) {
                        Log.d("Fakebook database", "Restore started, "+ numPackages +" packages");
                    }
                    @Override
                    public void onUpdate(int nowBeingRestored, String currentPackage) {
                        Log.d("Fakebook database", "Updating "+ currentPackage +" ("+ nowBeingRestored +")");
                    }
                    @Override
                    public void restoreFinished(int error) {
                        Log.d("Fakebook database", "Restore finished, result: "+ error);
                    }
                });
		if (r != 0) {
			Log.e("Fakebook database", "Failed to request restore from backup");
		}
	}
	
	/**
	 * Marks the file as new so the constructor replaces it with the bundled database; the tables
	 * made here give the helper a valid schema until then.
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
	 * Each step is guarded by the version that introduced it, so steps add up. Example: a file at
	 * version 30 gains lyrics, annotation_id, blob_rotation, the four view and font columns and
	 * contrast, but not transpose or the links.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DATABASE_NAME, "Upgrading database from version "+oldVersion+" to "+newVersion+", keeping all old data");
		mState = DATABASE_UPGRADE;

		// Upgrade song table
		if (oldVersion < 26) { db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN "+TRANSPOSE+" INTEGER;"); }

		// Add default links
		if (oldVersion < 27) {
			// Inserts two preset link rows with fixed song_id values.
			db.execSQL("INSERT INTO " + LINK_TABLE_NAME + " ( "+SONG_ID+", "+LINK_URL+", "+LINK_NAME+", "+LINK_COMMENT+" ) VALUES ( 2000000001, 'Spotify', 'Spotify', '~ Search Spotify' );");
			db.execSQL("INSERT INTO " + LINK_TABLE_NAME + " ( "+SONG_ID+", "+LINK_URL+", "+LINK_NAME+", "+LINK_COMMENT+" ) VALUES ( 2000000002, 'YouTube', 'YouTube', '~ Search YouTube' );");
		}

		// Upgrade song table
		if (oldVersion < 31) { db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN "+LYRICS+" TEXT;"); }
		if (oldVersion < 32) { db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN "+ANNOTATION_ID+" INTEGER;"); }
		if (oldVersion < 33) { db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN "+BLOB_ROTATION+" INTEGER;"); }
		if (oldVersion < 34) { db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN "+VIEW_SCALE+" FLOAT;"); }
		if (oldVersion < 34) { db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN "+VIEW_POS_X+" FLOAT;"); }
		if (oldVersion < 34) { db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN "+VIEW_POS_Y+" FLOAT;"); }
		if (oldVersion < 34) { db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN "+FONT_SCALE+" FLOAT;"); }
		if (oldVersion < 35) { db.execSQL("ALTER TABLE " + SONG_TABLE_NAME + " ADD COLUMN "+CONTRAST+" FLOAT;"); }
	}

	/**
	 * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Downgrades are accepted without changing the database
	}

}
