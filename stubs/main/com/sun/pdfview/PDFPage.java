package com.sun.pdfview;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for a page of the pre-Android-5 PDF renderer (see PDFFile): its image has the page's
 * size and stays blank.
 */
public class PDFPage {

	private final int mWidth;
	private final int mHeight;

	PDFPage(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public Bitmap getImage() {
		Bitmap image = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		return image;
	}
}
