package com.sun.pdfview;

import net.sf.andpdf.nio.ByteBuffer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PDF renderer that the app used before Android 5 (not served by any registry).
 * A renderer is not rebuilt here: it reads the real page count and page sizes from the page
 * objects of an uncompressed PDF, and its pages render blank.
 */
public class PDFFile {

	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
	private static final Pattern MEDIA_BOX = Pattern.compile(
		"/MediaBox\\s*\\[\\s*([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s*\\]");

	private final List<PDFPage> mPages = new ArrayList<>();

	/**
	 * Each page's image is width pixels wide. A page without a media box of its own takes the
	 * last one given before it (its parent's).
	 */
	public PDFFile(ByteBuffer buffer, int width, int page) throws IOException {
		String text = new String(buffer.array(), StandardCharsets.ISO_8859_1);
		String[] objects = text.split("endobj");
		float[] box = {612, 792};
		for (String object : objects) {
			Matcher mediaBox = MEDIA_BOX.matcher(object);
			if (mediaBox.find()) {
				box = new float[] {
					Float.parseFloat(mediaBox.group(3)) - Float.parseFloat(mediaBox.group(1)),
					Float.parseFloat(mediaBox.group(4)) - Float.parseFloat(mediaBox.group(2))};
			}
			if (PAGE.matcher(object).find()) {
				mPages.add(new PDFPage(width, Math.round(width * box[1] / box[0])));
			}
		}
		if (mPages.isEmpty()) {
			throw new IOException("No PDF pages found");
		}
	}

	public int getNumPages() {
		return mPages.size();
	}

	/**
	 * Pages are numbered from 1.
	 */
	public PDFPage getPage(int page, boolean wait) {
		// The wait flag is ignored here; in the PDF renderer, it makes getPage wait until the page
		// has been parsed.
		return mPages.get(page - 1);
	}
}
