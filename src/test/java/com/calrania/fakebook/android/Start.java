/*
 * Launches the app as the launcher would and prints what its first screen shows. The package
 * manager gives the launch intent, and its component names the activity class. Robolectric builds
 * that activity through its whole setup, and the main looper is idled so that posted work has run
 * before anything is read. The printout gives the action bar state, the spinner entries, three
 * views' texts and the visible menu items.
 */
package com.calrania.fakebook.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric stands in for the host and launches the app the way the
 * launcher does, with the manifest's MAIN/LAUNCHER intent, lets the looper settle and prints what
 * the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage("com.calrania.fakebook.android");
		// The activity class is loaded by name, so the manifest's launcher activity decides what
		// starts and none is fixed here.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		ShadowLooper.idleMainLooper();

		System.out.println("Started " + launcher.getSimpleName());
		ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
		System.out.println("Action bar shown: " + actionBar.isShowing());
		Spinner lists = Helper.find(activity.getWindow().getDecorView(), Spinner.class);
		StringBuilder entries = new StringBuilder();
		// Testing lists for null in the loop condition means a screen without a spinner prints an
		// empty list instead of failing.
		for (int i = 0; lists != null && i < lists.getCount(); i++) {
			View entry = lists.getAdapter().getView(i, null, lists);
			// The text is read from android.R.id.text1, so an adapter whose entry layout lacks
			// that id fails here.
			entries.append(i == 0 ? "" : ", ").append(((TextView) entry.findViewById(android.R.id.text1)).getText());
		}
		System.out.println("List spinner: " + entries);
		for (int id : new int[] {R.id.title, R.id.composer, R.id.style}) {
			TextView view = activity.findViewById(id);
			// A view missing from the layout prints an empty value instead of failing.
			System.out.println(activity.getResources().getResourceEntryName(id) + ": " + (view == null ? "" : view.getText()));
		}
		Menu menu = shadowOf(activity).getOptionsMenu();
		StringBuilder items = new StringBuilder();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				items.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
			}
		}
		System.out.println("Menu: " + items);
	}
}
