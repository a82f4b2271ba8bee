/*
 * Imports ABC notation text into the database. add splits the text into lines and reads header
 * fields such as title, meter, tempo, composer and key into per-song variables. Every other
 * non-empty line goes through translate to build a chord sheet. A blank line or the last line
 * stores the collected song with db.addSong and resets the variables for the next tune. When the
 * text holds more than one "X:" header, one playlist is created and each stored song is added to
 * it.
 */
package com.calrania.fakebook.android.parsers;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.utils.Pair;
import com.calrania.fakebook.android.utils.SimpleFile;

import java.util.ArrayList;

public class AbcParser implements Parser {

	private static final boolean HAS_META_INFO = true;
	private static final String FILEEXT = "abc";
	private static final String MIME = "application/octet-stream";
	private static final String SCHEME = "";
	private static final String NOT_SUPPORTED = "Could't read this ABC file";
	
	/**
	 * Returns a new list on each call, holding only the one extension.
	 */
	public static ArrayList<String> fileext() {
		ArrayList<String> fileExts = new ArrayList<String>();
		fileExts.add(FILEEXT);
		return fileExts;
	}
	
	/**
	 * The match ignores case, so "ABC" also matches, and a null argument gives false.
	 */
	public static boolean isFileext(String ext) {
		return FILEEXT.equalsIgnoreCase(ext);
	}
	
	public static ArrayList<String> mime() {
		ArrayList<String> mimes = new ArrayList<String>();
		mimes.add(MIME);
		return mimes;
	}
	
