/*
 * Each test adds four songs and the list "Set", then starts the main activity through Helper and
 * drives it with keys, touches, menu clicks, dialogs and new intents. After every step, settle
 * lets queued work finish before the asserts run. Results are read back from the pager's current
 * page and from the same Database singleton the activity uses. Activities started for a result are
 * run and answered by answer, so imports and info editing complete their whole round trip.
 */
package com.calrania.fakebook.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.database.Cursor;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.support.v7.view.menu.ActionMenuItemView;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.style.UnderlineSpan;
import android.text.Spanned;
import android.widget.TextView;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.enginome.Enginome;
import com.calrania.fakebook.android.fragments.PageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


import java.io.OutputStream;

import static com.calrania.fakebook.android.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's actions, driven as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class FakebookTest {

	/**
	 * The same singleton the activity opens, so rows added here show up on screen.
	 */
	private final Database mDatabase = Database.getInstance(context());
	private long mAlpha, mBeta1, mBeta2, mGamma, mSet;

	@Before
	public void addSongs() {
		// Sorted by title the songs are Alpha, Beta (1), Beta (2), Gamma, which is the page order
		// of the all-songs list; Set holds Gamma, then Alpha.
		mAlpha = addSong("Alpha", "Evans", "Bill", "Ballad", "C", 100, "C^7\t|A-7\t|D-7\t|G7\t|", "Some words");
		mBeta1 = addSong("Beta (1)", null, null, null, null, 0, "F", null);
		mBeta2 = addSong("Beta (2)", null, null, null, null, 0, "G", null);
		mGamma = addSong("Gamma", null, null, null, "A-", 0, "A-\t|E7\t|", null);
		mSet = mDatabase.addPlaylist("Set", null, null);
		mDatabase.addSongToPlaylist(mSet, mGamma, null);
		mDatabase.addSongToPlaylist(mSet, mAlpha, null);
	}

	/**
	 * Starts the main screen on that song, the last one shown.
	 */
	private Fakebook startOn(long song) {
		// commit writes synchronously, so the preference is stored before the activity reads it on
		// start.
		Settings.getSharedPreferences(context()).edit().putLong("song", song).commit();
		return startFakebook(new Intent(Intent.ACTION_MAIN)).get();
	}

	private ViewPager pager(Fakebook activity) {
		return activity.findViewById(R.id.pager);
	}

	@Test
	public void startShowsTheLastListAndSong() {
		// With "list" set to Set, the pager holds only Set's two songs, and the list selector has
		// two entries with Set second.
		Settings.getSharedPreferences(context()).edit().putLong("list", mSet).putLong("song", mAlpha).commit();
		Fakebook activity = startFakebook(new Intent(Intent.ACTION_MAIN)).get();
		assertEquals(2, pager(activity).getAdapter().getCount());
		assertEquals(mAlpha, page(activity).getSongId());
		assertEquals(2, activity.getSupportActionBar().getNavigationItemCount());
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.play_tempo));
	}

	@Test
	public void pageShowsTheSong() {
		Settings.getSharedPreferences(context()).edit().putLong("song", mAlpha).putBoolean("invert_screen", true).commit();
		PageFragment page = page(startFakebook(new Intent(Intent.ACTION_MAIN)).get());
		TextView title = page.getView().findViewById(R.id.title);
		assertEquals("Alpha", title.getText().toString());
		// The title carries one underline span over its five characters.
		assertEquals(1, ((Spanned) title.getText()).getSpans(0, 5, UnderlineSpan.class).length);
		assertEquals("- Bill Evans", text(page, R.id.composer));
		assertEquals("(Ballad) C  100 BPM", text(page, R.id.style));
		// Each chord cell is shown with a space before its tab.
		assertTrue(text(page, R.id.chords).contains("C^7 \t|"));
		assertEquals("Some words", text(page, R.id.lyrics));
		// invert_screen turns the page background black.
		assertEquals(0xFF000000, ((ColorDrawable) page.getView().findViewById(R.id.scroll_view).getBackground()).getColor());

		// In landscape two-page view the last song has no page beside it.
		RuntimeEnvironment.setQualifiers("+land");
		Settings.getSharedPreferences(context()).edit().putBoolean("two_page_view", true).commit();
		for (Fragment fragment : startOn(mGamma).getSupportFragmentManager().getFragments()) {
			// A song id of 0 would mean an empty page next to the last song.
			assertNotEquals(0, ((PageFragment) fragment).getSongId());
		}
	}

	/**
	 * Sends a whole press, down then up, and settles so the keymap's action has finished before
	 * the caller checks.
	 */
	private void key(Fakebook activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle();
	}

	/**
	 * The up event follows 50 ms after the down at the same point; idle and settle then let
	 * delayed tap handling run before the caller checks.
	 */
	private void tap(Fakebook activity, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(400);
		settle();
	}

	@Test
	public void keysAndTapsTurnPagesAndSongs() {
		Fakebook activity = startFakebook(new Intent(Intent.ACTION_MAIN)).get();
		ViewPager pager = pager(activity);
		assertEquals(mAlpha, page(activity).getSongId());
		// With the default keymap, right moves one page, from Alpha to Beta (1).
		key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(mBeta1, page(activity).getSongId());

		// With next_song, right goes from Beta (1) to Gamma, so Beta (1) and Beta (2) count as one
		// song; left then returns to Beta (1).
		Settings.getSharedPreferences(context()).edit().putString("right_keymap", "next_song").putString("left_keymap", "prev_song").commit();
		key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(mGamma, page(activity).getSongId());
		key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(mBeta1, page(activity).getSongId());

		// While the bar shows, a tap on the page only hides it; then the right fifth turns the page.
		View background = activity.findViewById(R.id.background);
		// Five pixels from the right edge falls in the right fifth of the page.
		tap(activity, background.getWidth() - 5, background.getHeight() / 2f);
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(mBeta1, page(activity).getSongId());
		tap(activity, background.getWidth() - 5, background.getHeight() / 2f);
		assertEquals(mBeta2, page(activity).getSongId());
		// A tap in the middle brings the bar back without turning the page; index 2 is still Beta
		// (2).
		tap(activity, background.getWidth() / 2f, background.getHeight() / 2f);
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void theListSpinnerSwitchesLists() {
		Fakebook activity = startFakebook(new Intent(Intent.ACTION_MAIN)).get();
		// Four pages in the all-songs list; selection 1 is Set, which opens on its first song,
		// Gamma.
		assertEquals(4, pager(activity).getAdapter().getCount());
		Spinner lists = find(activity.getWindow().getDecorView(), Spinner.class);
		lists.setSelection(1);
		settle();
		assertEquals(2, pager(activity).getAdapter().getCount());
		assertEquals(mGamma, page(activity).getSongId());
	}

	@Test
	public void searchFindsSongsInTheListOrElseEverywhere() {
		Settings.getSharedPreferences(context()).edit().putLong("list", mSet).commit();
		Fakebook activity = startFakebook(new Intent(Intent.ACTION_MAIN)).get();
		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
		search.expandActionView();
		SearchView view = (SearchView) search.getActionView();
		ListView results = activity.findViewById(R.id.search_list);
		// Within Set only Alpha matches "alp"; nothing in Set matches "beta", so the search widens
		// to every song and finds both Beta pages.
		view.setQuery("alp", false);
		assertEquals(1, results.getAdapter().getCount());
		view.setQuery("beta", false);
		assertEquals("No result in list, searching all...", ShadowToast.getTextOfLatestToast());
		assertEquals(2, results.getAdapter().getCount());
		// Row 1 is Beta (2); picking it opens that song and hides the result list.
		shadowOf(results).performItemClick(1);
		settle();
		assertEquals(mBeta2, page(activity).getSongId());
		assertEquals(View.GONE, results.getVisibility());

		// A search intent opens the song whose title matches, and a view intent whose URI is a
		// song id opens that song.
		activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Gamma"));
		settle();
		assertEquals(mGamma, page(activity).getSongId());
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Long.toString(mAlpha))));
		settle();
		assertEquals(mAlpha, page(activity).getSongId());
	}

	private Enginome metronome(Fakebook activity) {
		// Reads the activity's private metronome field, since no accessor is offered.
		return ReflectionHelpers.getField(activity, "mMetronome");
	}

	@Test
	public void metronomePlaysFlashesAndSavesTheTempo() {
		Fakebook activity = startOn(mAlpha);
		shadowOf(activity).clickMenuItem(R.id.play_tempo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar slider = dialog.findViewById(R.id.tempo_slider);
		assertEquals("100 BPM", ((TextView) dialog.findViewById(R.id.tempo_text)).getText().toString());
		// Progress 100 is expected to save 120 BPM once tracking stops; starting the drag already
		// starts the metronome.
		slider.setProgress(100);
		shadowOf(slider).getOnSeekBarChangeListener().onStartTrackingTouch(slider);
		assertTrue(metronome(activity).isStarted());
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		settle();
		assertEquals(120, mDatabase.getTempo(song(mAlpha)));
		View bar = activity.findViewById(R.id.top_metronome);
		// The top bar flashes by switching its background to a PaintDrawable; the test polls
		// because the flash runs on a timer.
		waitUntil(() -> bar.getBackground() instanceof PaintDrawable);
		key(activity, KeyEvent.KEYCODE_MEDIA_STOP);
		// Stopping is polled for, since it does not happen within the key dispatch.
		waitUntil(() -> !metronome(activity).isStarted());

		shadowOf(activity).clickMenuItem(R.id.play_tempo);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.play).performClick();
		assertTrue(metronome(activity).isStarted());
		key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		waitUntil(() -> !metronome(activity).isStarted());

		shadowOf(activity).clickMenuItem(R.id.play_tempo);
		ListView links = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// The tempo dialog lists three rows: a first row that cannot be clicked and the two
		// bundled links, with YouTube at row 2 opening a search for the title.
		assertEquals(3, links.getCount());
		assertFalse(links.getAdapter().isEnabled(0));
		shadowOf(links).performItemClick(2);
		assertEquals("http://www.youtube.com/results?search_query=Alpha", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void transposeSavesTheShiftAndShowsItOnThePage() {
		Fakebook activity = startOn(mAlpha);
		shadowOf(activity).clickMenuItem(R.id.transpose);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// labelOffset(2) gives index 10; Alpha is in C, so that label reads "+2  D".
		assertEquals("+2  D", dialog.getListView().getAdapter().getItem(Transposer.labelOffset(2)).toString());
		shadowOf(dialog.getListView()).performItemClick(Transposer.labelOffset(2));
		settle();
		assertEquals(2, mDatabase.getTranspose(song(mAlpha)));
		PageFragment page = page(activity);
		assertEquals("(Ballad) transposed D  100 BPM", text(page, R.id.style));
		// A-7 moved up 2 becomes B-7, and a zero-width space precedes each cell after a bar line.
		assertTrue(text(page, R.id.chords), text(page, R.id.chords).startsWith("D^7 \t|\u200bB-7 \t|"));

		// With up mapped to trans_down, one press lowers the stored shift from 2 to 1.
		Settings.getSharedPreferences(context()).edit().putString("up_keymap", "trans_down").commit();
		key(activity, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(1, mDatabase.getTranspose(song(mAlpha)));
	}

	@Test
	public void downloadOpensTheImportPage() {
		Fakebook activity = startFakebook(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(activity).clickMenuItem(R.id.add_download);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http", browser.getData().getScheme());
	}

	private void clickActionItem(Fakebook activity, int id) {
		// Finds the action bar's item view by its menu id, since action items live in the decor
		// view and not in the layout.
		View item = find(activity.getWindow().getDecorView(), ActionMenuItemView.class, view -> view.getItemData().getItemId() == id);
		item.performClick();
		settle();
	}

	private void finishActionMode(Fakebook activity) {
		// The action mode's close button ends editing, which stores the edited text.
		activity.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
		settle();
	}

	@Test
	public void editorTypesChordsAndLyricsAndSavesThem() {
		Fakebook activity = startOn(mGamma);
		shadowOf(activity).clickMenuItem(R.id.edit);
		settle();
		PageFragment page = page(activity);
		ChordView chords = page.getChordsView();
		assertTrue(chords.getEditable());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboard).getVisibility());
		// Typing starts at the end of the chords, through the chord keyboard's listener read by
		// reflection.
		chords.setSelection(chords.length());
		KeyboardView.OnKeyboardActionListener keyboard = ReflectionHelpers.getField(activity, "mChordKeyboard");
		for (int code : new int[] {'D', '-', '7'}) {
			keyboard.onKey(code, null);
		}
		// Delete takes a selection alone.
		chords.setSelection(chords.length() - 1, chords.length());
		for (int code : new int[] {Keyboard.KEYCODE_DELETE, '9', -102}) {
			keyboard.onKey(code, null);
		}
		clickActionItem(activity, R.id.text);
		assertFalse(chords.getEditable());
		assertTrue(page.getLyricsView().getEditable());
		assertEquals(View.GONE, activity.findViewById(R.id.keyboard).getVisibility());
		page.getLyricsView().append("New words");
		finishActionMode(activity);
		Cursor song = song(mGamma);
		// Zero-width spaces are stripped before the comparison, since the stored chords contain
		// them.
		assertTrue(mDatabase.getChords(song), mDatabase.getChords(song).replace("\u200b", "").contains("\nD-9 \t|"));
		assertEquals("New words", mDatabase.getLyrics(song));
		// Done with no change stores the same chords.
		for (int i = 0; i < 2; i++) {
			shadowOf(activity).clickMenuItem(R.id.edit);
			settle();
			finishActionMode(activity);
		}
		assertEquals(mDatabase.getChords(song), mDatabase.getChords(song(mGamma)));
	}

	/**
	 * Runs the activity that the main screen started for a result and hands the result back.
	 */
	private ShadowActivity answer(Fakebook activity, Class<? extends Activity> type) {
		// The started intent must name the expected activity; Helper's run drives that activity,
		// and its result code and intent are handed back to the main screen.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), started.getComponent().getClassName());
		ShadowActivity result = run(type, started);
		shadowOf(activity).receiveResult(started, result.getResultCode(), result.getResultIntent());
		settle();
		return result;
	}

	@Test
	public void importsFromThePickerLinksAndTheCameraOpenTheNewSong() throws Exception {
		Fakebook activity = startFakebook(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(activity).clickMenuItem(R.id.add_import);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// Answers the picker with a written ChordPro file, which the main screen hands to the
		// importer.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(write("delta.cho", "{title: Delta}\n[C]Words\n")));
		answer(activity, Importer.class);
		assertEquals("Delta", page(activity).getSongTitle());

		// An irealbook link imports a song in that format straight from the intent.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("irealbook://Epsilon=Doe Jane=Waltz=F=n=[T34F^7 |C7 Z")));
		answer(activity, Importer.class);
		assertEquals("Epsilon", page(activity).getSongTitle());

		// The camera feature is declared so the camera action goes on to send the capture intent.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(activity).clickMenuItem(R.id.add_camera);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a 30 by 20 JPEG to the output URI, as a camera app would before returning.
		try (OutputStream stream = activity.getContentResolver().openOutputStream(photo)) {
			Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		}
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		answer(activity, Importer.class);
		// The photo song has an image blob, and importing it also opens EditInfo for that song.
		assertNotNull(page(activity).getBlob(100, 100, 0, 0));
		assertEquals(EditInfo.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void editInfoSavesTheSongOrEveryPageOfAnImportedList() throws Exception {
		Fakebook activity = startFakebook(new Intent(Intent.ACTION_MAIN)).get();
		// ImportTest.pdf writes a two-page PDF; importing it creates a list with one song per
		// page.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(ImportTest.pdf("etudes.pdf", 2))));
		answer(activity, Importer.class);
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The suggested title is the file name without its extension.
		assertEquals("etudes", started.getStringExtra(EditInfo.SONG_TITLE));
		EditInfo editInfo = Robolectric.buildActivity(EditInfo.class, started).setup().get();
		((EditText) editInfo.findViewById(R.id.song_title)).setText("Etudes");
		((EditText) editInfo.findViewById(R.id.composer_last)).setText("Chopin");
		// One turn to the right is stored as a rotation of 90 for the pages.
		editInfo.findViewById(R.id.rotate_right).performClick();
		editInfo.finish();
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(editInfo).getResultIntent());
		settle();
		// The list's id comes back in the extras of the started intent; the list and its pages are
		// named from the title entered.
		long list = started.getLongExtra(EditInfo.LIST_ID, 0);
		assertEquals("Etudes (list)", mDatabase.getPlaylistTitle(list));
		Cursor pages = mDatabase.getSongCursor(list);
		assertEquals("Etudes (1)", mDatabase.getSongTitle(pages));
		assertEquals("Chopin", mDatabase.getComposerLastName(pages));
		assertEquals(90, mDatabase.getBlobRotation(pages));
		pages.moveToNext();
		assertEquals("Etudes (2)", mDatabase.getSongTitle(pages));

		// Editing a song with an image sends EditInfo a thumbnail of it.
		shadowOf(activity).clickMenuItem(R.id.edit);
		started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertNotNull(started.getParcelableExtra(EditInfo.THUMBNAIL));
		editInfo = Robolectric.buildActivity(EditInfo.class, started).setup().get();
		((Spinner) editInfo.findViewById(R.id.key)).setSelection(3);
		((EditText) editInfo.findViewById(R.id.style)).setText("Study");
		editInfo.finish();
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(editInfo).getResultIntent());
		settle();
		Cursor song = song(page(activity).getSongId());
		assertEquals("D", mDatabase.getKey(song));
		assertEquals("Study", mDatabase.getStyle(song));
		// The page's style line is rebuilt from the saved key and style.
		assertEquals("(Study) D", text(page(activity), R.id.style));
	}

	@Test
	public void annotationsAreDrawnAndSaved() {
		Fakebook activity = startOn(mAlpha);
		shadowOf(activity).clickMenuItem(R.id.annotate);
		settle();
		PaintView paper = page(activity).getAnnotationView();
		long now = SystemClock.uptimeMillis();
		// One stroke from (10, 10) to (40, 30) on the annotation view.
		paper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		paper.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
		paper.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 40, 30, 0));
		// The drawing bitmap is as wide as the view.
		assertEquals(paper.getWidth(), paper.getBitmap().getWidth());
		clickActionItem(activity, R.id.marker);
		finishActionMode(activity);
		Bitmap saved = mDatabase.getAnnotation(song(mAlpha), 0, 0);
		// The saved annotation keeps the view's aspect ratio within 0.01.
		assertEquals(paper.getHeight() / (float) paper.getWidth(), saved.getHeight() / (float) saved.getWidth(), 0.01f);
	}

	@Test
	public void songsAreAddedToListsRemovedAndDeleted() {
		Fakebook activity = startOn(mBeta2);
		shadowOf(activity).clickMenuItem(R.id.add_to_list);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		android.app.AlertDialog name = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.listname)).setText("Encore");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(3, activity.getSupportActionBar().getNavigationItemCount());
		shadowOf(activity).clickMenuItem(R.id.add_to_list);
		// Row 0 is Set; Beta (2) is added at its end, making three songs.
		shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		Cursor set = mDatabase.getSongCursor(mSet);
		assertEquals(3, set.getCount());
		set.moveToLast();
		assertEquals(mBeta2, mDatabase.getSongId(set));

		find(activity.getWindow().getDecorView(), Spinner.class).setSelection(1);
		settle();
		assertEquals(mGamma, page(activity).getSongId());
		// Removing Gamma from Set leaves two pages and moves to Alpha.
		shadowOf(activity).clickMenuItem(R.id.delete_from_list);
		settle();
		assertEquals(2, pager(activity).getAdapter().getCount());
		assertEquals(mAlpha, page(activity).getSongId());

		// Deleting from the database asks for confirmation; once Alpha is gone, the page moves to
		// Beta (2), next in Set.
		shadowOf(activity).clickMenuItem(R.id.delete_from_database);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, song(mAlpha).getCount());
		assertEquals(mBeta2, page(activity).getSongId());
	}

	@Test
	public void sharingCapturesThePageAndPrintingHandsItOn() throws Exception {
		Fakebook activity = startOn(mAlpha);
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Send";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		// Registers one activity that accepts image sends, so the share chooser has a target at
		// index 0.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), mail);
		// What the share menu does when the user picks a target.
		Object shareTargets = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
			ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		// Calls the support library's ActivityChooserModel the way the share menu does when its
		// first target is picked.
		Intent intent = ReflectionHelpers.callInstanceMethod(shareTargets, "chooseActivity", ClassParameter.from(int.class, 0));
		Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		Bitmap captured = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(stream));
		// The shared image is a content URI holding a capture of the page, as wide as the pager.
		assertEquals(activity.findViewById(R.id.pager).getWidth(), captured.getWidth());

		// Printing is only checked to run without throwing.
		shadowOf(activity).clickMenuItem(R.id.print);
	}

	/**
	 * Event time, raised by 20 ms for each touch sent so that the events arrive in order; every
	 * gesture has a down time of 0.
	 */
	private long mGestureTime;

	/**
	 * Sends a touch with one pointer per x, y pair; the action applies to the last pointer.
	 */
	private void touch(Fakebook activity, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			// Stores the last pointer's index in the action's pointer bits, so POINTER_DOWN and
			// POINTER_UP refer to the newest finger.
			action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		}
		mGestureTime += 20;
		// The arguments after the pointer arrays are meta state 0, button state 0, x and y
		// precision 1, device 0, edge flags 0, source 0 and flags 0.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, mGestureTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void pinchesZoomAndResizeTextAndAreStored() {
		Fakebook activity = startOn(mAlpha);
		ChordView chords = page(activity).getChordsView();
		float textSize = chords.getTextSize();
		// Two fingers 40 px apart spread to 200 px; the zoom grows and is stored as the song's
		// view scale.
		touch(activity, MotionEvent.ACTION_DOWN, 100, 200);
		touch(activity, MotionEvent.ACTION_POINTER_DOWN, 100, 200, 140, 200);
		for (int x = 160; x <= 300; x += 20) {
			touch(activity, MotionEvent.ACTION_MOVE, 100, 200, x, 200);
		}
		touch(activity, MotionEvent.ACTION_POINTER_UP, 100, 200, 300, 200);
		touch(activity, MotionEvent.ACTION_UP, 100, 200);
		assertTrue(chords.getScaleX() > 1f);
		assertEquals(chords.getScaleX(), mDatabase.getViewScale(song(mAlpha)), 0.001f);

		// A second finger put down, lifted and put down again without moving resets the zoom to 1.
		touch(activity, MotionEvent.ACTION_DOWN, 100, 200);
		touch(activity, MotionEvent.ACTION_POINTER_DOWN, 100, 200, 140, 200);
		touch(activity, MotionEvent.ACTION_POINTER_UP, 100, 200, 140, 200);
		touch(activity, MotionEvent.ACTION_POINTER_DOWN, 100, 200, 140, 200);
		assertEquals(1f, chords.getScaleX(), 0f);
		touch(activity, MotionEvent.ACTION_POINTER_UP, 100, 200, 140, 200);
		touch(activity, MotionEvent.ACTION_UP, 100, 200);

		// With three fingers down, dragging the third downward enlarges the text and stores a font
		// scale above 1.
		touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
		touch(activity, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100);
		touch(activity, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100, 150, 200);
		for (int y = 220; y <= 300; y += 20) {
			touch(activity, MotionEvent.ACTION_MOVE, 100, 100, 200, 100, 150, y);
		}
		touch(activity, MotionEvent.ACTION_POINTER_UP, 100, 100, 200, 100, 150, 300);
		assertTrue(chords.getTextSize() > textSize);
		assertTrue(mDatabase.getFontScale(song(mAlpha)) > 1f);
	}
}
