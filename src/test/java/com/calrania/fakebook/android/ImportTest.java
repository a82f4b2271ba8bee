/*
 * Each test writes a file in some song format, or builds a link Uri, hands it to the Importer
 * through importFile, and checks what the database holds afterwards. The importer's result intent
 * carries the ids: SONG_ID for a stored song and LIST_ID for the playlist the import fills. songId
 * asserts RESULT_OK before reading. Song rows are read back through song and the Database getters,
 * and list contents through songs in playlist order. Failing inputs are expected to end with
 * RESULT_CANCELED and, for an unknown format, a progress dialog carrying the error text.
 */
package com.calrania.fakebook.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.parsers.PdfbScriptParser;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import static com.calrania.fakebook.android.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Imports through the Importer activity, as the main screen starts it, of files made here.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	/**
	 * The same database instance that the Helper lookups reach.
	 */
	private final Database mDatabase = Database.getInstance(context());

	private long songId(ShadowActivity importer) {
		// Checking success first makes a failed import fail here on the result code, before the
		// result intent is read.
		assertEquals(Activity.RESULT_OK, importer.getResultCode());
		return importer.getResultIntent().getLongExtra(Importer.SONG_ID, 0);
	}

	private long listId(ShadowActivity importer) {
		// Unlike songId this does not check the result code; 0 comes back when the intent lacks
		// the extra.
		return importer.getResultIntent().getLongExtra(Importer.LIST_ID, 0);
	}

	@Test
	public void abcStoresEachTuneAndAPlaylist() throws Exception {
		// Two tunes separated by a blank line, with every line break turned into CRLF so the
		// parser is exercised on those line endings.
		ShadowActivity importer = importFile(write("tunes.abc",
			("X:1\nT:Blue Bossa\nC:Kenny Dorham\nM:4/4\nQ:1/4=140\nK:Cm\nR:Bossa\n|\"Cm7\" C2|\"Fm7\" F2|1\"G7\" G2|\n\n"
			+ "X:2\nT:Second Tune\nK:G\n|\"G\" G2|\"D7\" D2|\n").replace("\n", "\r\n")));
		// The first song of the returned playlist, in list order, is expected to be the first
		// tune.
		Cursor song = song(songs(listId(importer), Database::getSongId).get(0));
		assertEquals("Blue Bossa", mDatabase.getSongTitle(song));
		// The C: header is expected to be split at the space into a first and a last name.
		assertEquals("Dorham", mDatabase.getComposerLastName(song));
		assertEquals("Kenny", mDatabase.getComposerFirstName(song));
		assertEquals("Bossa", mDatabase.getStyle(song));
		// The minor key from the K: header is expected as C-, the same minus spelling that the
		// chords below use for m7.
		assertEquals("C-", mDatabase.getKey(song));
		// The tempo comes from the value after the equals sign in the Q: header.
		assertEquals(140, mDatabase.getTempo(song));
		// The whole chart string is compared, so any change to the spacing or separators the
		// converter writes shows up here.
		assertEquals("4\u00bc\t|C-7\u00a0\t|F-7\u00a0\t|\u00ac1G7\u00a0\t|", mDatabase.getChords(song));
		// The playlist is named after the first tune.
		assertEquals("Blue Bossa Songlist", mDatabase.getPlaylistTitle(listId(importer)));
		assertEquals(List.of("Blue Bossa", "Second Tune"), songs(listId(importer), Database::getSongTitle));
		// The default is true, so the assertion passes only when the importer sets EDIT_INFO to
		// false explicitly.
		assertFalse(importer.getResultIntent().getBooleanExtra(Importer.EDIT_INFO, true));
	}

	@Test
	public void chordProStoresChordsLyricsAndBook() throws Exception {
		ShadowActivity importer = importFile(write("grace.cho",
			"{title: Amazing Grace}\n{artist: John Newton}\n{key: G}\n{tempo: 80}\n{book: Hymns}\n{time: 6/8}\n[Gmaj7]Amazing [C]grace\n"));
		Cursor song = song(songId(importer));
		assertEquals("Amazing Grace", mDatabase.getSongTitle(song));
		assertEquals("Newton", mDatabase.getComposerLastName(song));
		assertEquals("John", mDatabase.getComposerFirstName(song));
		assertEquals("G", mDatabase.getKey(song));
		assertEquals(80, mDatabase.getTempo(song));
		// Each chord is padded to the width of its lyric text: G^7 plus five spaces spans the
		// eight characters of "Amazing ", and C plus four spaces spans the five of "grace".
		assertEquals("6\u00beG^7     C    \n", mDatabase.getChords(song));
		assertEquals("Amazing grace\n", mDatabase.getLyrics(song));
		// Even a single-song file lands in a playlist, named after its book directive.
		assertEquals(List.of("Amazing Grace"), songs(listId(importer), Database::getSongTitle));
		assertEquals("Hymns", mDatabase.getPlaylistTitle(listId(importer)));
	}

	@Test
	public void onSongAndFakebookFilesStoreTheirFields() throws Exception {
		ShadowActivity importer = importFile(write("leaves.onsong",
			"Autumn Leaves\nJoseph Kosma\nKey: Gm\nTempo: 120\nTime: 3/4\n{book: Standards}\n[Cm7]The falling [F7]leaves\n"
			+ "{new_song}\n{title: Second}\n[G]Words\n"));
		assertEquals(List.of("Autumn Leaves", "Second"), songs(listId(importer), Database::getSongTitle));
		Cursor song = song(songs(listId(importer), Database::getSongId).get(0));
		assertEquals("Autumn Leaves", mDatabase.getSongTitle(song));
		assertEquals("Kosma", mDatabase.getComposerLastName(song));
		assertEquals("Joseph", mDatabase.getComposerFirstName(song));
		assertEquals("G-", mDatabase.getKey(song));
		assertEquals(120, mDatabase.getTempo(song));
		// Only the start of the chart is compared. The chart itself is the assertion's message, so
		// a mismatch prints it.
		assertTrue(mDatabase.getChords(song), mDatabase.getChords(song).startsWith("3\u00bcC-7 "));
		assertEquals("The falling leaves\n", mDatabase.getLyrics(song));
		assertEquals("Standards", mDatabase.getPlaylistTitle(listId(importer)));

		song = song(songId(importFile(write("waltz.fakebook",
			"FB1;Waltz;Evans;Bill;Album;Jazz Waltz;F;160;3/4;Notes;F^7\t|G-7\t|"))));
		assertEquals("Waltz", mDatabase.getSongTitle(song));
		assertEquals("Evans", mDatabase.getComposerLastName(song));
		assertEquals("Jazz Waltz", mDatabase.getStyle(song));
		assertEquals("F", mDatabase.getKey(song));
		assertEquals(160, mDatabase.getTempo(song));
		assertEquals("F^7\t|G-7\t|", mDatabase.getChords(song));
		assertEquals("Notes", mDatabase.getSongComment(song));
	}

	@Test
	public void irealFilesAndLinksStoreTheirCharts() throws Exception {
		// One song string serves both as a file body and as the payload of an irealb link; its
		// fields are separated by equals signs.
		String song = "Blue Bossa=Dorham Kenny==Bossa Nova=C-=0=1r34LbKcu7[T44C-7 |F-7 |D-7b5 |G7b9 Z==140=0";
		Cursor file = song(songId(importFile(write("bossa.irealb", song))));
		// The link renames the song with a URL-encoded space and a suffix. Its title then shows
		// that the link was decoded, and it keeps the two imports apart.
		Cursor link = song(songId(importFile(Uri.parse("irealb://" + song.replace("Blue Bossa", "Blue%20Bossa%202")))));
		for (Cursor cursor : new Cursor[] {file, link}) {
			assertEquals("Dorham", mDatabase.getComposerLastName(cursor));
			assertEquals("Kenny", mDatabase.getComposerFirstName(cursor));
			assertEquals("Bossa Nova", mDatabase.getStyle(cursor));
			assertEquals("C-", mDatabase.getKey(cursor));
			assertEquals(140, mDatabase.getTempo(cursor));
			// Both charts must begin the same way, whichever source they came from.
			assertTrue(mDatabase.getChords(cursor), mDatabase.getChords(cursor).startsWith("\\4\u00bcC-7\t|F-7\t|D-7b5\t|G7b9"));
		}
		assertEquals("Blue Bossa", mDatabase.getSongTitle(file));
		assertEquals("Blue Bossa 2", mDatabase.getSongTitle(link));
		// A link with no song fields is rejected.
		assertEquals(Activity.RESULT_CANCELED, importFile(Uri.parse("irealb://Nothing")).getResultCode());

		// The irealbook scheme uses a shorter field layout than irealb, yet title, composer, style
		// and key are still expected to come out.
		Cursor book = song(songId(importFile(Uri.parse("irealbook://Solar=Davis Miles=Medium Swing=C-=n=[T44C-^7 |G-7 C7 Z"))));
		assertEquals("Solar", mDatabase.getSongTitle(book));
		assertEquals("Davis", mDatabase.getComposerLastName(book));
		assertEquals("Medium Swing", mDatabase.getStyle(book));
		assertEquals("C-", mDatabase.getKey(book));
		assertTrue(mDatabase.getChords(book), mDatabase.getChords(book).contains("C-^7"));
	}

	@Test
	public void imagesAreStoredAsSongsToEdit() throws Exception {
		// A 40 by 60 bitmap, so the stored image should keep a height-to-width ratio of 1.5
		// whatever size it is scaled to.
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		for (Bitmap.CompressFormat format : new Bitmap.CompressFormat[] {Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.JPEG}) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(format, 100, bytes);
			// Each format is written under a matching extension, so the importer can tell them
			// apart by name.
			String name = "sheet." + (format == Bitmap.CompressFormat.PNG ? "png" : "jpg");
			ShadowActivity importer = importFile(Uri.fromFile(write(name, bytes.toByteArray())));
			Cursor song = song(songId(importer));
			// The song title is expected to be the file name without its extension.
			assertEquals("sheet", mDatabase.getSongTitle(song));
			Bitmap stored = mDatabase.getBlob(song, 100, 100, 0, 0);
			// getBlob is given 100 by 100, which may change the size, so only the ratio is
			// compared: within 0.05 of 60/40.
			assertEquals(1.5f, stored.getHeight() / (float) stored.getWidth(), 0.05f);
			// The default is false here, so only an explicit true from the importer passes.
			assertTrue(importer.getResultIntent().getBooleanExtra(Importer.EDIT_INFO, false));
		}
	}

	/**
	 * Builds a PDF with that many blank A4 pages in the external files folder, the same place
	 * write uses.
	 */
	static File pdf(String name, int pages) throws Exception {
		File file = new File(context().getExternalFilesDir(null), name);
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				document.addPage(new PDPage(PDRectangle.A4));
			}
			document.save(file);
		}
		return file;
	}

	@Test
	public void pdfPagesBecomeSongsOfAPlaylist() throws Exception {
		ShadowActivity importer = importFile(Uri.fromFile(pdf("book.pdf", 3)));
		assertEquals("book", mDatabase.getPlaylistTitle(listId(importer)));
		// Each page becomes a song, named after the file and numbered from 1.
		assertEquals(List.of("book (1)", "book (2)", "book (3)"), songs(listId(importer), Database::getSongTitle));
		Bitmap page = mDatabase.getBlob(song(songId(importer)), 2000, 2000, 0, 0);
		// A4 is 210 by 297 mm, so the rendered page should have a ratio of 297/210, about 1.414,
		// within 0.01.
		assertEquals(297f / 210f, page.getHeight() / (float) page.getWidth(), 0.01f);
	}

	@Test
	public void pdfbScriptStoresTheNamedPagesAndSkipsOnesPastTheEnd() throws Exception {
		String pdf = Uri.fromFile(pdf("scores.pdf", 2)).toString();
		// After the header, which names the list and the PDF, come three nine-field entries, each
		// led by a page number: page 2, then page 7, past the end of the two-page file, then page
		// 1.
		String script = "PDFB1;Scores;Info;" + pdf + ";2;Second;Monk;Album;;Swing;;;Custom;"
			+ "7;Missing;A;B;;C;;;Custom;1;First;Monk;Album;;Swing;;;Custom";
		ShadowActivity importer = importFile(write("scores.pdfb", script));
		assertEquals("Scores", mDatabase.getPlaylistTitle(listId(importer)));
		// The entry for page 7 yields no song. The list holds First before Second, although the
		// script lists Second first.
		assertEquals(List.of("First", "Second"), songs(listId(importer), Database::getSongTitle));
		assertEquals("Monk", mDatabase.getComposerLastName(song(songId(importer))));

		// The same script is also run directly through the parser, with a message callback that
		// does nothing, to read the error the skipped entry leaves.
		PdfbScriptParser parser = new PdfbScriptParser(message -> { }, 320, 480);
		// add must still return non-null with the bad entry present.
		assertNotNull(parser.add(script, mDatabase));
		assertEquals("Script error (page out of range)", parser.lastError());
	}

	@Test
	public void anUnknownFormatFails() throws Exception {
		// The .xyz extension matches no format.
		ShadowActivity importer = importFile(write("song.xyz", "nothing"));
		assertEquals(Activity.RESULT_CANCELED, importer.getResultCode());
		// The importer's progress dialog is the latest one shown and carries the failure text.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Import failed: Format not supported", shadowOf(progress).getMessage().toString());

		// A shared text, an address without a path and an empty intent import nothing.
		Intent text = new Intent();
		// Clip data holding plain text and no Uri.
		text.setClipData(ClipData.newPlainText("text", "nothing"));
		assertEquals(Activity.RESULT_CANCELED, run(Importer.class, text).getResultCode());
		assertEquals(Activity.RESULT_CANCELED, importFile(Uri.parse("http://localhost:1")).getResultCode());
		// With neither data nor clip data there is nothing to import.
		assertEquals(Activity.RESULT_CANCELED, run(Importer.class, new Intent()).getResultCode());
	}
}
