/*
 * Checks Transposer's static rules: how key names move and are spelled, how chord roots and slash
 * basses move in chart text while all else stays, and how dialog offsets map to label indices.
 */
package com.calrania.fakebook.android;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The transposing rules that the page, the transpose dialog and the keys rest on.
 */
public class TransposerTest {

	@Test
	public void keysMoveAndAreSpelledForTheKeyReached() {
		// A trailing "-" marks a minor key and is kept: A minor moved up three semitones reaches C
		// minor.
		assertEquals("C-", Transposer.key("A-", 3));
		assertEquals("C", Transposer.key("Bb", 2));
		assertEquals("Db", Transposer.key("C", 1));
		assertEquals("F#", Transposer.key("E", 2));
		assertEquals("Gb", Transposer.key("Ab", -2));
		assertEquals("C", Transposer.key("B", 1));
		assertEquals("B", Transposer.key("C", -1));
		assertEquals("Bb-", Transposer.key("A-", 1));
		assertEquals("G#-", Transposer.key("A-", -1));
		assertEquals("X", Transposer.key("X", 2));
	}

	@Test
	public void chordRootsAndBassesMoveAndTheRestStays() {
		assertEquals("D^7\t|\u200bB-7/A\t|\u00a0G#\u00f87\t|C7s4 F#7a\n",
			Transposer.transpose("C^7\t|\u200bA-7/G\t|\u00a0F#\u00f87\t|Bb7s4 E7a\n", "C", 2));
		assertEquals("\u00a9\t|\u00b9Db\t|\u00ac1 4\u00bc % Fine (Eb7) \\[Gb0\t]",
			Transposer.transpose("\u00a9\t|\u00b9C\t|\u00ac1 4\u00bc % Fine (D7) \\[F0\t]", "C", 1));
		assertEquals("Bb-7 F7", Transposer.transpose("A-7 E7", "A-", 1));
		assertEquals("E A B7", Transposer.transpose("Eb Ab Bb7", "Eb", 1));
		assertEquals("G7 Bb", Transposer.transpose("F#7 A", null, 1));
		// Twelve semitones is a full octave, so the chart comes back unchanged.
		assertEquals("F#7 A", Transposer.transpose("F#7 A", "D", 12));
	}

	@Test
	public void dialogLabelsNameEachOffsetAndTheKeyItGives() {
		for (int i = 0; i < 25; i++) {
			// labelOffset undoes itself on indices 0 to 24, so one method turns an offset into an
			// index and an index back into an offset.
			assertEquals(i, Transposer.labelOffset(Transposer.labelOffset(i)));
		}
		for (int offset = -12; offset <= 12; offset++) {
			int index = Transposer.labelOffset(offset);
			assertTrue(0 <= index && index < 25);
		}
		String[] labels = Transposer.labelArray("C", 2);
		assertEquals(25, labels.length);
		// With key C and offset 2, the +1 label names the key three semitones above C, which is
		// Eb.
		assertEquals("+1  Eb", labels[Transposer.labelOffset(1)]);
		assertEquals("-2  C", labels[Transposer.labelOffset(-2)]);
		assertEquals("0", Transposer.labelArray(null, 0)[Transposer.labelOffset(0)]);
	}
}
