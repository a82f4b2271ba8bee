package com.calrania.fakebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.calrania.fakebook.android.database.Database;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: files made for them, running an activity until it finishes, and reading
 * songs back from the database.
 */
class Helper {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static File write(String name, byte[] content) throws IOException {
		File file = new File(context().getExternalFilesDir(null), name);
		try (FileOutputStream stream = new FileOutputStream(file)) {
			stream.write(content);
		}
		return file;
	}

	static Uri write(String name, String content) throws IOException {
		return Uri.fromFile(write(name, content.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Lets the main looper and the background tasks run until the condition holds.
	 */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs the activity that the intent starts until it finishes, and returns its shadow, which
	 * holds the result.
	 */
	static <T extends Activity> ShadowActivity run(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		waitUntil(controller.get()::isFinishing);
		return shadowOf(controller.get());
	}

	static ShadowActivity importFile(Uri uri) {
		return run(Importer.class, new Intent().setData(uri));
	}

	/**
	 * The song with that id, on its row.
	 */
	static Cursor song(long id) {
		return Database.getInstance(context()).getSingleSongCursor(id);
	}
}
