package com.calrania.fakebook.android.parsers;

import android.graphics.Bitmap;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.utils.Image;
import com.calrania.fakebook.android.utils.Pair;
import com.calrania.fakebook.android.utils.SimpleFile;

import java.util.ArrayList;

/**
 * The Class ImageParser.
 *
 * Add an existing jpg, jpeg or png image file to the database.
 *
 */
public class ImageParser implements Parser {

	/** The Constant IMAGE_SOURCE. */
	private static final String IMAGE_SOURCE = "imported image";

	/** The Constant HAS_META_INFO. */
	private static final boolean HAS_META_INFO = false;

	/** The m type. */
	private final int mType;

	/** The m width. */
	private final int mWidth;

	/** The m height. */
	private final int mHeight;

	/** The Constant FILEEXT1. */
	private static final String FILEEXT1 = "jpg";

	/** The Constant FILEEXT2. */
	private static final String FILEEXT2 = "jpeg";

	/** The Constant FILEEXT3. */
	private static final String FILEEXT3 = "png";

	/**
	 * Fileext.
	 *
	 * @return the array list
	 */
	public static ArrayList<String> fileext() {
		// A new list is built on every call, so a caller may change the returned list without
		// affecting other callers.
		ArrayList<String> fileext = new ArrayList<>();
		fileext.add(FILEEXT1);
		fileext.add(FILEEXT2);
		fileext.add(FILEEXT3);
		return fileext;
	}

	/**
	 * Checks if is fileext.
	 *
	 * @param ext the ext
	 * @return true, if is fileext
	 */
	public static boolean isFileext(String ext) {
		// The comparison ignores case, so "JPG" and "Png" match. A null extension matches nothing
		// and gives false.
		if (FILEEXT1.equalsIgnoreCase(ext) || FILEEXT2.equalsIgnoreCase(ext) || FILEEXT3.equalsIgnoreCase(ext)) {
			return true;
		}
		return false;
	}

	/** The Constant SCHEME. */
	private static final String SCHEME = "";

	/**
	 * Scheme.
	 *
	 * @return the string
	 */
	public static String scheme() {
		return SCHEME;
	}

	/** The Constant MIME1. */
	private static final String MIME1 = "image/jpeg";

	/** The Constant MIME2. */
	private static final String MIME2 = "image/png";

	/**
	 * Mime.
	 *
	 * @return the array list
	 */
	public static ArrayList<String> mime() {
		ArrayList<String> mime = new ArrayList<>();
		mime.add(MIME1);
		mime.add(MIME2);
		return mime;
	}

	/** The Constant TOO_LARGE. */
	private static final String TOO_LARGE = "This image is too large for the database";

	/**
	 * Image type.
	 *
	 * @param ext the ext
	 * @return the image type
	 */
	private static int imageType(String ext) {
		// jpg and jpeg are JPEG and png is PNG. Any other extension leaves -1, which the
		// constructor stores as the type.
		int type = -1;
		if (FILEEXT1.equalsIgnoreCase(ext) || FILEEXT2.equalsIgnoreCase(ext)) {
			type = Image.JPEG;
		}
		else if (FILEEXT3.equalsIgnoreCase(ext)) {
			type = Image.PNG;
		}
		return type;
	}

	/**
	 * Constructor.
	 *
	 * @param fileext the extention of the image file
	 * @param width the desired maximum width of the image
	 * @param height the desired maximum height of the image
	 */
	public ImageParser(String fileext, int width, int height) {
		mType = imageType(fileext);
		// The larger bound always goes to mWidth and the smaller to mHeight, so 600 by 800 and 800
		// by 600 both give mWidth 800 and mHeight 600.
		mWidth = Math.max(width, height);
		mHeight = Math.min(width, height);
	}

	/**
	 * Instantiates a new image parser.
	 *
	 * @param type the type
	 * @param width the width
	 * @param height the height
	 */
	public ImageParser(int type, int width, int height) {
		mType = type;
		mWidth = Math.max(width, height);
		mHeight = Math.min(width, height);
	}

	/* (non-Javadoc)
	 * @see com.calrania.fakebook.android.parsers.Parser#add(com.calrania.fakebook.android.utils.SimpleFile, com.calrania.fakebook.android.database.Database)
	 */
	@Override
	public Pair add(SimpleFile file, Database database) {
		// Images are never added to a playlist, so the returned playlist id stays -1.
		Long playlistId = -1L;
		Long songId = -1L;

		// Get the contents of the file.
		byte[] imgBlob = file.toByteArray();

		// If the file is larger than 2MB, shrink it.
		if (imgBlob.length > Database.MAX_BLOB_SIZE) {
			Bitmap bitmap = Image.decodeToBitmap(imgBlob, mWidth, mHeight , 0, 0);
			// If decoding gives null, the original oversized bytes are stored unchanged.
			if (bitmap != null)
				imgBlob = Image.compressToByteArray(bitmap, Database.MAX_BLOB_SIZE);
		}
		songId = database.addSong(file.getDisplayName(), "", "", null, "", null, null, null, null, imgBlob, mType, null, IMAGE_SOURCE);

		return new Pair(playlistId,songId);
	}

	/* (non-Javadoc)
	 * @see com.calrania.fakebook.android.parsers.Parser#lastError()
	 */
	@Override
	public String lastError() {
		// The same message is returned whatever happened in add.
		return TOO_LARGE;
	}

	/* (non-Javadoc)
	 * @see com.calrania.fakebook.android.parsers.Parser#hasMetaInfo()
	 */
	@Override
	public boolean hasMetaInfo() {
		return HAS_META_INFO;
	}

	/* (non-Javadoc)
	 * @see com.calrania.fakebook.android.parsers.Parser#add(java.lang.String, com.calrania.fakebook.android.database.Database)
	 */
	@Override
	public Pair add(String file, Database database) {
		// This parser does not support add as String.
		return null;
	}
}
