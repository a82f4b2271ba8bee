/*
 * Page sizes are truncated to whole points and handed to each opened page's shadow; unlike the
 * platform class, several pages may stay open at once.
 */
package com.calrania.fakebook.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's PdfRenderer, which does not run under Robolectric at SDK 35. It
 * reads the page count and page sizes of the PDF with PDFBox; pages render nothing.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

	@RealObject
	private PdfRenderer mRenderer;
	private final List<int[]> mSizes = new ArrayList<>();

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		try (FileInputStream stream = new FileInputStream(input.getFileDescriptor());
		     PDDocument document = Loader.loadPDF(stream.readAllBytes())) {
			for (PDPage page : document.getPages()) {
				mSizes.add(new int[] {(int) page.getMediaBox().getWidth(), (int) page.getMediaBox().getHeight()});
			}
		}
	}

	@Implementation
	protected int getPageCount() {
		return mSizes.size();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
			ClassParameter.from(PdfRenderer.class, mRenderer), ClassParameter.from(int.class, index));
		ShadowPage shadow = org.robolectric.shadow.api.Shadow.extract(page);
		// An out-of-range index throws IndexOutOfBoundsException here, not the platform's
		// IllegalArgumentException.
		shadow.mSize = mSizes.get(index);
		return page;
	}

	@Implementation
	protected void close() {
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {

		private int[] mSize;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
		}

		@Implementation
		protected int getWidth() {
			return mSize[0];
		}

		@Implementation
		protected int getHeight() {
			return mSize[1];
		}

		@Implementation
		protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
		}

		@Implementation
		protected void close() {
		}
	}
}
