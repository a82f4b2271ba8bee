/*
 * The flag set through setPagingEnabled gates both touch entry points of the support ViewPager,
 * while key paging is switched off outright, so only touch can move pages here.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The song pager. While paging is disabled (editing, annotating, two- and three-finger gestures)
 * it neither intercepts nor handles touches, so no swipe changes the page. Keys turn pages
 * through the activity's key map, not through the pager's own arrow keys.
 */
public class FakebookViewPager extends ViewPager {

	private boolean mPagingEnabled = true;

	public FakebookViewPager(Context context) {
		super(context);
	}

	public FakebookViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While paging is disabled the && short-circuits, so the ViewPager never sees the event
		// and cannot begin a drag; the touch goes on to the children.
		return mPagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean executeKeyEvent(KeyEvent event) {
		// Returning false reports every key as unhandled by the pager, so arrow keys are not
		// turned into page moves here.
		return false;
	}
}
