/*
 * Feeds a recycler list from mCursor. The item count and ids come from the cursor, and binding
 * moves it to the bound row. A null cursor gives an empty list, and the cursor is closed and
 * cleared when the fragment is destroyed.
 */
package com.melraro.android;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerFragment2 over a cursor, as CursorRecyclerActivity is RecyclerActivity over a cursor.
 */
public class CursorRecyclerFragment extends RecyclerFragment2 {

    protected Cursor mCursor;

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        // Subclasses reading mCursor after their own super call see this row.
        mCursor.moveToPosition(position);
    }

    @Override
    protected int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        super.onDestroy();
    }

    @Override
    protected long getItemId(int position) {
        if (mCursor == null) {
            return -1;
        }
        mCursor.moveToPosition(position);
        // Needs an "_id" column; the id is read as an int and widened to long.
        return mCursor.getInt(mCursor.getColumnIndex("_id"));
    }
}
