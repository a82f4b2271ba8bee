/*
 * Imports one or more URIs from the launching intent into the song database and reports the new
 * song's ids back to the caller. onCreate collects the URIs from the intent data or clip data and
 * passes them to asyncImport. asyncImport runs an AsyncTask that shows a progress dialog, routes
 * each URI by scheme and file extension to a parser that adds it to the database, and shows parser
 * messages in the dialog. When the task finishes it sets the activity result. The dialog field is
 * shared by the task and the activity, and both onPostExecute and onDestroy release it through
 * dismissProgress.
 */
package com.calrania.fakebook.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.parsers.AbcParser;
import com.calrania.fakebook.android.parsers.ChordProParser;
import com.calrania.fakebook.android.parsers.FakebookParser;
import com.calrania.fakebook.android.parsers.ImageParser;
import com.calrania.fakebook.android.parsers.IrealbParser;
import com.calrania.fakebook.android.parsers.IrealbookParser;
import com.calrania.fakebook.android.parsers.OnSongParser;
import com.calrania.fakebook.android.parsers.Parser;
import com.calrania.fakebook.android.parsers.PdfParser;
import com.calrania.fakebook.android.parsers.PdfbScriptParser;
import com.calrania.fakebook.android.utils.Image;
import com.calrania.fakebook.android.utils.Pair;
import com.calrania.fakebook.android.utils.SimpleFile;

import java.util.ArrayList;
import java.util.List;

public class Importer extends AppCompatActivity {

    /**
     * Extra keys of the result intent, filled in only after a successful import.
     */
    public static final String SONG_ID = "song_id";
    public static final String LIST_ID = "list_id";
    public static final String EDIT_INFO = "edit_info";

    /**
     * URIs with these four schemes are opened as files through SimpleFile and matched to a parser
     * by file extension.
     */
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";

