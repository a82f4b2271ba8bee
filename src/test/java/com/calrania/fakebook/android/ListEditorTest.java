/*
 * Drives the list editor the way the main screen opens it. open stores the chosen list id in
 * preferences, starts the main screen, clicks its browse item and builds ListEditor from the
 * intent that click started. rows reads each row's text from the RecyclerView after settling, and
 * more opens a row's overflow dialog and picks a choice by position. Results go back by handing
 * the editor's result to the main screen through receiveResult with the same browse intent. After
 * that the page on screen or the next started activity is checked. Four songs, two of them
 * numbered pages of one title, and a playlist holding all four are added before each test.
 */
package com.calrania.fakebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.TextView;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.database.ListEditorCursorAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.calrania.fakebook.android.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list editor, opened from the main screen's browse item.
 */
@RunWith(RobolectricTestRunner.class)
public class ListEditorTest {

	private final Database mDatabase = Database.getInstance(context());
	/**
	 * The ids of the songs and of the playlist, filled in before each test.
	 */
	private long mAlpha, mBeta1, mBeta2, mGamma, mSet;

	@Before
	public void addSongs() {
		// Gamma is added first, so the alphabetic rows, which begin with Alpha, differ from the
		// order of insertion.
		mGamma = addSong("Gamma", null, null, null, null, 0, "A", null);
		mAlpha = addSong("Alpha", "Evans", "Bill", null, "C", 0, "C", null);
		// Both Beta titles end in a bracketed number, and the editor shows them as one "Beta
		// (...)" row.
		mBeta1 = addSong("Beta (1)", null, null, null, null, 0, "F", null);
		mBeta2 = addSong("Beta (2)", null, null, null, null, 0, "G", null);
		mSet = mDatabase.addPlaylist("Set", null, null);
		// The playlist order is Gamma, Beta (1), Beta (2), Alpha, unlike the alphabetic list of
		// all songs.
		for (long song : new long[] {mGamma, mBeta1, mBeta2, mAlpha}) {
			mDatabase.addSongToPlaylist(mSet, song, null);
		}
	}

	private Fakebook mFakebook;
	private Intent mBrowse;

