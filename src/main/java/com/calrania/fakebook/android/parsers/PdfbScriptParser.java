/*
 * Builds a playlist and its songs from a semicolon-separated script string that is passed in place
 * of a location. The first four fields give a version tag, a playlist name, optional playlist info
 * and the URI of a PDF, which PdfParser opens. Each later group of nine fields names a page of
 * that PDF and that song's metadata. The page is rendered, cropped, compressed and stored as the
 * song's image, then linked to the playlist. Failures are recorded for lastError().
 */
package com.calrania.fakebook.android.parsers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.utils.Image;
import com.calrania.fakebook.android.utils.Pair;
import com.calrania.fakebook.android.utils.SimpleFile;

import java.io.IOException;
import java.util.ArrayList;

public class PdfbScriptParser implements Parser {
	private static final String SCHEME = "";
	private static final String MIME = "application/octet-stream";
	private static final String FILEEXT = "pdfb";

	private static final boolean HAS_META_INFO = true;
	private static final String VERSION_1 = "PDFB1";

	/**
	 * Overwritten with a message at each failure point inside add(String, Database).
	 */
	private String mLastError = "Unsupported PDF file";

	private final ParserProgress mProgress;
	private final int mWidth;

	public PdfbScriptParser(ParserProgress progress, int displayWidth,
			int displayHeight) {
		mProgress = progress;
		// Uses the longer display side so one rendering size serves both orientations; a 1080x1920
		// display gives 1920.
		mWidth = Math.max(displayWidth, displayHeight);
	}

	public static boolean isFileext(String ext) {
		return FILEEXT.equalsIgnoreCase(ext);
	}

	public static ArrayList<String> fileext() {
		ArrayList<String> ret = new ArrayList<String>();
		ret.add(FILEEXT);
		return ret;
	}

	public static ArrayList<String> mime() {
		ArrayList<String> ret = new ArrayList<String>();
		ret.add(MIME);
		return ret;
	}

	public static String scheme() {
		return SCHEME;
	}

	@Override
	public String lastError() {
		return mLastError;
	}

	@Override
	public Pair add(SimpleFile uri, Database database) {
		return add(uri.toString(), database);
	}

	/**
	 * Parse a PDFB script and add its playlist and page songs to the database
	 */
	@Override
	public Pair add(String url, Database database) {
		// -1 marks "not added yet". songId ends up holding only the last song stored.
		Long playlistId = -1L;
		Long songId = -1L;

		String[] lines = url.split(";");
		/* Wrap the entire thing in exception handling; the script fields get
		 * as little validation as possible
		 */
		try {
			/*
			 * Check if header is correct
			 */
			if (lines.length < 4 || !lines[0].equalsIgnoreCase(VERSION_1)) {
				Log.e("Fakebook PdfParser", "File format error");
				mLastError = "File format error";
				return null;
			}

			String pdfName = lines[1].trim();
			String playlistInfo = (lines[2].length() > 0) ? lines[2].trim()
					: null;
			// Spaces are percent-encoded so Uri.parse receives a valid URI.
			Uri playlistUri = Uri.parse(lines[3].trim().replace(" ", "%20"));
			mProgress.progress("Downloading PDF for playlist " + pdfName);

			// The playlist is created before the PDF is opened, so it stays in the database even
			// if opening the PDF fails.
			playlistId = database.addPlaylist(pdfName, playlistInfo, FILEEXT);

			int n = 4;
			Integer pageNumber;
			PdfParser.Pdf pdf;
			Bitmap bmp;
			int pdfPages;

			try {
				pdf = PdfParser.createPdf(new SimpleFile(null, playlistUri), mWidth);
				pdfPages = pdf.pageCount();
			} catch (IOException e) {
				Log.e("Fakebook PdfParser", "Couldn't parse file", e);
				mLastError = e.toString();
				return null;
			}

			// Each song entry takes 9 fields
			while (n + 9 <= lines.length) {
				// A non-numeric page throws NumberFormatException, which reaches the generic
				// handler and ends the whole parse, keeping songs already added.
				pageNumber = Integer.valueOf(lines[n].trim());
				String songTitle = lines[n + 1].trim();
				String composerLast = lines[n + 2].trim();
				String composerFirst = lines[n + 3].trim();
				String aka = (lines[n + 4].length() > 0) ? lines[n + 4].trim()
						: null;
				String style = lines[n + 5].trim();
				Long tempo = (lines[n + 6].length() > 0) ? Long
						.valueOf(lines[n + 6]) : null;
				// A field of "12/3" gives numerator 12 and denominator 3, and an empty part gives 4
				// for either. A non-numeric denominator also falls back to 4.
				String[] meter = lines[n + 7].split("/", 2);
				Long numerator = (meter[0].length() > 0) ? Long
						.valueOf(meter[0]) : Long.valueOf(4);
				Long denominator = (meter.length > 1 && meter[1]
						.length() > 0) ? parseLongOrDefault(meter[1],
						4) : Long.valueOf(4);
				String comment = (lines[n + 8].length() > 0) ? lines[n + 8]
						.trim() : null;

				// Pages are 1-based. An out-of-range record is skipped while later records still
				// run.
				if (pageNumber <= 0 || pageNumber > pdfPages) {
					Log.e("Fakebook PdfParser", "Script error (page "
							+ pageNumber + " > " + pdfPages + ")");
					mLastError = "Script error (page out of range)";
					n += 9;
					continue;
				}

				mProgress.progress("New PDF song " + songTitle
						+ ", page " + pageNumber + " of " + pdfPages);
				bmp = pdf.getPage(pageNumber.intValue());

				// The bitmap can be recycled right away because only the compressed bytes are
				// kept.
				byte[] b = Image.compressToByteArray(Image.crop(bmp), Database.MAX_BLOB_SIZE);
				bmp.recycle();

				// An empty comment falls back to the PDF name.
				if (TextUtils.isEmpty(comment))
					comment = pdfName;

				songId = database.addSong(songTitle, composerLast, composerFirst, aka,
						style, null, tempo, numerator, denominator, b, Image.PNG,
						comment, FILEEXT);
				// A link is made only when both inserts returned real ids, and the page number is
				// passed with it.
				if (-1L != playlistId.longValue()
						&& -1L != songId.longValue())
					database.addSongToPlaylistUnique(playlistId, songId,
							pageNumber.longValue());

				n += 9;
			}
			pdf.close();
		} catch (IOException e) {
			Log.e("Fakebook PdfParser", "Couldn't parse file", e);
			mLastError = e.toString();
		} catch (Exception e) {
			Log.e("Fakebook PdfParser", "Internal error", e);
			mLastError = e.toString();
		} catch (Error e) {
			// Errors such as running out of memory while rendering are caught too, so the parse
			// reports a failure instead of propagating them.
			Log.e("Fakebook PdfParser", "System error", e);
			mLastError = e.toString();
		}
		// Succeeds only if the playlist and at least one song were stored.
		if (-1L == playlistId.longValue() || -1L == songId.longValue())
			return null;
		return new Pair(playlistId, songId);
	}

	/**
	 * Trims the value first. Only a NumberFormatException falls back to def.
	 */
	private static Long parseLongOrDefault(String value, long def) {
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return Long.valueOf(def);
		}
	}

	@Override
	public boolean hasMetaInfo() {
		return HAS_META_INFO;
	}
}
