/*
 * A single flag switches the text view between a read-only display and an editor, and setEditable
 * keeps focus, cursor and touch dispatch in step with that flag.
 */
package com.calrania.fakebook.android;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * The EditText that shows a song's chords or its lyrics. Not editable, it only shows the text: it
 * takes no focus, shows no cursor and handles no touch, so touches go on to the pager and the
 * gesture listeners. Editable, it takes focus and shows the cursor.
 */
public class ChordView extends EditText {

	private boolean mEditable = false;

	public ChordView(Context context) {
		super(context);
		// Every constructor ends in the read-only state, so a new view drops focus and passes
		// touches on until setEditable(true) is called.
		setEditable(false);
	}

	public ChordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEditable(false);
	}

	public ChordView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setEditable(false);
	}

	public void setEditable(boolean editable) {
		mEditable = editable;
		setFocusable(editable);
		setFocusableInTouchMode(editable);
		setCursorVisible(editable);
		if (editable) {
			requestFocus();
		} else {
			clearFocus();
		}
	}

	public boolean getEditable() {
		return mEditable;
	}

	/**
	 * Whether focusing the view raises the system keyboard; off while the chord keyboard types
	 * into it.
	 */
	public void setShowDefaultKeyboardOnFocus(boolean show) {
		// setShowSoftInputOnFocus exists from Lollipop (API 21); on older versions the call is
		// skipped and the system default applies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setShowSoftInputOnFocus(show);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// While read-only the view returns false without dispatching, so its parent sees the touch
		// as unconsumed and handles it itself.
		return mEditable && super.dispatchTouchEvent(event);
	}
}
