package com.calrania.fakebook.android;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.calrania.fakebook.android.database.Database;

import java.io.File;
import java.io.IOException;

/**
 * Backup agent that saves the settings preferences and the database file under separate helper
 * keys.
 */
public class Backup extends BackupAgentHelper {

	private static final String PREFS_BACKUP_KEY = "prefs";
	private static final String FILES_BACKUP_KEY = "files";

	/**
	 * The keys name the stored data sets, so renaming one stops a restore from finding data saved
	 * under the old key.
	 */
	@Override
	public void onCreate() {
		String prefs = Settings.getFileName(this);
		addHelper(PREFS_BACKUP_KEY, new SharedPreferencesBackupHelper(this, prefs));
		// FileBackupHelper names files relative to the files folder, beside which the databases lie.
		String files = "../databases/" + new File(Database.getFileName(this)).getName();
		addHelper(FILES_BACKUP_KEY, new FileBackupHelper(this, files));
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		// Hold the lock while the FileBackupHelper performs backup
		synchronized(Database.class){
			super.onBackup(oldState, data, newState);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		// Hold the lock while the FileBackupHelper restores the file
		synchronized(Database.class){
			super.onRestore(data, appVersionCode, newState);
		}
	}
}
