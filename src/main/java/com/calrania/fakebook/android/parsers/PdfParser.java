/*
 * Imports a PDF as one image song per page. The add method opens the file through createPdf, which
 * returns a NativePdf built on the platform PdfRenderer when that class loads, or a JavaPdf built
 * on PDFFile otherwise. Each page is rendered to a Bitmap, cropped, compressed within
 * Database.MAX_BLOB_SIZE and stored. A file with several pages also gets a playlist named after
 * it, using page numbers as sequences. Failures are logged and kept in mLastError instead of being
 * thrown.
 */
package com.calrania.fakebook.android.parsers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.utils.Image;
import com.calrania.fakebook.android.utils.Pair;
import com.calrania.fakebook.android.utils.SimpleFile;
import com.sun.pdfview.PDFFile;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

import net.sf.andpdf.nio.ByteBuffer;

public class PdfParser implements Parser {

    private static final String SCHEME   = "";
    private static final String FILEEXT  = "pdf";
    private static final String MIME     = "application/pdf";
    private static final boolean HAS_META_INFO = false;

    private final ParserProgress mProgress;

    private final int mWidth;
    private String mLastError = "Unsupported PDF file";

    public static Pdf createPdf(SimpleFile file, int width) throws IOException {
        try {
            // Loading the class by name is only a probe; a ClassNotFoundException selects the
            // JavaPdf backend.
            Class.forName("android.graphics.pdf.PdfRenderer");

            return new NativePdf(file, width);
        } catch(ClassNotFoundException e) {
            return new JavaPdf(file, width);
        }
    }

    public static ArrayList<String> fileext() {
        ArrayList<String> ret = new ArrayList<>();
        ret.add(FILEEXT);
        return ret;
    }

    public static boolean isFileext(String f) {
        return FILEEXT.equalsIgnoreCase(f);
    }

    public static ArrayList<String> mime() {
        ArrayList<String> ret = new ArrayList<>();
        ret.add(MIME);
        return ret;
    }

    public static String scheme() {
        return SCHEME;
    }

    public PdfParser(ParserProgress progress, int width, int height) {
        mProgress = progress;

        // Pages are rendered at the longer of the two given dimensions.
        mWidth  = Math.max(width, height);
    }

    public Pair add(final String file, final Database db) {
        // Text input is not supported, so nothing is added and null is returned.
        return null;
    }

    public boolean hasMetaInfo() {
        return HAS_META_INFO;
    }

    public String lastError() {
        return mLastError;
    }

    public Pair add(final SimpleFile file, final Database db) {
        Long playlistId = Long.valueOf(-1);
        Long songId = Long.valueOf(-1);
        String displayName = file.getDisplayName();
        Pdf pdf;
        try {
            pdf = createPdf(file, mWidth);
            int len = pdf.pageCount();
            // Page numbers are 1-based here; NativePdf converts them for PdfRenderer.
            for (int idx = 1; idx <= len; ++idx) {
                mProgress.progress("New PDF, page " + idx + " of " + len);

                Bitmap image = pdf.getPage(idx);
                // The bitmap is recycled once compression has copied it into bytes, so it cannot
                // be used after that.
                byte[] img = (null == image) ? null : Image.compressToByteArray(Image.crop(image), Database.MAX_BLOB_SIZE);
                if (image != null)
                    image.recycle();

                if (null != img) {
                    // A title suffix is added only when there are several pages: page 2 of
                    // "Song.pdf" becomes "Song.pdf (2)".
                    songId = db.addSong(displayName + ((1 < len) ? " (" + idx + ")" : ""),
                        "", "", null, "", null, null, null, null, img, Image.PNG, null, FILEEXT);

                    // The playlist is created lazily after the first stored page, so that page is
                    // still linked by the next check.
                    if (-1L == playlistId && -1L != songId && 1 < len) {
                        playlistId = db.addPlaylist(displayName, null, FILEEXT);
                    }

                    if (-1L != playlistId && -1L != songId) {
                        db.addSongToPlaylistUnique(playlistId, songId, Long.valueOf(idx));
                    }
                } else {
                    Log.e("Fakebook PdfParser", "Image.toByteArray returned null");
                    mLastError = "Couldn't parse PDF page";
                }
            }
            pdf.close();
        } catch (IOException e) {
            Log.e("Fakebook PdfParser", "Couldn't parse file", e);
            mLastError = e.toString();
        } catch (Exception e) {
            Log.e("Fakebook PdfParser", "Internal error", e);
            mLastError = e.toString();
        } catch (Error e) {
            Log.e("Fakebook PdfParser", "System error", e);
            mLastError = e.toString();
        }
        // Returns the playlist id and the last page's song id, or null if nothing was stored.
        return (-1L != playlistId || -1L != songId) ? new Pair(playlistId, songId) : null;
    }

    /**
     * Page indexes passed to getPage are 1-based, and close is declared without IOException.
     */
    public interface Pdf extends Closeable {
        int    pageCount() throws IOException;
        Bitmap getPage(int index) throws IOException;
        @Override void close();
    }

    private static class NativePdf implements Pdf {
        final PdfRenderer mFile;
        int mWidth;

        NativePdf(SimpleFile inFile, int width) throws IOException {
            final ParcelFileDescriptor pfd = inFile.toParcelFileDescriptor();

            if (null != pfd) {
                mFile = new PdfRenderer(pfd);
            } else {
                throw new IOException("null parcelFileDescriptor");
            }
            mWidth = width;
        }

        @Override
        public int pageCount() throws IOException {
            return mFile.getPageCount();
        }

        @Override
        public Bitmap getPage(int idx) throws IOException {
            // PdfRenderer counts from 0 and allows only one open page at a time, so the page is
            // closed before returning.
            PdfRenderer.Page page = mFile.openPage(idx - 1);
            int w = mWidth;
            // Keeps the aspect ratio with integer math: width 1080 on a 612 by 792 page gives
            // 1080*792/612 = 1397.
            int h = mWidth * page.getHeight() / page.getWidth();

            Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Filled with white before rendering, so areas the page leaves unpainted are white
            // rather than transparent.
            image.eraseColor(Color.WHITE);
            image.setHasAlpha(false);
            page.render(image, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            return image;
        }

        public void close() {
            mFile.close();
        }
    }

    private static class JavaPdf implements Pdf {
        final PDFFile mFile;

        JavaPdf(SimpleFile inFile, int width) throws IOException {
            int page = 0;
            // Reads the whole file into memory for PDFFile.
            ByteBuffer bb = ByteBuffer.NEW(inFile.toByteArray());
            mFile = new PDFFile(bb, width, page);
        }

        @Override
        public int pageCount() throws IOException {
            return mFile.getNumPages();
        }

        @Override
        public Bitmap getPage(int idx) throws IOException {
            // Passes the 1-based index straight to PDFFile.getPage.
            return mFile.getPage(idx, true).getImage();
        }

        public void close() {
        }
    }
}
