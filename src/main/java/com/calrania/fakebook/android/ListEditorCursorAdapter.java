/*
 * Shows songs in a drag-sort list, opens an item action dialog from each row's "more" view, and
 * writes the user's removals and reorders back to the database. persistChanges walks the cursor in
 * its original row order and compares each row with the list position the drag-sort adapter now
 * reports for it.
 */
package com.calrania.fakebook.android;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

public class ListEditorCursorAdapter extends SimpleDragSortCursorAdapter {
  Context mContext;
  Database mDatabase;
  long mPlaylistId;
  
  public ListEditorCursorAdapter(Context context, int layout, Cursor c,
      String[] from, int[] to, Database database, long playdistId) {
    super(context, layout, c, from, to);
    mContext = context;
    mDatabase = database;
    mPlaylistId = playdistId;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View v = super.getView(position, convertView, parent);
    View tv = v.findViewById(R.id.more);
    // The listener is set again on every bind, so a recycled view always acts on its current
    // position.
    tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ListEditor.itemActionDialog(mContext, mDatabase, ListEditorCursorAdapter.this, mPlaylistId, position);
      }
    });
    return v;
  }
  
  public void persistChanges()
  {
    Cursor cursor = getCursor();
    // Rewinds to before the first row so the loop visits every row, whatever position earlier
    // reads left the cursor at.
    cursor.moveToPosition(-1);
    while (cursor.moveToNext()) {
      // Update database
      long newPos = getListPosition(cursor.getPosition());
      if(-1 == newPos) {
        // With playlist id 0, a removed row deletes the song itself; otherwise only its playlist
        // entry, found by song id and order, is deleted.
        if(0 == mPlaylistId) {
          mDatabase.deleteSong(mDatabase.getSongId(cursor));
        }
        else {
          mDatabase.deleteSongFromPlaylist(mPlaylistId, mDatabase.getSongId(cursor), mDatabase.getOrder(cursor));
        }
      }
      else if(newPos != cursor.getPosition() && 0 != mPlaylistId) {
        mDatabase.moveSongInPlaylist(mPlaylistId, mDatabase.getSongId(cursor), mDatabase.getOrder(cursor), newPos);
      }
    }    
  }
}
