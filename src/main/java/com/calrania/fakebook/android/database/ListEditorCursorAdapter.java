/*
 * Backs an expandable RecyclerView of song rows read from a database cursor, where each group is a
 * run of consecutive rows whose titles differ only in a trailing number in parentheses, and a
 * group can be expanded to show its rows as children. All working state lives in static fields:
 * the cursor, the group start positions, the database, the playlist id, the activity and the drag,
 * swipe and expand managers. The private constructor sets these fields, so createAdapter must call
 * it before it uses the managers. View holders, swipe actions and dialogs read the fields
 * directly. Group and child positions map to cursor rows through mGroups, so every drag move and
 * every delete closes the cursor, requeries it and rebuilds mGroups. A non-zero playlist id
 * switches ids, swiping and dialog menus to playlist mode.
 */
package com.calrania.fakebook.android.database;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableSwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.calrania.fakebook.android.ListEditor;
import com.calrania.fakebook.android.R;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Combines the library's expandable adapter with its drag and swipe hooks, and is Closeable so the
 * owner can close whichever cursor is current.
 */
public class ListEditorCursorAdapter
        extends AbstractExpandableItemAdapter<ListEditorCursorAdapter.GroupViewHolder, ListEditorCursorAdapter.ChildViewHolder>
        implements ExpandableDraggableItemAdapter<ListEditorCursorAdapter.GroupViewHolder, ListEditorCursorAdapter.ChildViewHolder>,
        ExpandableSwipeableItemAdapter<ListEditorCursorAdapter.GroupViewHolder, ListEditorCursorAdapter.ChildViewHolder>,
        Closeable {
    /**
     * Layout resource ids for group and child rows; the view type methods return them as view
     * types, and the create methods inflate them directly.
     */
    private final int mGroupItemLayout;
    private final int mChildItemLayout;

    /**
     * Matches whitespace followed by a parenthesised number at the end of a title, such as the "
     * (2)" in "Song (2)"; this one shared matcher is reset for each title it is applied to.
     */
    private static final Matcher mTitleMatcher =
            Pattern.compile("\\s+\\(\\d+\\)$").matcher("");

    /**
     * Created by the constructor and used by createAdapter, the group menu and the deletes;
     * because they are static, a newer adapter replaces them for all users.
     */
    private static RecyclerViewExpandableItemManager mExpandableItemManager;
    private static RecyclerViewDragDropManager mDragDropManager;
    private static RecyclerViewSwipeManager mSwipeManager;
    private static RecyclerViewTouchActionGuardManager mTouchActionGuardManager;

    /**
     * Shared state that each constructor call replaces; mCursor and mGroups are also replaced
     * after every move or delete.
     */
    private static Activity mActivity;
    private static EventListener mEventListener;
    private static Cursor mCursor;
    /**
     * Ascending cursor positions at which each group starts; a group runs up to the next start or,
     * for the last group, to the end of the cursor. Empty when the cursor has no rows.
     */
    private static ArrayList<Integer> mGroups;
    private static Database mDatabase;
    /**
     * Zero means the whole song table is shown; any other value selects playlist mode, where ids
     * come from playlist entries, swiping is enabled and the playlist dialog menus are used.
     */
    private static long mPlaylistId;

    /**
     * Counts a group's rows as the gap between its start and the next group's start; e.g. with
     * mGroups [0, 3, 4] and 6 cursor rows, groups 0, 1 and 2 have 3, 1 and 2 children, and any
     * position past the end has 0.
     */
    public static int staticChildCount(int groupPosition)
    {
        int start;
        int end;

        if(groupPosition + 1 < mGroups.size())
        {
            start = mGroups.get(groupPosition);
            end = mGroups.get(groupPosition + 1);
        }
        else if(groupPosition < mGroups.size())
        {
            start = mGroups.get(groupPosition);
            end = staticChildCount();
        }
        else
        {
            return 0;
        }

        return end - start;
    }

    /**
     * Total row count of the cursor, or 0 if getCount throws IndexOutOfBoundsException.
     */
    private static int staticChildCount()
    {
        int count = 0;
        try
        {
            count = mCursor.getCount();
        }
        catch(IndexOutOfBoundsException e)
        {
        }
        return count;
    }

    /**
     * Unlike the library's getChildCount(int), this returns the row count of the whole cursor;
     * moveItems uses it to detect the last row.
     */
    private int getChildCount()
    {
        return staticChildCount();
    }

    /**
     * Id of a group's first row: the playlist entry id in playlist mode, otherwise the song id; 0
     * when looking up the group start throws IndexOutOfBoundsException.
     */
    private static long staticGroupId(int groupPosition)
    {
        long id = 0;
        try
        {
            mCursor.moveToPosition(mGroups.get(groupPosition));
            if(0 != mPlaylistId)
            {
                id = mDatabase.getPlaylistSongId(mCursor);
            }
            else
            {
                id = mDatabase.getSongId(mCursor);
            }
        }
        catch(IndexOutOfBoundsException e)
        {
        }
        return id;
    }

    /**
     * Uses the same id choice as staticGroupId for the row at the group start plus childPosition;
     * e.g. group start 3 and child 1 read row 4. These ids back stable ids, so they have to stay
     * the same for as long as a row is the same item.
     */
    public static long staticChildId(int groupPosition, int childPosition)
    {
        long id = 0;
        try
        {
            mCursor.moveToPosition(mGroups.get(groupPosition) + childPosition);
            if(0 != mPlaylistId)
            {
                id = mDatabase.getPlaylistSongId(mCursor);
            }
            else
            {
                id = mDatabase.getSongId(mCursor);
            }
        }
        catch(IndexOutOfBoundsException e)
        {
        }
        return id;
    }

    /**
     * Always returns the song id, even in playlist mode; the add-to-list actions use it so that
     * the song itself is passed to addSongToPlaylist.
     */
    public static long staticChildSongId(int groupPosition, int childPosition)
    {
        long id = 0;
        try
        {
            mCursor.moveToPosition(mGroups.get(groupPosition) + childPosition);
            id = mDatabase.getSongId(mCursor);
        }
        catch(IndexOutOfBoundsException e)
        {
        }
        return id;
    }

    /**
     * Scans linearly from before the first row and returns the cursor position of the first row
     * with this song id, or -1 if there is none. It leaves the cursor moved, so callers must
     * reposition the cursor before they read from it.
     */
    private static int staticPosition(long songId)
    {
        int pos = -1;
        mCursor.moveToPosition(-1);
        while(mCursor.moveToNext())
        {
            if(mDatabase.getSongId(mCursor) == songId)
            {
                pos = mCursor.getPosition();
                break;
            }
        }
        return pos;
    }

    /**
     * Same scan as staticPosition, but compares playlist entry ids, matching the mPlaylistSongId
     * stored on holders in playlist mode.
     */
    private static int staticPlaylistPosition(long songId)
    {
        int pos = -1;
        mCursor.moveToPosition(-1);
        while(mCursor.moveToNext())
        {
            if(mDatabase.getPlaylistSongId(mCursor) == songId)
            {
                pos = mCursor.getPosition();
                break;
            }
        }
        return pos;
    }

    /**
     * Finds the group whose range holds the row: the first i where mGroups[i + 1] is greater than
     * the row, otherwise the last group. E.g. with mGroups [0, 3, 4], row 3 gives group 1 and row
     * 5 gives group 2.
     */
    private static int staticGroupPosition(long songId, boolean fromPlaylist)
    {
        int pos = fromPlaylist ? staticPlaylistPosition(songId):staticPosition(songId);
        int i = 0;
        for(; i + 1 < mGroups.size(); ++i)
        {
            if(mGroups.get(i + 1) > pos)
            {
                break;
            }
        }
        return Math.min(i, mGroups.size() - 1);
    }

    /**
     * Offset of the row inside its group, found with the same search as staticGroupPosition; e.g.
     * mGroups [0, 3, 4] and row 5 give start 4 and child 1.
     */
    private static int staticChildPosition(long songId, boolean fromPlaylist)
    {
        int pos = fromPlaylist ? staticPlaylistPosition(songId):staticPosition(songId);
        int i = 0;
        int start = 0;
        for(; i + 1 < mGroups.size(); ++i)
        {
            if(mGroups.get(i + 1) > pos)
            {
                start = mGroups.get(i);
                break;
            }
        }
        // The loop ended without a match, so the row belongs to the last group.
        if(i + 1 >= mGroups.size())
        {
            start = mGroups.get(mGroups.size() - 1);
        }
        return pos - start;
    }

    /**
     * Deletes the swiped child when the library performs the swipe result; super runs before the
     * delete.
     */
    private static class ChildSwipeResultAction extends SwipeResultActionRemoveItem
    {
        private final int mGroupPosition;
        private final int mChildPosition;

        ChildSwipeResultAction(ListEditorCursorAdapter adapter, int groupPosition, int childPosition)
        {
            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
        }

        @Override
        protected void onPerformAction()
        {
            super.onPerformAction();
            // The swipe reaction methods allow swiping only when mPlaylistId is non-zero, so for
            // any swipe they allow, this flag is true and the row is removed from the playlist
            // rather than from the database.
            onDeleteChildItem(mGroupPosition, mChildPosition, 0 != mPlaylistId);
        }
    }

    private static class GroupSwipeResultAction extends SwipeResultActionRemoveItem
    {
        private final int mGroupPosition;

        GroupSwipeResultAction(ListEditorCursorAdapter adapter, int groupPosition)
        {
            mGroupPosition = groupPosition;
        }

        @Override
        protected void onPerformAction()
        {
            super.onPerformAction();
            // Removes every row of the group, counted at the moment the action runs.
            onDeleteGroupItem(mGroupPosition, 0 != mPlaylistId);
        }
    }

    /**
     * Shared holder for group and child rows: it keeps the expand flags that the expandable
     * manager reads and writes and the ids of the bound row, and it routes clicks and long clicks.
     */
    abstract static class BaseViewHolder extends AbstractDraggableSwipeableItemViewHolder implements ExpandableItemViewHolder, View.OnClickListener, View.OnLongClickListener
    {
        private int mExpandStateFlags;

        /**
         * Set on each bind; equals mSongId outside playlist mode, and it is the value the menus
         * search for to find the row's current group and child position.
         */
        long mPlaylistSongId;
        long mSongId;

        final LinearLayout mContainer;
        final TextView mTextView1;

        final View mDragHandle;
        final View mMoreButton;

        BaseViewHolder(View v)
        {
            super(v);
            // Both row layouts need these ids, because the more button and the container get
            // listeners here and a missing view fails when the holder is created.
            mContainer = v.findViewById(R.id.container);
            mTextView1 = v.findViewById(R.id.text1);

            mDragHandle = v.findViewById(R.id.drag_handle);

            mMoreButton = v.findViewById(R.id.more);
            mMoreButton.setOnClickListener(this);

            mContainer.setOnClickListener(this);
            mContainer.setOnLongClickListener(this);
        }

        @Override
        public int getExpandStateFlags() {
            return mExpandStateFlags;
        }

        @Override
        public void setExpandStateFlags(int flags) {
            mExpandStateFlags = flags;
        }

        /**
         * During a swipe the swipe manager moves this container rather than the whole item view.
         */
        @Override
        public View getSwipeableContainerView() {
            return mContainer;
        }

        @Override
        public void onClick(View v)
        {
            // A click anywhere other than the drag handle reports the bound song id, not the
            // playlist entry id; when no listener is set, the click is ignored.
            if(v != mDragHandle && null != mEventListener)
            {
                mEventListener.onItemViewClicked(mSongId);
            }
        }

        @Override
        public boolean onLongClick(View v)
        {
            // Leaves the long press unconsumed; the subclasses consume it only when no drag is
            // running.
            return false;
        }
    }

    /**
     * Group rows add three text fields, which onBindGroupViewHolder fills with composer, key and
     * comment, and they open the group menu.
     */
    public static class GroupViewHolder extends BaseViewHolder
    {
        final TextView mTextView2;
        final TextView mTextView3;
        final TextView mTextView4;

        GroupViewHolder(View v)
        {
            super(v);
            mTextView2 = v.findViewById(R.id.text2);
            mTextView3 = v.findViewById(R.id.text3);
            mTextView4 = v.findViewById(R.id.text4);
        }

        @Override
        public void onClick(View v)
        {
            if(v == mMoreButton)
            {
                boolean playlist = (0 != mPlaylistId);
                // Resolves the group by scanning the current cursor for the bound id rather than
                // by using an adapter position. It also passes whether the group is expanded, so
                // the menu can offer collapse or expand.
                groupActionDialog(staticGroupPosition(mPlaylistSongId, playlist), playlist, 0 != (getExpandStateFlags() & RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED));
            }
            else
            {
                super.onClick(v);
            }
        }

        @Override
        public boolean onLongClick(View v)
        {
            // While a drag is running the long press is left unconsumed; otherwise it opens the
            // same menu and consumes the press.
            if(0 == (getDragStateFlags() & DraggableItemConstants.STATE_FLAG_DRAGGING))
            {
                boolean playlist = (0 != mPlaylistId);
                groupActionDialog(staticGroupPosition(mPlaylistSongId, playlist), playlist, 0 != (getExpandStateFlags() & RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED));
                return true;
            }
            else
            {
                return super.onLongClick(v);
            }
        }
    }

    /**
     * Child rows show only a title and open the single-song menu.
     */
    public static class ChildViewHolder extends BaseViewHolder
    {
        ChildViewHolder(View v)
        {
            super(v);
        }

        @Override
        public void onClick(View v)
        {
            if(v == mMoreButton)
            {
                boolean playlist = (0 != mPlaylistId);
                // Both positions are recomputed from the bound id against the current cursor and
                // mGroups.
                childActionDialog(staticGroupPosition(mPlaylistSongId, playlist), staticChildPosition(mPlaylistSongId, playlist), playlist);
            }
            else
            {
                super.onClick(v);
            }
        }

        @Override
        public boolean onLongClick(View v)
        {
            if(0 == (getDragStateFlags() & DraggableItemConstants.STATE_FLAG_DRAGGING))
            {
                boolean playlist = (0 != mPlaylistId);
                childActionDialog(staticGroupPosition(mPlaylistSongId, playlist), staticChildPosition(mPlaylistSongId, playlist), playlist);
                return true;
            }
            else
            {
                return super.onLongClick(v);
            }
        }
    }

    /**
     * Receives the song id of a clicked row.
     */
    public interface EventListener
    {
        void onItemViewClicked(long songId);
    }

    /**
     * Builds the adapter first, because its constructor creates the static managers used below.
     * Then it wraps the adapter for expansion, dragging and swiping in that order and installs the
     * result on the activity's R.id.list view. The returned adapter is the outermost wrapper, the
     * one that was set on the view.
     */
    public static RecyclerView.Adapter createAdapter(Activity activity, int groupItemLayout, int childItemLayout, EventListener eventListener, Cursor cursor, Database db, long playlistId)
    {
        ListEditorCursorAdapter adapter = new ListEditorCursorAdapter(activity, groupItemLayout, childItemLayout, eventListener, cursor, db, playlistId);
        final RecyclerView rv = activity.findViewById(R.id.list);

        RecyclerView.Adapter wrappedAdapter = mExpandableItemManager.createWrappedAdapter(adapter);
        wrappedAdapter = mDragDropManager.createWrappedAdapter(wrappedAdapter);
        wrappedAdapter = mSwipeManager.createWrappedAdapter(wrappedAdapter);

        rv.setAdapter(wrappedAdapter);

        ((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
        rv.setHasFixedSize(false);

        mTouchActionGuardManager.attachRecyclerView(rv);
        mSwipeManager.attachRecyclerView(rv);
        mDragDropManager.attachRecyclerView(rv);
        mExpandableItemManager.attachRecyclerView(rv);

        return rv.getAdapter();
    }

    /**
     * Overwrites every shared static field, so the holders, dialogs and swipe actions of any
     * earlier adapter now act on this cursor and database. Group starts are computed here and
     * again after each move or delete.
     */
    private ListEditorCursorAdapter(Activity activity, int groupItemLayout, int childItemLayout, EventListener eventListener, Cursor cursor, Database db, long playlistId)
    {
        mActivity = activity;
        mGroupItemLayout = groupItemLayout;
        mChildItemLayout = childItemLayout;
        mEventListener = eventListener;
        mCursor = cursor;
        mDatabase = db;
        mPlaylistId = playlistId;
        mGroups = groupStartPositions(mCursor, mDatabase);

        // No saved state is passed, so no earlier expansion state is restored.
        mExpandableItemManager = new RecyclerViewExpandableItemManager(null);

        mTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // Blocks vertical scrolling while item animations run.
        mTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mTouchActionGuardManager.setEnabled(true);

        mDragDropManager = new RecyclerViewDragDropManager();
        // Drags start on long press; with drop checks turned on, the manager consults
        // onCheckGroupCanDrop and onCheckChildCanDrop, and both accept any target.
        mDragDropManager.setInitiateOnLongPress(true);
        mDragDropManager.setCheckCanDropEnabled(true);

        // The cast requires the shadow drawable to be a nine-patch.
        NinePatchDrawable draggingShadowDrawable = (NinePatchDrawable) ContextCompat.getDrawable(mActivity, R.drawable.shadow_z3);
        mDragDropManager.setDraggingItemShadowDrawable(draggingShadowDrawable);

        mSwipeManager = new RecyclerViewSwipeManager();

        // Stable ids come from getGroupId and getChildId, which return playlist entry ids or song
        // ids depending on the mode.
        setHasStableIds(true);
    }

    @Override
    public int getGroupCount()
    {
        return staticGroupCount();
    }

    /**
     * One group per entry of mGroups, so an empty cursor gives 0.
     */
    public static int staticGroupCount()
    {
        return mGroups.size();
    }

    @Override
    public int getChildCount(int groupPosition)
    {
        return staticChildCount(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return staticGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return staticChildId(groupPosition, childPosition);
    }

    /**
     * The layout id doubles as the view type, so onCreateGroupViewHolder can inflate it directly.
     */
    @Override
    public int getGroupItemViewType(int groupPosition)
    {
        return mGroupItemLayout;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition)
    {
        return mChildItemLayout;
    }

    /**
     * Uses the parent for layout params without attaching the view, which RecyclerView requires
     * for item views.
     */
    private View inflateView(ViewGroup parent, int layoutId)
    {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType)
    {
        return new GroupViewHolder(inflateView(parent, viewType));
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType)
    {
        return new ChildViewHolder(inflateView(parent, viewType));
    }

    /**
     * Reads the group's first row; a group with more than one row shows the shared title, e.g.
     * "Song (2)" becomes "Song (...)", while a single row keeps its full title.
     */
    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, int viewType)
    {
        mCursor.moveToPosition(mGroups.get(groupPosition));
        if(1 < getChildCount(groupPosition))
        {
            holder.mTextView1.setText(groupTitle(mDatabase.getSongTitle(mCursor)));
        }
        else
        {
            holder.mTextView1.setText(mDatabase.getSongTitle(mCursor));
        }
        holder.mTextView2.setText(mDatabase.getComposerFullName(mCursor));
        holder.mTextView3.setText(mDatabase.getKey(mCursor));
        holder.mTextView4.setText(mDatabase.getSongComment(mCursor));

        // Ids are refreshed on each bind because holders are reused across rows; the menus search
        // for mPlaylistSongId.
        holder.mSongId = mDatabase.getSongId(mCursor);
        holder.mPlaylistSongId = (0 == mPlaylistId ? holder.mSongId : mDatabase.getPlaylistSongId(mCursor));

        final int dragState = holder.getDragStateFlags();
        final int expandState = holder.getExpandStateFlags();
        final int swipeState = holder.getSwipeStateFlags();

        // The background is recoloured only when a manager flags a state change, so rows whose
        // state has not changed keep their colour across rebinds.
        if(0 != (dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED)
                || 0 != (expandState & RecyclerViewExpandableItemManager.STATE_FLAG_IS_UPDATED)
                || 0 != (swipeState & SwipeableItemConstants.STATE_FLAG_IS_UPDATED))
        {
            int bgResId;

            // An active drag or an active swipe uses the app colour; every other state, expanded
            // included, gets white.
            if(0 != (dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE))
            {
                bgResId = R.color.fakebook;
            }
            else if(0 != (dragState & DraggableItemConstants.STATE_FLAG_DRAGGING))
            {
                bgResId = R.color.white;
            }
            else if(0 != (swipeState & SwipeableItemConstants.STATE_FLAG_IS_ACTIVE))
            {
                bgResId = R.color.fakebook;
            }
            else if(0 != (expandState & RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED))
            {
                bgResId = R.color.white;
            }
            else
            {
                bgResId = R.color.white;
            }

            holder.mContainer.setBackgroundColor(mActivity.getResources().getColor(bgResId));
        }
    }

    /**
     * A child row reads the group start plus its offset, e.g. group start 3 and child 2 give row
     * 5, and it shows the full title with the number. The background rule matches the group's,
     * without the expand state.
     */
    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int groupPosition, int childPosition, int viewType)
    {
        mCursor.moveToPosition(mGroups.get(groupPosition) + childPosition);
        holder.mTextView1.setText(mDatabase.getSongTitle(mCursor));

        holder.mSongId = mDatabase.getSongId(mCursor);
        holder.mPlaylistSongId = (0 == mPlaylistId ? holder.mSongId : mDatabase.getPlaylistSongId(mCursor));

        final int dragState = holder.getDragStateFlags();
        final int swipeState = holder.getSwipeStateFlags();

        if(0 != (dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED)
                || 0 != (swipeState & SwipeableItemConstants.STATE_FLAG_IS_UPDATED))
        {
            int bgResId;

            if(0 != (dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE))
            {
                bgResId = R.color.fakebook;
            }
            else if(0 != (dragState & DraggableItemConstants.STATE_FLAG_DRAGGING))
            {
                bgResId = R.color.white;
            }
            else if(0 != (swipeState & SwipeableItemConstants.STATE_FLAG_IS_ACTIVE))
            {
                bgResId = R.color.fakebook;
            }
            else
            {
                bgResId = R.color.white;
            }

            holder.mContainer.setBackgroundColor(mActivity.getResources().getColor(bgResId));
        }
    }

    /**
     * Returning false stops a tap from expanding or collapsing the group; expansion changes only
     * through the group menu.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand)
    {
        return false;
    }

    /**
     * Drags start only from the handle. The touch point, given relative to the item view, is
     * shifted into container coordinates by subtracting the container's left and top plus its
     * rounded translation. E.g. left 0 with translation 12.6 gives an offset of 13, so x 40
     * becomes 27, which is then tested against the handle's bounds.
     */
    @Override
    public boolean onCheckGroupCanStartDrag(GroupViewHolder holder, int groupPosition, int x, int y)
    {
        View containerView = holder.mContainer;
        View dragHandleView = holder.mDragHandle;

        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        return hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    /**
     * Same handle test as for groups, applied to a child row.
     */
    @Override
    public boolean onCheckChildCanStartDrag(ChildViewHolder holder, int groupPosition, int childPosition, int x, int y)
    {
        View containerView = holder.mContainer;
        View dragHandleView = holder.mDragHandle;

        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        return hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    /**
     * No range limit, so a group can be dropped anywhere among the groups.
     */
    @Override
    public ItemDraggableRange onGetGroupItemDraggableRange(GroupViewHolder holder, int groupPosition)
    {
        return null;
    }

    /**
     * Rebinds everything so the backgrounds pick up the new drag flags.
     */
    @Override
    public void onGroupDragStarted(int groupPosition)
    {
        notifyDataSetChanged();
    }

    @Override
    public void onChildDragStarted(int groupPosition, int childPosition)
    {
        notifyDataSetChanged();
    }

    @Override
    public ItemDraggableRange onGetChildItemDraggableRange(ChildViewHolder holder, int groupPosition, int childPosition)
    {
        // children can only be moved within their own group
        return new ItemDraggableRange(groupPosition, groupPosition);
    }

    /**
     * Any drop target is accepted; the child draggable range already keeps children inside their
     * group.
     */
    @Override
    public boolean onCheckGroupCanDrop(int draggingGroupPosition, int dropGroupPosition)
    {
        return true;
    }

    @Override
    public boolean onCheckChildCanDrop(int draggingGroupPosition, int draggingChildPosition, int dropGroupPosition, int dropChildPosition)
    {
        return true;
    }

    /**
     * Rebinds so the backgrounds reflect the ended drag; the database is rewritten in the move
     * callbacks, not here.
     */
    @Override
    public void onGroupDragFinished(int fromGroupPosition, int toGroupPosition, boolean result)
    {
        notifyDataSetChanged();
    }

    @Override
    public void onChildDragFinished(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition, boolean result)
    {
        notifyDataSetChanged();
    }

    // Gives the moved rows order values spaced evenly between the neighbours of the drop position
    private void moveItems(int fromPosition, int toPosition, int count)
    {
        // Both bounds are order values of rows around the drop point, read from the cursor as it
        // was before the move.
        double prevOrder;
        double nextOrder;

        Log.d("Fakebook", "moveItem from " + fromPosition + " to " + toPosition);

        mCursor.moveToPosition(toPosition);
        // At the top there is no previous row, so the code assumes a gap of count below the first
        // order. E.g. a first order of 1.0 and two rows give bounds -1.0 and 1.0 and new orders of
        // about -0.33 and 0.33.
        if(toPosition == 0)
        {
            nextOrder = mDatabase.getOrder(mCursor);
            prevOrder = nextOrder - count;
            Log.d("Fakebook", "moveItem first, prev " + prevOrder + ", next " + nextOrder);
        }
        else if(toPosition + 1 == getChildCount())
        {
            // At the last cursor row the code assumes a gap of count above its order; e.g. a last
            // order of 5.0 and one row give 5.5.
            prevOrder = mDatabase.getOrder(mCursor);
            nextOrder = prevOrder + count;
            Log.d("Fakebook", "moveItem last, prev " + prevOrder + ", next " + nextOrder);
        }
        else if(toPosition < fromPosition)
        {
            // Moving up, the rows go between the target row and the row before it.
            nextOrder = mDatabase.getOrder(mCursor);
            mCursor.moveToPrevious();
            prevOrder = mDatabase.getOrder(mCursor);
            Log.d("Fakebook", "moveItem up, prev " + prevOrder + ", next " + nextOrder);
        }
        else
        {
            // Moving down, the rows go between the target row and the row after it; e.g. orders
            // 3.0 and 4.0 with one row give 3.5.
            prevOrder = mDatabase.getOrder(mCursor);
            mCursor.moveToNext();
            nextOrder = mDatabase.getOrder(mCursor);
            Log.d("Fakebook", "moveItem down, prev " + prevOrder + ", next " + nextOrder);
        }

        // Splitting the gap into count + 1 equal steps keeps every new value strictly between the
        // bounds whenever nextOrder is greater than prevOrder.
        double section = (nextOrder - prevOrder) / (count + 1);

        for(int i = 0; i < count; ++i)
        {
            // Rows are read at their old positions, because the cursor is not requeried until the
            // caller does so after this loop.
            mCursor.moveToPosition(fromPosition + i);
            long id = mDatabase.getSongId(mCursor);
            double oldOrder = mDatabase.getOrder(mCursor);
            double newOrder = prevOrder + (section * (i + 1));

            Log.d("Fakebook", "moveItem (id " + id + "), old " + oldOrder + ", new " + newOrder);

            mDatabase.moveSongInPlaylist(mPlaylistId, id, oldOrder, newOrder);

            Log.d("Fakebook", "MoveItem (id " + mDatabase.getSongId(mCursor) + "), order " + mDatabase.getOrder(mCursor));
        }
    }

    @Override
    public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition)
    {
        // Group positions are converted to cursor rows through mGroups as it stood before the
        // move. E.g. with mGroups [0, 3, 4] over 6 rows, moving group 0 to group 1 gives
        // toPosition 3 + 1 - 1 = 3, so its three rows get orders between rows 3 and 4.
        int fromPosition = mGroups.get(fromGroupPosition);
        // Moving down, the rows land after the target group's last row.
        int toPosition = mGroups.get(toGroupPosition)
                + (toGroupPosition > fromGroupPosition ? getChildCount(toGroupPosition) - 1 : 0);
        Log.d("Fakebook", "onMoveGroupItem from " + fromGroupPosition + " to " + toGroupPosition);

        // A group moves as a block: all of its rows are moved together next to the target group.
        moveItems(fromPosition, toPosition, getChildCount(fromGroupPosition));

        // After the order change, the old cursor and group starts are stale, so both are rebuilt;
        // later callbacks and binds read the new ones.
        mCursor.close();
        mCursor = mDatabase.getSongCursor(mPlaylistId);
        mGroups = groupStartPositions(mCursor, mDatabase);
    }

    @Override
    public void onMoveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition)
    {
        // Child positions become cursor rows by adding the group start; the draggable range keeps
        // both positions in the same group.
        int fromPosition = mGroups.get(fromGroupPosition) + fromChildPosition;
        int toPosition = mGroups.get(toGroupPosition) + toChildPosition;
        Log.d("Fakebook", "onMoveChildItem from " + fromPosition + " to " + toPosition);

        moveItems(fromPosition, toPosition, 1);

        // Requeried and regrouped as in onMoveGroupItem.
        mCursor.close();
        mCursor = mDatabase.getSongCursor(mPlaylistId);
        mGroups = groupStartPositions(mCursor, mDatabase);
    }

    /**
     * Deletes count consecutive rows starting at fromPosition, reading each one from the cursor as
     * it was before any delete. Rows are removed either from the playlist only or from the
     * database entirely.
     */
    private static void deleteItems(int fromPosition, int count, boolean removeFromList)
    {
        for(int i = 0; i < count; ++i)
        {
            Log.d("Fakebook", "deleteItems " + (fromPosition + i) + (removeFromList ? " (fromPlaylist)" : " (completely)"));
            mCursor.moveToPosition(fromPosition + i);
            if(removeFromList)
            {
                mDatabase.deleteSongFromPlaylist(mCursor);
            }
            else
            {
                mDatabase.deleteSong(mCursor);
            }
        }
    }

    private static void onDeleteGroupItem(int groupPosition, boolean removeFromList)
    {
        // Called by both the swipe action and the group menu.
        int fromPosition = mGroups.get(groupPosition);
        Log.d("Fakebook", "onDeleteGroupItem " + groupPosition);

        // The group's row count is taken before anything is deleted.
        deleteItems(fromPosition, staticChildCount(groupPosition), removeFromList);

        Toast.makeText(mActivity, removeFromList ? "Removed from playlist":"Deleted from database", Toast.LENGTH_SHORT).show();

        // mGroups is rebuilt before the notification, so any counts read afterwards match the
        // requeried cursor.
        mCursor.close();
        mCursor = mDatabase.getSongCursor(mPlaylistId);
        mGroups = groupStartPositions(mCursor, mDatabase);
        // Tells the expandable manager that the group at this position is gone, so the list
        // removes it.
        mExpandableItemManager.notifyGroupItemRemoved(groupPosition);
    }

    private static void onDeleteChildItem(int groupPosition, int childPosition, boolean removeFromList)
    {
        // Same steps as onDeleteGroupItem, applied to the single row at the group start plus
        // childPosition.
        int fromPosition = mGroups.get(groupPosition) + childPosition;
        Log.d("Fakebook", "onDeleteChildItem " + fromPosition);

        deleteItems(fromPosition, 1, removeFromList);

        Toast.makeText(mActivity, removeFromList ? "Removed from playlist":"Deleted from database", Toast.LENGTH_SHORT).show();

        mCursor.close();
        mCursor = mDatabase.getSongCursor(mPlaylistId);
        mGroups = groupStartPositions(mCursor, mDatabase);
        mExpandableItemManager.notifyChildItemRemoved(groupPosition, childPosition);
    }

    @Override
    public int onGetGroupItemSwipeReactionType(GroupViewHolder holder, int groupPosition, int x, int y)
    {
        // A touch on the drag handle never starts a swipe, so the handle stays reserved for
        // dragging; elsewhere, swiping in both horizontal directions is allowed only in playlist
        // mode.
        if (onCheckGroupCanStartDrag(holder, groupPosition, x, y))
        {
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
        }
        else
        {
            return (0 != mPlaylistId ? SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H:SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY);
        }
    }

    @Override
    public int onGetChildItemSwipeReactionType(ChildViewHolder holder, int groupPosition, int childPosition, int x, int y)
    {
        // Same rule for child rows.
        if(onCheckChildCanStartDrag(holder, groupPosition, childPosition, x, y))
        {
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
        }
        else
        {
            return (0 != mPlaylistId ? SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H:SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY);
        }
    }

    @Override
    public void onSwipeGroupItemStarted(GroupViewHolder holder, int groupPosition)
    {
        // Rebinds so the swiped row shows the active swipe colour.
        notifyDataSetChanged();
    }

    @Override
    public void onSwipeChildItemStarted(ChildViewHolder holder, int groupPosition, int childPosition)
    {
        notifyDataSetChanged();
    }

    @Override
    public void onSetGroupItemSwipeBackground(GroupViewHolder holder, int groupPosition, int type)
    {
        // Neutral shows the normal row background and either swipe direction shows the delete
        // background; any other type leaves the background unchanged.
        int bg = 0;
        switch(type)
        {
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bg = R.drawable.list_item_background;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND:
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bg = R.drawable.list_item_background_delete;
                break;
        }

        if(0 != bg)
        {
            holder.itemView.setBackgroundResource(bg);
        }
    }

    @Override
    public void onSetChildItemSwipeBackground(ChildViewHolder holder, int groupPosition, int childPosition, int type)
    {
        int bg = 0;
        switch(type)
        {
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bg = R.drawable.list_item_background;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND:
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bg = R.drawable.list_item_background_delete;
                break;
        }

        if(0 != bg)
        {
            holder.itemView.setBackgroundResource(bg);
        }
    }

    @Override
    public SwipeResultAction onSwipeGroupItem(GroupViewHolder holder, int groupPosition, int result)
    {
        Log.d("Fakebook", "onSwipeGroupItem (groupPosition = " + groupPosition + ", result = " + result + ")");

        // A left or right swipe returns an action that deletes the whole group; a cancel or any
        // other result returns null, and nothing is deleted.
        switch(result)
        {
            case RecyclerViewSwipeManager.RESULT_CANCELED:
                return null;
            case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT:
            case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT:
                return new GroupSwipeResultAction(this, groupPosition);
            default:
                return null;
        }
    }

    @Override
    public SwipeResultAction onSwipeChildItem(ChildViewHolder holder, int groupPosition, int childPosition, int result)
    {
        Log.d("Fakebook", "onSwipeChildItem (groupPosition = " + groupPosition + ", childPosition = " + childPosition + ", result = " + result + ")");

        // Same handling for a single child row.
        switch (result)
        {
            case RecyclerViewSwipeManager.RESULT_CANCELED:
                return null;
            case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT:
            case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT:
                return new ChildSwipeResultAction(this, groupPosition, childPosition);
            default:
                return null;
        }
    }

    @Override
    public void close()
    {
        // Closes the cursor currently held; moves and deletes replace it, so this is the latest
        // query.
        mCursor.close();
    }

    private static boolean hitTest(View v, int x, int y)
    {
        // Tests a point against the view's bounds in its parent's coordinates, shifted by its
        // rounded translation. Edges count as inside: e.g. with left 300 and right 348, x 348 is a
        // hit.
        final int tx = (int) (ViewCompat.getTranslationX(v) + 0.5f);
        final int ty = (int) (ViewCompat.getTranslationY(v) + 0.5f);
        final int left = v.getLeft() + tx;
        final int right = v.getRight() + tx;
        final int top = v.getTop() + ty;
        final int bottom = v.getBottom() + ty;

        return x >= left && x <= right && y >= top && y <= bottom;
    }

    // Returns the cursor positions where groups start; consecutive titles differing only in a trailing "(n)" share a group
    private static ArrayList<Integer> groupStartPositions(Cursor cursor, Database db)
    {
        ArrayList<Integer> list = new ArrayList<Integer>();
        String newTitle;
        // Reset to empty after a title without a number; a normalised title always ends in "
        // (...)", so the next numbered title always starts a new group.
        String prevTitle = "";
        cursor.moveToPosition(-1);
        // E.g. "A (1)", "A (2)", "B", "C (1)" give starts [0, 2, 3]; a base title that reappears
        // later, apart from its run, starts another group.
        while(cursor.moveToNext())
        {
            String title = db.getSongTitle(cursor);
            if(mTitleMatcher.reset(title).find())
            {
                newTitle = mTitleMatcher.replaceAll(" (...)");
                if(!newTitle.equals(prevTitle))
                {
                    list.add(cursor.getPosition());
                    prevTitle = newTitle;
                }
            }
            else
            {
                // A title without a trailing number always forms its own group, even next to
                // numbered titles with the same base.
                list.add(cursor.getPosition());
                prevTitle = "";
            }
        }
        return list;
    }

    private static String groupTitle(String title)
    {
        // Replaces the trailing number with " (...)", e.g. "Song (12)" becomes "Song (...)";
        // titles without a number come back unchanged.
        mTitleMatcher.reset(title);
        return mTitleMatcher.replaceAll(" (...)");
    }

    private static void childActionDialog(final int groupPosition, final int childPosition, final boolean fromPlaylist)
    {
        // Shows the single-song menu for playlist or all-songs mode. The chosen label is compared
        // with menu string resources, so actions match by text rather than by index. The positions
        // are fixed when the menu opens.
        final int itemsResource = fromPlaylist ? R.array.dialog_list_song_action:R.array.dialog_all_song_action;

        new android.app.AlertDialog.Builder(mActivity).setItems(itemsResource, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Resources resources = mActivity.getResources();
                String[] items = resources.getStringArray(itemsResource);

                if(items[which].equals(resources.getString(R.string.menu_add_to_list)))
                {
                    // selectListDialog receives this holder and a Runnable that adds the song
                    // using whatever id listId holds when the Runnable runs; the song id is also
                    // read from the cursor at that time.
                    final AtomicLong listId = new AtomicLong();

                    ListEditor.selectListDialog(mActivity, mDatabase, listId, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mDatabase.addSongToPlaylist(listId.get(), staticChildSongId(groupPosition, childPosition), null);
                        }
                    });
                }
                else if(items[which].equals(resources.getString(R.string.menu_delete_from_list)))
                {
                    // Removing from the playlist happens at once, while deleting from the database
                    // asks for confirmation first.
                    onDeleteChildItem(groupPosition, childPosition, true);
                }
                else if(items[which].equals(resources.getString(R.string.menu_delete_from_database)))
                {
                    new AlertDialog.Builder(mActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dialog_delete_confirmation)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Only the OK button deletes; Cancel leaves everything as it
                                    // is.
                                    onDeleteChildItem(groupPosition, childPosition, false);
                                }
                            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // do nothing
                        }
                    }).show();
                }
            }
        }).show();
    }

    private static void groupActionDialog(final int groupPosition, final boolean fromPlaylist, boolean groupIsExpanded)
    {
        // Chooses the menu by mode and group size: a single-row group gets the single-song menu, a
        // larger group gets a group menu in its expanded or collapsed variant. E.g. a collapsed
        // three-row group in a playlist uses dialog_list_song_group_action.
        final boolean showExpand = (1 < staticChildCount(groupPosition));
        final int itemsResource;

        if(fromPlaylist)
        {
            if(showExpand)
            {
                itemsResource = groupIsExpanded ? R.array.dialog_list_song_expanded_group_action:R.array.dialog_list_song_group_action;
            }
            else
            {
                itemsResource = R.array.dialog_list_song_action;
            }
        }
        else
        {
            if(showExpand)
            {
                itemsResource = groupIsExpanded ? R.array.dialog_all_song_expanded_group_action:R.array.dialog_all_song_group_action;
            }
            else
            {
                itemsResource = R.array.dialog_all_song_action;
            }
        }

        new android.app.AlertDialog.Builder(mActivity).setItems(itemsResource, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Resources resources = mActivity.getResources();
                String[] items = resources.getStringArray(itemsResource);

                if(items[which].equals(resources.getString(R.string.menu_add_to_list)))
                {
                    final AtomicLong listId = new AtomicLong();

                    ListEditor.selectListDialog(mActivity, mDatabase, listId, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Adds every row of the group, recounting the rows on each pass
                            // against the current cursor.
                            for(int i = 0; i < staticChildCount(groupPosition); ++i)
                            {
                                mDatabase.addSongToPlaylist(listId.get(), staticChildSongId(groupPosition, i), null);
                            }
                        }
                    });
                }
                else if(items[which].equals(resources.getString(R.string.menu_delete_from_list)))
                {
                    // Removes all rows of the group from the playlist without asking for
                    // confirmation.
                    onDeleteGroupItem(groupPosition, true);
                }
                else if(items[which].equals(resources.getString(R.string.menu_delete_from_database)))
                {
                    new AlertDialog.Builder(mActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dialog_delete_confirmation)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Deletes every row of the group from the database once the
                                    // user confirms.
                                    onDeleteGroupItem(groupPosition, false);
                                }
                            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    }).show();
                }
                else if(items[which].equals(resources.getString(R.string.menu_expand_group)))
                {
                    // Expanding and collapsing happen only here, because tapping a group does not
                    // toggle it.
                    mExpandableItemManager.expandGroup(groupPosition);
                }
                else if(items[which].equals(resources.getString(R.string.menu_collapse_group)))
                {
                    mExpandableItemManager.collapseGroup(groupPosition);
                }
            }
        }).show();
    }
}
