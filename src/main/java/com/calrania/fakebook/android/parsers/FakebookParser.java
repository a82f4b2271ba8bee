/*
 * Imports one song from a semicolon-separated record that must have exactly eleven fields and
 * start with FB1. The fields map in order to title, composer last and first name, aka, rhythm,
 * key, tempo, meter, notes and chords, and are stored with db.addSong. A number that fails to
 * parse is logged, and its message is kept in mLastError for lastError to return.
 */
package com.calrania.fakebook.android.parsers;

import android.util.Log;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.utils.Pair;
import com.calrania.fakebook.android.utils.SimpleFile;

import java.util.ArrayList;

public class FakebookParser implements Parser {

	private static final boolean HAS_META_INFO = true;
	private static final String FILEEXT = "fakebook";
	private static final String MIME = "application/octet-stream";
	private static final String SCHEME = "fakebook";
	private static final String VERSION_1 = "FB1";

	/**
	 * Starts as a generic message and is replaced only when a number fails to parse. Later
	 * successful calls never reset it.
	 */
	private String mLastError = "Could't read this Fakebook file";
	
	public static ArrayList<String> fileext() {
		ArrayList<String> fileExts = new ArrayList<String>();
		fileExts.add(FILEEXT);
		return fileExts;
	}
	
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
		return mLastError;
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
		Long songId = -1L;
		Long playlistId = -1L;
		try {
			// The -1 limit keeps trailing empty fields, so a record ending in empty notes and
			// chords still counts eleven.
			String[] elements = data.split(";", -1);
			// A wrong version or field count stores nothing and leaves mLastError unchanged.
			if (11 == elements.length && elements[0].equalsIgnoreCase(VERSION_1)) {
				String songName = elements[1].trim();
				String composerLast = elements[2].trim();
				String composerFirst = elements[3].trim();
				// Empty aka or notes become null. A field of only spaces becomes an empty string,
				// since length is checked before trimming.
				String aka = elements[4].length() > 0 ? elements[4].trim() : null;
				String rhythm = elements[5].trim();
				String musicalKey = elements[6].trim();
				// Tempo and meter are parsed untrimmed, so a space beside a number throws and
				// nothing is stored. E.g. "3/4" gives 3 and 4, and "3" gives 3 with unit 4.
				Long beatsPerMinute = Long.valueOf(elements[7]);
				String[] meter = elements[8].split("/",2);
				Long beatsPerMeasure = Long.valueOf(meter[0]);
				Long beatUnit = meter.length>1 ? Long.valueOf(meter[1]) : 4L;
				String notes = elements[9].length() > 0 ? elements[9].trim() : null;
				String chords = elements[10].trim();
				songId = db.addSong(songName, composerLast, composerFirst, aka, rhythm, musicalKey, beatsPerMinute, beatsPerMeasure, beatUnit, chords, notes, FILEEXT);
			}
		} catch (NumberFormatException nfe) {
			Log.e("Fakebook FakebookParser", "Couldn't parse",nfe);
			mLastError = nfe.toString();
		}
		// Always returns a Pair, never null. playlistId stays -1, and songId is -1 when nothing
		// was stored.
		return new Pair(playlistId,songId);
	}
}
