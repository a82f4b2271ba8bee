/*
 * Each test reaches the singleton Database through Helper's context. Songs are added either with
 * addSong or by running the importer on a written file. The last test decodes the metronome click
 * through Sequence and compares it with the raw resource.
 */
package com.calrania.fakebook.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.enginome.Sequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static com.calrania.fakebook.android.Helper.*;
import static org.junit.Assert.*;

/**
 * The bundled database, the storage rules the screens rest on, and the metronome's sound.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void firstOpenInstallsTheBundledDatabaseWithItsLinks() {
		Database database = Database.getInstance(context());
		// A fresh install has no songs, and the two bundled links come back sorted by
		// link_comment.
		assertEquals(0, database.getSongCursor().getCount());
		Cursor links = database.query("links", null, null, null, null, null, "link_comment");
		assertEquals(2, links.getCount());
		links.moveToFirst();
		assertEquals("Spotify", database.getUrl(links));
		links.moveToNext();
		assertEquals("YouTube", database.getUrl(links));
		// Opens the installed file directly, apart from the singleton, to read its schema version.
		try (SQLiteDatabase file = SQLiteDatabase.openDatabase(Database.getFileName(context()), null, SQLiteDatabase.OPEN_READONLY)) {
			assertEquals(35, file.getVersion());
		}
	}

	@Test
	public void theSameSongImportedTwiceIsStoredOnce() throws Exception {
		String song = "{title: Again}\n{key: D}\n[D]Once more\n";
		// The second import uses another file name with the same content and must return the id of
		// the song stored by the first.
		long first = importFile(write("again.cho", song)).getResultIntent().getLongExtra(Importer.SONG_ID, 0);
		long second = importFile(write("again2.cho", song)).getResultIntent().getLongExtra(Importer.SONG_ID, 0);
		assertEquals(first, second);
		assertEquals(1, Database.getInstance(context()).getSongCursor().getCount());
	}

	@Test
	public void deletingASongLeavesTheCursorOnItsNeighbour() {
		Database database = Database.getInstance(context());
		long a = addSong("A", null, null, null, null, 0, "C", null);
		long b = addSong("B", null, null, null, null, 0, "C", null);
		long c = addSong("C", null, null, null, null, 0, "C", null);
		// The cursor stands on A, the first song; deleting it lands on B, the next one. Deleting
		// C, the last song, has no next, so the cursor lands on B before it.
		Cursor cursor = database.getSongCursor(0L, a);
		assertEquals(b, database.getSongId(database.deleteSong(cursor)));
		cursor = database.getSongCursor(0L, c);
		assertEquals(b, database.getSongId(database.deleteSong(cursor)));
	}

	@Test
	public void theMetronomeClickHoldsTheSamplesOfItsWav() throws Exception {
		Sequence sequence = new Sequence(new int[] {R.raw.met1}, new Runnable[] {null}, 1, new View(context()));
		byte[] wav;
		try (InputStream stream = context().getResources().openRawResource(R.raw.met1)) {
			wav = stream.readAllBytes();
		}
		// Skips the 44-byte header of a plain PCM WAV file; what follows is read as 16-bit
		// little-endian samples.
		ByteBuffer data = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
		short[] sample = sequence.sample(0);
		// Each sample is two bytes, so the byte count after the header is halved to get the number
		// of samples to compare.
		for (int i = 0; i < (wav.length - 44) / 2; i++) {
			assertEquals(data.getShort(), sample[i]);
		}
	}
}
