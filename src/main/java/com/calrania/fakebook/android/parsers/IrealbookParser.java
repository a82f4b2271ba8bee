package com.calrania.fakebook.android.parsers;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.utils.Pair;
import com.calrania.fakebook.android.utils.SimpleFile;

import java.util.ArrayList;

/**
 * The Class IrealbookParser.
 * 
 * Add an irealbook playlist text to the database. This parser is not
 * for irealb, it's for irealbook which has a simpler notation.
 */
public class IrealbookParser implements Parser {

	/** The Constant FILEEXT. */
	private static final String FILEEXT = "irealbook";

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
	 * @param ext the ext
	 * @return true, if is fileext
	 */
	public static boolean isFileext(String ext) {
		if (FILEEXT.equalsIgnoreCase(ext)) {
			return true;
		}
		return false;
	}

	/** The Constant SCHEME. */
	private static final String SCHEME = "irealbook";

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
	public IrealbookParser() {
	}

	/**
	 * Translate.
	 *
	 * @param notation the notation
	 * @return the string
	 */
	private String translate(String notation) {
		// First let's work with the added on characters that
		// iRealBook uses.
		notation = notation.replace("\r", ""); // Delete windows placed
		// carriage returns
		notation = notation.replace("s", "");
		// Order matters here. "s" is stripped before "u" becomes "s" further down, so only the
		// produced s survive.
		notation = notation.replace("l", "");
		notation = notation.replace("U", "");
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

		// Then the music brackets and symbols
		notation = notation.replace('o', '0');
		notation = notation.replace('h', '\u00F8'); // half diminished Ø

		// Control characters
		notation = notation.replace("u", "s");
		notation = notation.replace("add", "+");
		notation = notation.replace("at", "a");
		// Four spaces turn into a tab before single spaces become non-breaking, so indentation is
		// kept.
		notation = notation.replace("    ", "\t");

		// Music brackets
		notation = notation.replace(' ', '\u00A0'); // Non-breakable space
		notation = notation.replace(',', '\u00A0'); // Non-breakable space
		notation = notation.replace('W', '\u00A0');// Non-breakable space
		// '[' and ']' are rewritten before '{' and '}' produce new brackets, so those brackets are
		// not converted again.
		notation = notation.replace('[', '\\'); // Begin double bar line \
		notation = notation.replace("]", "\t\\\n"); // End double bar line \\\n
		notation = notation.replace("Z", "\t\\"); // End double bar line \\
		notation = notation.replace('{', '['); // Begin repeat [
		notation = notation.replace("}", "\t]\n"); // End repeat ]
		notation = notation.replace('Q', '@');
		notation = notation.replace('S', '$');
		notation = notation.replace('f', '~');
		notation = notation.replace('x', '%');

		// Then some junk in front of or after the bracket
		notation = notation.replace("r|", "\t&");

		// Finally fix the chord symbols
		notation = notation.replace('p', '/'); // Swap in the / character
		notation = notation.replace('Y', '\n');
		// "r|" has already been replaced. Every remaining bar gets a leading tab, including one
		// that starts a line.
		notation = notation.replace("|", "\t|");

		// Remove html tags
		notation = notation.replaceAll("<[^>]*>", "");

		return notation;
	}

	/**
	 * Adds the contents of the file.
	 *
	 * @param file the file
	 * @param database the database
	 * @return the pair
	 */
	@Override
	public Pair add(SimpleFile file, Database database) {
		return add(file.toString(), database);
	}

	/* (non-Javadoc)
	 * @see com.calrania.fakebook.android.parsers.Parser#add(java.lang.String, com.calrania.fakebook.android.database.Database)
	 */
	@Override
	public Pair add(String textToParse, Database database) {
		Long playlistId = -1L;
		Long songId = -1L;

		// Split into an array using '=' as delimiter
		String[] parts = textToParse.split("=");
		if (parts.length > 0) {
			// Every "//" in the first field is removed, not only a leading one.
			parts[0] = parts[0].replace("//", "");
		}
		// We interpret 1 extra element as the playlist title
		boolean isplaylist = 1 == (parts.length % 6);
		String playlistTitle = null;
		// A song takes 6 fields, so a count one above a multiple of 6 means a playlist titled by
		// the last part. For example, 13 parts give two songs and a title.
		if (isplaylist) {
			// Add the title
			playlistTitle = parts[parts.length - 1];
			playlistId = database.addPlaylist(playlistTitle, null, "irealbook");
		}

		// Parse the data for songs
		int pos = 0;
		// The step is 6 fields whether or not there is a playlist, so the title part and any
		// partial record are never read as a song.
		while (pos + 6 <= parts.length) {
			int idx = pos;
			String title = parts[idx++];
			String composer = parts[idx++];
			// The last name is the text before the first space and the first name the rest, or
			// empty if there is no space.
			String[] names = composer.split(" ", 2);
			String composerLast = names[0];
			String composerFirst = "";
			if (names.length > 1) {
				composerFirst = names[1];
			}
			String style = parts[idx++];
			String songkey = parts[idx++];
			idx++; // Skipping unused field
			String musicnotation = parts[idx++];
			pos = idx;

			Long timesignature = 4L; // Time signature is always 4/4
			// The notation field is translated whole, with no prefix dropped and no reordering.
			musicnotation = translate(musicnotation);
			songId = database.addSong(title, composerLast, composerFirst, null,
				style, songkey, null, timesignature, timesignature,
				musicnotation, playlistTitle, "irealbook");

			if (-1L != playlistId && -1L != songId) {
				// pos is already past this song, so positions are 1-based: 6/6 = 1 for the first
				// song.
				database.addSongToPlaylistUnique(playlistId, songId, (long) (pos / 6));
			}
		}

		// songId holds only the last added song. Null is returned only when nothing got an id.
		return (-1L == playlistId && -1L == songId ? null : new Pair(playlistId, songId));
	}

	/* (non-Javadoc)
	 * @see com.calrania.fakebook.android.parsers.Parser#lastError()
	 */
	@Override
	public String lastError() {
		return NOT_SUPPORTED;
	}

	/* (non-Javadoc)
	 * @see com.calrania.fakebook.android.parsers.Parser#hasMetaInfo()
	 */
	@Override
	public boolean hasMetaInfo() {
		return HAS_META_INFO;
	}
}
