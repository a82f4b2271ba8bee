/*
 * Action-mode callback for choosing an edit mode. Creation inflates the edit menu, sets the chord
 * icon and reports the default tool. Tapping chord, text or info reports the matching constant,
 * and ending the mode reports NO_EDITOR and then done. It keeps no menu and changes no icons after
 * creation.
 */
package com.calrania.fakebook.android;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class Editor implements ActionMode.Callback {

	/**
	 * Codes passed to Callback.setTool; NO_EDITOR is sent when the mode ends.
	 */
	static final int NO_EDITOR = 0;
	static final int CHORD_EDITOR = 1;
	static final int TEXT_EDITOR = 2;
	static final int INFO_EDITOR = 3;

	public interface Callback {
		public void setTool(int tool);
		public void clear();
		public void onDone();
	}

	private final int mDefaultTool;
	private final Callback mCallback;


	Editor(int defaultTool, Callback callback){
		mDefaultTool = defaultTool;
		mCallback = callback;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.edit_context_menu, menu);
		menu.findItem(R.id.chord).setIcon(R.drawable.chord);
		mCallback.setTool(mDefaultTool);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch(item.getItemId()){
		case R.id.chord:
			mCallback.setTool(CHORD_EDITOR);
			return true;
		case R.id.text:
			mCallback.setTool(TEXT_EDITOR);
			return true;
		case R.id.info:
			mCallback.setTool(INFO_EDITOR);
			return true;
		default:
			// Unknown items return false, leaving them to other handlers.
			return false;
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// NO_EDITOR is sent before onDone, so the callback has no edit mode set when it finishes.
		mCallback.setTool(NO_EDITOR);
		mCallback.onDone();
	}
}
