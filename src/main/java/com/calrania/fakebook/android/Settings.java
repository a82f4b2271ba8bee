/*
 * Shows the preference screen and runs the database actions it offers: sharing a backup, replacing
 * the database from a picked file, restoring the original one and removing it. Each action runs in
 * an AsyncTask with a progress dialog and then finishes the activity. Before finishing, it puts
 * DATABASE_REPLACED on the launching intent and returns that intent as the result, so the caller
 * can tell whether to reload its data. The destructive actions first ask for confirmation in an
 * alert dialog. A picked file comes back through onActivityResult before restore(Uri) runs.
 */
package com.calrania.fakebook.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.utils.SimpleFile;

public class Settings extends PreferenceActivity {
  /**
   * Extra on the returned intent; it is true only after the database content has been changed by a
   * restore or a removal.
   */
  public static final String DATABASE_REPLACED = "database_replaced";
  /**
   * Used for both the system picker and FileDialog, so onActivityResult handles either path the
   * same way.
   */
  private static final int REQUEST_REPLACE = 100;

  public static SharedPreferences getSharedPreferences(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Matches the name under which PreferenceManager stores the default shared preferences.
   */
  public static String getFileName(Context context) {
    return context.getPackageName() + "_preferences"; 
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    // Assume no changes
    setResult(RESULT_CANCELED, getIntent());

    // The keys looked up below must exist in this resource, or findPreference returns null.
    addPreferencesFromResource(R.layout.preferences);

    findPreference("perform_manual_backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference p) {
        backup();

        return true;
      }
    });

