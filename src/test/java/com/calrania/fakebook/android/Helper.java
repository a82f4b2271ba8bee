/*
 * Gives the Robolectric tests their shared steps: writing files to the app's external files
 * folder, driving an activity until it finishes, starting the main screen with its pages settled,
 * and looking up songs and views afterwards. Tests call write and then importFile or run. Those
 * build the activity, take it through setup and pump the main looper until the activity is
 * finishing, so the result can be read off its shadow. startFakebook clears the FileProvider cache
 * before building the main screen, and page and text read what settle has let the pages show.
 * Every database read goes through Database.getInstance on the application context.
 */
package com.calrania.fakebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.fragments.PageFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: files made for them, running an activity until it finishes, and reading
 * songs back from the database.
 */
class Helper {

	/**
	 * The Robolectric application, used as the context for storage folders, preferences and the
	 * database.
	 */
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static File write(String name, byte[] content) throws IOException {
		// The file goes in the app's external files folder, and FileOutputStream truncates an
		// existing file of that name, so a test may reuse a name.
		File file = new File(context().getExternalFilesDir(null), name);
		// Try-with-resources closes the stream before the file is returned, so whoever reads it
		// sees every byte.
		try (FileOutputStream stream = new FileOutputStream(file)) {
			stream.write(content);
		}
		return file;
	}

	static Uri write(String name, String content) throws IOException {
		// Encodes the text as UTF-8 and returns a file Uri, the form importFile takes.
		return Uri.fromFile(write(name, content.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Lets the main looper and the background tasks run until the condition holds.
	 */
	static void waitUntil(BooleanSupplier condition) {
		// The deadline is in real time, not looper time, so background threads get up to 30000 ms
		// to make the condition true. A condition that never holds ends in an AssertionError.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			// Each pass runs the tasks ready on the main looper, then sleeps 10 ms so other
			// threads can make progress before the condition is checked again.
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of ending the wait early.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs the activity that the intent starts until it finishes, and returns its shadow, which
	 * holds the result.
	 */
	static <T extends Activity> ShadowActivity run(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume, so it has begun its work
		// before the wait starts.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// The method reference is bound to this activity instance. An activity that never calls
		// finish therefore times out after 30 seconds.
		waitUntil(controller.get()::isFinishing);
		return shadowOf(controller.get());
	}

	static ShadowActivity importFile(Uri uri) {
		// The Uri travels as the intent's data, which is the only input the importer gets here.
		return run(Importer.class, new Intent().setData(uri));
	}

	/**
	 * Adds a song through the database as the app stores one, and returns its id.
	 */
	static long addSong(String title, String last, String first, String style, String key, long tempo, String chords, String lyrics) {
		Database database = Database.getInstance(context());
		// A fresh row from addSong is filled by updateSong, and its return value is handed back as
		// the song id. Every field not passed in is null.
		return database.updateSong(database.addSong(), title, last, first, null, style, key, null, (long) tempo, null,
			null, null, chords, lyrics, null, null, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Starts the main screen as the launcher does and lets its pages settle.
	 */
	static ActivityController<Fakebook> startFakebook(Intent intent) {
		// Cleared before building, so FileProvider resolves its roots against this test's storage
		// folder and not one cached by an earlier test.
		forgetFileProviderRoots();
		ActivityController<Fakebook> controller = Robolectric.buildActivity(Fakebook.class, intent).setup();
		settle();
		return controller;
	}

	/**
	 * FileProvider keeps the roots it found in a static cache, while each test has its own
	 * external storage folder.
	 */
	static void forgetFileProviderRoots() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	/**
	 * Runs what is due on the main looper, including the delayed page updates.
	 */
	static void settle() {
		// Half a second of looper time. A page update delayed by more than that would still be
		// pending when a test reads the screen.
		idle(500);
	}

	/**
	 * Lets that many milliseconds pass on the main looper's clock.
	 */
	static void idle(long millis) {
		// idleFor advances the looper's clock and runs every task due within it without real
		// waiting. It does not wait for other threads; waitUntil does that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The page on screen.
	 */
	static PageFragment page(Fakebook activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			// Several page fragments can be attached at once. The one whose user-visible hint is
			// set counts as on screen, and null comes back when none has it.
			if (fragment instanceof PageFragment && fragment.getUserVisibleHint()) {
				return (PageFragment) fragment;
			}
		}
		return null;
	}

	static String text(PageFragment page, int id) {
		// Throws if the page has no view yet or the id is not a TextView inside it.
		return ((TextView) page.getView().findViewById(id)).getText().toString();
	}

	/**
	 * A field of each song in the list, in the list's order.
	 */
	static <T> List<T> songs(long listId, BiFunction<Database, Cursor, T> field) {
		Database database = Database.getInstance(context());
		List<T> values = new ArrayList<>();
		Cursor cursor = database.getSongCursor(listId);
		// Walks the cursor from the first row to past the last and applies field to each row, so
		// the values keep the list's order. An empty list gives an empty result.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			values.add(field.apply(database, cursor));
		}
		// Closed here because the values have already been taken out of it, so field must not keep
		// the cursor.
		cursor.close();
		return values;
	}

	/**
	 * The song with that id, on its row.
	 */
	static Cursor song(long id) {
		// Tests read the returned row through the Database getters, for example
		// getSongTitle(song(id)).
		return Database.getInstance(context()).getSingleSongCursor(id);
	}

	/**
	 * The first view of that type in the tree.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		// Accepts every candidate, so the first view of the type in depth-first order wins.
		return find(view, type, found -> true);
	}

	/**
	 * The first view of that type in the tree that matches.
	 */
	static <T extends View> T find(View view, Class<T> type, Predicate<T> matches) {
		// The view itself is tested before its children, which makes the search pre-order
		// depth-first: a match higher up, or earlier among siblings, wins.
		if (type.isInstance(view) && matches.test(type.cast(view))) {
			return type.cast(view);
		}
		// For a view that is not a group the loop condition fails at once, so a leaf that missed
		// the check above returns null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, matches);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
