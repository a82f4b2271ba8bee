/*
 * onCreate reads the extension filter, presets a cancelled result and shows external storage.
 * showFolder refills mFiles and the adapter's names in step, so a clicked position indexes
 * straight into mFiles. Clicking a folder reruns showFolder on it; clicking a file sets the OK
 * result and finishes the activity.
 */
package com.calrania.fakebook.android;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File chooser for Android versions without the system picker. Lists the folders and the files
 * whose extension is one of the "format_filter" extra, starting on external storage; a folder is
 * opened, a file is returned as the result's data. Back returns RESULT_CANCELED.
 */
public class FileDialog extends ListActivity {

	/**
	 * Intent extra key for a String array of extensions given without the dot; accepted compares
	 * them case-insensitively.
	 */
	public static final String FORMAT_FILTER = "format_filter";

	private String[] mFormatFilter;
	private final List<File> mFiles = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFormatFilter = getIntent().getStringArrayExtra(FORMAT_FILTER);
		// Preset so that any exit before a file is picked reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		showFolder(Environment.getExternalStorageDirectory());
	}

	private void showFolder(File folder) {
		setTitle(folder.getAbsolutePath());
		mFiles.clear();
		List<String> names = new ArrayList<>();
		// Only a root folder has no parent, so it alone gets no ".." row; that row stays at
		// position 0 whenever it exists.
		if (folder.getParentFile() != null) {
			mFiles.add(folder.getParentFile());
			names.add("..");
		}
		File[] files = folder.listFiles();
		// listFiles returns null for a folder that cannot be read; the list then holds only the
		// ".." row.
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory() || accepted(file.getName())) {
					mFiles.add(file);
					names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	/**
	 * Without a filter every file is shown.
	 */
	private boolean accepted(String name) {
		if (mFormatFilter == null) {
			return true;
		}
		for (String ext : mFormatFilter) {
			// For example, the filter "pdf" accepts "Song.PDF" but rejects "pdfnotes" and
			// "a.pdf.txt".
			if (name.toLowerCase().endsWith("." + ext.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		File file = mFiles.get(position);
		if (file.isDirectory()) {
			showFolder(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}
}
