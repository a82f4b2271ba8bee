/*
 * Lets the user draw over a bitmap with one of five tools chosen through tool(). Touches are
 * mapped through mInverseMatrix from view coordinates into bitmap coordinates. paint() then draws
 * them straight into mBitmap through mCanvas, either as circular dabs or, for the pencil, as one
 * growing path. onDraw rebuilds the fit matrix and its inverse every frame and shows the bitmap
 * scaled to the view's width. The bitmap is created lazily on the first touch if none was set, and
 * setImageBitmap is the one place that replaces mBitmap and mCanvas together.
 */
package com.calrania.fakebook.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

/*
    Drawing view with eraser, pencil, marker, paint and correction tools
*/
public class PaintView extends AppCompatImageView 
{
  // Tools
  public static final int NO_TOOL         = 0;
  /**
   * The switch in paint() has a case for each of these values; NO_TOOL or any other value reaches
   * no case and draws nothing.
   */
  public static final int ERASER_TOOL     = 1;
  public static final int PENCIL_TOOL     = 2;
  public static final int MARKER_TOOL     = 3;
  public static final int PAINT_TOOL      = 4;
  public static final int CORRECTION_TOOL = 5;

  /**
   * Transparent, so eraser dabs and clear(), which use OPAQUE_MODE, write fully transparent pixels
   * rather than blending over what is there.
   */
  private static final int BACKGROUND_COLOR = Color.TRANSPARENT;
  private static final int   PENCIL_COLOR   = Color.RED;
  private static final int   MARKER_COLOR   = Color.YELLOW;
  private static final int CORRECTION_COLOR = Color.WHITE;

