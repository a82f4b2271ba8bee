package com.calrania.fakebook.android.parsers;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.utils.Pair;
import com.calrania.fakebook.android.utils.SimpleFile;

import java.util.ArrayList;

/**
 * The Class IrealbParser.
 * 
 * Add an irealb playlist text to the database.
 */
public class IrealbParser implements Parser {

	/** The Constant FILEEXT. */
	private static final String FILEEXT = "irealb";

	/**
	 * Fileext.
	 * 
	 * @return the array list
	 */
	public static ArrayList<String> fileext() {
		// A new list is built on every call, so callers may change it freely.
		ArrayList<String> fileext = new ArrayList<>();
		fileext.add(FILEEXT);
		return fileext;
	}

	/**
	 * Checks if is fileext.
	 * 
	 * @param ext
	 *            the ext
	 * @return true, if is fileext
	 */
	public static boolean isFileext(String ext) {
		if (FILEEXT.equalsIgnoreCase(ext)) {
			return true;
		}
		return false;
	}

	/** The Constant SCHEME. */
	private static final String SCHEME = "irealb";

	/**
	 * Scheme.
	 * 
	 * @return the string
	 */
	public static String scheme() {
		return SCHEME;
	}

	/** The Constant MIME. */
	private static final String MIME = "application/octet-stream";

	/**
	 * Mime.
	 * 
	 * @return the array list
	 */
	public static ArrayList<String> mime() {
		ArrayList<String> mime = new ArrayList<>();
		mime.add(MIME);
		return mime;
	}

	/** The Constant HAS_META_INFO. */
	private static final boolean HAS_META_INFO = true;

	/** The Constant NOT_SUPPORTED. */
	private static final String NOT_SUPPORTED = "Could't read this iRealBook file";

	/**
	 * Constructor.
	 */
	public IrealbParser() {
	}

	/**
	 * Translate.
	 * 
	 * @param notation
	 *            the notation
	 * @return the string
	 */
	private String translate(String notation) {
		// The replacements run in sequence and several rely on earlier ones. "s" is stripped
		// before "u" becomes "s", so only the produced s survive. "XyQ" is removed before 'Q'
		// becomes '@'. Four spaces become a tab before single spaces are widened.
		notation = notation.replace("\r", "");
		notation = notation.replace("s", "");
		notation = notation.replace("l", "");
		notation = notation.replace("n", "");
		notation = notation.replace("U", "");
		notation = notation.replace("XyQ", "");
		notation = notation.replace("T22", "2\u00BD");
		notation = notation.replace("T32", "3\u00BD");
		notation = notation.replace("T24", "2\u00BC");
		notation = notation.replace("T34", "3\u00BC");
		notation = notation.replace("T44", "4\u00BC");
		notation = notation.replace("T54", "5\u00BC");
		notation = notation.replace("T64", "6\u00BC");
		notation = notation.replace("T74", "7\u00BC");
		notation = notation.replace("T68", "6\u00BE");
		notation = notation.replace("T78", "7\u00BE");
		notation = notation.replace("T98", "9\u00BE");
		notation = notation.replace("T12", "12\u00BE");
		notation = notation.replace("N0", "\u00AC");
		notation = notation.replace("N1", "\u00AC1");
		notation = notation.replace("N2", "\u00AC2");
		notation = notation.replace("N3", "\u00AC3");
		notation = notation.replace("*A", "\u00B9");
		notation = notation.replace("*B", "\u00B2");
		notation = notation.replace("*C", "\u00B3");
		notation = notation.replace("*D", "\u00B4");
		notation = notation.replace("*i", "\u00BA");
		notation = notation.replace("*v", "\u00AA");
		notation = notation.replace("*m*", "-");
		notation = notation.replace('o', '0');
		notation = notation.replace('h', '\u00F8'); // half diminished
		notation = notation.replace("u", "s");
		notation = notation.replace("add", "+");
		notation = notation.replace("at", "a");
		notation = notation.replace("    ", "\t");
		notation = notation.replace(" ", "\u00A0\u00A0");
		notation = notation.replace(',', '\u00A0');
		notation = notation.replace('W', '\u00A0');
		// '[' and ']' are rewritten before '{' and '}' produce new brackets, so those brackets are
		// not converted a second time.
		notation = notation.replace('[', '\\');
		notation = notation.replace("]", "\t\\\n");
		notation = notation.replace("Kc", "|\u00A0\u00A0%");
		// "LZ|" is handled before "LZ" so it yields one bar, not two. Both run before the lone "Z"
		// rule.
		notation = notation.replace("LZ|", "|");
		notation = notation.replace("LZ", "|");
		notation = notation.replace("Z", "\t\\\n");
		notation = notation.replace('{', '[');
		notation = notation.replace("}", "\t]\n");
		notation = notation.replace('Q', '@');
		notation = notation.replace('S', '$');
		notation = notation.replace('f', '~');
		notation = notation.replace('x', '%');
		// This must run before bars get their tab, or "r|" would no longer match.
		notation = notation.replace("r|", "\t&");
		notation = notation.replace("p", "\u00A0/\u00A0");
		notation = notation.replace('Y', '\n');
		// The double non-breaking space is collapsed before the single one. Every bar then gets a
		// leading tab, and the last rule drops that tab when the bar starts a line.
		notation = notation.replace("\u00A0\u00A0|", "|");
		notation = notation.replace("\u00A0|", "|");
		notation = notation.replace("|", "\t|");
		notation = notation.replace("\n\t", "\n");

		// Remove html tags
		notation = notation.replaceAll("<[^>]*>", "");

		return notation;
	}