	private ListEditor open(long list) {
		// commit writes synchronously, so the list id is stored before the main screen starts.
		Settings.getSharedPreferences(context()).edit().putLong("list", list).commit();
		mFakebook = startFakebook(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(mFakebook).clickMenuItem(R.id.browse);
		// The browse intent is kept, because results are delivered against it so that Robolectric
		// can find the request that started the editor.
		mBrowse = shadowOf(mFakebook).getNextStartedActivityForResult().intent;
		ListEditor editor = Robolectric.buildActivity(ListEditor.class, mBrowse).setup().get();
		settle();
		return editor;
	}

	private List<String> rows(ListEditor editor) {
		// Settling first lets the adapter pick up any change the last action caused.
		settle();
		RecyclerView list = editor.findViewById(R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// findViewHolderForAdapterPosition gives null for rows that are not laid out, so every
			// row must fit on the screen.
			rows.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text1)).getText().toString());
		}
		return rows;
	}

	private void more(ListEditor editor, int row, int choice) {
		RecyclerView list = editor.findViewById(R.id.list);
		list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.more).performClick();
		// Choices are picked by position in the dialog's list, so these tests depend on the order
		// of that menu.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(choice);
		settle();
	}

	@Test
	public void pagesAreGroupedAndATappedSongIsReturned() {
		// List id 0 is expected to show every song, alphabetically.
		ListEditor editor = open(0);
		assertEquals(List.of("Alpha", "Beta (...)", "Gamma"), rows(editor));
		// Choice 2 on the grouped row adds its pages below it. The same choice again folds them
		// back to three rows.
		more(editor, 1, 2);
		assertEquals(List.of("Alpha", "Beta (...)", "Beta (1)", "Beta (2)", "Gamma"), rows(editor));
		more(editor, 1, 2);
		assertEquals(3, rows(editor).size());

		RecyclerView list = editor.findViewById(R.id.list);
		// In the folded list, row 2 is Gamma. Tapping its container finishes the editor with that
		// song.
		list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.container).performClick();
		assertTrue(editor.isFinishing());
		// Delivered against the browse intent, the result makes the main screen show the returned
		// song.
		shadowOf(mFakebook).receiveResult(mBrowse, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		settle();
		assertEquals(mGamma, page(mFakebook).getSongId());
	}

	@Test
	public void playlistRowsAreMovedRemovedAndSorted() {
		// A page apart from its sibling is a row of its own.
		mDatabase.addSongToPlaylist(mSet, mBeta2, null);
		// With Beta (2) appended, the playlist reads Gamma, Beta (1), Beta (2), Alpha, Beta (2).
		// The neighbouring pages fold into one row, and the last stays alone.
		ListEditor editor = open(mSet);
		assertEquals(List.of("Gamma", "Beta (...)", "Alpha", "Beta (2)"), rows(editor));
		RecyclerView list = editor.findViewById(R.id.list);
		// The drag library wraps the RecyclerView's adapter, so the editor's own adapter is
		// unwrapped to call its callbacks directly.
		ListEditorCursorAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), ListEditorCursorAdapter.class);
		// What the drag manager calls when the first row is dropped on the two pages, then on the last.
		adapter.onMoveGroupItem(0, 1);
		// Dropping row 0, Gamma, on row 1 puts Gamma after both Beta pages, so the grouped row
		// counts as one place.
		adapter.onGroupDragFinished(0, 1, true);
		settle();
		assertEquals(List.of(mBeta1, mBeta2, mGamma, mAlpha, mBeta2), songs(mSet, Database::getSongId));
		// The rows now read Beta (...), Gamma, Alpha, Beta (2). Moving row 1 to row 3 puts Gamma
		// last.
		adapter.onMoveGroupItem(1, 3);
		adapter.onGroupDragFinished(1, 3, true);
		settle();
		assertEquals(List.of(mBeta1, mBeta2, mAlpha, mBeta2, mGamma), songs(mSet, Database::getSongId));

		// Choice 1 on row 0, the grouped Beta row, removes both of its pages, leaving Alpha, Beta
		// (2), Gamma.
		more(editor, 0, 1);
		assertEquals(List.of(mAlpha, mBeta2, mGamma), songs(mSet, Database::getSongId));
		assertEquals("Removed from playlist", ShadowToast.getTextOfLatestToast());

		// A song twice in the list gets two places, so removing one row leaves the other.
		mDatabase.addSongToPlaylist(mSet, mGamma, null);
		// The sort is confirmed through the dialog's positive button below.
		shadowOf(editor).clickMenuItem(R.id.sort);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(List.of(mAlpha, mBeta2, mGamma, mGamma), songs(mSet, Database::getSongId));
		// Sorting places both Gamma entries last, and they stay two separate rows.
		assertEquals(List.of("Alpha", "Beta (2)", "Gamma", "Gamma"), rows(editor));
		// Removing row 3, the second Gamma, leaves one Gamma in the playlist.
		more(editor, 3, 1);
		assertEquals(List.of(mAlpha, mBeta2, mGamma), songs(mSet, Database::getSongId));
	}

	@Test
	public void menuAndButtonsManageListsAndHandChoicesBack() {
		ListEditor editor = open(mSet);
		MenuItem search = shadowOf(editor).getOptionsMenu().findItem(R.id.search);
		// The search item must be expanded before its SearchView takes a query.
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("Alp", false);
		// In the playlist, only Alpha matches the partial query.
		assertEquals(List.of("Alpha"), rows(editor));
		((SearchView) search.getActionView()).setQuery("Zeta", false);
		assertEquals("No result in list, searching all...", ShadowToast.getTextOfLatestToast());
		search.collapseActionView();
		settle();
		// After collapsing, the rows are in alphabetic order, not the playlist's Gamma-first
		// order.
		assertEquals(List.of("Alpha", "Beta (...)", "Gamma"), rows(editor));
		// The first Spinner in the editor's view tree is moved to position 1 before the list is
		// renamed.
		find(editor.getWindow().getDecorView(), Spinner.class).setSelection(1);
		settle();

		shadowOf(editor).clickMenuItem(R.id.edit);
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.listname)).setText("Gig");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Gig", mDatabase.getPlaylistTitle(mSet));

		shadowOf(editor).clickMenuItem(R.id.delete_list_and_songs);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Deleting the list and its songs leaves an empty title for the playlist id and no row for
		// Alpha, one of its songs.
		assertEquals("", mDatabase.getPlaylistTitle(mSet));
		assertEquals(0, song(mAlpha).getCount());

		editor.findViewById(R.id.fab_add).performClick();
		// The add button reveals further buttons. The create one finishes the editor with
		// add_create as the chosen menu item.
		editor.findViewById(R.id.fab_add_create_button).performClick();
		ShadowActivity result = shadowOf(editor);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertEquals(R.id.add_create, result.getResultIntent().getIntExtra(ListEditor.MENU_ITEM_ID, 0));
		// The main screen creates the song and opens its editor on the info tool.
		shadowOf(mFakebook).receiveResult(mBrowse, result.getResultCode(), result.getResultIntent());
		settle();
		Intent info = shadowOf(mFakebook).getNextStartedActivityForResult().intent;
		assertEquals(EditInfo.class.getName(), info.getComponent().getClassName());
		// The new song is expected to have an empty title.
		assertEquals("", mDatabase.getSongTitle(song(info.getLongExtra(EditInfo.SONG_ID, 0))));
	}
}
