/*
 * Runs an annotation contextual action bar. On creation it inflates the annotation menu, keeps the
 * menu, shows the pencil item's red icon and reports the default tool to the callback. Each tool
 * tap swaps icons so only the tapped item looks highlighted, then forwards the matching PaintView
 * tool constant. Ending the mode reports no tool and then done. Clicks rely on the menu stored at
 * creation, so they must come after onCreateActionMode.
 */
package com.calrania.fakebook.android;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class Annotator implements ActionMode.Callback {

	public interface Callback {
		public void setTool(int tool);
		public void clear();
		public void onDone();
	}

	/**
	 * Set in onCreateActionMode and used by every tool case to reset the other items' icons, so it
	 * is null until the mode has been created.
	 */
	private Menu mMenu;
	private final int mDefaultTool;
	private final Callback mCallback;


	Annotator(int defaultTool, Callback callback){
		mDefaultTool = defaultTool;
		mCallback = callback;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.annotate_context_menu, menu);
		mMenu = menu;
		mMenu.findItem(R.id.pencil).setIcon(R.drawable.pencil_red);
		mCallback.setTool(mDefaultTool);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False tells the framework nothing changed, since icons are only set at creation and on
		// clicks.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Discard clears without changing the tool.
		switch(item.getItemId()){
		// Each tool case resets the other three tool icons to their plain drawables before
		// highlighting the tapped one, so one tool looks selected: tapping marker after pencil
		// restores pencil's plain icon and shows marker_yellow.
		case R.id.pencil:
			mMenu.findItem(R.id.marker).setIcon(R.drawable.marker);
			mMenu.findItem(R.id.correction).setIcon(R.drawable.correction);
			mMenu.findItem(R.id.eraser).setIcon(R.drawable.eraser);
			item.setIcon(R.drawable.pencil_red);
			mCallback.setTool(PaintView.PENCIL_TOOL);
			return true;
		case R.id.marker:
			mMenu.findItem(R.id.pencil).setIcon(R.drawable.pencil);
			mMenu.findItem(R.id.correction).setIcon(R.drawable.correction);
			mMenu.findItem(R.id.eraser).setIcon(R.drawable.eraser);
			item.setIcon(R.drawable.marker_yellow);
			mCallback.setTool(PaintView.MARKER_TOOL);
			return true;
		case R.id.correction:
			mMenu.findItem(R.id.pencil).setIcon(R.drawable.pencil);
			mMenu.findItem(R.id.marker).setIcon(R.drawable.marker);
			mMenu.findItem(R.id.eraser).setIcon(R.drawable.eraser);
			item.setIcon(R.drawable.correction_white);
			mCallback.setTool(PaintView.CORRECTION_TOOL);
			return true;
		case R.id.eraser:
			mMenu.findItem(R.id.pencil).setIcon(R.drawable.pencil);
			mMenu.findItem(R.id.marker).setIcon(R.drawable.marker);
			mMenu.findItem(R.id.correction).setIcon(R.drawable.correction);
			item.setIcon(R.drawable.eraser_white);
			mCallback.setTool(PaintView.ERASER_TOOL);
			return true;
		case R.id.discard:
			mCallback.clear();
			return true;
		default:
			// Unknown items return false so the framework can pass them to other handlers.
			return false;
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// NO_TOOL is sent before onDone, so the callback sees no tool selected when it finishes.
		mCallback.setTool(PaintView.NO_TOOL);
		mCallback.onDone();
	}
}
