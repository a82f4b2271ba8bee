/*
 * Decodes image bytes into bitmaps bounded in size, rotated by a multiple of 90 degrees and
 * optionally desaturated, encodes bitmaps as PNG under a byte cap, and crops white borders.
 * decodeToBitmap reads the bounds first and picks a sample size from them. It then decodes, moving
 * to larger sample sizes after each OutOfMemoryError, and passes the result through scale and, for
 * a positive mono value, through mono. crop cuts the bitmap to the box found by four margin scans.
 */
package com.calrania.fakebook.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class Image
{
    public static final int PNG = 1;
    public static final int JPEG = 0;
    public static final int DEFAULT = 1;

    public static final int MAX_WIDTH = 2048;
    public static final int MAX_HEIGHT = 2048;
    public static final int DEFAULT_WIDTH = 1024;
    public static final int DEFAULT_HEIGHT = 1024;

    /**
     * A cap of Integer.MAX_VALUE is out of reach of the stream size, so the first encoding is
     * returned.
     */
    public static byte[] compressToByteArray(Bitmap bitmap) {
        return compressToByteArray(bitmap, Integer.MAX_VALUE);
    }

    /**
     * While the PNG output is at least maxSize bytes, the stream is cleared and both dimensions
     * are halved. For example, a 2000x1000 bitmap giving 600000 bytes against a 500000 cap is
     * retried at 1000x500.
     */
    public static byte[] compressToByteArray(Bitmap bitmap, int maxSize) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        boolean imageFits = false;
        do {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);

            if (byteStream.size() >= maxSize) {
                Log.w("Fakebook Image", "Image too large (" + byteStream.size() + " > " + maxSize + "), scaling!");
                byteStream.reset();
                int scaledWidth = (bitmap.getWidth() / 2);
                int scaledHeight = (bitmap.getHeight() / 2);
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            } else imageFits = true;
        } while (!imageFits);

        return byteStream.toByteArray();
    }

    /**
     * Returns null for a non-positive bound, a rotation that is not a multiple of 90 or an empty
     * array. Width is bounded by maxWidth capped at MAX_WIDTH, and height by MAX_HEIGHT; maxHeight
     * is only checked for sign.
     */
    public static Bitmap decodeToBitmap(byte[] image, int maxWidth, int maxHeight, int rotation, float mono) {
        if (maxWidth <= 0 || maxHeight <= 0 || 0 != Math.abs(rotation) % 90 || image.length <= 0)
            return null;

        // Rotations of 90 or 270 degrees, of either sign, swap width and height so the bounds
        // apply to the rotated image.
        boolean rotated = (90 == Math.abs(rotation) % 180);

        maxWidth = Math.min(maxWidth, MAX_WIDTH);

        // decode bounds first
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 1;
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, o);

        int decodedWidth = (rotated ? o.outHeight : o.outWidth);
        int decodedHeight = (rotated ? o.outWidth : o.outHeight);

        // Whole-number ratio of size to bound; for example, 4000x3000 with a width bound of 1024
        // gives max(3, 1) = 3.
        if (maxWidth < decodedWidth || MAX_HEIGHT < decodedHeight)
            o.inSampleSize = Math.max((decodedWidth / maxWidth), (decodedHeight / MAX_HEIGHT));

        // decode
        o.inJustDecodeBounds = false;
        o.inMutable = true;
        o.inDither = false;
        o.inPurgeable = true;
        o.inInputShareable = true;
        o.inTempStorage = new byte[16 * 1024];
        o.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap = null;
        // Repeats only after an OutOfMemoryError, doubling the sample size each time; starting
        // from 1 it tries 1, 2, 4, 8, 16 and 32, then returns null.
        do {
            try {
                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, o);
                // Data the decoder can't read gives null without an error.
                if (bitmap == null)
                    return null;
            } catch (OutOfMemoryError e) {
                Log.e("Fakebook Image", "Image too large (" + o.inSampleSize + ")?", e);
                o.inSampleSize *= 2;
                if (o.inSampleSize > 32)
                    return null;
            }
        } while (bitmap == null);

        // scale bitmap
        bitmap = scale(bitmap, maxWidth, maxHeight, rotation);
        if (mono > 0)
            bitmap = mono(bitmap, mono);

        return bitmap;
    }

    /**
     * Scales so the rotated image fits the width bound and MAX_HEIGHT, then rotates. It upscales
     * too when the factor exceeds 1. Invalid arguments return the input unchanged.
     */
    private static Bitmap scale(Bitmap bitmap, int maxWidth, int maxHeight, int rotation) {
        if (maxWidth <= 0 || maxHeight <= 0 || 0 != Math.abs(rotation) % 90 ||
                bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0)
            return bitmap;

        boolean rotated = (90 == Math.abs(rotation) % 180);

        maxWidth = Math.min(maxWidth, MAX_WIDTH);

        final int width = (rotated ? bitmap.getHeight() : bitmap.getWidth());
        final int height = (rotated ? bitmap.getWidth() : bitmap.getHeight());

        // For example, a width of 1024 with a bound of 2048 gives a factor of 2.0.
        float scale = Math.min(((float) maxWidth / (float) width), ((float) MAX_HEIGHT / (float) height));

        // Scaling is applied before rotation, and both are rebuilt in that order on each retry.
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postRotate(rotation);

        Bitmap result = null;
        // Each OutOfMemoryError halves the factor; starting from 1, the last try is at 1/32, and
        // the next halving returns the input unscaled. Any other exception returns the input at
        // once.
        do {
            try {
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                return result;
            } catch (OutOfMemoryError e) {
                Log.e("Fakebook Image", "Image too large?");
                scale = scale / 2f;
                m.setScale(scale, scale);
                m.postRotate(rotation);
                if (scale < 1f / 32f)
                    return bitmap;
            } catch (Exception e) {
                Log.e("Fakebook Image", "Image too large?", e);
                return bitmap;
            }
        } while(result == null);

        return result;
    }

    /**
     * Intensity from 0 to 1 lowers saturation, so 0.5 keeps half the colour and 1 gives grey.
     * Above 1 the image stays grey and contrast rises around mid-grey: 1.5 gives scale 2 and
     * translate -127.5, so a channel value v becomes 2v - 127.5 and 127.5 stays fixed.
     */
    public static Bitmap mono(Bitmap bitmap, float intensity) {
        if (bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0)
            return bitmap;

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1 - Math.min(intensity, 1));
        if (intensity > 1) {
            float scale = intensity * 2 - 1;
            float translate = (.5f - .5f * scale) * 255.f;
            ColorMatrix cm = new ColorMatrix(new float[] { scale, 0, 0, 0, translate, 0, scale, 0, 0, translate, 0, 0,
                    scale, 0, translate, 0, 0, 0, 1, 0 });
            matrix.postConcat(cm);
        }

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // The result is RGB_565 at the same size, so transparency in the input is not kept.
        Bitmap monoBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(monoBitmap);
        c.drawBitmap(bitmap, 0, 0, paint);
        return monoBitmap;
    }

    // Cuts away the white border around the content
    public static Bitmap crop(Bitmap bitmap) {
        // Left, right and top keep 8 pixels of margin; the bottom keeps none. The right and bottom
        // margins are the last columns and rows kept.
        int yOffset = topMargin(bitmap, 8);
        int xOffset = leftMargin(bitmap, 8);
        // Both ends are inclusive, so a left edge of 100 and a right edge of 899 give 800 columns.
        // An all-white bitmap keeps its full size, and if createBitmap throws, the uncropped
        // bitmap is returned.
        int xWidth = rightMargin(bitmap, 8) - xOffset + 1;
        int yHeight = bottomMargin(bitmap, 0) - yOffset + 1;
        try {
            bitmap = Bitmap.createBitmap(bitmap, xOffset, yOffset, xWidth, yHeight);
        } catch (Exception e) {
            Log.e("Fakebook Image", "Image too large?", e);
        }
        return bitmap;
    }

    // The margin scans step coarsely and back off with a finer step on the first non-white line
    private static int topMargin(Bitmap bitmap, int extra) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int y = 0, diff = 16;
        int[] row = new int[width];
        int[] white = new int[width]; Arrays.fill(white, 0xFFFFFFFF);
        // A row is white only if every pixel is opaque white. Steps go 16, 4, 1: for content from
        // row 37, rows 0, 16 and 32 are white and 48 is not, so y backs up to 32 with step 4; 36
        // is white and 40 is not, so y backs up to 36 with step 1; 37 is not white and returns 37
        // - 8 = 29. All white gives 0.
        while (y < height) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            if (!Arrays.equals(white, row))
                if (1 != diff && y - diff >= 0) {
                    y -= diff;
                    diff /= 4;
                } else {
                    return Math.max(0, y - extra);
                }
            y += diff;
        }
        return 0;
    }

    private static int leftMargin(Bitmap bitmap, int extra) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // Same search over columns with steps 64, 16, 4 and 1; an all-white bitmap gives 0.
        int x = 0, diff = 64;
        int[] column = new int[height];
        int[] white = new int[height]; Arrays.fill(white, 0xFFFFFFFF);
        while (x < width) {
            bitmap.getPixels(column, 0, 1, x, 0, 1, height);
            if (!Arrays.equals(white, column))
                if (1 != diff && x - diff >= 0) {
                    x -= diff;
                    diff /= 4;
                } else {
                    return Math.max(0, x - extra);
                }
            x += diff;
        }
        return 0;
    }

    private static int rightMargin(Bitmap bitmap, int extra) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // Walks left from the last column and backs up rightward on a hit; column 0 is never read,
        // and all white gives width - 1.
        int x = width - 1, diff = 64;
        int[] column = new int[height];
        int[] white = new int[height]; Arrays.fill(white, 0xFFFFFFFF);
        while (x > 0) {
            bitmap.getPixels(column, 0, 1, x , 0, 1, height);
            if (!Arrays.equals(white, column))
                if (1 != diff && x + diff <= width - 1) {
                    x += diff;
                    diff /= 4;
                } else {
                    return Math.min(width - 1, x + extra);
                }
            x -= diff;
        }
        return width - 1;
    }

    private static int bottomMargin(Bitmap bitmap, int extra) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // Mirrors rightMargin for rows with steps 16, 4 and 1; row 0 is never read, and all white
        // gives height - 1.
        int y = height - 1, diff = 16;
        int[] row = new int[width];
        int[] white = new int[width]; Arrays.fill(white, 0xFFFFFFFF);
        while (y > 0) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            if (!Arrays.equals(white, row))
                if (1 != diff && y + diff <= height - 1) {
                    y += diff;
                    diff /= 4;
                } else {
                    return Math.min(height - 1, y + extra);
                }
            y -= diff;
        }
        return height - 1;
    }
}