    /**
     * Holds the dialog from onPreExecute until dismissProgress sets it back to null.
     */
    private ProgressDialog mProgress = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final Uri data = intent.getData();
        // A single data URI takes precedence; clip data, which can hold several URIs, is only read
        // when there is none and the SDK is at least KitKat. With neither, it finishes at once.
        if (data != null) {
            List<Uri> uris = new ArrayList<Uri>(1);
            uris.add(data);
            asyncImport(uris);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    List<Uri> uris = new ArrayList<Uri>(clipData.getItemCount());
                    for (int i = 0; i < clipData.getItemCount(); ++i) {
                        uris.add(clipData.getItemAt(i).getUri());
                    }
                    asyncImport(uris);
                    return;
                }
            }
            // No result is set on this path, so the caller receives the activity default,
            // RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }

    private void asyncImport(final List<Uri> uris) {
        final Database database = Database.getInstance(this);
        final WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Falls back to the default image size when no window manager is available. The size is
        // passed to the image, PDF and script parsers.
        final int width = windowManager != null ? windowManager.getDefaultDisplay().getWidth() : Image.DEFAULT_WIDTH;
        final int height = windowManager != null ? windowManager.getDefaultDisplay().getHeight() : Image.DEFAULT_HEIGHT;
        // The task's fields are overwritten for each URI in turn, so the result code it reports is
        // the one set for the last URI in the list.
        new AsyncTask<Void, String, Void>() {

            private Pair mPair = null;
            private boolean mHasMetaInfo = false;
            private int mResultCode = RESULT_OK;

            // Lets the PDF and script parsers report progress from the background thread;
            // publishProgress delivers each message to onProgressUpdate on the UI thread.
            private final Parser.ParserProgress mParserProgress = new Parser.ParserProgress() {
                @Override
                public void progress(String message) {
                    publishProgress(message);
                }
            };

            @Override
            protected void onPreExecute() {
                // Indeterminate and not cancelable, so the dialog stays until dismissProgress
                // runs.
                mProgress = ProgressDialog.show(Importer.this, "Fakebook Import - please wait...", "New song", true, false);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                for (Uri uri : uris) {
                    // A clip item holding only text has no URI; it and a URI without a scheme
                    // match no parser.
                    String scheme = (null != uri && null != uri.getScheme()) ? uri.getScheme() : "";
                    System.gc();
                    Parser parser = null;
                    if (scheme.equals(SCHEME_HTTP) || scheme.equals(SCHEME_HTTPS)
                            || scheme.equals(SCHEME_FILE) || scheme.equals(SCHEME_CONTENT)) {
                        SimpleFile file = new SimpleFile(Importer.this, uri);
                        final String ext = file.getExt();
                        // The first extension test that accepts ext picks the parser, so if two
                        // parsers accept the same extension, the order of these checks decides
                        // which one is used.
                        if (AbcParser.isFileext(ext)) {
                            parser = new AbcParser();
                        } else if (ChordProParser.isFileext(ext)) {
                            parser = new ChordProParser();
                        } else if (OnSongParser.isFileext(ext)) {
                            parser = new OnSongParser();
                        } else if (FakebookParser.isFileext(ext)) {
                            parser = new FakebookParser();
                        } else if (IrealbParser.isFileext(ext)) {
                            parser = new IrealbParser();
                        } else if (IrealbookParser.isFileext(ext)) {
                            parser = new IrealbookParser();
                        } else if (ImageParser.isFileext(ext)) {
                            // The image parser is the only one given the extension itself, along
                            // with the display size.
                            parser = new ImageParser(ext, width, height);
                        } else if (PdfParser.isFileext(ext)) {
                            parser = new PdfParser(mParserProgress, width, height);
                        } else if (PdfbScriptParser.isFileext(ext)) {
                            parser = new PdfbScriptParser(mParserProgress, width, height);
                        }
                        // An unrecognised extension leaves parser null, which is reported below as
                        // an unsupported format.
                        if (parser != null) {
                            mPair = parser.add(file, database);
                        }
                        file.close();
                    } else if (scheme.equals(IrealbParser.scheme())) {
                        parser = new IrealbParser();
                        mPair = parser.add(uri.getSchemeSpecificPart(), database);
                    } else if (scheme.equals(IrealbookParser.scheme())) {
                        parser = new IrealbookParser();
                        mPair = parser.add(uri.getSchemeSpecificPart(), database);
                    }
                    // Success needs a parser and a non-null pair from its add call; a parser whose
                    // add returned null reports its own lastError instead.
                    if (mPair != null && parser != null) {
                        mHasMetaInfo = parser.hasMetaInfo();
                        mResultCode = RESULT_OK;
                    } else if (parser != null) {
                        publishProgress("Import failed: " + parser.lastError());
                        // The pause keeps the failure message readable for three seconds before
                        // the next URI or finish; it runs on the worker thread, so the UI stays
                        // responsive.
                        SystemClock.sleep(3000L);
                        mResultCode = RESULT_CANCELED;
                    } else {
                        publishProgress("Import failed: Format not supported");
                        SystemClock.sleep(3000L);
                        mResultCode = RESULT_CANCELED;
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // Updates can still arrive after dismissProgress has nulled the dialog, so the
                // null check is needed here.
                if (mProgress != null) {
                    // Only the first published value is shown.
                    if (values != null && values[0] != null) {
                        mProgress.setMessage(values[0]);
                    }
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                final Intent resultIntent = new Intent();
                // The extras are added only for a successful result; otherwise the caller gets an
                // intent with no extras.
                if (Activity.RESULT_OK == mResultCode && mPair != null) {
                    resultIntent.putExtra(Importer.SONG_ID, mPair.songId());
                    resultIntent.putExtra(Importer.LIST_ID, mPair.playlistId());
                    // EDIT_INFO is true only for a single-URI import whose parser reported no meta
                    // info. For example, importing two files gives false, whatever the parsers
                    // report.
                    resultIntent.putExtra(Importer.EDIT_INFO, (1 == uris.size() && !mHasMetaInfo));
                }
                // The result is set on failure as well, with the cancelled code and the empty
                // intent.
                Importer.this.setResult(mResultCode, resultIntent);
                Importer.this.dismissProgress();
                Importer.this.finish();
            }
        }.execute();
    }

    private void dismissProgress() {
        // Any exception from dismiss is ignored. The finally block nulls the field, so a second
        // call, such as onDestroy after onPostExecute, does nothing.
        try {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
        } catch (Exception e) {
        } finally {
            mProgress = null;
        }
    }

}
