package com.calrania.fakebook.android;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * <p>The Class ChordKeyboard.</p>
 * 
 * <p>A keyboard with special symbols.</p>
 */
public class ChordKeyboard extends KeyboardView implements KeyboardView.OnKeyboardActionListener {

	/** The input field. */
	private ChordView mChordView;

	/**
	 * Used for system services and to find the keyboard view in its layout.
	 */
	private final Activity mActivity;

	private final Keyboard mChords;
	private final Keyboard mSymbols;
	private final KeyboardView mKeyboardView;

	/**
	 * The negative codes stay clear of the character codes that the default branch inserts. The
	 * trailing comment on each gives the text it inserts.
	 */
	private static final int CHORD_KEYCODE_CHORUS = -110; // ©
	private static final int CHORD_KEYCODE_VERSE = -109; // ª
	private static final int CHORD_KEYCODE_PART_A = -111; // ¹
	private static final int CHORD_KEYCODE_PART_B = -112; // ²
	private static final int CHORD_KEYCODE_PART_C = -113; // ³
	private static final int CHORD_KEYCODE_PART_D = -114; // ´
	private static final int CHORD_KEYCODE_SEGNO = -107; // $
	private static final int CHORD_KEYCODE_CODA = -106; // @
	private static final int CHORD_KEYCODE_FERMATA = -105; // ~
	private static final int CHORD_KEYCODE_INTRO = -108; // º
	private static final int CHORD_KEYCODE_DOUBLE_BAR = -101; // backslash
	private static final int CHORD_KEYCODE_SINGLE_BAR = -102; // |
	private static final int CHORD_KEYCODE_START_REPEAT = -103; // [
	private static final int CHORD_KEYCODE_END_REPEAT = -104; // ]
	private static final int CHORD_KEYCODE_END = -120; // ¬
	private static final int CHORD_KEYCODE_END_1 = -121; // ¬1
	private static final int CHORD_KEYCODE_END_2 = -122; // ¬2
	private static final int CHORD_KEYCODE_END_3 = -123; // ¬3
	private static final int CHORD_KEYCODE_DOUBLE_BAR_REPEAT = -150; // &
	private static final int CHORD_KEYCODE_DENOMINATOR_2 = -132; // ½
	private static final int CHORD_KEYCODE_DENOMINATOR_4 = -134; // ¼
	private static final int CHORD_KEYCODE_DENOMINATOR_8 = -138; // ¾

	/**
	 * Instantiates a new custom keyboard.
	 */
	public ChordKeyboard(Activity activity) {
		// The displayed view is the layout's R.id.keyboard, not this instance. The activity must
		// have its content view set first, or findViewById returns null.
		super(activity, null);

		mActivity = activity;
		mChords = new Keyboard(mActivity, R.layout.keyboard_chords);
		mSymbols = new Keyboard(mActivity, R.layout.keyboard_symbols);
		mKeyboardView = mActivity.findViewById(R.id.keyboard);
		mKeyboardView.setKeyboard(mChords);
		mKeyboardView.setPreviewEnabled(false);
		mKeyboardView.setOnKeyboardActionListener(this);
	}

	/* (non-Javadoc)
	 * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#onPress(int)
	 */
	@Override public void onPress(int primaryCode) {}

	/* (non-Javadoc)
	 * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#onRelease(int)
	 */
	@Override public void onRelease(int primaryCode) {}