  /**
   * Sizes are given in dp and converted to pixels once, when the class loads, using the system
   * display metrics.
   */
  private static final float ERASER_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, Resources.getSystem().getDisplayMetrics());
  private static final float PENCIL_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  1, Resources.getSystem().getDisplayMetrics());
  private static final float MARKER_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, Resources.getSystem().getDisplayMetrics());
  private static final float  PAINT_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, Resources.getSystem().getDisplayMetrics());
  private static final float  CORRECTION_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, Resources.getSystem().getDisplayMetrics());

  /**
   * SRC replaces the destination pixel, alpha included; SRC_OVER blends over it, so faint marker
   * and paint dabs build up with each pass.
   */
  private static final Xfermode   OPAQUE_MODE = new PorterDuffXfermode(PorterDuff.Mode.SRC); 
  private static final Xfermode TRANSPARENT_MODE = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER); 

  private int mTool = NO_TOOL;

  /**
   * Always replaced together in setImageBitmap, so mCanvas draws into whichever bitmap mBitmap
   * holds.
   */
  private Bitmap mBitmap;
  private Canvas mCanvas;

  /**
   * mMatrix maps bitmap to view; its inverse maps touch points back to bitmap pixels. Both are
   * refreshed only in onDraw, so until the first draw the inverse is the identity.
   */
  private final Matrix mMatrix = new Matrix();
  private final Matrix mInverseMatrix = new Matrix();
 

  private final Paint mPaint = new Paint();
  /**
   * Holds the pencil stroke since the last ACTION_DOWN; it is redrawn in full on every move event.
   */
  private final Path mPath = new Path();

  public PaintView(Context context) {
    super(context);
    init(context);
  }

  public PaintView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public PaintView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    setFocusable(true);

    mPaint.setAntiAlias(true);
    mPaint.setStyle(Paint.Style.STROKE);
  }

  /**
   * Does nothing until a bitmap exists. Otherwise it grows the bitmap to at least the view's size
   * and then fills every pixel with transparent.
   */
  public void clear() {
    if(mBitmap != null) {
      // For example, a 400x300 bitmap in a 500x200 view is replaced by a blank 500x300 one;
      // setImageBitmap also rebinds mCanvas, so the fill below targets the new bitmap.
      if(mBitmap.getWidth()  < getWidth()
      || mBitmap.getHeight() < getHeight()) setImageBitmap(Bitmap.createBitmap(
        Math.max(getWidth(), mBitmap.getWidth()), 
        Math.max(getHeight(), mBitmap.getHeight()), 
        Bitmap.Config.ARGB_8888)
      );

      mPaint.setXfermode(OPAQUE_MODE);
      mPaint.setColor(BACKGROUND_COLOR);

      mCanvas.drawPaint(mPaint);

      invalidate();
    }
  }

  public void tool(int tool) {
    mTool = tool;
  }

  /**
   * Takes the size straight from the measure specs, whatever their mode, in place of the size the
   * image would ask for.
   */
  protected void onMeasure(int wi, int hi) {
    super.onMeasure(wi, hi);

    int w = MeasureSpec.getSize(wi);
    int h = MeasureSpec.getSize(hi);

    setMeasuredDimension( w, h);
  }

  protected void onDraw(Canvas c) {
    if(mBitmap != null) {
      // The scale is uniform and based on width only. For example, a 1080 px wide canvas and a 540
      // px bitmap give a scale of 2, so the inverse maps a touch at (100, 40) to bitmap pixel (50,
      // 20).
      float scale = c.getWidth()/(float) mBitmap.getWidth();
      mMatrix.setScale(scale, scale);
      mMatrix.invert(mInverseMatrix);
      c.drawBitmap(mBitmap, mMatrix, null);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    // Multi-touch gestures and the idle state are ignored for drawing but still consumed.
    if(mTool != NO_TOOL
    && 1 == e.getPointerCount()) {

      // Stops a scrolling parent from taking over the gesture mid-stroke; it is released on up or
      // cancel.
      getParent().requestDisallowInterceptTouchEvent(true);

      switch(e.getActionMasked()) {
        // Falls through into ACTION_MOVE on purpose, so the down point itself is also painted.
        case MotionEvent.ACTION_DOWN:

          // We could come from IDLE-state
          resetPath(e.getX(), e.getY());

        case MotionEvent.ACTION_MOVE: {

          // This is needed to produce smooth lines
          final int historySize = e.getHistorySize();
          // Each historical sample is painted, not only the latest one; otherwise fast strokes
          // would leave gaps between dabs.
          for(int i = 0; i < historySize; ++i) {
            paint(
              e.getHistoricalX(0, i), 
              e.getHistoricalY(0, i), 
              e.getHistoricalPressure(0, i)
            );
          } 

          paint(e.getX(0), e.getY(0), e.getPressure(0));

          // Only the pencil uses the path; for the other tools this call draws nothing because
          // their dabs went onto the canvas inside paint().
          drawPath(mCanvas, mPaint, mPath);
          invalidate();

        } break;

        case MotionEvent.ACTION_CANCEL:

          getParent().requestDisallowInterceptTouchEvent(false);

        break;

        case MotionEvent.ACTION_UP:

          getParent().requestDisallowInterceptTouchEvent(false);

        break;}
    }

    // Returns true in every case, so this view keeps receiving the rest of each gesture.
    return true;
  }

  /**
   * Makes sure a bitmap exists, then sets up mPaint for the current tool and applies one sample at
   * (x, y) with pressure p.
   */
  private void paint(float x, float y, float p) {
    if(mBitmap == null) {
      // An image already shown is adopted for drawing; if none is shown, a blank bitmap the size
      // of the view is made. While the view still has zero size, mBitmap stays null and drawPoint
      // and drawPath skip drawing.
      if(getDrawable() instanceof BitmapDrawable) setImageBitmap(((BitmapDrawable) getDrawable()).getBitmap());    
      else {
        int w = getWidth();
        int h = getHeight();
 
        if(w > 0 && h > 0) setImageBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
      }
    }

    switch(mTool) {
        case ERASER_TOOL:
          mPaint.setColor(BACKGROUND_COLOR);
          mPaint.setAlpha(0);
          mPaint.setXfermode(OPAQUE_MODE);
          drawPoint(mCanvas, mPaint, x, y, ERASER_WIDTH);
        break;

        case PENCIL_TOOL:
          mPaint.setColor(PENCIL_COLOR);
          mPaint.setAlpha(255);
          mPaint.setXfermode(OPAQUE_MODE);
          linePath(x, y, PENCIL_WIDTH);
        break;

        case MARKER_TOOL:
          mPaint.setColor(MARKER_COLOR);
          // Pressure becomes a very low alpha between 1 and 8 out of 255. For example, pressure
          // 0.5 gives (int) 4.0 = 4, and any pressure at or above 1 gives 8, so the yellow only
          // deepens where dabs overlap.
          p = Math.max(1, Math.min(8, (int)(p*8)));
          mPaint.setAlpha((int) p);
          mPaint.setXfermode(TRANSPARENT_MODE);
          drawPoint(mCanvas, mPaint, x, y, MARKER_WIDTH);
        break;

        case PAINT_TOOL:
          mPaint.setColor(Color.GREEN);
          // Same idea on a 4 to 32 range; for example, pressure 0.5 gives alpha 16.
          p = Math.max(4, Math.min(32, (int)(p*32)));
          mPaint.setAlpha((int) p);
          mPaint.setXfermode(TRANSPARENT_MODE);
          drawPoint(mCanvas, mPaint, x, y, PAINT_WIDTH);
        break;

        case CORRECTION_TOOL:
          mPaint.setColor(CORRECTION_COLOR);
          mPaint.setAlpha(255);
          mPaint.setXfermode(OPAQUE_MODE);
          drawPoint(mCanvas, mPaint, x, y, CORRECTION_WIDTH);
        break;
    }
  }

  private void resetPath(float x, float y) {

    mPath.reset();

    final float[] p = new float[]{x, y};
    mInverseMatrix.mapPoints(p, p);
    mPath.moveTo(p[0], p[1]);
  }

  private void linePath(float x, float y, float w) {

    // The width is divided by the view's X scale property, then the point is mapped into bitmap
    // coordinates and appended to the path.
    mPaint.setStrokeWidth(w / getScaleX());

    final float[] p = new float[]{x, y};
    mInverseMatrix.mapPoints(p, p);
    mPath.lineTo(p[0], p[1]);
  }

  private void drawPath(Canvas c, Paint p, Path path) {
    if(PENCIL_TOOL == mTool) {
      if(mBitmap != null) c.drawPath(path, p);
    }
  }

  /**
   * The paint style is STROKE, so a circle of radius w/2 with a stroke of width w covers a filled
   * disc of radius w. For example, the 30 dp eraser clears a disc of about 60 dp across, in bitmap
   * pixels after the division by the X scale.
   */
  private void drawPoint(Canvas c, Paint p, float x, float y, float w) {
    if(mBitmap != null) {
      mPaint.setStrokeWidth(w / getScaleX());

      final float r = w/2 / getScaleX();
      final float[] a = new float[]{x, y};

      mInverseMatrix.mapPoints(a, a); 
      c.drawCircle(a[0], a[1], r, p);
    }
  }

  /**
   * Kept as a field so drawOval does not allocate a rectangle on each call.
   */
  private final RectF mReusableOvalRect = new RectF();

  /**
   * Draws an ellipse b wide and a tall, centred on (x, y) and turned by angle radians, converted
   * to degrees for Canvas.rotate. save() and restore() keep the rotation from leaking into later
   * drawing.
   */
  private void drawOval(Canvas c, Paint p, float x, float y, float a, float b, float angle) {
    c.save();
    c.rotate((float) (180*angle / Math.PI), x, y);

    mReusableOvalRect.left = x - b/2;
    mReusableOvalRect.right = x + b/2;
    mReusableOvalRect.top = y - a/2;
    mReusableOvalRect.bottom = y + a/2;

    c.drawOval(mReusableOvalRect, p);
    c.restore();
  }

  @Override
  public void setImageBitmap(Bitmap b) {
    // A Canvas can only draw into a mutable bitmap, so an immutable one is copied as a mutable
    // ARGB_8888 bitmap first.
    mBitmap = !b.isMutable() ? b.copy(Bitmap.Config.ARGB_8888, true) : b;   
    mCanvas = new Canvas();
    mCanvas.setBitmap(mBitmap);

    super.setImageBitmap(mBitmap);
  }

  /**
   * Returns the same bitmap the view draws into, so later strokes also change what the caller
   * holds.
   */
  public Bitmap getBitmap() {
    return mBitmap;
  }
}