	/**
	 * Undoes the scrambling of the iRealBook music notation.
	 * 
	 * The text is handled in blocks of 50 characters whose parts
	 * are reordered and partly reversed; the remaining tail is
	 * kept as it is.
	 * 
	 * @param obfuscated the obfuscated
	 * @return the string
	 */
	private String deobfuscate(final String obfuscated) {
		StringBuilder sb = new StringBuilder();
		// Process blocks of 50 characters
		int i = 0;
		// A block is only processed when at least two characters follow it. A 51-character text is
		// returned as is. With 120 characters, blocks start at 0 and 50 and the last 20 are
		// appended unchanged.
		while (i + 50 < obfuscated.length() - 1) {
			// Output order per block: reversed 45-49, 5-9, reversed 26-39, 24, 25, reversed 10-23,
			// 40-44, reversed 0-4. That is again 50 characters.
			sb.append(new StringBuilder(obfuscated.substring(i + 45, i + 50)).reverse());
			sb.append(obfuscated.substring(i + 5, i + 10));
			sb.append(new StringBuilder(obfuscated.substring(i + 26, i + 40)).reverse());
			sb.append(obfuscated.charAt(i + 24));
			sb.append(obfuscated.charAt(i + 25));
			sb.append(new StringBuilder(obfuscated.substring(i + 10, i + 24)).reverse());
			sb.append(obfuscated.substring(i + 40, i + 45));
			sb.append(new StringBuilder(obfuscated.substring(i, i + 5)).reverse());
			i += 50;
		}
		sb.append(obfuscated.substring(i));
		return sb.toString();
	}

	/**
	 * Value.
	 * 
	 * @param value
	 *            the value
	 * @return the long, or null if it is not a number
	 */
	private Long value(String value) {
		Long retVal = null;
		try {
			// Any text that is not a whole number, including an empty field, yields null, so the
			// transpose and the tempo may reach the database as null.
			retVal = Long.valueOf(value);
		}
		catch (NumberFormatException ex) {
		}
		return retVal;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calrania.fakebook.android.parsers.Parser#lastError()
	 */
	@Override
	public String lastError() {
		return NOT_SUPPORTED;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calrania.fakebook.android.parsers.Parser#add(com.calrania.fakebook
	 * .android.utils.SimpleFile,
	 * com.calrania.fakebook.android.database.Database)
	 */
	@Override
	public Pair add(SimpleFile file, Database database) {
		return add(file.toString(), database);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calrania.fakebook.android.parsers.Parser#add(java.lang.String,
	 * com.calrania.fakebook.android.database.Database)
	 */
	@Override
	public Pair add(String textToParse, Database database) {
		Long playlistId = -1L;
		Long songId = -1L;

		// Split into an array using '=' as delimiter
		String[] parts = textToParse.split("=");

		// String.split drops trailing empty fields, so the part count can be lower than the number
		// of separators suggests.
		if (parts.length > 0) {
			// Every "//" in the first field is removed, not only a leading one.
			parts[0] = parts[0].replace("//", "");
		}

		// We interpret 1 extra element as the playlist title
		boolean isplaylist = parts.length > 1 && 1 == (parts.length % 12);
		String playlistTitle = null;
		// A playlist song takes 12 fields, so a count one above a multiple of 12, other than 1,
		// means a playlist titled by the last part. For example, 25 parts give two songs and a
		// title.
		if (isplaylist) {
			// Add the title
			playlistTitle = parts[parts.length - 1];
			playlistId = database.addPlaylist(playlistTitle, null, "irealb");
		}

		// Parse the data for songs
		int pos = 0;
		// A song needs 10 fields, or 12 in a playlist. A trailing partial record is ignored.
		while (pos + 10 + (isplaylist ? 2 : 0) <= parts.length) {
			int idx = pos;
			String title = parts[idx++];
			String composer = parts[idx++];
			String[] names = composer.split(" ", 2);
			String composerLast = names[0];
			String composerFirst = "";
			if (names.length > 1) {
				composerFirst = names[1];
			}
			idx++; // Skipping unused field
			String style = parts[idx++];
			String songkey = parts[idx++];
			Long transpose = value(parts[idx++]);
			String minililypond = parts[idx++];
			// Parse minililypond notation to chord chart
			if (minililypond.length() > 10) {
				// The first 10 characters are dropped before unscrambling. A field of 10 or fewer
				// characters gives an empty chart.
				String notation = minililypond.substring(10);
				notation = deobfuscate(notation);
				notation = translate(notation);
				minililypond = notation;
			}
			else {
				minililypond = "";
			}

			idx++; // Skipping unused field
			Long tempo = value(parts[idx++]);
			idx++; // Skipping unused field

			if (isplaylist) {
				idx++; // Skipping unused playlist field
				idx++; // Skipping unused playlist field
			}
			pos = idx;
			songId = database.addSong(title, composerLast, composerFirst, null, style, songkey, transpose, tempo,
				Long.valueOf(4L), Long.valueOf(4L), minililypond,
				playlistTitle, "irealb");

			if (-1L != playlistId && -1L != songId) {
				// pos has already moved past this song, so positions are 1-based: 12/12 = 1 for
				// the first song, 2 for the second.
				database.addSongToPlaylistUnique(playlistId, songId, (long) (pos / 12));
			}
		}

		// songId holds only the last added song. Null is returned only when neither a playlist nor
		// any song got an id.
		return (-1L == playlistId && -1L == songId ? null : new Pair(playlistId, songId));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calrania.fakebook.android.parsers.Parser#hasMetaInfo()
	 */
	@Override
	public boolean hasMetaInfo() {
		return HAS_META_INFO;
	}
}
