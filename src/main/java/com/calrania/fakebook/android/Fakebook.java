/*
 * Runs the main song viewer. It loads a playlist's songs from the Database into a cursor, shows
 * one PageFragment per cursor row in a swipeable pager, and drives a metronome that flashes top
 * and bottom bars on each beat. Most changes end in update(list, song), which reloads the cursor,
 * rebuilds the pager adapter on it and refreshes the playlist spinner; that keeps the cursor row
 * and the pager's primary page as the two sources the getPrimary accessors read. Importer,
 * ListEditor, EditInfo, Settings, the file pickers and the camera are started with request codes,
 * and their answers come back through onActivityResult. Touches are split by finger count into
 * taps, two-finger pan and zoom, and three-finger text sizing, while hardware keys map to page,
 * song, scroll, metronome or transpose actions.
 */
package com.calrania.fakebook.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.FakebookViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ScaleGestureDetectorCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calrania.fakebook.android.database.Adapter;
import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.enginome.Enginome;
import com.calrania.fakebook.android.enginome.Sequence;
import com.calrania.fakebook.android.fragments.DepthPageTransformer;
import com.calrania.fakebook.android.fragments.PageFragment;
import com.calrania.fakebook.android.parsers.AbcParser;
import com.calrania.fakebook.android.parsers.ChordProParser;
import com.calrania.fakebook.android.parsers.FakebookParser;
import com.calrania.fakebook.android.parsers.ImageParser;
import com.calrania.fakebook.android.parsers.IrealbParser;
import com.calrania.fakebook.android.parsers.IrealbookParser;
import com.calrania.fakebook.android.parsers.OnSongParser;
import com.calrania.fakebook.android.parsers.PdfParser;
import com.calrania.fakebook.android.parsers.PdfbScriptParser;
import com.calrania.fakebook.android.utils.Pair;
import com.calrania.fakebook.android.utils.SimpleFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Also serves as the listener for the action bar's playlist spinner, for clicks in the search
 * result list, for typing in the search box, and for the search item expanding and collapsing.
 */