	/* (non-Javadoc)
	 * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#onKey(int, int[])
	 */
	@Override public void onKey(int primaryCode, int[] keyCodes) {
		// Between hide() and show() there is no target, so every key is ignored.
		if(mChordView == null) return;
	    Editable editable = mChordView.getText();
	    int start = mChordView.getSelectionStart();
	    int end = mChordView.getSelectionEnd();

		// A negative selection start means there is no cursor, so nothing is edited.
		if(start < 0) return;
		// A selection is removed first, so the insert below replaces it at start. The layout
		// toggle leaves it.
		if(start < end && Keyboard.KEYCODE_MODE_CHANGE != primaryCode) editable.delete(start, end);

		switch(primaryCode){
		// special symbols
		case CHORD_KEYCODE_DENOMINATOR_2:
			editable.insert(start, "½"); break;
		case CHORD_KEYCODE_DENOMINATOR_4:
			editable.insert(start, "¼"); break;
		case CHORD_KEYCODE_DENOMINATOR_8:
			editable.insert(start, "¾"); break;
		case CHORD_KEYCODE_DOUBLE_BAR_REPEAT:
			editable.insert(start, "&"); break;
		case CHORD_KEYCODE_CHORUS:
			editable.insert(start, "©"); break;
		case CHORD_KEYCODE_VERSE:
			editable.insert(start, "ª"); break;
		case CHORD_KEYCODE_PART_A:
			editable.insert(start, "¹"); break;
		case CHORD_KEYCODE_PART_B:
			editable.insert(start, "²"); break;
		case CHORD_KEYCODE_PART_C:
			editable.insert(start, "³"); break;
		case CHORD_KEYCODE_PART_D:
			editable.insert(start, "´"); break;
		case CHORD_KEYCODE_SEGNO:
			editable.insert(start, "$"); break;
		case CHORD_KEYCODE_CODA:
			editable.insert(start, "@"); break;
		case CHORD_KEYCODE_FERMATA:
			editable.insert(start, "~"); break;
		case CHORD_KEYCODE_INTRO:
			editable.insert(start, "º"); break;
		case CHORD_KEYCODE_END:
			editable.insert(start, "¬"); break;
		case CHORD_KEYCODE_END_1:
			editable.insert(start, "¬1"); break;
		case CHORD_KEYCODE_END_2:
			editable.insert(start, "¬2"); break;
		case CHORD_KEYCODE_END_3:
			editable.insert(start, "¬3"); break;
		case CHORD_KEYCODE_START_REPEAT:
			// Bar and repeat signs get a leading tab unless they open a line, which separates them
			// from the previous chord. The end repeat always gets the tab.
			if(start == 0 || '\n' == editable.charAt(start - 1)) editable.insert(start, "[");
			else editable.insert(start, "\t[");
			break;
		case CHORD_KEYCODE_END_REPEAT:
			editable.insert(start, "\t]"); break;
		case CHORD_KEYCODE_SINGLE_BAR:
			if(start == 0 || '\n' == editable.charAt(start - 1)) editable.insert(start, "|");
			else editable.insert(start, "\t|");
			break;
		case CHORD_KEYCODE_DOUBLE_BAR:
			if(start == 0 || '\n' == editable.charAt(start - 1)) editable.insert(start, "\\");
			else editable.insert(start, "\t\\");
			break;
		// quick text
		default:
			editable.insert(start, Character.toString((char) primaryCode));
			break;
		case Keyboard.KEYCODE_MODE_CHANGE:
			// Toggles between the chord and symbol layouts without touching the text.
			if(mChords == mKeyboardView.getKeyboard()) mKeyboardView.setKeyboard(mSymbols);
			else mKeyboardView.setKeyboard(mChords);
			break;
		case Keyboard.KEYCODE_DELETE:
			// Without a selection, removes the one character before the cursor and does nothing
			// at the very start.
			if(start > 0 && start == end) editable.delete(start - 1, start);
		}
	}

	/* (non-Javadoc)
	 * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#onText(java.lang.CharSequence)
	 */
	@Override public void onText(CharSequence text) {}
	
    /* (non-Javadoc)
     * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#swipeLeft()
     */
    @Override public void swipeLeft() {}
	
    /* (non-Javadoc)
     * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#swipeRight()
     */
    @Override public void swipeRight() {}
	
    /* (non-Javadoc)
     * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#swipeDown()
     */
    @Override public void swipeDown() {}
	
    /* (non-Javadoc)
     * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#swipeUp()
     */
    @Override public void swipeUp() {}

	/**
	 * Hide the keyboard without returning focus to any view.
	 */
	public void hide() {
		hide(null);
	}
	
	/**
	 * Hide the keyboard and, if given, show the soft keyboard for <code>returnTo</code>.
	 *
	 * @param returnTo the view = EditText to return to.
	 */
	public void hide(View returnTo) {
		mKeyboardView.setVisibility(View.GONE);
		mKeyboardView.setEnabled(false);
		// With no target set, later keys are ignored until show() is called.
		mChordView = null;
		if(returnTo != null){
			InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(returnTo, 0);
		}
	}

	/**
	 * Show the keyboard for the given view and keep the soft keyboard hidden.
	 *
	 * @param view the EditText object to activate on.
	 */
	public void show(ChordView view) {
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.setEnabled(true);
		mChordView = view;

		final InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// A null view still shows the keyboard, but keys are then ignored.
		if(mChordView != null && inputMethodManager != null){
			inputMethodManager.hideSoftInputFromWindow(mChordView.getWindowToken(), 0);
			// Passing the event on lets the touch move the cursor. The soft keyboard a touch would
			// raise is then hidden again, and returning true consumes the event.
			mChordView.setOnTouchListener(
					new OnTouchListener(){
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							view.onTouchEvent(event);
							inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
							return true;
						}
					}
					);
		}
	}

	/**
	 * Returns whether the custom keyboard is visible.
	 *
	 * @return true if visible.
	 */
	public boolean isCustomKeyboardVisible() {
		return mKeyboardView.getVisibility() == View.VISIBLE;
	}
}
