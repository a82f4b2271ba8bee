/*
 * Builds list, RecyclerView and spinner adapters over cursors read from Database, choosing layouts
 * and queries by a song or playlist id. A playlist id of 0 or -1 means no particular playlist:
 * searches then cover all songs, and the edit adapter uses the plain item layouts. The spinner
 * puts an id 0 "all songs" row first, so its first entry carries that same no-playlist id. Except
 * for the spinner, which copies its rows and closes the source cursor, each method passes the
 * cursor it opens to the adapter it returns.
 */
package com.calrania.fakebook.android.database;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import com.calrania.fakebook.android.R;

public class Adapter {

    /**
     * Both branches use the same song cursor for id and differ only in layouts: id 0 or -1 gets
     * the plain group and child layouts, and any other id gets the "_handle" variants.
     */
    public static RecyclerView.Adapter getPlaylistEditAdapter(Activity activity,
                                                              Database database, long id, ListEditorCursorAdapter.EventListener eventListener) {
        final Cursor cursor = database.getSongCursor(id);

        RecyclerView.Adapter adapter;

        if (0 == id || -1 == id) {
            adapter = ListEditorCursorAdapter.createAdapter(
                    activity,
                    R.layout.group_list_item,
                    R.layout.child_list_item,
                    eventListener,
                    cursor,
                    database,
                    id);
        } else {
            adapter = ListEditorCursorAdapter.createAdapter(
                    activity,
                    R.layout.group_list_item_handle,
                    R.layout.child_list_item_handle,
                    eventListener,
                    cursor,
                    database,
                    id);
        }

        return adapter;
    }


    /**
     * Searches all songs when playlistId is 0 or -1, and uses the two-argument finder otherwise,
     * but always uses the plain layouts. The comparisons unbox playlistId, so it must not be null.
     */
    public static RecyclerView.Adapter findSongPlaylistEditAdapter(Activity activity,
                                                                   Database database, String query, Long playlistId, ListEditorCursorAdapter.EventListener eventListener) {

        Cursor cursor;

        if (0 == playlistId || -1 == playlistId) {
            cursor = database.findSongCursor(query);
        } else {
            cursor = database.findSongCursor(query, playlistId);
        }

        RecyclerView.Adapter adapter = ListEditorCursorAdapter.createAdapter(
                activity,
                R.layout.group_list_item,
                R.layout.child_list_item,
                eventListener,
                cursor,
                database,
                playlistId);

        return adapter;
    }

    /**
     * This is the same search shown as a read-only list. SimpleCursorAdapter binds the four named
     * columns, in order, to text1 through text4 of search_item, so the search cursor must have
     * every one of those columns.
     */
    public static ListAdapter findSongPlaylistAdapter(Activity activity,
                                                      Database database, String query, Long playlistId) {

        Cursor cursor;

        if (0 == playlistId || -1 == playlistId) {
            cursor = database.findSongCursor(query);
        } else {
            cursor = database.findSongCursor(query, playlistId);
        }

        ListAdapter listAdapter = new SimpleCursorAdapter(
                activity,
                R.layout.search_item, cursor,
                new String[]{
                        "song_title",
                        "full_name",
                        "key",
                        "song_comment"},
                new int[]{
                        android.R.id.text1,
                        android.R.id.text2,
                        R.id.text3,
                        R.id.text4});

        return listAdapter;
    }

    /**
     * Selects links whose song_id is id or one of the fixed values 2000000001 and 2000000002,
     * sorted by link_comment. For example, id 7 gives "song_id=7 OR song_id= 2000000001 OR
     * song_id= 2000000002". _id is selected because cursor adapters require that column.
     */
    public static SimpleCursorAdapter getLinksAdapter(Activity activity, Database database, Long id) {

        Cursor cursor = database.query("links",
                new String[]{
                        "_id",
                        "link_url",
                        "link_name",
                        "link_comment"
                },
                "song_id" + "=" + id + " OR "
                        + "song_id" + "= 2000000001 OR "
                        + "song_id" + "= 2000000002",
                null, null, null,
                "link_comment");

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                activity,
                android.R.layout.two_line_list_item,
                cursor,
                new String[]{
                        "link_comment",
                        "link_name"},
                new int[]{
                        android.R.id.text1,
                        android.R.id.text2});

        return adapter;
    }

    public static SimpleCursorAdapter getPlaylistsAdapter(Activity activity, Database database) {

        Cursor playlistsCursor = database.getPlaylistCursor();

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                activity,
                android.R.layout.simple_list_item_1,
                playlistsCursor,
                new String[]{"playlist_title"},
                new int[]{android.R.id.text1});

        return adapter;
    }

    public static SpinnerAdapter getPlaylistsSpinnerAdapter(final Context context, Database database) {

        final Cursor playlistCursor = database.getPlaylistCursor();

        String[] from = new String[]{"_id", "playlist_title"};

        // The "all songs" entry comes first, followed by every playlist
        MatrixCursor allSongs = new MatrixCursor(from);
        // Id 0 matches the no-playlist value that the methods above check for; its title comes
        // from string resources.
        allSongs.addRow(new Object[]{0L, context.getResources().getString(R.string.list_name_all_songs)});

        // Rewinds to before the first row, so the first moveToNext lands on row 0 even if the
        // cursor was moved earlier.
        playlistCursor.moveToPosition(-1);
        while (playlistCursor.moveToNext()) {
            allSongs.addRow(new Object[]{
                    playlistCursor.getLong(playlistCursor.getColumnIndexOrThrow("_id")),
                    playlistCursor.getString(playlistCursor.getColumnIndexOrThrow("playlist_title"))});
        }
        // Closing is possible here because every playlist row has been copied into allSongs, which
        // is the only cursor the adapter keeps.
        playlistCursor.close();

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                context,
                android.R.layout.simple_spinner_item,
                allSongs,
                new String[]{"playlist_title"},
                new int[]{android.R.id.text1});

        // The open drop-down list uses this layout, while the closed spinner shows
        // simple_spinner_item.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return adapter;

    }
}
