/*
 * Backs the RecyclerActivity list with mCursor. The item count and item ids come from its rows,
 * and binding first moves the cursor to the bound position so subclasses read that row. A null
 * cursor counts as an empty list, and onDestroy closes the cursor.
 */
package com.melraro.android;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

public class CursorRecyclerActivity extends RecyclerActivity {

    protected Cursor mCursor;

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        mCursor.moveToPosition(position);
    }

    @Override
    protected int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    protected void onDestroy() {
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
        return mCursor.getInt(mCursor.getColumnIndex("_id"));
    }
}