	public static String scheme() {
		return SCHEME;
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

	/* (non-Javadoc)
	 * @see com.calrania.fakebook.android.parsers.Parser#add(com.calrania.fakebook.android.utils.SimpleFile, com.calrania.fakebook.android.database.Database)
	 */
	@Override
	public Pair add(SimpleFile file,Database db) {
		// Parses whatever file.toString() returns as the ABC text.
		return add(file.toString(),db);
	}
	
	/* (non-Javadoc)
	 * @see com.calrania.fakebook.android.parsers.Parser#add(java.lang.String, com.calrania.fakebook.android.database.Database)
	 */
	@Override
	public Pair add(String data,Database db) {
		// -1 means nothing has been stored yet. These values decide whether a playlist is made and
		// whether null is returned.
		Long songId = -1L;
		Long playlistId = -1L;
		Long beatsPerMeasure = 4L;
		Long beatUnit = 4L;
		String songName = "No Title";
		String songChords = "";
		String songComment = "";
		String composerLast = null;
		String composerFirst = null;
		String rhythm = null;
		String musicalKey = null;
		Long beatsPerMinute = null;
		Long trackNumber = null;
		
		//Split in lines
		String[] lines = data.split("\r?\n");
		// The split accepts LF or CRLF endings, so no trailing carriage return is left on a line.
		int size = lines.length;
		for (int i=0;i<size;i++) {
			String s = lines[i];
			
			//Parse every line
			if (2 < s.length() && '|' != s.charAt(0) && ':' == s.charAt(1)) {

				//Tags
				switch(s.charAt(0)) {
				// A header line has more than two chars, a first char other than '|' and a colon
				// second. E.g. "T:Blue Bossa" gives "Blue Bossa". A bare "T:" falls through to
				// translate, and unlisted letters such as "L:" are dropped.
				case 'T':
					songName = s.substring(2).trim();
					break;
					
				case 'X':
					// The value is not trimmed, so "X: 1" fails to parse and gives 0.
					trackNumber = toLong(s.substring(2),0L);
					break;
					
				case 'M':
					// The time signature starts the chord sheet
					String[] meter = s.substring(2).split("/",2);
					// E.g. "M:6/8" gives 6 and 8, "M:C" gives 4 and 4, and "M:3" keeps unit 4. The
					// signature replaces any chord text gathered so far.
					beatsPerMeasure = meter[0].equals("C") ? 4 : toLong(meter[0],4L);
					beatUnit = meter.length==1 ? 4 : toLong(meter[1],4L);
					songChords = signature(beatsPerMeasure,beatUnit);
					break;

				case 'Q':
					String[] tempo = s.substring(2).split("=",2);
					// Only the part after '=' is used, so "Q:1/4=120" and "Q:120" both give 120,
					// while "Q:1/4" falls back to 60.
					beatsPerMinute = toLong(tempo[tempo.length-1],60L);
					break;
					
				case 'C':
					// The first word becomes the composer's first name and the rest the last name.
					String[] cArray = s.substring(2).trim().split(" ",2);
					// E.g. "C:Johann Sebastian Bach" gives first "Johann" and last "Sebastian
					// Bach". A one-word name leaves the last name empty.
					composerFirst = cArray[0].trim();
					composerLast = cArray.length > 1 ? cArray[1].trim() : "";
					break;
					
				case 'R':
					rhythm = s.substring(2).trim();
					break;
					
				case 'K':
					// Every 'm' becomes '-', so "Em" is stored as "E-".
					musicalKey = s.substring(2).trim().replace('m', '-');
					break;
					
				case 'S':
				case 'H':
				case 'N':
				case 'D':
				case 'B':
				case 'O':
					// Each of these fields adds one line to the comment, in file order.
					songComment = songComment.concat(s.substring(2).trim()+"\n");
					break;
				}

			} else {
				if (s.length() != 0) {
					songChords = songChords.concat(translate(s));
				}
			}
			// A song is stored at each blank line and at the last line, but only when it has chord
			// text. The last-line test compares the current string to the array's last element by
			// reference.
			if ((s.length() == 0 || s == lines[lines.length-1]) && songChords.length() != 0) {
				songId = db.addSong(songName, composerLast, composerFirst, null, rhythm, musicalKey, beatsPerMinute, beatsPerMeasure, beatUnit, songChords, songComment, FILEEXT);
				// More than one "X:" in the whole text creates the playlist once, named after the
				// first song stored.
				if (-1 == playlistId && -1 != songId && data.indexOf("X:") != data.lastIndexOf("X:")) {
					playlistId = db.addPlaylist(songName+" Songlist", null, FILEEXT);
				}
				if (-1 != playlistId && -1 != songId) {
					db.addSongToPlaylistUnique(playlistId, songId,trackNumber);
				}
				// Resets every per-song field so the next tune does not inherit this one's header
				// values.
				composerLast = composerFirst = rhythm = musicalKey = null;
				beatsPerMinute = trackNumber = null;
				songName = "No Title";
				songChords = "";
				songComment = "";
				beatsPerMeasure = beatUnit = 4L;
			}
		}
		// Returns null when nothing was stored. Otherwise songId is the last song added.
		return (-1 != playlistId || -1 != songId) ? new Pair(playlistId,songId) : null;
	}
	
	/**
	 * Spaces become no-break spaces. Text inside double quotes is kept as chord symbols with
	 * shortened suffixes, and text outside quotes is dropped. Bar and repeat signs become
	 * tab-separated marks. E.g. "\"Am7\" |" gives "A-7", a no-break space and "\t|".
	 */
	private String translate(String s) {
		StringBuilder out = new StringBuilder();
		boolean isChord = false;
		for (int i=0;i<s.length();i++) {
			switch(s.charAt(i)) {
				//Spaces
				case ' ':					
					out.append('\u00A0');
					break;
				//Start CHORDS
				case '"':
					isChord = !isChord;
					break;
				//Chord accidentals and modifiers
				default:
					if (!isChord) {
						continue;
					} else if (s.startsWith("sus", i)) {
						out.append('s');
						i=i+2;
					} else if (s.startsWith("maj", i)) {
						out.append('^');
						i=i+2;
					} else if (s.startsWith("alt", i)) {
						out.append('a');
						i=i+2;
					} else if (s.startsWith("add", i)) {
						out.append('+');
						i=i+2;
					} else if (s.startsWith("dim", i)) {
						out.append('0');
						i=i+2;
					} else if ('m' == s.charAt(i)) {
						out.append('-');
					} else {
						//Every other char in a score string, write it out
						out.append(s.charAt(i));
					}
					break;
				//Bar lines etc
				case '|':
					// Each two-char sign moves i one extra place to consume its second char.
					if (s.startsWith("|:", i)) {
						out.append("[");
						++i;
					} else if (s.startsWith("||", i)) {
						out.append("\t\\");
						++i;
					} else if (s.startsWith("|]", i)) {
						out.append("\t\\\n");
						++i;
					} else if (s.startsWith("|1", i)) {
						out.append("\t|\u00AC1");
						++i;
					} else {
						out.append("\t|");
					}
					break;
				//Repeat endings
				case ':':
					if (s.startsWith(":|2", i)) {
						out.append("\t]\n\u00AC2");
						i=i+2;
					}
					if (s.startsWith(":|3", i)) {
						out.append("\t]\n\u00AC3");
						i=i+2;
					} else if (s.startsWith(":|", i)) {
						out.append("\t]\n");
						++i;
					} else if (s.startsWith("::", i)) {
						out.append("\t]\n[");
						++i;
					}
					break;
				case '[':
					if (s.startsWith("[|", i)) {
						out.append("\\");
						++i;
					}
					break;
				//Newline
				case '$':
					out.append('\n');
					break;
				//Comment
				case '%':
					// Setting i to the length ends the loop, dropping everything after '%'.
					i = s.length();
					break;
			}
		}
		return out.toString();
	}
	
	/**
	 * Long.valueOf does not trim, so any surrounding space makes the default come back.
	 */
	private Long toLong(String s,Long d) {
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException nfe) {
		}
		return d;
	}
	
	/**
	 * E.g. (3, 4) gives "3" followed by the mark for 4. Units other than 2, 4 and 8 get the same
	 * mark as 4.
	 */
	private String signature(Long beatsPerMeasure, Long beatUnit) {
		StringBuilder time = new StringBuilder(beatsPerMeasure.toString());
		time.append(beatUnit.equals(2L) ? "\u00BD" : beatUnit.equals(4L) ? "\u00BC" : beatUnit.equals(8L) ? "\u00BE" : "\u00BC"); 		
		return time.toString();
	}
}