public class Fakebook extends AppCompatActivity implements
	ActionBar.OnNavigationListener,
	AdapterView.OnItemClickListener,
	SearchView.OnQueryTextListener,
	MenuItemCompat.OnActionExpandListener {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which started activity is answering.
	 */
	private static final int REQUEST_LIST = 1;
	private static final int REQUEST_PHOTO = 2;
	private static final int REQUEST_FILE = 3;
	private static final int REQUEST_IMPORT = 4;
	private static final int REQUEST_EDIT_INFO = 5;
	private static final int REQUEST_SETTINGS = 6;

	/**
	 * Delay in milliseconds for work posted after a pager rebuild, such as opening the info
	 * editor, redrawing after EditInfo or applying a page's tempo; it is also how long each
	 * metronome flash stays visible.
	 */
	private static final int UPDATE_DELAY = 100;
	/**
	 * Web page opened in a browser by the download menu item.
	 */
	private static final String IMPORT_SONG_ADDRESS = "http://www.songsite.example/p/fakebook.html";

	/**
	 * Regex for a space followed by a parenthesized number; removing it makes the numbered pages
	 * of one song share a title. For example, 'Blues (2)' becomes 'Blues', which is how
	 * previousSong and nextSong group pages.
	 */
	private static final String PAGE_NUMBER_PATTERN = " \\([0-9]+\\)";

	/**
	 * Bundle keys under which onSaveInstanceState stores the list and song ids that getLastPair
	 * reads back.
	 */
	private static final String BUNDLE_LIST_ID = "list";
	private static final String BUNDLE_SONG_ID = "song";

	/**
	 * Shared database handle, closed in onDestroy together with the list cursor.
	 */
	private Database mDatabase;

	private ActionBar mActionBar;
	private FrameLayout mBackground;
	private ListView mSearchList;
	private FakebookViewPager mPager;
	/**
	 * Replaced on every updatePager call; its primary page is the first place the getPrimary
	 * accessors and the gesture helpers look.
	 */
	private PagerAdapter mPagerAdapter;
	private View mTopMetronome;
	private View mBottomMetronome;
	private GestureDetector mGestureDetector;
	/**
	 * Non-null while an editor or annotator action mode runs; previous, next, previousSong and
	 * nextSong do nothing while it is set.
	 */
	private ActionMode mActionMode;
	private ChordKeyboard mChordKeyboard;

	private MenuItem mSearchMenuItem;
	private SearchView mSearchView;
	private SimpleFile mShareFile;
	private MenuItem mShareMenuItem;
	/**
	 * List the current search results came from; it is 0 when the search fell back to all songs,
	 * and onItemClick opens the picked song under this same list id.
	 */
	private long mSearchPlaylistId = 0;

	private ScaleGestureDetector mScaleGestureDetector;
	private ScaleGestureListener mScaleGestureListener;

	private ScaleGestureDetector mFontSizeGestureDetector;
	private FontSizeGestureListener mFontSizeGestureListener;

	/**
	 * Cursor over the songs of the current list, positioned on the current song. loadListCursor
	 * and the two delete actions replace it, and its row count is the pager's page count.
	 */
	private Cursor mListCursor;
	/**
	 * Display and transpose settings, reloaded from preferences in onWindowFocusChanged.
	 */
	private boolean mEnableTranspose = true;
	private int mGlobalTranspose = 0;
	private boolean mKeepOn = false;
	private boolean mKeepOnMetronome = true;
	private boolean mFullScreen = true;

	/**
	 * Target file for a camera capture. It is created when the camera item is chosen and handed to
	 * the Importer when the photo result returns.
	 */
	private SimpleFile mCameraFile = null;

	/**
	 * Wall-clock time after which the delayed check in tempShowOptionsMenu may hide the action
	 * bar; each new call moves it later.
	 */
	private long mOptionsMenuTimeout;

	/**
	 * Metronome engine that plays mSequence; the menu title, Blink and the keep-screen-on logic
	 * all ask it whether it is started.
	 */
	private Enginome mMetronome;
	private Sequence mSequence;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Storage and network permissions are requested only when write permission is missing, and
		// setup goes on without waiting for the answer.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.INTERNET}, 0);
		}

		mDatabase = Database.getInstance(this);

		// Shared image file; the share action draws the visible page into it just before another
		// app reads it.
		mShareFile = new SimpleFile(this, "Fakebook", "jpg");

		setContentView(R.layout.main);

		mPager = findViewById(R.id.pager);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		// List navigation turns the action bar into the playlist spinner that updateNavigation
		// fills.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		mBackground = findViewById(R.id.background);
		mTopMetronome = findViewById(R.id.top_metronome);
		mBottomMetronome = findViewById(R.id.bottom_metronome);

		mSearchList = findViewById(R.id.search_list);

		View foreground = findViewById(R.id.foreground);
		// The search list stays hidden and disabled until the search item expands;
		// GestureListener.onTap checks isEnabled so that taps are ignored while the list is open.
		mSearchList.setOnItemClickListener(this);
		mSearchList.setVisibility(View.GONE);
		mSearchList.setEnabled(false);

		GestureListener gestureListener = new GestureListener();
		mGestureDetector = new GestureDetector(this, gestureListener);
		// The same listener detects taps through mGestureDetector and, as the foreground view's
		// touch listener, records where touches land on that view.
		foreground.setOnTouchListener(gestureListener);

		mScaleGestureListener = new ScaleGestureListener();
		mScaleGestureDetector = new ScaleGestureDetector(this, mScaleGestureListener);
		ScaleGestureDetectorCompat.setQuickScaleEnabled(mScaleGestureDetector, true);

		mFontSizeGestureListener = new FontSizeGestureListener();
		// A second detector, fed only three-finger events by dispatchTouchEvent, scales the text
		// size instead of the page.
		mFontSizeGestureDetector = new ScaleGestureDetector(this, mFontSizeGestureListener);

		mChordKeyboard = new ChordKeyboard(this);

		try {
			// The sequence pairs one sound resource with a red Blink runnable; a failure to build
			// the sequence or the engine is only logged.
			mSequence = new Sequence(new int[] { R.raw.met1 }, new Runnable[] { new Blink(Color.RED) }, Sequence.QUARTERS, mBackground);

			mMetronome = new Enginome(mSequence, mBackground);
		} catch (IOException x) {
			Log.e("Fakebook metronome", "Error creating Enginome", x);
		}

		// Picks the list and song to show from the launching intent, the saved bundle or the
		// stored preferences.
		handleIntent(getIntent(), bundle);

		// The pager keeps no state of its own; its position comes back through the saved list and
		// song ids instead.
		mPager.setSaveEnabled(false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Settings are read again each time focus returns, so changes made in the Settings
		// activity apply on return without a restart.
		SharedPreferences settings = Settings.getSharedPreferences(this);

		mFullScreen = settings.getBoolean("full_screen", true);
		// Inverted screen gives an opaque black background, otherwise opaque white.
		int background = settings.getBoolean("invert_screen", false) ? 0xFF000000 : 0xFFFFFFFF;
		mEnableTranspose = settings.getBoolean("enable_transpose", true);
		// global_key is stored as a string, so '3' gives 3; with transposing disabled the global
		// offset is forced to 0.
		mGlobalTranspose = mEnableTranspose ? Integer.valueOf(settings.getString("global_key", "0")) : 0;
		// keep_on holds one choice: 'Metronome' keeps the screen on only while the metronome runs,
		// 'Always' keeps it on regardless, and any other value lets the screen sleep.
		mKeepOnMetronome = settings.getString("keep_on", "Metronome").equals("Metronome");
		mKeepOn = settings.getString("keep_on", "Metronome").equals("Always");

		if (mMetronome.isStarted()) {
			mBackground.setKeepScreenOn(mKeepOn || mKeepOnMetronome);
		} else {
			mBackground.setKeepScreenOn(mKeepOn);
		}
		setFullscreen(mFullScreen);
		// Adjust-resize lets the layout shrink above the soft keyboard, so the text being edited
		// stays visible while typing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mBackground.setBackgroundColor(background);
	}

	@SuppressWarnings("deprecation")
	private void setFullscreen(boolean fullscreen) {
		// Passing 0 with the fullscreen mask clears only that flag and leaves other window flags
		// as they are.
		if (fullscreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// An intent that reaches the running activity comes with no saved bundle, so getLastPair
		// falls back to the preferences.
		handleIntent(intent, null);
	}

	/**
	 * Prefers the ids saved in the bundle; without one it uses the list and song stored in
	 * preferences by onPause, both 0 if nothing was stored.
	 */
	private Pair getLastPair(Bundle bundle) {
		if (bundle != null) {
			return new Pair(bundle.getLong(BUNDLE_LIST_ID), bundle.getLong(BUNDLE_SONG_ID));
		} else {
			SharedPreferences settings = Settings.getSharedPreferences(this);
			return new Pair(settings.getLong("list", 0), settings.getLong("song", 0));
		}

	}

	/**
	 * Chooses the list and song to show, in this order: a retained pair from a configuration
	 * change, an external file to import, a song id or search query, and otherwise the last list
	 * and song.
	 */
	private void handleIntent(Intent intent, Bundle bundle) {
		// A retained Pair exists only across a configuration change, and it wins over everything
		// else so that a rotation keeps the same song.
		Pair lastInstance = (Pair) getLastCustomNonConfigurationInstance();
		Pair lastPair = getLastPair(bundle);

		Uri uriData = intent.getData();
		String type = intent.getType();
		Uri uriStream = intent.getParcelableExtra(Intent.EXTRA_STREAM);

		if (lastInstance != null) {
			update(lastInstance);
		} else if ((Intent.ACTION_VIEW.equals(intent.getAction()) ||
					Intent.ACTION_EDIT.equals(intent.getAction()) ||
					Intent.ACTION_PICK.equals(intent.getAction())) &&
				(uriData != null) &&
				(uriData.getScheme() != null)) {
			// A view, edit or pick intent whose URI has a scheme is an external file. List 0, song
			// 0 is loaded first, then the URI and type go to the Importer, whose answer arrives as
			// REQUEST_IMPORT.
			update(0l, 0l);
			Intent dialog = new Intent(this, Importer.class);
			dialog.setDataAndType(uriData, type);
			startActivityForResult(dialog, REQUEST_IMPORT);
		} else if (Intent.ACTION_SEND.equals(intent.getAction()) &&
				(type != null) &&
				(type.startsWith("image/") || type.startsWith("application/")) &&
				(uriStream != null) &&
				(uriStream.getScheme() != null)) {
			// A shared image or application stream is imported the same way, with the URI read
			// from EXTRA_STREAM instead of the intent data.
			update(0l, 0l);
			Intent dialog = new Intent(this, Importer.class);
			dialog.setDataAndType(uriStream, type);
			startActivityForResult(dialog, REQUEST_IMPORT);
		} else if ((Intent.ACTION_VIEW.equals(intent.getAction()) &&
					(uriData != null) &&
					(uriData.getScheme() == null)) ||
				Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// A view URI without a scheme carries a bare song id as its text, so '42' opens song
			// 42; a search intent takes the first song that matches its query.
			Long song = null;
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				if (query != null) {
					Cursor cursor = mDatabase.findSongCursor(query);
					if (cursor.moveToFirst()) {
						song = mDatabase.getSongId(cursor);
					}
					cursor.close();
				}
			} else if (uriData != null) {
				song = Long.parseLong(uriData.toString());
			}
			if (song != null) {
				// The song stays in the last list only when getSongId on the cursor for that list
				// and song gives back the same id; otherwise it opens under list 0.
				Cursor cursor = mDatabase.getSongCursor(lastPair.playlistId(), song);
				if (song.equals(mDatabase.getSongId(cursor))) {
					update(lastPair.playlistId(), song);
				} else {
					update(0l, song);
				}
				cursor.close();
			} else {
				update(lastPair);
			}

		} else {
			update(lastPair);
		}
		// If the chosen ids gave no rows, the view falls back to list 0, song 0.
		if (mListCursor == null || mListCursor.getCount() == 0) {
			update(0l, 0l);
		}

		// The action bar is shown on each entry and hides itself after the timeout.
		tempShowOptionsMenu();

		// Clear the handled intent
		setIntent(new Intent());
	}

	@Override
	public void onPause() {
		super.onPause();
		// The metronome is stopped on pause, then the list and song ids are saved for getLastPair
		// on the next start.
		stop();
		SharedPreferences.Editor editor = Settings.getSharedPreferences(this).edit();
		editor.putLong("list", getPlaylistId());
		editor.putLong("song", getPrimarySongId());
		editor.apply();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Saves the same ids as onPause, so a recreated activity reopens on the same list and
		// song.
		bundle.putLong(BUNDLE_LIST_ID, getPlaylistId());
		bundle.putLong(BUNDLE_SONG_ID, getPrimarySongId());
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// An open action mode is finished before the ids are handed to the next instance, whose
		// handleIntent reads them back through getLastCustomNonConfigurationInstance.
		if (mActionMode != null) {
			mActionMode.finish();
		}
		return new Pair(getPlaylistId(), getPrimarySongId());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mListCursor.close();
		mDatabase.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.top_menu, menu);

		// The share intent always points at mShareFile. The page is drawn into that file only when
		// the user picks a target, and returning false lets the provider go on to launch the
		// chosen app.
		mShareMenuItem = menu.findItem(R.id.share);
		ShareActionProvider shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(mShareMenuItem);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, mShareFile.toProviderUri(this));
		shareIntent.putExtra(Intent.EXTRA_TEXT,
			"I'm sharing a song from\n" +
			"the Fakebook Pro app.\n" +
			"https://www.songsite.example\n");
		shareProvider.setShareIntent(shareIntent);
		shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			@Override
			public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
				mPagerAdapter.getPrimaryPage().capture(mShareFile);
				return false;
			}
		});

		// The search view reports typing to onQueryTextChange and submits to onQueryTextSubmit;
		// the item's expand and collapse show and hide the search list.
		mSearchMenuItem = menu.findItem(R.id.search);

		mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
		mSearchView.setOnQueryTextListener(this);

		MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean show = super.onPrepareOptionsMenu(menu);

		MenuItem menuItem;
		SpannableStringBuilder ssb;
		int tempo;

		// The play item's title is a span string in which each '*' is replaced by an image. With
		// no tempo it is only a play icon; with tempo 96 it becomes '*  * = 96', with a play or
		// pause icon at index 0 and a quarter-note icon at index 3.
		menuItem = menu.findItem(R.id.play_tempo);
		tempo = getPrimaryTempo();
		if (tempo == 0) {
			ssb = new SpannableStringBuilder("*");
			ssb.setSpan(new ImageSpan(this, R.drawable.play_black), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			menuItem.setTitle(ssb);
		} else {
			if (mMetronome.isStarted()) {
				ssb = new SpannableStringBuilder("*  * = " + tempo);
				ssb.setSpan(new ImageSpan(this, R.drawable.pause_black), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new ImageSpan(this, R.drawable.quarter_black), 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				menuItem.setTitle(ssb);
			} else {
				ssb = new SpannableStringBuilder("*  * = " + tempo);
				ssb.setSpan(new ImageSpan(this, R.drawable.play_black), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new ImageSpan(this, R.drawable.quarter_black), 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				menuItem.setTitle(ssb);
			}
		}

		// Transpose is offered only for songs with chord text and only while transposing is
		// enabled in settings.
		if ((getPrimaryChords() != null) && mEnableTranspose) {
			menuItem = menu.findItem(R.id.transpose);
			menuItem.setVisible(true);
			menuItem.setEnabled(true);
		} else {
			menuItem = menu.findItem(R.id.transpose);
			menuItem.setVisible(false);
			menuItem.setEnabled(false);
		}

		// Delete-from-list is shown only when the current list id is not 0.
		if ((0 != getPlaylistId())) {
			menuItem = menu.findItem(R.id.delete_from_list);
			menuItem.setVisible(true);
			menuItem.setEnabled(true);
		} else {
			menuItem = menu.findItem(R.id.delete_from_list);
			menuItem.setVisible(false);
			menuItem.setEnabled(false);
		}

		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The id-based handler below is also called from onActivityResult to run a menu command
		// chosen inside ListEditor; ids it does not handle go on to the framework.
		return onOptionsItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	public boolean onOptionsItemSelected(int id) {
		switch (id) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.browse:
				// ListEditor gets the current list and song; its result can switch both and can
				// name a menu item to run next.
				Intent i = new Intent(this, ListEditor.class);
				i.putExtra("list_id", getPlaylistId());
				i.putExtra("song_id", getPrimarySongId());
				startActivityForResult(i, REQUEST_LIST);
				return true;
			case R.id.annotate:
				annotatorActionMode();
				return true;
			case R.id.add_download:
				Uri uri = Uri.parse(IMPORT_SONG_ADDRESS);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;
			case R.id.add_camera:
				// A new file is made for each attempt. The camera app writes the photo to the
				// file's provider URI, and onActivityResult hands the same file to the Importer.
				mCameraFile = new SimpleFile(this, null, "jpg");
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					Toast.makeText(this, "No camera available)", Toast.LENGTH_LONG).show();
				} else {
					Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraFile.toProviderUri(this));
					startActivityForResult(captureIntent, REQUEST_PHOTO);
				}
				return true;
			case R.id.add_to_list:
				// The callback reads the chosen list id from this holder, adds the current song to
				// that list, and refreshes the spinner.
				final AtomicLong listId = new AtomicLong();
				ListEditor.selectListDialog(this, mDatabase, listId,
					new Runnable() {
						@Override
						public void run() {
							mDatabase.addSongToPlaylist(listId.get(), getPrimarySongId(), null);
							updateNavigation(getPlaylistId());
						}
					});
				return true;
			case R.id.add_create:
				// A new song is added to the current list and shown. The info editor opens after
				// UPDATE_DELAY so the rebuilt pager has a primary page, since editorActionMode
				// does nothing without one.
				long newSong = mDatabase.addSong();
				mDatabase.addSongToPlaylist(getPlaylistId(), newSong, null);
				update(getPlaylistId(), newSong);
				mBackground.postDelayed(new Runnable() {
					@Override
					public void run() {
						editorActionMode(Editor.INFO_EDITOR);
					}
				}, UPDATE_DELAY);
				return true;
			case R.id.add_import:
				// From KitKat on, the system picker is asked for the MIME types of the nine
				// parsers, with multiple selection allowed; older versions use the app's
				// FileDialog filtered by the same parsers' file extensions. Both answer as
				// REQUEST_FILE.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					ArrayList<String> mimetypes = AbcParser.mime();
					mimetypes.addAll(ChordProParser.mime());
					mimetypes.addAll(OnSongParser.mime());
					mimetypes.addAll(FakebookParser.mime());
					mimetypes.addAll(ImageParser.mime());
					mimetypes.addAll(IrealbParser.mime());
					mimetypes.addAll(IrealbookParser.mime());
					mimetypes.addAll(PdfParser.mime());
					mimetypes.addAll(PdfbScriptParser.mime());

					i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					// The type is a wildcard so that EXTRA_MIME_TYPES can narrow the choice to the
					// listed types.
					i.setType("*/*");
					i.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes.toArray(new String[mimetypes.size()]));
					startActivityForResult(i, REQUEST_FILE);
				} else {
					ArrayList<String> extensions = AbcParser.fileext();
					extensions.addAll(ChordProParser.fileext());
					extensions.addAll(OnSongParser.fileext());
					extensions.addAll(FakebookParser.fileext());
					extensions.addAll(ImageParser.fileext());
					extensions.addAll(IrealbParser.fileext());
					extensions.addAll(IrealbookParser.fileext());
					extensions.addAll(PdfParser.fileext());
					extensions.addAll(PdfbScriptParser.fileext());

					i = new Intent(this, FileDialog.class);
					i.putExtra("format_filter", extensions.toArray(new String[extensions.size()]));
					startActivityForResult(i, REQUEST_FILE);
				}
				return true;
			case R.id.edit:
				// Songs with an image open the info editor with a thumbnail. Text songs open the text
				// editor when there are lyrics but no chords, otherwise the chord editor.
				Bitmap thumbnail = getPrimaryBlob(EditInfo.THUMBNAIL_SIZE, EditInfo.THUMBNAIL_SIZE, 0, 0);
				if (thumbnail == null) {
					if ((getPrimaryLyrics() != null) &&
							(getPrimaryChords() == null)) {
						editorActionMode(Editor.TEXT_EDITOR);
					} else {
						editorActionMode(Editor.CHORD_EDITOR);
					}
				} else {
					// Image songs go to EditInfo for this song only (edit is false), with the
					// current rotation and contrast so the preview matches the page.
					editInfo(false,
						getPlaylistId(),
						getPrimarySongId(),
						getPrimarySongTitle(),
						getPrimaryComposerLastName(),
						getPrimaryComposerFirstName(),
						getPrimaryStyle(),
						getPrimaryKey(),
						thumbnail,
						getPrimaryBlobRotation(),
						getPrimaryContrast(),
						getPrimarySongComment());
				}
				return true;
			case R.id.play_tempo:
				// Builds a dialog that lists the song's links under a header row holding play or
				// pause, a tempo slider and the BPM text; the links cursor is closed when the
				// dialog is dismissed.
				final AlertDialog mediaDialog = new AlertDialog.Builder(this).create();
				final SimpleCursorAdapter adapter = Adapter.getLinksAdapter(this, mDatabase, getPrimarySongId());
				adapter.setViewResource(R.layout.select_dialog_item_2);

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ListView list = (ListView) inflater.inflate(R.layout.play_tempo_dialog, null, false);

				LinearLayout tempodialog = (LinearLayout) inflater.inflate(R.layout.play_tempo_item, null, false);
				ImageView play = tempodialog.findViewById(R.id.play);
				SeekBar tempoSlider = tempodialog.findViewById(R.id.tempo_slider);
				final TextView tempoText = tempodialog.findViewById(R.id.tempo_text);

				list.addHeaderView(tempodialog, null, false);

				list.setAdapter(adapter);

				play.setImageResource(mMetronome.isStarted() ? R.drawable.pause_black : R.drawable.play_black);
				play.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						mediaDialog.cancel();
						startStop();
					}
				});

				// The slider is offset by MIN_TEMPO, so it runs from MIN_TEMPO to MAX_TEMPO BPM.
				// Example: progress 100 gives 120 BPM.
				tempoText.setText(mSequence.tempo() + " BPM");
				tempoSlider.setMax(Sequence.MAX_TEMPO - Sequence.MIN_TEMPO);
				tempoSlider.setProgress(mSequence.tempo() - Sequence.MIN_TEMPO);
				tempoSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Releasing the slider closes the dialog and passes the sequence's tempo as
					// the only non-null field to updateSong; update then shows the returned song
					// id.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mediaDialog.cancel();
						update(getPlaylistId(),
							mDatabase.updateSong(getPrimarySongId(),
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								Long.valueOf(mSequence.tempo()),
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Touching the slider starts the metronome, so the tempo can be heard
						// while dragging.
						start();
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
					                              boolean fromUser) {
						// For example, progress 60 sets the tempo to MIN_TEMPO + 60 and the label
						// follows it.
						mSequence.tempo(progress + Sequence.MIN_TEMPO);
						tempoText.setText(mSequence.tempo() + " BPM");
					}
				});

				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> listView, View item, int position, long id) {
						Cursor cursor = adapter.getCursor();
						// The tempo row is a list header at position 0, which takes no clicks, so
						// adapter rows are shifted down by one.
						cursor.moveToPosition(position-1);
						// Two fixed labels open a web search for the song title, and any other
						// value is opened as a URL. From Android N each link is asked to open in
						// an adjacent window when multi-window is in use.
						if (mDatabase.getUrl(cursor).equals("Spotify")) {
							String query = getPrimarySongTitle();
							if (query != null) {
								// Spaces in the title become '+' for the query, so 'Blue Moon' is
								// searched as 'Blue+Moon'.
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://open.spotify.com/search/" + query.replace(' ', '+')));
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									i.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
								}
								startActivity(i);
							}
						} else if (mDatabase.getUrl(cursor).equals("YouTube")) {
							String query = getPrimarySongTitle();
							if (query != null) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/results?search_query=" + query.replace(' ', '+')));
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									i.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
								}
								startActivity(i);
							}
						} else {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mDatabase.getUrl(cursor)));
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								i.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
							}
							startActivity(i);
						}
					}
				});

				mediaDialog.setView(list);
				// The links cursor belongs to this dialog only, so dismissing the dialog closes
				// it.
				mediaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						adapter.getCursor().close();
					}
				});
				mediaDialog.show();

				return true;
			case R.id.transpose:
				// The dialog offers labels built from the song key and the global offset.
				// labelOffset turns the stored offset into the checked row, and turns the picked
				// row back into the offset to store.
				int transpose = getPrimaryTranspose();
				new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_transpose)
					.setSingleChoiceItems(
						Transposer.labelArray(getPrimaryKey(), mGlobalTranspose),
						Transposer.labelOffset(transpose),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								long transpose = Transposer.labelOffset(which);
								update(getPlaylistId(),
									mDatabase.updateSong(getPrimarySongId(),
										null,
										null,
										null,
										null,
										null,
										null,
										Long.valueOf(transpose),
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null,
										null));
							}
						}).show();
				return true;
			case R.id.delete_from_list:
				Cursor oldCursor;
				// The row of the visible page is selected so the database knows which entry to
				// remove. It returns a new cursor for the list, the old one is closed, and the
				// pager is rebuilt on the new one.
				mListCursor.moveToPosition(mPager.getCurrentItem());
				oldCursor = mListCursor;
				mListCursor = mDatabase.deleteSongFromPlaylist(oldCursor);
				oldCursor.close();
				updatePager();
				return true;
			case R.id.delete_from_database:
				// Deleting a song from the whole database asks for confirmation first; the cancel
				// button does nothing.
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.dialog_delete_confirmation)
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Cursor oldCursor;
							mListCursor.moveToPosition(mPager.getCurrentItem());
							oldCursor = mListCursor;
							mListCursor = mDatabase.deleteSong(oldCursor);
							oldCursor.close();
							updatePager();
						}
					})
					.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					})
					.show();
				return true;
			case R.id.print:
				// Prints a bitmap of the visible page, scaled to fit and titled with the song
				// title.
				PrintHelper photoPrinter = new PrintHelper(this);
				photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);

				Bitmap capture = mPagerAdapter.getPrimaryPage().capture();
				photoPrinter.printBitmap(getPrimarySongTitle(), capture);
				return true;
			case R.id.settings:
				i = new Intent(this, Settings.class);
				startActivityForResult(i, REQUEST_SETTINGS);
				return true;
			case R.id.search:
				// The action bar is kept shown while searching; returning false leaves the item to
				// the default handling.
				keepShowOptionsMenu();
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		// Selecting another list in the spinner loads it with song 0, except list 0, which keeps
		// the current song id. Reselecting the current list, as updateNavigation's own selection
		// does, triggers no reload.
		if (id != getPlaylistId()) {
			long song = 0;
			if (0 == id) {
				song = getPrimarySongId();
			}
			update(id, song);
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// The hint names the list being searched; the result list is emptied and shown over the
		// page until a query is typed.
		mSearchView.setQueryHint(getResources().getString(R.string.search_hint) + " " + getPlaylistTitle());
		mSearchList.setAdapter(null);
		mSearchList.setVisibility(View.VISIBLE);
		mSearchList.setEnabled(true);
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		mSearchList.setVisibility(View.GONE);
		mSearchList.setEnabled(false);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Results already follow each keystroke, so submitting only hides the keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(MenuItemCompat.getActionView(mSearchMenuItem).getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Searches the current list first. If nothing matches, it searches with list 0, warns the
		// user, and records 0, so a result found only outside the current list opens under list 0.
		mSearchPlaylistId = getPlaylistId();
		ListAdapter adapter = Adapter.findSongPlaylistAdapter(this, mDatabase, newText, mSearchPlaylistId);
		if (adapter.getCount() == 0) {
			mSearchPlaylistId = 0;
			adapter = Adapter.findSongPlaylistAdapter(this, mDatabase, newText, mSearchPlaylistId);
			Toast.makeText(this, "No result in list, searching all...", Toast.LENGTH_LONG).show();
		}
		mSearchList.setAdapter(adapter);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
		// The adapter's row id is used as the song id, under the list the search came from.
		update(mSearchPlaylistId, id);
		mSearchList.setVisibility(View.GONE);
		mSearchList.setEnabled(false);
		if ((mSearchMenuItem != null) && MenuItemCompat.isActionViewExpanded(mSearchMenuItem)) {
			MenuItemCompat.collapseActionView(mSearchMenuItem);
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent intent) {
		super.onActivityResult(request, result, intent);
		// Cancelled results and results without an intent are ignored, except from the camera,
		// which writes to mCameraFile and may return no intent.
		if ((result != RESULT_OK) || ((intent == null) && (request != REQUEST_PHOTO))) {
			return;
		}
		Intent i;
		switch (request) {
			case REQUEST_LIST:
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					update(bundle.getLong("list_id"), bundle.getLong("song_id"));
					// menu_item_id lets ListEditor run a menu action after returning; 0 means
					// none.
					int id = bundle.getInt("menu_item_id");
					if (id != 0) {
						onOptionsItemSelected(id);
					}
				}
				break;
			case REQUEST_PHOTO:
				// The photo file goes to the Importer, whose answer comes back as REQUEST_IMPORT.
				i = new Intent(this, Importer.class);
				i.setData(mCameraFile.toProviderUri(this));
				startActivityForResult(i, REQUEST_IMPORT);
				break;
			case REQUEST_FILE:
				i = new Intent(this, Importer.class);
				i.setDataAndType(intent.getData(), intent.getType());
				// Clip data carries the extra files of a multiple selection.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					i.setClipData(intent.getClipData());
				}
				startActivityForResult(i, REQUEST_IMPORT);
				break;
			case REQUEST_IMPORT:
				// After the imported song is shown, edit_info opens EditInfo with edit set to
				// true, taking the fields from the freshly loaded cursor row. Inside a list other
				// than 0 or -1, a trailing page number is cut from the title, so 'Blues (3)'
				// becomes 'Blues'.
				bundle = intent.getExtras();
				if (bundle != null) {
					long list = bundle.getLong("list_id");
					long song = bundle.getLong("song_id");
					update(list, song);
					if (bundle.getBoolean("edit_info")) {
						editInfo(true,
							list,
							song,
							(0 == list) || (-1 == list) ? mDatabase.getSongTitle(mListCursor) :
								mDatabase.getSongTitle(mListCursor).replaceAll("\\s+\\(\\d+\\)$", ""),
							mDatabase.getComposerLastName(mListCursor),
							mDatabase.getComposerFirstName(mListCursor),
							mDatabase.getStyle(mListCursor),
							mDatabase.getKey(mListCursor),
							mDatabase.getBlob(mListCursor, EditInfo.THUMBNAIL_SIZE, EditInfo.THUMBNAIL_SIZE, 0, 0),
							mDatabase.getBlobRotation(mListCursor),
							mDatabase.getContrast(mListCursor),
							mDatabase.getSongComment(mListCursor));
					}
				}
				break;
			case REQUEST_EDIT_INFO:
				bundle = intent.getExtras();
				if (bundle != null) {
					long list = bundle.getLong("list_id");
					long song = bundle.getLong("song_id");
					// With edit_list set inside a real list, the list is renamed to the title plus
					// ' (list)', so 'Blues' gives 'Blues (list)', and updateSongsInPlaylist
					// receives the shared fields. Otherwise only this song is updated. Both paths
					// return the ids shown next.
					if ((bundle.getBoolean("edit_list")) && (0 != list) && (-1 != list)) {
						list = mDatabase.updatePlaylist(
							list,
							bundle.getString("song_title") + " (list)",
							null,
							null);
						list = mDatabase.updateSongsInPlaylist(list,
							bundle.getString("song_title"),
							bundle.getString("composer_last"),
							bundle.getString("composer_first"),
							null,
							bundle.getString("style"),
							bundle.getString("key"),
							null,
							null,
							null,
							null,
							null,
							bundle.getInt("rotation"),
							bundle.getFloat("contrast"),
							bundle.getString("song_comment"),
							null);
					} else {
						song = mDatabase.updateSong(song,
							bundle.getString("song_title"),
							bundle.getString("composer_last"),
							bundle.getString("composer_first"),
							null,
							bundle.getString("style"),
							bundle.getString("key"),
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							Integer.valueOf(bundle.getInt("rotation")),
							null,
							null,
							null,
							null,
							null,
							Float.valueOf(bundle.getFloat("contrast")),
							bundle.getString("song_comment"),
							null);
					}
					update(list, song);
					// If an editor is still open, the page is redrawn with the new info after
					// UPDATE_DELAY, letting the pager rebuild first.
					if (mActionMode != null) {
						mBackground.postDelayed(new Runnable() {
							@Override
							public void run() {
								mPagerAdapter.getPrimaryPage().display(
									getPrimarySongTitle(),
									getPrimaryComposerLastName(),
									getPrimaryComposerFirstName(),
									getPrimaryStyle(),
									getPrimaryKey(),
									getPrimaryChords(),
									getPrimaryLyrics(),
									null,
									null,
									getPrimaryTempo(),
									null,
									null,
									null,
									null,
									false);
							}
						}, UPDATE_DELAY);
					}
				}
				break;
			case REQUEST_SETTINGS:
				// A replaced database makes the current ids meaningless, so list 0, song 0 is
				// loaded after a delay; otherwise the same list and song are reloaded so new
				// settings apply.
				if (intent.getBooleanExtra("database_replaced", false)) {
					mBackground.postDelayed(new Runnable() {
						@Override
						public void run() {
							update(0l, 0l);
						}
					}, UPDATE_DELAY);
				} else {
					update();
				}
			default:
				break;
		}
	}

	/**
	 * Maps a key to the action name stored in preferences. Page up, up and left default to the
	 * previous page, and the other three to the next page; keys not listed map to an empty string.
	 */
	private String configurableKeyAction(int keycode) {
		SharedPreferences settings = Settings.getSharedPreferences(this);
		switch (keycode) {
			case KeyEvent.KEYCODE_PAGE_UP:
				return settings.getString("pgup_keymap", "prev_page");
			case KeyEvent.KEYCODE_PAGE_DOWN:
				return settings.getString("pgdn_keymap", "next_page");
			case KeyEvent.KEYCODE_DPAD_UP:
				return settings.getString("up_keymap", "prev_page");
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return settings.getString("dn_keymap", "next_page");
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return settings.getString("left_keymap", "prev_page");
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return settings.getString("right_keymap", "next_page");
			default:
				return "";
		}
	}

	/**
	 * Runs the named action. An unknown name, including the empty string, goes to the default key
	 * handling.
	 */
	private boolean onConfigurableKey(int keycode, KeyEvent event) {
		switch (configurableKeyAction(keycode)) {
			case "prev_page":
				previous();
				return true;
			case "next_page":
				next();
				return true;
			case "prev_song":
				previousSong();
				return true;
			case "next_song":
				nextSong();
				return true;
			case "scroll_up":
				primaryScrollUp();
				return true;
			case "scroll_down":
				primaryScrollDown();
				return true;
			case "start_stop":
				startStop();
				return true;
			case "stop":
				stop();
				return true;
			case "trans_up":
				transpose(1);
				return true;
			case "trans_down":
				transpose(-1);
				return true;
			default:
				return super.onKeyUp(keycode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent event) {
		// Paging and arrow keys use the configurable mapping, while center, headset and media keys
		// have fixed actions.
		switch (keycode) {
			case KeyEvent.KEYCODE_PAGE_UP:
				return onConfigurableKey(keycode, event);
			case KeyEvent.KEYCODE_PAGE_DOWN:
				return onConfigurableKey(keycode, event);
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return onConfigurableKey(keycode, event);
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				startStop();
				return true;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				stop();
				return true;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				previous();
				return true;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				next();
				return true;
			default:
				return super.onKeyUp(keycode, event);
		}
	}

	/**
	 * Shows the bar for 20 seconds. Each call moves the deadline, so an older delayed check finds
	 * the deadline still ahead and does nothing; checks run 500 ms past their own deadline.
	 * Example: calls at 0 s and 10 s give checks at 20.5 s, which does nothing, and at 30.5 s,
	 * which hides the bar.
	 */
	private void tempShowOptionsMenu() {
		// Hide the menu after 20 seconds unless it has been shown again in the meantime
		mOptionsMenuTimeout = System.currentTimeMillis() + 20 * 1000l;

		// Any expanded search or share view is collapsed before the bar is shown.
		if ((mSearchMenuItem != null) && MenuItemCompat.isActionViewExpanded(mSearchMenuItem)) {
			MenuItemCompat.collapseActionView(mSearchMenuItem);
		}
		if ((mShareMenuItem != null) && MenuItemCompat.isActionViewExpanded(mShareMenuItem)) {
			MenuItemCompat.collapseActionView(mShareMenuItem);
		}

		mActionBar.show();

		mBackground.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mOptionsMenuTimeout < System.currentTimeMillis()) {
					hideOptionsMenu();
				}
			}
		}, 20 * 1000l + 500);
	}

	/**
	 * Shows the bar without moving the deadline; a pending delayed check can still hide it, unless
	 * the search view is expanded.
	 */
	private void keepShowOptionsMenu() {
		mActionBar.show();
	}

	private void hideOptionsMenu() {
		// Hide the menu unless the search or the share item is expanded
		if ((mSearchMenuItem == null) || (mShareMenuItem == null) ||
			(!(MenuItemCompat.isActionViewExpanded(mSearchMenuItem) || MenuItemCompat.isActionViewExpanded(mShareMenuItem)))) {
			// If either menu item is still null because the menu has not been created, the bar
			// hides without checking expansion.
			mActionBar.hide();
		}
	}

	/* Capture touch event */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Events are routed by finger count before normal dispatch: three fingers go to text
		// sizing, two to pan and zoom, and fewer to tap detection. Each listener's own
		// onTouchEvent runs before its detector so that pointer down and up are tracked.
		if (3 == event.getPointerCount()) {
			mFontSizeGestureListener.onTouchEvent(event);
			mFontSizeGestureDetector.onTouchEvent(event);
		} else if (2 == event.getPointerCount()) {
			mScaleGestureListener.onTouchEvent(event);
			mScaleGestureDetector.onTouchEvent(event);
		} else {
			mGestureDetector.onTouchEvent(event);
		}

		// An IllegalArgumentException raised during normal dispatch is caught, and the event is
		// reported as not handled.
		try {
			return super.dispatchTouchEvent(event);
		} catch (IllegalArgumentException x) {
			return false;
		}
	}

	private void previous() {
		if (mActionMode == null) {
			// Page moves are posted to the UI queue and skipped while an action mode is open.
			mBackground.post(new Runnable() {
				@Override
				public void run() {
					mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
				}
			});
		}
	}

	private void next() {
		if (mActionMode == null) {
			mBackground.post(new Runnable() {
				@Override
				public void run() {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
				}
			});
		}
	}

	/**
	 * Goes to the first page of the previous song. It walks back past pages whose title, with page
	 * numbers stripped, matches the current one, then past the pages of the title before, and
	 * steps forward one row if it landed on a third title.
	 */
	private void previousSong() {
		if (mActionMode == null) {
			// Example: rows A, B (1), B (2), C (1), C (2) with C (2) showing. The first loop stops
			// on B (2), the second stops on A, and A differs from B, so the cursor moves forward
			// to B (1). On the first row it stays there.
			mListCursor.moveToPosition(mPager.getCurrentItem());
			String currentTitle = mDatabase.getSongTitle(mListCursor).replaceAll(PAGE_NUMBER_PATTERN, "");
			while(!mListCursor.isFirst() && mListCursor.moveToPrevious() &&
					mDatabase.getSongTitle(mListCursor).replaceAll(PAGE_NUMBER_PATTERN, "").equals(currentTitle)) {}
			String firstTitle = mDatabase.getSongTitle(mListCursor).replaceAll(PAGE_NUMBER_PATTERN, "");
			while(!mListCursor.isFirst() && mListCursor.moveToPrevious() &&
					mDatabase.getSongTitle(mListCursor).replaceAll(PAGE_NUMBER_PATTERN, "").equals(firstTitle)) {}
			if (!mDatabase.getSongTitle(mListCursor).replaceAll(PAGE_NUMBER_PATTERN, "").equals(firstTitle)) {
				mListCursor.moveToNext();
			}
			mBackground.post(new Runnable() {
				@Override
				public void run() {
					mPager.setCurrentItem(mListCursor.getPosition(), true);
				}
			});
		}
	}

	/**
	 * Walks forward until the stripped title changes, landing on the first page of the next song;
	 * on the last song it stops on the last row. With the rows above, from B (1) it passes B (2)
	 * and stops on C (1).
	 */
	private void nextSong() {
		if (mActionMode == null) {
			mListCursor.moveToPosition(mPager.getCurrentItem());
			String currentTitle = mDatabase.getSongTitle(mListCursor).replaceAll(PAGE_NUMBER_PATTERN, "");
			while(!mListCursor.isLast() && mListCursor.moveToNext() &&
					mDatabase.getSongTitle(mListCursor).replaceAll(PAGE_NUMBER_PATTERN, "").equals(currentTitle)) {}
			mBackground.post(new Runnable() {
				@Override
				public void run() {
					mPager.setCurrentItem(mListCursor.getPosition(), true);
				}
			});
		}
	}

	/**
	 * Only songs with chords, and only while transposing is enabled, are changed; the new offset
	 * is saved and the list reloaded on the returned song id.
	 */
	private void transpose(int semitones) {
		if ((getPrimaryChords() != null) && mEnableTranspose) {
			// The remainder keeps the offset within one octave, and Java keeps the sign, so 11 + 1
			// gives 0 while 0 - 1 gives -1.
			long transpose = (semitones + getPrimaryTranspose()) % 12;
			long song = mDatabase.updateSong(getPrimarySongId(),
				null,
				null,
				null,
				null,
				null,
				null,
				Long.valueOf(transpose),
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null);
			update(getPlaylistId(), song);
		}
	}

	private void startStop() {
		if (mMetronome.isStarted()) {
			stop();
		} else {
			start();
		}
	}

	/**
	 * Starting also keeps the screen on when keep_on is Always or Metronome; after a 10 ms pause
	 * the menu is rebuilt so the play item shows pause and the tempo.
	 */
	private void start() {
		mMetronome.start();
		mBackground.setKeepScreenOn(mKeepOn || mKeepOnMetronome);
		SystemClock.sleep(10);
		supportInvalidateOptionsMenu(); // Update options menu to match tempo and player
	}

	private void stop() {
		mMetronome.stop();
		// Stopping returns to the rule that only Always keeps the screen on.
		mBackground.setKeepScreenOn(mKeepOn);
		SystemClock.sleep(10);
		supportInvalidateOptionsMenu(); // Update options menu to match player
	}

	private void update() {
		update(getPlaylistId(), getPrimarySongId());
	}

	private void update(Pair pair) {
		update(pair.playlistId(), pair.songId());
	}

	/**
	 * Loads the cursor for the ids, rebuilds the pager on it, then refreshes the spinner with the
	 * list id read back from the cursor, which is the old list when the requested ids gave no
	 * rows.
	 */
	private void update(Long list, Long song) {
		loadListCursor(list, song);
		updatePager();
		updateNavigation(getPlaylistId());
	}

	/**
	 * An empty result closes the new cursor and keeps the existing one, so ids with no rows leave
	 * the current list showing. Only on the first load is an empty cursor kept, and handleIntent
	 * then replaces it with list 0. A non-empty result replaces the old cursor and closes it.
	 */
	private void loadListCursor(Long list, Long song) {
		Cursor newCursor = mDatabase.getSongCursor(list, song);
		if (newCursor.getCount() == 0) {
			if (mListCursor != null) {
				newCursor.close();
			} else {
				mListCursor = newCursor;
			}
		} else {
			if (mListCursor != null) {
				mListCursor.close();
			}
			mListCursor = newCursor;
		}
	}

	private void updateNavigation(Long id) {
		// Set up the navigation list of the list spinner
		SpinnerAdapter spinnerAdapter = Adapter.getPlaylistsSpinnerAdapter(mActionBar.getThemedContext(), mDatabase);
		mActionBar.setListNavigationCallbacks(spinnerAdapter, this);
		// Update selected item
		for (int i = 0; i < spinnerAdapter.getCount(); i++) {
			if ((id != null) && spinnerAdapter.getItemId(i) == id.longValue()) {
				mActionBar.setSelectedNavigationItem(i);
			}
		}
	}

	private void updatePager() {
		// A fresh adapter is made for each cursor because the adapter keeps the cursor it was
		// built with. Width and margin come from position 0 since every position returns the same
		// values, and the pager jumps without animation to the cursor's row.
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), mListCursor);
		mPager.setAdapter(mPagerAdapter);
		mPager.setPageTransformer(true, new DepthPageTransformer(mPagerAdapter.getPageWidth(0)));
		mPager.setPageMargin(mPagerAdapter.getPageMargin(0));
		mPager.setCurrentItem(mListCursor.getPosition(), false);
	}

	/**
	 * Pages over one cursor: each page fragment gets only its song id, and the adapter tracks
	 * which fragment is primary and, in landscape two-page view, the fragment to its right.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {
		private final Cursor mCursor;
		private final boolean mLandscape;
		private final boolean mTwoPages;
		private PageFragment mCurrentFragment;
		private PageFragment mNextFragment;

		@SuppressLint({"NewApi"})
		public PagerAdapter(FragmentManager fm, Cursor cursor) {
			super(fm);
			mCursor = cursor;
			// Two-page view applies only in landscape with the two_page_view setting on; then each
			// page takes 45% of the width with a 48-pixel margin, so two fit side by side.
			mLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			mTwoPages = Settings.getSharedPreferences(Fakebook.this).getBoolean("two_page_view", false);
		}

		public float getPageWidth(int position) {
			return (mLandscape && mTwoPages) ? 0.45f : 1f;
		}

		public int getPageMargin(int position) {
			return (mLandscape && mTwoPages) ? 48 : 0;
		}

		@Override
		public Fragment getItem(int position) {
			// Read the song id at the requested position, then restore the cursor position
			int pos = mCursor.getPosition();
			mCursor.moveToPosition(position);
			PageFragment fragment = new PageFragment();
			Bundle args = new Bundle();
			args.putLong("song_id", mDatabase.getSongId(mCursor));
			fragment.setArguments(args);
			mCursor.moveToPosition(pos);
			return fragment;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// The pager calls this often, so the work runs only when the primary fragment changes.
			if (mCurrentFragment != object) {
				mCurrentFragment = ((PageFragment)object);
				// In two-page view the page to the right, if any, becomes the secondary page.
				// prepareActionMode and endActionMode tint that page.
				if (mLandscape && mTwoPages && position + 1 < getCount()) {
					mNextFragment = (PageFragment)instantiateItem(container, position + 1);
				} else {
					mNextFragment = null;
				}
				// After UPDATE_DELAY the metronome takes the new page's tempo when it is above 0;
				// otherwise the current tempo stays.
				mBackground.postDelayed(new Runnable() {
					@Override
					public void run() {
						int tempo = getPrimaryTempo();
						if (tempo > 0) {
							mSequence.tempo(tempo);
						}
					}
				}, UPDATE_DELAY);
			}
		}

		@Override
		public int getCount() {
			// One page per cursor row.
			return mCursor.getCount();
		}

		PageFragment getPrimaryPage() {
			return mCurrentFragment;
		}

		PageFragment getSecondaryPage() {
			return mNextFragment;
		}
	}

	/**
	 * Beat flash run by the sequence built in onCreate: it makes the top and bottom bars visible
	 * in the given color and hides each again UPDATE_DELAY ms later.
	 */
	private class Blink implements Runnable {
		private final Drawable mPaint;
		private final Runnable mTop;
		private final Runnable mBottom;

		Blink(int color) {
			mPaint = new PaintDrawable(color);
			mTop = new Runnable() {
				@Override
				public void run() {
					mTopMetronome.setAlpha(0);
				}
			};
			mBottom = new Runnable() {
				@Override
				public void run() {
					mBottomMetronome.setAlpha(0);
				}
			};
		}

		@Override
		public void run() {
			// A beat that arrives after stop shows nothing.
			if (mMetronome.isStarted()) {
				// The drawable is set only when the bar does not already use it, so its background
				// is not replaced on every beat.
				if (mTopMetronome.getBackground() != mPaint) {
					mTopMetronome.setBackgroundDrawable(mPaint);
				}
				if (mBottomMetronome.getBackground() != mPaint) {
					mBottomMetronome.setBackgroundDrawable(mPaint);
				}

				mTopMetronome.setAlpha(1);
				mBottomMetronome.setAlpha(1);
				mTopMetronome.postDelayed(mTop, UPDATE_DELAY);
				mBottomMetronome.postDelayed(mBottom, UPDATE_DELAY);
			}
		}
	}

	/**
	 * While editing, paging is locked, the content is pushed down 24 pixels, and in two-page view
	 * the right-hand page is covered with semi-transparent white; endActionMode undoes each step.
	 */
	private void prepareActionMode() {
		mPager.setPagingEnabled(false);
		mBackground.setPadding(0, 24, 0, 0);
		if (mPagerAdapter.getSecondaryPage() != null) {
			mPagerAdapter.getSecondaryPage().getAnnotationView().setBackgroundColor(getResources().getColor(R.color.transparent_semi_white));
		}
	}

	private void endActionMode() {
		mPager.setPagingEnabled(true);
		mBackground.setPadding(0, 0, 0, 0);
		if (mPagerAdapter.getSecondaryPage() != null) {
			mPagerAdapter.getSecondaryPage().getAnnotationView().setBackgroundColor(getResources().getColor(R.color.transparent));
		}
	}

	/**
	 * Does nothing until the pager has a primary page. It redraws the page with its current text,
	 * then starts the Editor action mode at the given level; the Editor reports tool switches
	 * through setTool and the end of editing through onDone.
	 */
	private void editorActionMode(int level) {
		if (mPagerAdapter.getPrimaryPage() != null) {
			prepareActionMode();
			mPagerAdapter.getPrimaryPage().display(
				getPrimarySongTitle(),
				getPrimaryComposerLastName(),
				getPrimaryComposerFirstName(),
				getPrimaryStyle(),
				getPrimaryKey(),
				getPrimaryChords(),
				getPrimaryLyrics(),
				null,
				null,
				getPrimaryTempo(),
				null,
				null,
				null,
				null,
				false);
			mActionMode = startSupportActionMode(new Editor(level, new Editor.Callback() {
				@Override
				public void onDone() {
					// On finish, the chord and lyric text from the page's views is saved as the
					// only changed fields, and the view reloads on the returned song id.
					mActionMode = null;
					endActionMode();
					update(getPlaylistId(),
						mDatabase.updateSong(getPrimarySongId(),
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							mPagerAdapter.getPrimaryPage().getChordsView().getText().toString(),
							mPagerAdapter.getPrimaryPage().getLyricsView().getText().toString(),
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null));
				}

				@Override
				public void setTool(int tool) {
					// CHORD_EDITOR makes only the chords editable and uses the chord keyboard
					// instead of the system one; TEXT_EDITOR makes only the lyrics editable and
					// hides the chord keyboard; other tools lock both views.
					ChordView chords = mPagerAdapter.getPrimaryPage().getChordsView();
					ChordView lyrics = mPagerAdapter.getPrimaryPage().getLyricsView();
					switch (tool) {
						case Editor.CHORD_EDITOR:
							lyrics.setEditable(false);
							chords.setShowDefaultKeyboardOnFocus(false);
							chords.setEditable(true);
							mChordKeyboard.show(chords);
							// Redrawing with the views' current text keeps unsaved edits while
							// switching tools.
							mPagerAdapter.getPrimaryPage().display(
								getPrimarySongTitle(),
								getPrimaryComposerLastName(),
								getPrimaryComposerFirstName(),
								getPrimaryStyle(),
								getPrimaryKey(),
								chords.getText().toString(),
								lyrics.getText().toString(),
								null,
								null,
								getPrimaryTempo(),
								null,
								null,
								null,
								null,
								false);
							break;
						case Editor.TEXT_EDITOR:
							chords.setEditable(false);
							lyrics.setEditable(true);
							mChordKeyboard.hide(lyrics);
							mPagerAdapter.getPrimaryPage().display(
								getPrimarySongTitle(),
								getPrimaryComposerLastName(),
								getPrimaryComposerFirstName(),
								getPrimaryStyle(),
								getPrimaryKey(),
								chords.getText().toString(),
								lyrics.getText().toString(),
								null,
								null,
								getPrimaryTempo(),
								null,
								null,
								null,
								null,
								false);
							break;
						case Editor.INFO_EDITOR:
							lyrics.setEditable(false);
							chords.setEditable(false);
							mChordKeyboard.hide();
							// The edited text is written to the database before EditInfo opens, so
							// the reload after EditInfo returns shows it.
							mDatabase.updateSong(getPrimarySongId(),
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								chords.getText().toString(),
								lyrics.getText().toString(),
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null,
								null);
							// Text songs pass no thumbnail, rotation 0 and contrast 0.
							editInfo(
								false,
								getPlaylistId(),
								getPrimarySongId(),
								getPrimarySongTitle(),
								getPrimaryComposerLastName(),
								getPrimaryComposerFirstName(),
								getPrimaryStyle(),
								getPrimaryKey(),
								null,
								0,
								0,
								getPrimarySongComment());
							break;
						default:
							chords.setEditable(false);
							lyrics.setEditable(false);
							mChordKeyboard.hide();
					}
				}

				@Override
				public void clear() {
					// Nothing to clear in the editor
				}
			}));
		}
	}

	/**
	 * Starts drawing over the page with the pencil tool. On finish, a non-null bitmap from the
	 * annotation view is saved to the song and the view reloads; a null bitmap saves nothing.
	 */
	private void annotatorActionMode() {
		prepareActionMode();
		mActionMode = startSupportActionMode(new Annotator(PaintView.PENCIL_TOOL, new Annotator.Callback() {
			@Override
			public void onDone() {
				mActionMode = null;
				endActionMode();
				Bitmap annotation = mPagerAdapter.getPrimaryPage().getAnnotationView().getBitmap();
				if (annotation != null) {
					update(getPlaylistId(),
						mDatabase.updateSong(getPrimarySongId(),
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							annotation,
							null,
							null,
							null,
							null,
							null,
							null,
							null));
				}
			}

			@Override
			public void setTool(int tool) {
				// Tool switches and clearing go straight to the primary page's annotation view.
				mPagerAdapter.getPrimaryPage().getAnnotationView().tool(tool);
			}

			@Override
			public void clear() {
				mPagerAdapter.getPrimaryPage().getAnnotationView().clear();
			}
		}));
	}

	/**
	 * Packs the fields into extras for EditInfo, and the REQUEST_EDIT_INFO branch reads the same
	 * keys back; edit set to true applies the changes to the whole list.
	 */
	private void editInfo(boolean edit, long list, long song, String title, String composerLast, String composerFirst, String style, String key, Bitmap thumbnail, int rotation, float contrast, String comment) {
		Intent i = new Intent(this, EditInfo.class);
		i.putExtra("edit_list", edit);
		i.putExtra("list_id", list);
		i.putExtra("song_id", song);
		i.putExtra("song_title", title);
		i.putExtra("composer_last", composerLast);
		i.putExtra("composer_first", composerFirst);
		i.putExtra("style", style);
		i.putExtra("key", key);
		i.putExtra("song_comment", comment);
		i.putExtra("thumbnail", thumbnail);
		i.putExtra("rotation", rotation);
		i.putExtra("contrast", contrast);
		startActivityForResult(i, REQUEST_EDIT_INFO);
	}

	private long getPlaylistId() {
		// The current list id is read from the cursor row rather than kept in a field, so it
		// follows whatever cursor is loaded.
		return mDatabase.getPlaylistId(mListCursor);
	}

	private String getPlaylistTitle() {
		return mDatabase.getPlaylistTitle(getPlaylistId());
	}

	/**
	 * The getPrimary accessors prefer the visible page's values and fall back to the cursor row
	 * before the pager has chosen a primary page.
	 */
	private long getPrimarySongId() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getSongId();
		}
		return mDatabase.getSongId(mListCursor);
	}

	private String getPrimarySongTitle() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getSongTitle();
		}
		return mDatabase.getSongTitle(mListCursor);
	}

	private String getPrimaryComposerLastName() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getComposerLastName();
		}
		return mDatabase.getComposerLastName(mListCursor);
	}

	private String getPrimaryComposerFirstName() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getComposerFirstName();
		}
		return mDatabase.getComposerFirstName(mListCursor);
	}

	private String getPrimaryStyle() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getStyle();
		}
		return mDatabase.getStyle(mListCursor);
	}

	private String getPrimarySongComment() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getSongComment();
		}
		return mDatabase.getSongComment(mListCursor);
	}

	private String getPrimaryKey() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getKey();
		}
		return mDatabase.getKey(mListCursor);
	}

	private String getPrimaryChords() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getChords();
		}
		return mDatabase.getChords(mListCursor);
	}

	private String getPrimaryLyrics() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getLyrics();
		}
		return mDatabase.getLyrics(mListCursor);
	}

	private Bitmap getPrimaryBlob(int w, int h, int r, float c) {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getBlob(w, h, r, c);
		}
		return mDatabase.getBlob(mListCursor, w, h, r, c);
	}

	private int getPrimaryBlobRotation() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getBlobRotation();
		}
		return mDatabase.getBlobRotation(mListCursor);
	}

	private int getPrimaryTempo() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getTempo();
		}
		return mDatabase.getTempo(mListCursor);
	}

	private int getPrimaryTranspose() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getTranspose();
		}
		return mDatabase.getTranspose(mListCursor);
	}

	private float getPrimaryContrast() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			return mPagerAdapter.getPrimaryPage().getContrast();
		}
		return mDatabase.getContrast(mListCursor);
	}

	private void primaryTranslate(float x, float y) {
		// The gesture and scroll helpers forward to the visible page and do nothing when there is
		// none.
		if (mPagerAdapter.getPrimaryPage() != null) {
			mPagerAdapter.getPrimaryPage().translate(x, y);
		}
	}

	private void primaryScale(float s, float x, float y) {
		if (mPagerAdapter.getPrimaryPage() != null) {
			mPagerAdapter.getPrimaryPage().scale(s, x, y);
		}
	}

	private void primaryScaleText(float s) {
		if (mPagerAdapter.getPrimaryPage() != null) {
			mPagerAdapter.getPrimaryPage().scaleText(s);
		}
	}

	private void primaryEndScaleTranslate() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			mPagerAdapter.getPrimaryPage().endScaleTranslate();
		}
	}

	private void primaryResetScaleTranslate() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			mPagerAdapter.getPrimaryPage().resetScaleTranslate();
		}
	}

	private void primaryResetFontScale() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			mPagerAdapter.getPrimaryPage().resetFontScale();
		}
	}

	private void primarySetScrollingEnabled(boolean enabled) {
		if (mPagerAdapter.getPrimaryPage() != null) {
			mPagerAdapter.getPrimaryPage().setScrollingEnabled(enabled);
		}
	}

	private void primaryScrollUp() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			mPagerAdapter.getPrimaryPage().scrollUp();
		}
	}

	private void primaryScrollDown() {
		if (mPagerAdapter.getPrimaryPage() != null) {
			mPagerAdapter.getPrimaryPage().scrollDown();
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
		implements View.OnTouchListener {

		/**
		 * X position of the last touch the foreground view received, compared in onTap with the
		 * tap's own position.
		 */
		private int mOnTargetX = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mOnTargetX = Math.round(event.getX());
			return false; // Allow event to pass through
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			return onTap(event, false);
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			return onTap(event, true);
		}

		/**
		 * Taps are ignored while search results are open. With the bar showing, a tap within 5
		 * pixels of the recorded X only hides the bar. Otherwise the left and right fifths below
		 * the action bar turn pages, or jump songs on a double tap, and any other tap shows the
		 * bar.
		 */
		boolean onTap(MotionEvent event, boolean doubleTap) {
			if (mSearchList.isEnabled()) {
				return false;
			}
			// Example: on a screen 1000 pixels wide the edge is 200, so x below 200 goes back and
			// x above 800 goes forward.
			final int edge = mBackground.getWidth() / 5;
			if ((mActionBar.isShowing() && 5 > Math.abs(mOnTargetX - event.getX()))) {
				hideOptionsMenu();
				// Consume event, do not change pages if the options where hidden/displayed
			} else if (event.getX() < edge && event.getY() > mActionBar.getHeight()) {
				if (doubleTap) {
					previousSong();
				} else {
					previous();
				}
			} else if (event.getX() > mBackground.getWidth() - edge && event.getY() > mActionBar.getHeight()) {
				if (doubleTap) {
					nextSong();
				} else {
					next();
				}
			} else {
				tempShowOptionsMenu();
			}
			return true; // Consume touch event
		}
	}


	/**
	 * Two-finger pan and zoom. The detector callbacks scale around the moving focus point;
	 * onTouchEvent locks paging and scrolling during the gesture, pans by the finger midpoint, and
	 * resets the view on a second two-finger touch within the double-tap timeout.
	 */
	private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
		private long mTime = 0;

		/**
		 * A midpoint of 0 means no pan has started, so ACTION_MOVE waits until a pointer-down has
		 * set it.
		 */
		private float mFocusX = 0, mFocusY = 0, mPosX = 0, mPosY = 0;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mFocusX = detector.getFocusX();
			mFocusY = detector.getFocusY();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Get focus point from previous step
			float oldX = mFocusX;
			float oldY = mFocusY;
			mFocusX = detector.getFocusX();
			mFocusY = detector.getFocusY();
			// Example: a focus moving from (100, 200) to (110, 195) pans by (10, -5), then scales
			// by the detector's factor around the new focus.
			float scaleFactor = detector.getScaleFactor();
			// Translate the content
			primaryTranslate(mFocusX - oldX, mFocusY - oldY);
			// Scale the content
			primaryScale(scaleFactor, mFocusX, mFocusY);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mFocusX = 0;
			mFocusY = 0;
		}

		public boolean onTouchEvent(MotionEvent event) {
			if (2 == event.getPointerCount()) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_POINTER_DOWN:
						mPager.setPagingEnabled(false);
						primarySetScrollingEnabled(false);
						// Set the previous post for translate to start from the mid point of the two fingers
						mPosX = (event.getX(0) + event.getX(1)) / 2;
						mPosY = (event.getY(0) + event.getY(1)) / 2;
						// Double tap to reset translate and scale
						if ((0 != mTime) &&
							(event.getEventTime() <= (mTime + TIMEOUT))) {
							primaryResetScaleTranslate();
							mTime = 0;
						} else {
							mTime = event.getEventTime();
						}
						break;
					case MotionEvent.ACTION_POINTER_UP:
						mPager.setPagingEnabled(true);
						primarySetScrollingEnabled(true);
						// Clean up scale factor
						primaryEndScaleTranslate();
						// Clear the translate position
						mPosX = 0;
						mPosY = 0;
						break;
					case MotionEvent.ACTION_MOVE:
						// Panning only runs once a pointer-down has set the midpoint; fingers at x
						// 100 and 300 give a midpoint of 200.
						if ((mPosX != 0) && (mPosY != 0)) {
							float oldX = mPosX;
							float oldY = mPosY;
							mPosX = (event.getX(0) + event.getX(1)) / 2;
							mPosY = (event.getY(0) + event.getY(1)) / 2;
							// Translate the content
							primaryTranslate(mPosX - oldX, mPosY - oldY);
						}
						break;
					default:
						return false;
				}
				return true;
			}
			return false;
		}
	}


	/**
	 * Three-finger text sizing: the detector's factor scales the page's text, paging and scrolling
	 * are locked from scale start until a finger lifts, and a second three-finger touch within the
	 * double-tap timeout resets the font scale.
	 */
	private class FontSizeGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
		private long mTime = 0;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mPager.setPagingEnabled(false);
			primarySetScrollingEnabled(false);
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			primaryScaleText(scaleFactor);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) { }

		public boolean onTouchEvent(MotionEvent event) {
			if (3 == event.getPointerCount()) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_POINTER_DOWN:
						// Double tap to reset font size
						if ((0 != mTime) &&
							(event.getEventTime() <= (mTime + TIMEOUT))) {
							primaryResetFontScale();
							mTime = 0;
						} else {
							mTime = event.getEventTime();
						}
						break;
					case MotionEvent.ACTION_POINTER_UP:
						mPager.setPagingEnabled(true);
						primarySetScrollingEnabled(true);
						// Clean up scale factor
						primaryEndScaleTranslate();
						break;
					default:
						return false;
				}
				return true;
			}
			return false;
		}
	}
}
