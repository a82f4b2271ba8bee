/*
 * An activity for browsing and editing the songs of one playlist, which returns the chosen list id
 * and song id to its caller when it finishes. The current list and song ids are taken, in order,
 * from a retained Pair, from the saved instance state, or from the launching intent's extras. The
 * ids are carried through rotation and are put in the result intent. loadSongList rebuilds the
 * song adapter for mListId, and updateNavigation rebuilds the action bar's playlist spinner and
 * reselects that list. Menu items and the expandable floating add-button menu both route through
 * onOptionsItemSelected(int), which either opens playlist dialogs against the Database or finishes
 * with a menu item id for the caller to handle.
 */
package com.calrania.fakebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calrania.fakebook.android.database.Adapter;
import com.calrania.fakebook.android.database.Database;
import com.calrania.fakebook.android.database.ListEditorCursorAdapter;
import com.calrania.fakebook.android.utils.Pair;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The activity is its own listener for the action bar playlist spinner, for song clicks, for
 * search text and for search expand/collapse, so all of these read and write the same mListId and
 * mSongId.
 */
public class ListEditor extends AppCompatActivity implements ActionBar.OnNavigationListener, ListEditorCursorAdapter.EventListener, SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
    /**
     * These keys are used for the incoming intent extras, for the saved instance state and for the
     * result intent alike.
     */
    public static final String LIST_ID = "list_id";
    public static final String SONG_ID = "song_id";
    /**
     * This key is added to the result only when finish(int) gets a non-zero menu item id, that is,
     * for the create, import, download and camera actions.
     */
    public static final String MENU_ITEM_ID = "menu_item_id";

    private Database mDatabase;
    private RecyclerView mList;
    private RecyclerView.Adapter mAdapter;
    private ActionBar mActionBar;
    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    private FloatingActionButton mFabAddButton;

    private long mSongId = 0;
    /**
     * A value of 0 means no playlist is selected; the edit, delete and sort actions do nothing
     * then, and search uses 0 for its all-songs fallback.
     */
    private long mListId = 0;
    /**
     * This is the list chosen at start or through the spinner; each search keystroke starts again
     * from it, so an earlier fallback to 0 doesn't stick.
     */
    private long mOriginalListId = 0;
    /**
     * It stays true only until the first navigation callback, so that callback alone can be
     * ignored when it reports position 0 with id 0.
     */
    private boolean mNavigationSet = true;
    private FloatingActionButton mFabAddListButton;
    private TextView mFabAddListLabel;
    private LinearLayout mFabAddList;
    private FloatingActionButton mFabAddCreateButton;
    private TextView mFabAddCreateLabel;
    private LinearLayout mFabAddCreate;
    private FloatingActionButton mFabAddImportButton;
    private TextView mFabAddImportLabel;
    private LinearLayout mFabAddImport;
    private FloatingActionButton mFabAddDownloadButton;
    private TextView mFabAddDownloadLabel;
    private LinearLayout mFabAddDownload;
    private FloatingActionButton mFabAddCameraButton;
    private TextView mFabAddCameraLabel;
    private LinearLayout mFabAddCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_editor);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mFabAddButton = findViewById(R.id.fab_add);

        mFabAddListButton = findViewById(R.id.fab_add_list_button);
        mFabAddListLabel = findViewById(R.id.fab_add_list_label);
        mFabAddList = findViewById(R.id.fab_add_list);

        mFabAddCreateButton = findViewById(R.id.fab_add_create_button);
        mFabAddCreateLabel = findViewById(R.id.fab_add_create_label);
        mFabAddCreate = findViewById(R.id.fab_add_create);

        mFabAddImportButton = findViewById(R.id.fab_add_import_button);
        mFabAddImportLabel = findViewById(R.id.fab_add_import_label);
        mFabAddImport = findViewById(R.id.fab_add_import);

        mFabAddDownloadButton = findViewById(R.id.fab_add_download_button);
        mFabAddDownloadLabel = findViewById(R.id.fab_add_download_label);
        mFabAddDownload = findViewById(R.id.fab_add_download);

        mFabAddCameraButton = findViewById(R.id.fab_add_camera_button);
        mFabAddCameraLabel = findViewById(R.id.fab_add_camera_label);
        mFabAddCamera = findViewById(R.id.fab_add_camera);


        // The main button only expands the sub-menu; each sub-button below triggers the same
        // action as the menu item with the matching id.
        mFabAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFabMenu();
            }
        });

        mFabAddListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(R.id.add_list);
            }
        });

        mFabAddCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(R.id.add_create);
            }
        });

        mFabAddImportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(R.id.add_import);
            }
        });

        mFabAddDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(R.id.add_download);
            }
        });

        mFabAddCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(R.id.add_camera);
            }
        });

        // Called after the listeners are attached, so the activity opens with only the main add
        // button visible.
        initFabMenu();

        mDatabase = Database.getInstance(this);

        mList = findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        // Scrolling up (negative dy) collapses the sub-menu but keeps the add button; scrolling
        // down collapses it and hides the add button too. A dy of 0 changes nothing.
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                if (dy < 0) {
                    showFabMenu();
                } else if (dy > 0) {
                    hideFabMenu();
                }
            }
        });

        // The retained Pair wins when both of its ids are non-null; otherwise saved state, then
        // intent extras. Bundle.getLong yields 0 for a missing key, so absent ids become 0.
        Pair pair = (Pair) getLastCustomNonConfigurationInstance();
        Bundle extras = getIntent().getExtras();

        if (pair != null && pair.playlistId() != null && pair.songId() != null) {
            mListId = pair.playlistId();
            mSongId = pair.songId();

        } else if (savedInstanceState != null) {
            mListId = savedInstanceState.getLong(LIST_ID);
            mSongId = savedInstanceState.getLong(SONG_ID);

        } else if (extras != null) {
            mListId = extras.getLong(LIST_ID);
            mSongId = extras.getLong(SONG_ID);
        }

        // This records the starting list as the one that search resets to.
        mOriginalListId = mListId;

        // The song list is loaded before the options menu and spinner callbacks exist, so it
        // depends only on the ids restored above.
        loadSongList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These two ids are all that is saved; the adapters are rebuilt from the database in
        // onCreate.
        outState.putLong(LIST_ID, mListId);
        outState.putLong(SONG_ID, mSongId);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onCreate reads this Pair back through getLastCustomNonConfigurationInstance after a
        // configuration change.
        return new Pair(mListId, mSongId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.list_editor_menu, menu);

        mSearchMenuItem = menu.findItem(R.id.search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The int overload is tried first so that menu items and FAB buttons share one handler;
        // the superclass is consulted only when it returns false, as it does for search and
        // unknown ids.
        return onOptionsItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * It returns true when the id was handled here. Every dialog-based case returns true at once,
     * before the user answers.
     */
    public boolean onOptionsItemSelected(int itemId) {
        switch (itemId) {
            case android.R.id.home:
            case R.id.settings:
                // Home and settings both just leave through finish(), which reports the current
                // list and song ids.
                finish();
                return true;
            case R.id.add_list:
                // The AtomicLong is a holder that the static dialog fills with the new playlist's
                // id. The callback only refreshes the spinner so the new list appears.
                final AtomicLong listId = new AtomicLong();
                newPlaylistDialog(ListEditor.this, mDatabase, listId, new Runnable() {
                    @Override
                    public void run() {
                        updateNavigation();
                    }
                });
                return true;
            case R.id.add_create:
            case R.id.add_import:
            case R.id.add_download:
            case R.id.add_camera:
                // These actions are not handled here; the activity closes and passes itemId under
                // MENU_ITEM_ID for the caller to act on.
                finish(itemId);
                return true;
            case R.id.edit:
                // Nothing happens when no list is selected. After OK, the spinner is rebuilt so
                // the new title shows.
                if (0 != mListId) editPlaylistDialog(ListEditor.this, mDatabase, mListId, new Runnable() {
                    @Override
                    public void run() {
                        updateNavigation();
                    }
                });
                return true;
            case R.id.delete_list:
                if (0 != mListId) new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.dialog_delete_list_confirmation)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDatabase.deletePlaylist(mListId);
                                // After deletion the selection falls back to 0 and the view is
                                // rebuilt for it, so no deleted id stays in use.
                                mListId = 0;
                                loadSongList();
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return true;
            case R.id.delete_list_and_songs:
                if (0 != mListId) new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.dialog_delete_list_and_songs_confirmation)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDatabase.deletePlaylistAndSongs(mListId);
                                // This is the same reset as for plain deletion, done after the
                                // list and its songs are removed.
                                mListId = 0;
                                loadSongList();
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return true;
            case R.id.sort:
                if (0 != mListId) new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.dialog_sort_list_confirmation)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDatabase.sortPlaylist(mListId);
                                // The list is reloaded because the database has reordered it; the
                                // selected list id is unchanged.
                                loadSongList();
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return true;
            case R.id.search:
                // Returning false lets the SearchView item expand through the superclass and the
                // expand listener.
                return false;
            default:
                return false;
        }
    }

    private void initFabMenu() {
        // Each sub-button and its label start hidden; labels use GONE so they take no layout
        // space.
        mFabAddListButton.hide();
        mFabAddListLabel.setVisibility(View.GONE);

        mFabAddCreateButton.hide();
        mFabAddCreateLabel.setVisibility(View.GONE);

        mFabAddCameraButton.hide();
        mFabAddCameraLabel.setVisibility(View.GONE);

        mFabAddImportButton.hide();
        mFabAddImportLabel.setVisibility(View.GONE);

        mFabAddDownloadButton.hide();
        mFabAddDownloadLabel.setVisibility(View.GONE);

        mFabAddButton.show();
    }

    private void showFabMenu() {
        // It collapses the menu and then makes sure the main button is shown.
        closeFabMenu();
        mFabAddButton.show();
    }

    private void openFabMenu() {
        // Offsets are in dp and are scaled to pixels by the density; for example, at density 2.0
        // the import row moves to -160 px and the list row to -580 px.
        float displayDensity = getResources().getDisplayMetrics().density;
        float offset;

        mFabAddButton.hide();
        // The main button hides while the sub-menu is open and spins a full turn.
        mFabAddButton.animate().rotationBy(360);

        // The download row gets no translation, so it stays where the main button sits and the
        // other rows stack above it.
        mFabAddDownloadButton.show();
        mFabAddDownloadLabel.setVisibility(View.VISIBLE);
        mFabAddDownloadButton.animate().rotationBy(360);

        mFabAddImportButton.show();
        mFabAddImportLabel.setVisibility(View.VISIBLE);
        offset = -80 * displayDensity;
        mFabAddImport.animate().translationY(offset);

        mFabAddCameraButton.show();
        mFabAddCameraLabel.setVisibility(View.VISIBLE);
        offset = -150 * displayDensity;
        mFabAddCamera.animate().translationY(offset);

        mFabAddCreateButton.show();
        mFabAddCreateLabel.setVisibility(View.VISIBLE);
        offset = -220 * displayDensity;
        mFabAddCreate.animate().translationY(offset);

        mFabAddListButton.show();
        mFabAddListLabel.setVisibility(View.VISIBLE);
        offset = -290 * displayDensity;
        mFabAddList.animate().translationY(offset);
    }

    private void closeFabMenu() {
        closeFabMenu(false);
    }

    private void closeFabMenu(boolean hideAddButton) {
        // Each row container slides back to its resting position before the buttons are hidden.
        mFabAddDownload.animate().translationY(0);
        mFabAddImport.animate().translationY(0);
        mFabAddCamera.animate().translationY(0);
        mFabAddCreate.animate().translationY(0);
        mFabAddList.animate().translationY(0);

        mFabAddListLabel.setVisibility(View.GONE);
        mFabAddListButton.hide();

        mFabAddCreateLabel.setVisibility(View.GONE);
        mFabAddCreateButton.hide();

        mFabAddCameraLabel.setVisibility(View.GONE);
        mFabAddCameraButton.hide();

        mFabAddImportLabel.setVisibility(View.GONE);
        mFabAddImportButton.hide();

        mFabAddDownloadLabel.setVisibility(View.GONE);
        mFabAddDownloadButton.hide();

        // hideFabMenu passes true and showFabMenu passes false; this is the only difference
        // between them.
        if (hideAddButton) {
            mFabAddButton.hide();
        } else {
            mFabAddButton.show();
        }
    }

    private void hideFabMenu() {
        closeFabMenu(true);
    }

    @Override
    public void finish() {
        // Routing through finish(0) means every plain finish, including a song click and home,
        // sets an OK result with both ids and closes the database.
        finish(0);
    }

    private void finish(int menuItemId) {
        Intent data = new Intent();
        data.putExtra(LIST_ID, mListId);
        data.putExtra(SONG_ID, mSongId);
        // A value of 0 stands for no menu action, so the extra is left out and the caller sees no
        // MENU_ITEM_ID.
        if (0 != menuItemId) {
            data.putExtra(MENU_ITEM_ID, menuItemId);
        }
        setResult(RESULT_OK, data);
        // The database is closed before the activity finishes, on every finish path shown here.
        mDatabase.close();
        super.finish();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // The first callback after the navigation is set up may report the first item with id 0; don't switch list for it
        if ((!mNavigationSet || 0 != itemPosition || 0 != itemId) && itemId != mListId) {
            mListId = itemId;
            loadSongList();
        }

        // The spinner choice becomes the new base for search, even when no switch happened.
        mOriginalListId = mListId;
        mNavigationSet = false;

        return true;
    }

    @Override
    public void onItemViewClicked(long songId) {
        // Clicking a song ends the editor and returns that song with the current list.
        mSongId = songId;
        finish();
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // The hint names the list the search will start in, which is mListId at the moment the
        // search view expands.
        String playlistTitle = mDatabase.getPlaylistTitle(mListId);
        mSearchView.setQueryHint(getResources().getString(R.string.search_hint) + " " + playlistTitle);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing search reloads the song list for whatever mListId is now, which may be 0
        // after a search fallback.
        loadSongList();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only hides the soft keyboard; the results were already shown by
        // onQueryTextChange. Returning true marks the submit as handled.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            View actionView = MenuItemCompat.getActionView(mSearchMenuItem);
            imm.hideSoftInputFromWindow(actionView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change searches the base list first, so typing after a fallback to all songs starts
        // again from that list.
        mListId = mOriginalListId;

        mAdapter = Adapter.findSongPlaylistEditAdapter(ListEditor.this, mDatabase, newText, mListId, ListEditor.this);
        // When the list has no match, the same query is run with list id 0, and a toast reports
        // the wider search.
        if (0 == mAdapter.getItemCount()) {
            mListId = 0;

            mAdapter = Adapter.findSongPlaylistEditAdapter(ListEditor.this, mDatabase, newText, mListId, ListEditor.this);
            Toast.makeText(ListEditor.this, "No result in list, searching all...", Toast.LENGTH_LONG).show();
        }
        // The search adapter replaces the one on the RecyclerView, and the spinner is reselected
        // to match the list id that was used.
        mList.setAdapter(mAdapter);
        updateNavigation();
        return true;
    }

    /**
     * The runnable must not be null: it is run after an existing list is picked and after a new
     * list is created. Cancel runs nothing and leaves listId as it was.
     */
    public static void selectListDialog(final Activity activity, final Database database, final AtomicLong listId, final Runnable runnable) {
        final SimpleCursorAdapter adapter = Adapter.getPlaylistsAdapter(activity, database);
        new AlertDialog.Builder(activity).setTitle(R.string.dialog_add_to_list_confirmation)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row index from the dialog is applied to the adapter's cursor so that
                        // database.getId reads that row's id.
                        adapter.getCursor().moveToPosition(which);
                        listId.set(database.getId(adapter.getCursor()));
                        runnable.run();
                    }
                })
                .setPositiveButton(R.string.menu_new_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Creating a new list from here fills the same listId holder before the
                        // caller's runnable runs.
                        newPlaylistDialog(activity, database, listId, new Runnable() {
                            @Override
                            public void run() {
                                runnable.run();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Creates a playlist from the typed title, which may be empty, with comment and source set
     * to null. The id returned by addPlaylist goes into listId; runnable may be null.
     */
    public static void newPlaylistDialog(final Activity activity, final Database database, final AtomicLong listId, final Runnable runnable) {
        // Each call inflates a fresh layout, so the OK handler reads the name field of this dialog
        // only.
        final View view = activity.getLayoutInflater().inflate(R.layout.edit_list_dialog, null);
        new AlertDialog.Builder(activity).setTitle(R.string.dialog_new_list_confirmation)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText listname = view.findViewById(R.id.listname);
                        String title = listname.getText().toString();
                        listId.set(database.addPlaylist(title, null, null));
                        if (null != runnable) runnable.run();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Overwrites the title of listId with whatever is typed and passes a null comment and source.
     * Cancel changes nothing.
     */
    public static void editPlaylistDialog(final Activity activity, final Database database, final long listId, final Runnable runnable) {
        // The name field comes from the layout as inflated; the current title isn't loaded into it
        // here.
        final View view = activity.getLayoutInflater().inflate(R.layout.edit_list_dialog, null);
        new AlertDialog.Builder(activity).setTitle(R.string.dialog_edit_list_confirmation)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText listname = view.findViewById(R.id.listname);
                        String title = listname.getText().toString();
                        database.updatePlaylist(listId, title, null, null);
                        if (null != runnable) runnable.run();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void loadSongList() {
        // This builds the adapter for the current list, then scans the groups and children
        // reported by the adapter class's static counts for mSongId.
        mAdapter = Adapter.getPlaylistEditAdapter(this, mDatabase, mListId, this);
        for (int g = 0; g < ListEditorCursorAdapter.staticGroupCount(); g++) {
            for (int c = 0; c < ListEditorCursorAdapter.staticChildCount(g); c++) {
                if (ListEditorCursorAdapter.staticChildId(g, c) == mSongId) {
                    // The scroll target is the group index g; the loop doesn't stop at a match, so
                    // the last matching group wins.
                    mList.scrollToPosition(g);
                }
            }
        }

        // The spinner is refreshed after every reload so it shows mListId, including 0 after a
        // delete.
        updateNavigation();
    }

    private void updateNavigation() {
        // A new spinner adapter is queried from the database on every call, so lists added,
        // renamed or deleted show up.
        SpinnerAdapter adapter = Adapter.getPlaylistsSpinnerAdapter(mActionBar.getThemedContext(), mDatabase);
        mActionBar.setListNavigationCallbacks(adapter, this);

        // The spinner is moved to the row whose id equals mListId; when no row matches,
        // setSelectedNavigationItem isn't called.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == mListId) {
                mActionBar.setSelectedNavigationItem(i);
            }
        }
    }
}
