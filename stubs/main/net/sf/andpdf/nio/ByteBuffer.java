package net.sf.andpdf.nio;

/**
 * Stand-in for the byte buffer of the Android port of the PDF renderer (not served by any
 * registry): it only holds the bytes of a PDF file for com.sun.pdfview.PDFFile.
 */
public class ByteBuffer {

	private final byte[] mBytes;

	private ByteBuffer(byte[] bytes) {
		mBytes = bytes;
	}

	public static ByteBuffer NEW(byte[] bytes) {
		return new ByteBuffer(bytes);
	}

	public byte[] array() {
		return mBytes;
	}
}
