/*
 * Exercises the settings screen as the main screen opens it, the backup agent's helpers and the
 * file chooser dialog. open clicks the settings item on the main screen and builds Settings from
 * the intent that click started. click calls a preference's listener directly, confirm presses the
 * positive button of the latest dialog, and finish waits for the screen to end and then delivers
 * its result to the main screen. Actions that replace the database are expected to set
 * DATABASE_REPLACED in the result. The tests check that together with what the main screen shows
 * afterwards.
 */
package com.calrania.fakebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.widget.ListView;

import com.calrania.fakebook.android.database.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipInputStream;

import static com.calrania.fakebook.android.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen's database actions, the system's backup agent and the file dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Database mDatabase = Database.getInstance(context());

	private Settings open(Fakebook fakebook) {
		shadowOf(fakebook).clickMenuItem(R.id.settings);
		// Built from the intent the click recorded, so Settings gets exactly what the main screen
		// sent.
		return Robolectric.buildActivity(Settings.class, shadowOf(fakebook).getNextStartedActivityForResult().intent).setup().get();
	}

	@SuppressWarnings("deprecation")
	private void click(Settings settings, String key) {
		Preference preference = settings.findPreference(key);
		// The listener is called directly instead of through a click on the preference's list row.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Settling runs the work that the button started on the main looper.
		settle();
	}

	/**
	 * Hands the settings screen's result back to the main screen.
	 */
	private void finish(Fakebook fakebook, Settings settings) {
		// Waits in real time, since the action may finish the screen only after background work.
		waitUntil(settings::isFinishing);
		// Delivered against an explicit Settings intent, so the main screen's handling of that
		// screen's result runs.
		shadowOf(fakebook).receiveResult(new Intent(fakebook, Settings.class), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		settle();
	}

	@Test
	public void backupIsSharedAndRestoredFromAnFbdbFile() throws Exception {
		// The song that the backup must carry and the restore must bring back.
		long song = addSong("Kept", null, null, null, null, 0, "C", null);
		Fakebook fakebook = startFakebook(new Intent(Intent.ACTION_MAIN)).get();
		Settings settings = open(fakebook);
		click(settings, "perform_manual_backup");
		// Lets the backup complete; the screen finishes after starting the chooser.
		waitUntil(settings::isFinishing);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		// The chooser wraps the share intent, which carries the backup file as EXTRA_STREAM.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The path the restore step later picks, under this app's external files folder.
		File backup = new File(Environment.getExternalStorageDirectory(), "Android/data/com.calrania.fakebook.android/files/fakebook_backup.fbdb");
		try (ZipInputStream zip = new ZipInputStream(settings.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM)))) {
			// The backup is read as a zip whose first entry is named fakebook.
			assertEquals("fakebook", zip.getNextEntry().getName());
		}
		// The default is true, so only an explicit false passes: a backup does not replace the
		// database.
		assertFalse(shadowOf(settings).getResultIntent().getBooleanExtra(Settings.DATABASE_REPLACED, true));

		// Deleted, so that only the restore can bring the song back.
		mDatabase.deleteSong(song);
		settings = open(fakebook);
		click(settings, "perform_manual_restore");
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The picker answers with the backup file made above.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
		confirm();
		finish(fakebook, settings);
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra(Settings.DATABASE_REPLACED, false));
		// The restored song is back on the main screen's page.
		assertEquals("Kept", page(fakebook).getSongTitle());
	}

	@Test
	public void aFileThatIsNoFbdbIsNotRestored() throws Exception {
		addSong("Kept", null, null, null, null, 0, "C", null);
		Fakebook fakebook = startFakebook(new Intent(Intent.ACTION_MAIN)).get();
		// A wrong extension and an fbdb holding plain text must both leave the database as it was.
		for (String name : new String[] {"other.zip", "broken.fbdb"}) {
			Settings settings = open(fakebook);
			click(settings, "perform_manual_restore");
			Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
			// write returns a Uri here, passed as the picker's data.
			shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(write(name, "not a backup")));
			confirm();
			waitUntil(settings::isFinishing);
			assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
			// Exactly the one song added at the start remains.
			assertEquals(1, mDatabase.getSongCursor().getCount());
		}
	}

	@Test
	public void originalAndEmptyDatabasesReplaceTheSongs() {
		addSong("Gone", null, null, null, null, 0, "C", null);
		Fakebook fakebook = startFakebook(new Intent(Intent.ACTION_MAIN)).get();
		for (String key : new String[] {"restore_original_database", "remove_database"}) {
			// A playlist is added before each action, so that its removal can be seen as well.
			mDatabase.addPlaylist("List", null, null);
			Settings settings = open(fakebook);
			click(settings, key);
			confirm();
			finish(fakebook, settings);
			assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra(Settings.DATABASE_REPLACED, false));
			assertEquals(0, mDatabase.getSongCursor().getCount());
			// A single navigation item remains once the added playlist is gone.
			assertEquals(1, fakebook.getSupportActionBar().getNavigationItemCount());
		}
	}

	@Test
	public void backupAgentBacksUpTheSettingsAndTheDatabaseFile() {
		Backup backup = Robolectric.buildBackupAgent(Backup.class).create().get();
		// The agent's helpers are read from framework fields through reflection, keyed by the
		// names the agent gave them.
		Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(backup, "mDispatcher"), "mHelpers");
		FileBackupHelper files = (FileBackupHelper) helpers.get("files");
		String[] names = ReflectionHelpers.getField(files, "mFiles");
		File folder = ReflectionHelpers.getField(files, "mFilesDir");
		// The file helper's first file, resolved against its folder, must be the database file.
		// Both paths are normalized, so relative steps cannot break the comparison.
		assertEquals(new File(Database.getFileName(context())).getAbsoluteFile().toPath().normalize(),
			new File(folder, names[0]).toPath().normalize());
		String[] prefs = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
		// Writing a preference creates the file, so the check below shows that the backed-up group
		// is the file the settings use.
		Settings.getSharedPreferences(context()).edit().putBoolean("full_screen", false).commit();
		assertTrue(new File(context().getDataDir(), "shared_prefs/" + prefs[0] + ".xml").exists());
	}

	@Test
	public void fileDialogListsFoldersAndFilteredFilesAndReturnsTheChosenFile() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "songs").mkdirs();
		for (String name : new String[] {"a.fbdb", "b.txt", "songs/c.FBDB"}) {
			// An fbdb at the root, a txt the filter must hide, and an fbdb in a subfolder whose
			// extension is upper case.
			new FileOutputStream(new File(root, name)).close();
		}
		// Only files ending in the extensions given in format_filter should be listed.
		Intent intent = new Intent(context(), FileDialog.class).putExtra("format_filter", new String[] {"fbdb"});
		ActivityController<FileDialog> controller = Robolectric.buildActivity(FileDialog.class, intent).setup();
		ListView list = controller.get().getListView();
		assertTrue(names(list).contains("a.fbdb"));
		assertFalse(names(list).contains("b.txt"));
		// Folders are listed with a trailing slash, and clicking one opens it.
		shadowOf(list).performItemClick(names(list).indexOf("songs/"));
		// Inside, ".." leads back up, and the filter also matches the upper-case extension.
		assertEquals(java.util.List.of("..", "c.FBDB"), names(list));
		// Clicking a file finishes the dialog with that file's Uri.
		shadowOf(list).performItemClick(1);
		ShadowActivity dialog = shadowOf(controller.get());
		assertEquals(Activity.RESULT_OK, dialog.getResultCode());
		assertEquals(Uri.fromFile(new File(root, "songs/c.FBDB")), dialog.getResultIntent().getData());
	}

	private static java.util.List<String> names(ListView list) {
		java.util.List<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each item's label, in list order, as the dialog's adapter presents it.
			names.add(list.getItemAtPosition(i).toString());
		}
		return names;
	}
}
