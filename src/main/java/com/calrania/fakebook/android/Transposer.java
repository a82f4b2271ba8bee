/*
 * key and transpose parse their input with regular expressions and call note, which moves a root
 * by pitch class and spells it from SHARPS or FLATS. flats chooses that spelling from the key
 * reached after the shift, and pitch turns a root and accidental into a pitch class. labelArray
 * and labelOffset build the transpose dialog's list, calling key once per offset.
 */
package com.calrania.fakebook.android;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transposes keys and chord text in the app's notation: a root A-G with '#' or 'b', '-' minor,
 * '^' maj, '0' dim, 'ø' half-dim, 's' sus, '+' add and '/' before a bass note. Everything that is
 * not a chord (tabs, bar signs, markers, non-breaking spaces, time signatures, words) stays as it
 * is.
 */
public class Transposer {

	/**
	 * Offsets offered by the transpose dialog run from +MAX_OFFSET down to -MAX_OFFSET.
	 */
	private static final int MAX_OFFSET = 12;

	private static final String[] SHARPS = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
	private static final String[] FLATS = {"C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B"};
	/**
	 * The index of a root in this string is its pitch class: the spaces fill the gaps between
	 * natural notes, so C is 0, E is 4, F is 5 and B is 11.
	 */
	private static final String NOTES = "C D EF G A B";

	/**
	 * Major keys, by pitch class of the tonic, whose chords are spelled with flats. F# and Gb (6)
	 * keep the accidental of the key they come from.
	 */
	private static final boolean[] FLAT_KEYS = {true, true, false, true, false, true, false, false, true, false, true, false};

	private static final Pattern KEY = Pattern.compile("([A-G])([#b]?)(.*)", Pattern.DOTALL);
	/**
	 * A chord is a whole token: root, suffix ("a" is alt) and an optional bass note.
	 */
	private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9#+\\-\\^\u00f8*/]+");
	private static final Pattern CHORD = Pattern.compile(
		"([A-G])([#b]?)((?:maj|min|dim|aug|sus|add|alt|[0-9amM#b+\\-\\^\u00f8os*])*)(?:/([A-G])([#b]?))?");

	/**
	 * The key moved by semitones, keeping what follows its root, e.g. key("A-", 3) is "C-". A key
	 * that does not start with a note is returned unchanged.
	 */
	public static String key(String key, int semitones) {
		Matcher matcher = KEY.matcher(key);
		if (!matcher.matches()) {
			return key;
		}
		return note(matcher.group(1), matcher.group(2), semitones, flats(key, semitones)) + matcher.group(3);
	}

	/**
	 * Moves every chord root and bass note of the chord text by semitones, spelled to suit the key
	 * reached. Without a key the chords are spelled with flats.
	 */
	public static String transpose(String chords, String key, int semitones) {
		// Any multiple of 12, including 0 and -12, leaves every note where it is, so the text is
		// returned as given.
		if (0 == semitones % 12) {
			return chords;
		}
		// The same spelling is used for every chord of the text.
		boolean flats = TextUtils.isEmpty(key) || flats(key, semitones);
		StringBuffer result = new StringBuffer();
		Matcher token = TOKEN.matcher(chords);
		// Tokens that are not whole chords are skipped: appendReplacement runs only on a match,
		// and appendTail copies everything after the last replaced token.
		while (token.find()) {
			Matcher chord = CHORD.matcher(token.group());
			if (chord.matches()) {
				// For example, "C^7" moved by 2 in key C: flats("C", 2) finds tonic 2, a sharp
				// key, so the root becomes "D" and the suffix is kept, giving "D^7".
				String transposed = note(chord.group(1), chord.group(2), semitones, flats) + chord.group(3);
				if (null != chord.group(4)) {
					transposed += "/" + note(chord.group(4), chord.group(5), semitones, flats);
				}
				token.appendReplacement(result, Matcher.quoteReplacement(transposed));
			}
		}
		token.appendTail(result);
		return result.toString();
	}

	/**
	 * The transpose dialog's labels, one per offset in the order of labelOffset. Where the song
	 * has a key, each label also names the key it gives with the global key added.
	 */
	public static String[] labelArray(String key, int global) {
		// 25 labels, for offsets +12 down to -12.
		String[] labels = new String[2 * MAX_OFFSET + 1];
		for (int i = 0; i < labels.length; i++) {
			int offset = labelOffset(i);
			labels[i] = (offset > 0 ? "+" : "") + offset;
			if (!TextUtils.isEmpty(key)) {
				labels[i] += "  " + key(key, offset + global);
			}
		}
		return labels;
	}

	/**
	 * Turns a dialog index into its offset and an offset into its index: index 0 is +12, index 12
	 * is 0 and index 24 is -12.
	 */
	public static int labelOffset(int value) {
		return MAX_OFFSET - value;
	}

	/**
	 * Whether the key reached is spelled with flats. A minor key is judged by its relative major.
	 */
	private static boolean flats(String key, int semitones) {
		Matcher matcher = KEY.matcher(key);
		if (!matcher.matches()) {
			return true;
		}
		// A minor key adds 3 to reach its relative major: "A-" up 3 gives 9 + 3 + 3 = 15, which
		// wraps to 3 (Eb major), a flat key.
		int tonic = pitch(matcher.group(1), matcher.group(2)) + semitones + (matcher.group(3).startsWith("-") ? 3 : 0);
		// Java's % keeps the sign, so -2 % 12 is -2; adding 12 and taking % again gives 10.
		tonic = ((tonic % 12) + 12) % 12;
		return 6 == tonic ? "b".equals(matcher.group(2)) : FLAT_KEYS[tonic];
	}

	private static int pitch(String root, String accidental) {
		// "Cb" gives -1 and "B#" gives 12, so callers must wrap the result into 0..11, as flats
		// and note do.
		return NOTES.indexOf(root) + ("#".equals(accidental) ? 1 : "b".equals(accidental) ? -1 : 0);
	}

	private static String note(String root, String accidental, int semitones, boolean flats) {
		int pitch = (((pitch(root, accidental) + semitones) % 12) + 12) % 12;
		return flats ? FLATS[pitch] : SHARPS[pitch];
	}
}
