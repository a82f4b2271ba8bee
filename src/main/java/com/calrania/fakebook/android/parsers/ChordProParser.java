/*
 * Imports ChordPro text into the database. add trims each line and reads curly-brace directives
 * into per-song fields. Every other line becomes one chord line and one lyric line, kept in step
 * with each other. A new_song or ns directive, or the last line, stores the song gathered so far
 * and resets the fields. The current book playlist and its id carry over to later songs.
 * translateChords places each bracketed chord above the lyric column it precedes, while
 * translateLyrics keeps only the lyric text.
 */
package com.calrania.fakebook.android.parsers;

import android.text.TextUtils;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.utils.Pair;
import com.calrania.fakebook.android.utils.SimpleFile;

import java.util.ArrayList;

public class ChordProParser implements Parser {

	private static final boolean HAS_META_INFO = true;
	private static final String FILEEXT1 = "chordpro";
	private static final String FILEEXT2 = "pro";
	private static final String FILEEXT3 = "cho";
	private static final String FILEEXT4 = "crd";
	private static final String FILEEXT5 = "chopro";
	private static final String MIME = "application/octet-stream";
	private static final String SCHEME = "";
	private static final String NOT_SUPPORTED = "Could't read this ChordPro file";
	
	/**
	 * Returns a new list holding all five extensions.
	 */
	public static ArrayList<String> fileext() {
		ArrayList<String> fileExts = new ArrayList<String>();
		fileExts.add(FILEEXT1);
		fileExts.add(FILEEXT2);
		fileExts.add(FILEEXT3);
		fileExts.add(FILEEXT4);
		fileExts.add(FILEEXT5);
		return fileExts;
	}
	