    findPreference("perform_manual_restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     @Override
     public boolean onPreferenceClick(Preference p) {
        // From KitKat on, the system picker is used; EXTRA_MIME_TYPES narrows the wildcard type to
        // binary and zip files. Older versions fall back to FileDialog filtered to "fbdb".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          // Storage access framework
          String[] mimeTypes = {"application/octet-stream","application/zip"};

          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
          intent.setType("*/*");
          intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

          startActivityForResult(intent, REQUEST_REPLACE);
        }
        else {
          // File dialog for older versions
          String[] formats = {"fbdb"};

          Intent intent = new Intent(Settings.this, FileDialog.class);
          intent.putExtra("format_filter", formats);

          startActivityForResult(intent, REQUEST_REPLACE);
        }

        return true;
      }
    });

    final Context context = this;

    // The positive button starts the restore; the negative button only closes the dialog.
    findPreference("restore_original_database").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference p) {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_restore_original_database_confirmation)
          .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {
              restore();
            }
          })
          .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {;}
          })
        .show();

        return true;
      }
    });

    findPreference("remove_database").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference p) {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_remove_database_confirmation)
          .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {
              remove();
            }
          })
          .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {;}
          })
        .show();

        return true;
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Covers only a successful pick; cancelling the picker changes nothing, and a pick with no
    // data URI is ignored.
    if(RESULT_OK == resultCode) {
      switch(requestCode) {
        case REQUEST_REPLACE: {
          final Uri data = intent.getData();

          if(data != null) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_restore_database_confirmation)
              .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                  restore(data);
                }
              })
              .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {;}
              })
            .show();
          }
        } break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Leaving without an action still reports RESULT_OK, with the flag false, so the caller need
    // not reload.
    getIntent().putExtra(DATABASE_REPLACED, false);

    setResult(RESULT_OK, getIntent());
    finish();
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
        getIntent().putExtra(DATABASE_REPLACED, false);

        setResult(RESULT_OK, getIntent());
        finish();
    }

    // Other menu items, and the home item after finish(), still go on to the default handling.
    return super.onMenuItemSelected(featureId, item);
  }

  /**
   * The temp file is created on the UI thread before the background work. It is filled there
   * through its output stream and closed before it is shared, so the receiving app reads a
   * complete file.
   */
  private void backup() {
    new AsyncTask<Void, String, Void>() {
      ProgressDialog mProgress;

      SimpleFile mTempFile;

      @Override
      protected void onPreExecute() {
        // UI

        mProgress = ProgressDialog.show(Settings.this, "Fakebook Backup", "Copying database");

        // Temp file

        mTempFile = new SimpleFile(Settings.this, "fakebook_backup", "fbdb");
      }

      @Override
      protected Void doInBackground(Void... nil) {
        Database.manualBackup(Settings.this, mTempFile.outputStream());

        return null;
      }

      @Override
      protected void onProgressUpdate(String... s) {
        mProgress.setMessage(s[0]);
      }

      @Override
      protected void onPostExecute(Void nil) {
        // Share the temp file as backup
  
        mTempFile.close();

        // The file goes out as a content URI from toProviderUri, not a file path.
        final Intent share = new Intent(Intent.ACTION_SEND).setType("application/zip")
          .putExtra(Intent.EXTRA_STREAM, mTempFile.toProviderUri(Settings.this))
          .putExtra(Intent.EXTRA_SUBJECT, mTempFile.getName())
          .putExtra(Intent.EXTRA_TITLE,  mTempFile.getName())
          .putExtra(Intent.EXTRA_TEXT,  "Fakebook backup\nhttp://www.example-publisher.example\n");

        startActivity(Intent.createChooser(share, "Send backup to..."));

        // UI

        mProgress.dismiss();

        // A backup leaves the database unchanged, so the flag is false.
        getIntent().putExtra(DATABASE_REPLACED, false);

        setResult(RESULT_OK, getIntent());
        finish();
      }
    }.execute();
  }

   /**
    * Replaces the database with the picked file. Only a file whose extension is "fbdb" is
    * accepted; anything else ends with RESULT_CANCELED and the database untouched.
    */
   private void restore(final Uri uri) {
    new AsyncTask<Void, String, Void>() {
      private ProgressDialog mProgress;

      private SimpleFile mTempFile;

      private int mResultCode = RESULT_OK;

      @Override
      protected void onPreExecute() {
        // UI

        mProgress = ProgressDialog.show(Settings.this, "Fakebook Backup", "Restoring database");

        mTempFile = new SimpleFile(Settings.this, uri);
      }

      @Override
      protected Void doInBackground(Void... nil) {
        // A temp file that is null, or one with any other extension, skips Database.replace.
        if(mTempFile == null
        || !mTempFile.getExt().equals("fbdb")) mResultCode = RESULT_CANCELED;
        else try {
          Database.replace(Settings.this, mTempFile.inputStream());
        }
        catch(Exception e) {
          // The message reaches the dialog and a toast through onProgressUpdate on the UI thread;
          // the toast stays after onPostExecute dismisses the dialog.
          publishProgress("Database replace failed: " + e.getMessage());

          mResultCode = RESULT_CANCELED;
        }

        return null;
      }

      @Override
      protected void onProgressUpdate(String... s) {
        // Guards against a missing dialog or a null message before both are shown.
        if(mProgress != null && s != null && s[0] != null) {
          mProgress.setMessage(s[0]);
          Toast.makeText(Settings.this, s[0], Toast.LENGTH_LONG).show();
        }
      }

      @Override
      protected void onPostExecute(Void nil) {
        // Closed before the result is set, on success and on failure alike.
        if(mTempFile != null) mTempFile.close();

        // UI

        if(RESULT_OK == mResultCode) getIntent().putExtra(DATABASE_REPLACED, true);

        // When the restore fails, the flag is not set here, and RESULT_CANCELED is returned
        // instead.
        setResult(mResultCode, getIntent());
        mProgress.dismiss();
        finish();
      }
    }.execute();
  }

  /**
   * Restores the original database and always reports it as replaced, because doInBackground
   * records no failure.
   */
  private void restore() {
    new AsyncTask<Void, String, Void>() {
      ProgressDialog mProgress;

      @Override
      protected void onPreExecute() {
        // UI

        mProgress = ProgressDialog.show(Settings.this, "Fakebook Backup", "Restoring original database");
      }

      @Override
      protected Void doInBackground(Void... nil) {
        Database.restore(Settings.this);

        return null;
      }

      @Override
      protected void onProgressUpdate(String... s) {
        mProgress.setMessage(s[0]);
      }

      @Override
      protected void onPostExecute(Void nil) {
        // UI

        mProgress.dismiss();

        // The data has changed, so the caller is told to reload.
        getIntent().putExtra(DATABASE_REPLACED, true);

        setResult(RESULT_OK, getIntent());
        finish();
      }
    }.execute();
  }

  /**
   * Removes the database through Database.remove and, like restore(), always reports the database
   * as replaced once the task ends.
   */
  private void remove() {
    new AsyncTask<Void, String, Void>() {
      ProgressDialog mProgress;

      @Override
      protected void onPreExecute() {
        // UI

        mProgress = ProgressDialog.show(Settings.this, "Fakebook", "Removing database");
      }

      @Override
      protected Void doInBackground(Void... nil) {
        Database.remove(Settings.this);

        return null;
      }

      @Override
      protected void onProgressUpdate(String... s) {
        mProgress.setMessage(s[0]);
      }

      @Override
      protected void onPostExecute(Void nil) {
        // UI

        mProgress.dismiss();

        getIntent().putExtra(DATABASE_REPLACED, true);

        setResult(RESULT_OK, getIntent());
        finish();
      }
    }.execute();
  }
}