	/**
	 * True when the extension matches any of the five, ignoring case.
	 */
	public static boolean isFileext(String ext) {
		return FILEEXT1.equalsIgnoreCase(ext) || FILEEXT2.equalsIgnoreCase(ext) || FILEEXT3.equalsIgnoreCase(ext) || FILEEXT4.equalsIgnoreCase(ext) || FILEEXT5.equalsIgnoreCase(ext);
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
	public Pair add(SimpleFile data,Database db) {
		return add(data.toString(),db);
	}
	
	/* (non-Javadoc)
	 * @see com.calrania.fakebook.android.parsers.Parser#add(java.lang.String, com.calrania.fakebook.android.database.Database)
	 */
	@Override
	public Pair add(String data,Database db) {
		// -1 means nothing stored yet. The return value depends on these.
		Long songId = -1L;
		Long playlistId = -1L;
		Long beatsPerMeasure = 4L;
		Long beatUnit = 4L;
		String songName = "No Title";
		String songChords = "";
		String songLyrics = "";
		String composerLast = null;
		String composerFirst = null;
		String musicalKey = null;
		String songComment = "";
		// Holds the name of the last book directive seen. Repeats of the same name, ignoring case,
		// reuse its playlist. It also becomes the song comment when no comment was collected.
		String playlistName = "";
		Long beatsPerMinute = null;
		// True between start_of_tab and end_of_tab. Lines inside that span are skipped.
		boolean isTabulature = false;
		Long trackNumber = null;
		
		//Split in lines
		String[] lines = data.split("\n");
		int size = lines.length;
		for (int i=0;i<size;i++) {
			String old = lines[i];
			// Trimming also removes a CR left by CRLF endings and any indentation, so directives
			// are matched at the line start. The untrimmed old is kept for the last-line test.
			String s = old.trim();
			int t = s.length();
			
			//Case over the first char
			if (1 <= t && '#' == s.charAt(0)) {
				//Comment line, skip
			} else if (1 <= t && '{' == s.charAt(0)) {

				//Tags
				if (s.startsWith("{title:")) {
					// Each value is cut between its prefix and the final char, which is taken to
					// be the closing brace. E.g. "{title: Autumn Leaves}" gives "Autumn Leaves".
					songName = s.substring(7, s.length()-1).trim();
				} else if (s.startsWith("{t:")) {
					songName = s.substring(3, s.length()-1).trim();
				} else if (s.startsWith("{artist:")) {
					// Artist and the three subtitle forms all fill the composer: the first word is
					// the first name and the rest the last name.
					String[] cArray = s.substring(8, s.length()-1).trim().split(" ",2);
					composerFirst = cArray[0].trim();
					composerLast = cArray.length > 1 ? cArray[1].trim() : "";
				} else if (s.startsWith("{subtitle:")) {
					String[] cArray = s.substring(10, s.length()-1).trim().split(" ",2);
					composerFirst = cArray[0].trim();
					composerLast = cArray.length > 1 ? cArray[1].trim() : "";
				} else if (s.startsWith("{st:")) {
					String[] cArray = s.substring(4, s.length()-1).trim().split(" ",2);
					composerFirst = cArray[0].trim();
					composerLast = cArray.length > 1 ? cArray[1].trim() : "";
				} else if (s.startsWith("{su:")) {
					String[] cArray = s.substring(4, s.length()-1).trim().split(" ",2);
					composerFirst = cArray[0].trim();
					composerLast = cArray.length > 1 ? cArray[1].trim() : "";
				} else if (s.startsWith("{key:")) {
					// Every 'm' becomes '-', so "Am" is stored as "A-".
					musicalKey = s.substring(5, s.length()-1).trim().replace('m', '-');
				} else if (s.startsWith("{tempo:")) {
					// Falls back to 60 when the value is not a plain integer.
					beatsPerMinute = toLong(s.substring(7, s.length()-1).trim(),60L);
				} else if (s.startsWith("{album:")) {
					// Album, comment and keywords values each add one line to the song comment.
					songComment = songComment.concat(s.substring(7, s.length()-1).trim()+"\n");
				} else if (s.startsWith("{a:")) {
					songComment = songComment.concat(s.substring(3, s.length()-1).trim()+"\n");
				} else if (s.startsWith("{comment:")) {
					songComment = songComment.concat(s.substring(9, s.length()-1).trim()+"\n");
				} else if (s.startsWith("{c:")) {
					songComment = songComment.concat(s.substring(3, s.length()-1).trim()+"\n");
				} else if (s.startsWith("{guitar_comment:") || s.startsWith("{gc:")) {
					//Ignored
				} else if (s.startsWith("{keywords:")) {
					songComment = songComment.concat(s.substring(10, s.length()-1).trim()+"\n");
				} else if (s.startsWith("{book:")) {
					// A book name that differs, ignoring case, from the current one creates a new
					// playlist. Later songs join it until another book appears.
					String book = s.substring(6, s.length()-1).trim();
					if (!playlistName.equalsIgnoreCase(book)) {
						playlistId = db.addPlaylist(book, null, FILEEXT1);
						playlistName = book;
					} else {
						book = playlistName;
					}
				} else if (s.startsWith("{number:")) {
					// Falls back to 0 when the value is not an integer.
					trackNumber = toLong(s.substring(8, s.length()-1).trim(),0L);
				} else if (s.startsWith("{time:")) {
					// The time signature starts the chord sheet
					String[] meter = s.substring(6, s.length()-1).trim().split("/",2);
					// E.g. "{time: 3/4}" gives 3 and 4, and "{time: C}" gives 4 and 4. The
					// signature replaces chord text gathered so far, so chord lines before this
					// directive are discarded.
					beatsPerMeasure = meter[0].equals("C") ? 4 : toLong(meter[0],4L);
					beatUnit = meter.length==1 ? 4 : toLong(meter[1],4L);
					songChords = signature(beatsPerMeasure,beatUnit);
					
				//Chorus
				} else if (s.startsWith("{start_of_chorus") || s.startsWith("{soc")) {
					// Marks the chorus start in the chord text, which also makes the song count as
					// having content.
					songChords = songChords.concat("\u00B3");
				} else if (s.startsWith("{end_of_chorus") || s.startsWith("{eoc")) {
				//Tab
				} else if (s.startsWith("{start_of_tab") || s.startsWith("{sot")) {
					isTabulature = true;
				} else if (s.startsWith("{end_of_tab") || s.startsWith("{eot")) {
					isTabulature = false;
				}
				
			} else if (!isTabulature && (s.length() != 0 || songChords.length() != 0 || songLyrics.length() != 0)) {
				// Blank lines are kept only once content has begun, so leading blanks are dropped.
				// Each kept line adds exactly one line to both chords and lyrics, which keeps them
				// aligned.
				songChords = songChords.concat(translateChords(s));
				songLyrics = songLyrics.concat(translateLyrics(s));
				
			}
			// Stores at a new_song or ns directive, or at the last line, only when there is chord
			// or lyric text. old is compared by reference to the array's last element.
			if ((s.startsWith("{new_song")||s.startsWith("{ns")||old == lines[lines.length-1]) && (songChords.length() != 0 || songLyrics.length() != 0)) {
				// The lyrics go into the notes slot. The comment falls back to the book name when
				// none was collected.
				songId = db.addSong(songName, composerLast, composerFirst, null, null, musicalKey, beatsPerMinute, beatsPerMeasure, beatUnit, songChords, songLyrics, TextUtils.isEmpty(songComment) ? playlistName : songComment, FILEEXT1);
				if (-1 != playlistId && -1 != songId) {
					db.addSongToPlaylistUnique(playlistId, songId,trackNumber);
				}
				// playlistId and playlistName are not reset, so following songs still join the
				// current book.
				composerLast = null;
				composerFirst = null;
				beatsPerMinute = null;
				songName = "No Title";
				songChords = "";
				songLyrics = "";
				songComment = "";
				beatsPerMeasure = beatUnit = 4L;
				trackNumber = null;
				musicalKey = null;
			}
		}
		// Returns null only when neither a playlist nor a song was stored.
		return (-1 != playlistId || -1 != songId) ? new Pair(playlistId,songId) : null;
	}
	
	/**
	 * spaces holds how many lyric chars are already covered by chord text. Each lyric char outside
	 * brackets uses up one of those or writes a space, and '[' resets the count. E.g. "[G]Hello
	 * [Am]world" gives "G", five spaces, "A-" and three spaces, so A- sits above 'w' at column 6.
	 */
	private String translateChords(String s) {
		boolean isChord = false;
		// Number of lyric chars still covered by chord text already written
		int spaces = 0;
		StringBuilder out = new StringBuilder();
		for (int i=0;i<s.length();i++) {
			switch (s.charAt(i)) {
				// '#' is a sharp inside brackets. Outside them it starts a trailing comment, which
				// ends the line.
				case '#':
					if (isChord) {
						out.append('#');
						++spaces;
					} else {
						i = s.length();
					}
					break;
				case '[':
					isChord = true;
					spaces = 0;
					break;
				case ']':
					isChord = false;
					break;
				default:
					if (!isChord) {
						if (spaces > 0) {
							--spaces;
						} else {
							out.append(' ');
						}
					} else if (s.startsWith("sus", i)) {
						out.append('s');
						i=i+2;
						++spaces;
					} else if (s.startsWith("maj", i)) {
						out.append('^');
						i=i+2;
						++spaces;
					} else if (s.startsWith("alt", i)) {
						out.append('a');
						i=i+2;
						++spaces;
					} else if (s.startsWith("add", i)) {
						out.append('+');
						i=i+2;
						++spaces;
					} else if (s.startsWith("aug", i)) {
						out.append('+');
						i=i+2;
						++spaces;
					} else if (s.startsWith("dim", i)) {
						out.append('0');
						i=i+2;
						++spaces;
					} else if (s.startsWith("-5", i)) {
						out.append("b5");
						++i;
						spaces += 2;
					} else if (s.startsWith("+5", i)) {
						out.append("#5");
						++i;
						spaces += 2;
					} else if (s.startsWith("-9", i)) {
						out.append("b9");
						++i;
						spaces += 2;
					} else if (s.startsWith("+9", i)) {
						out.append("#9");
						++i;
						spaces += 2;
					} else if ('m' == s.charAt(i)) {
						out.append('-');
						++spaces;
					} else if ('H' == s.charAt(i)) {
						out.append('B');
						++spaces;
					} else {
						out.append(s.charAt(i));
						++spaces;
					}
					break;
			}
		}
		return out.append('\n').toString();		
	}
	
	/**
	 * Drops bracketed chords and anything after an unbracketed '#', then adds a newline. E.g.
	 * "[G]Hello [Am]world" gives "Hello world".
	 */
	private String translateLyrics(String s) {
		boolean isChord = false;
		StringBuilder out = new StringBuilder();
		for (int i=0;i<s.length();i++) {
			switch (s.charAt(i)) {
				case '#':
					if (!isChord) {
						i = s.length();
					}
					break;
				case '[':
					isChord = true;
					break;
				case ']':
					isChord = false;
					break;
				default:
					if (!isChord) {
						out.append(s.charAt(i));
					}
					break;
			}
		}
		return out.append('\n').toString();		
	}
	
	/**
	 * Values reach here already trimmed. Any non-integer gives the default.
	 */
	private Long toLong(String s,Long d) {
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException nfe) {
		}
		return d;
	}
	
	/**
	 * E.g. (6, 8) gives "6" followed by the mark for 8. Units other than 2, 4 and 8 use the mark
	 * for 4.
	 */
	private String signature(Long beatsPerMeasure, Long beatUnit) {
		StringBuilder time = new StringBuilder(beatsPerMeasure.toString());
		time.append(beatUnit.equals(2L) ? "\u00BD" : beatUnit.equals(4L) ? "\u00BC" : beatUnit.equals(8L) ? "\u00BE" : "\u00BC"); 		
		return time.toString();
	}
}
