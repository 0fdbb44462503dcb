/*
 * Shows the device's external MediaStore images in a grid and returns the chosen file URIs to the
 * caller as an activity result. doInitCursor runs the query with the caller's selection, arguments
 * and sort order. The resulting mCursor is shared by the adapter, by onDone when it builds the
 * result, and by deletion. In single mode one tap returns one URI at once. In multiple mode, which
 * is the default, API 11+ uses the grid's modal multi-choice with a contextual action bar that can
 * delete, and a plain tap previews the image in ImageViewFragment. Below API 11, checks are
 * tracked by hand in mCheckedPositions. onDestroy closes the fetcher's cache and the cursor.
 */
package com.melraro.android.imagepicker;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.giljulio.imagepicker.R;
import com.giljulio.imagepicker.utils.ImageInternalFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class ImagePickerActivity extends Activity implements OnImageViewFragmentTapped {

    /**
     * EXTRA_IMAGE_URL carries a single Uri in single mode and EXTRA_IMAGE_URLS an ArrayList of Uri
     * in multiple mode; the WHERE, WHERE_ARGS and ORDER_BY extras are passed straight into the
     * MediaStore query.
     */
    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    public static final String EXTRA_IMAGE_URLS = "EXTRA_IMAGE_URLS";
    public static final String EXTRA_WHERE = "EXTRA_WHERE";
    public static final String EXTRA_WHERE_ARGS = "EXTRA_WHERE_ARGS";
    public static final String EXTRA_ORDER_BY = "EXTRA_ORDER_BY";
    /**
     * Read with a default of true, so a caller that omits this extra gets multiple selection.
     */
    public static final String KEY_SELECT_MULTIPLE = "select_multiple_imgs";

    GridView mGalleryGridView;
    ImageInternalFetcher mImageFetcher;
    /**
     * Replaced by each doInitCursor call and closed in onDestroy; grid positions equal row
     * positions in it because the adapter reads it directly.
     */
    private Cursor mCursor;
    /**
     * Created only in multiple mode below API 11 and null otherwise; getView uses that null to
     * decide whether to restore checked states.
     */
    private Set<Integer> mCheckedPositions;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        boolean isSelectMultiple = getIntent().getBooleanExtra(KEY_SELECT_MULTIPLE, true);

        mGalleryGridView = (GridView) findViewById(R.id.gallery_grid);
        // The cursor must exist before the adapter is built on it.
        doInitCursor();

        ImageGalleryAdapter adapter = new ImageGalleryAdapter(this, mCursor);

        ViewGroup buttonBar = (ViewGroup) findViewById(R.id.button_bar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            buttonBar.setLayoutTransition(new LayoutTransition());

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        mGalleryGridView.setAdapter(adapter);
        if (isSelectMultiple) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                buttonBar.setLayoutTransition(new LayoutTransition());

                // In this mode a long press starts the action mode and later taps toggle checks;
                // the grid keeps the checked positions that onDone and doRemoveChecked read.
                mGalleryGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
                mGalleryGridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                          long id, boolean checked) {
                        // Show the number of checked items as the CAB title
                        mode.setTitle(String.valueOf(mGalleryGridView.getCheckedItemCount()));
                        // Invalidating makes onPrepareActionMode run again, which is what adds the
                        // menu once the first item is checked.
                        mode.invalidate();
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Swap the description text for the confirm buttons
                        findViewById(R.id.text_descriptions).setVisibility(View.GONE);
                        findViewById(R.id.confirm_btns).setVisibility(View.VISIBLE);

                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // The menu stays empty while nothing is checked; clearing it before
                        // inflating keeps repeated prepares from duplicating the delete item.
                        if (mGalleryGridView.getCheckedItemCount() > 0) {
                            menu.clear();
                            mode.getMenuInflater().inflate(R.menu.menu_image_picker, menu);
                        }

                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // Respond to clicks on the actions in the CAB

                        boolean ret = true;
                        // Deletion waits for the dialog's positive button; returning false for any
                        // other item leaves it unhandled here.
                        if (item.getItemId() == R.id.action_delete) {
                            new AlertDialog.Builder(ImagePickerActivity.this).setTitle(R.string.app_name)
                                    .setMessage(getString(R.string.sure_to_delete))
                                    .setPositiveButton(getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    doRemoveChecked();
                                                    mode.invalidate();
                                                }
                                            }).setNegativeButton(R.string.cancel, null).show();
                        } else {
                            ret = false;
                        }

                        return ret;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Closing the CAB returns the checked images
                        onDone(null);
                    }
                });

                // A plain tap outside the action mode adds a full-screen preview over
                // android.R.id.content on the back stack, so Back, the Up arrow or a tap on the
                // preview (onFragmentTapped) removes it again.
                mGalleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        Bundle bundle = new Bundle();

                        Cursor c = (Cursor) parent.getItemAtPosition(position);
                        // The data column holds a file path, parsed here as it stands into a Uri
                        // for the preview.
                        bundle.putParcelable(ImageViewFragment.KEY_IMAGE_URI, Uri.parse(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA))));

                        ViewHolder viewHolder = (ViewHolder) view.getTag();
                        // The do/while(false) block lets each break skip only the thumbnail step,
                        // so the preview still opens with just the image URI.
                        do
                        {
                            if (viewHolder == null || viewHolder.mThumbnail == null)
                                break;

                            Drawable drawable = viewHolder.mThumbnail.getDrawable();
                            if (drawable == null)
                                break;

                            int intrinsicWidth = drawable.getIntrinsicWidth();
                            int intrinsicHeight = drawable.getIntrinsicHeight();
                            // Bitmap.createBitmap throws on a zero or negative size, and drawables
                            // without an intrinsic size report -1, so those cases skip the
                            // thumbnail.
                            if (!(intrinsicWidth > 0 && intrinsicHeight > 0)) {
                                break;
                            }

                            // A drawable that is not opaque gets ARGB_8888 to keep its alpha,
                            // while an opaque one uses RGB_565 at half the memory; for example, a
                            // 200x150 thumbnail takes 120000 bytes against 60000.
                            Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                            Canvas canvas = new Canvas(bitmap);
                            drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                            drawable.draw(canvas);

                            // The copied bitmap travels in the fragment's arguments and becomes
                            // its placeholder while the full image loads.
                            bundle.putParcelable(ImageViewFragment.KEY_IMAGE_THUMBNAIL, bitmap);
                        } while(false);

                        ft.add(android.R.id.content, Fragment.instantiate(ImagePickerActivity.this, ImageViewFragment.class.getName(), bundle)).addToBackStack(null).commit();
                    }
                });
            } else {
                // Without API 11 choice modes the grid tracks no checks, so the set holds the
                // checked positions instead.
                mCheckedPositions = new HashSet<>();

                mGalleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // The cast needs the root of the inflated grid item layout to implement
                        // Checkable.
                        Checkable ck = (Checkable) view;
                        if (mCheckedPositions.contains(position)) {
                            ck.setChecked(false);
                            mCheckedPositions.remove(position);
                        } else {
                            ck.setChecked(true);
                            mCheckedPositions.add(position);
                        }
                        // The description text and the confirm buttons swap visibility as the set
                        // goes between empty and non-empty.
                        findViewById(R.id.text_descriptions).setVisibility(mCheckedPositions.isEmpty() ? View.VISIBLE : View.GONE);
                        findViewById(R.id.confirm_btns).setVisibility(!mCheckedPositions.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        } else {
            // Single mode hides the button bar because the first tap already ends the activity.
            buttonBar.setVisibility(View.GONE);

            mGalleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_IMAGE_URL, Uri.fromFile(new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)))));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        // The grid creates its item views only after onCreate returns, so getView still finds this
        // fetcher set up.
        mImageFetcher = new ImageInternalFetcher(this, 500);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The Up arrow acts like Back, which pops an open preview before it leaves the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * The _ID column is required because CursorAdapter needs an "_id" column. BUCKET_DISPLAY_NAME
     * is the key that SortCursor sorts on.
     */
    private void doInitCursor() {
        String[] projection = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};

        String orderBy = getIntent().getStringExtra(EXTRA_ORDER_BY);
        // A missing or empty sort order falls back to newest first, by DATE_ADDED.
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = MediaStore.Images.Media.DATE_ADDED + " DESC";
        }

        String where = getIntent().getStringExtra(EXTRA_WHERE);

        String[] whereArgs = getIntent().getStringArrayExtra(EXTRA_WHERE_ARGS);

        // A null selection and null arguments select every image.
        mCursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, // Uri
                projection, // Projection
                where, // Selection
                whereArgs, // Selection args
                orderBy// Sort order.
        );
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void doRemoveChecked() {
        // The array also holds positions that were checked and then unchecked, with the value
        // false, so each entry's value is tested.
        SparseBooleanArray checkedItems = mGalleryGridView.getCheckedItemPositions();
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                int position = checkedItems.keyAt(i);
                // The item id is the row's _id, because CursorAdapter reports ids from that
                // column.
                long id = mGalleryGridView.getItemIdAtPosition(position);
                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{String.valueOf(id)});
            }
        }

        // After the deletes the images are queried again; changeCursor closes the adapter's
        // previous cursor, which was the old mCursor.
        doInitCursor();

        ImageGalleryAdapter adapter = (ImageGalleryAdapter) mGalleryGridView.getAdapter();
        adapter.changeCursor(mCursor);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onFragmentTapped(Object fragment) {
        // Pops the preview fragment that the item-click listener pushed.
        getFragmentManager().popBackStack();
    }

    public void onCancel(View v) {
        // Cancelling sends no data intent.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Reads checked positions from the grid on API 11+ or from mCheckedPositions otherwise. It
     * moves the shared cursor to each position and turns the path into a file Uri. On API 11+ the
     * list comes out in ascending position order, because SparseBooleanArray keeps its keys
     * sorted; HashSet iteration has no defined order.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onDone(View v) {
        ArrayList<Uri> selectedUris = new ArrayList<Uri>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SparseBooleanArray checkedItems = mGalleryGridView
                    .getCheckedItemPositions();
            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                    int pos = checkedItems.keyAt(i);
                    mCursor.moveToPosition(pos);
                    selectedUris.add(Uri.fromFile(new File(mCursor.getString(mCursor
                            .getColumnIndex(MediaStore.Images.Media.DATA)))));
                }
            }
        } else {
            for (Integer pos : mCheckedPositions) {
                mCursor.moveToPosition(pos);

                selectedUris.add(Uri.fromFile(new File(mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Images.Media.DATA)))));
            }
        }

        Intent intent = new Intent();
        // With nothing checked, the result is still RESULT_OK with an empty list.
        intent.putExtra(EXTRA_IMAGE_URLS, selectedUris);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Setting the fields to null after release makes a second pass through onDestroy skip
        // them.
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
            mImageFetcher = null;
        }

        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        super.onDestroy();
    }

    /**
     * A key is a row's bucket name, and order is that row's index in the wrapped cursor.
     */
    public static class SortEntry {
        public String key;
        public int order;
    }

    /**
     * Presents the wrapped cursor's rows with DCIM and Camera buckets first. sortList maps each
     * visible position to an underlying row index. Collections.sort is stable, so with buckets
     * Screenshots, Camera, Download, DCIM, the visible positions 0 to 3 read rows 1, 3, 0, 2.
     */
    public class SortCursor extends CursorWrapper implements Comparator<SortEntry> {
        ArrayList<SortEntry> sortList;
        /**
         * Holds the sorted position: -1 before the first row and the row count after the last.
         */
        int mPos = 0;
        Cursor mCursor;

        public SortCursor(Cursor cursor) {
            super(cursor);
            sortList = new ArrayList<SortEntry>();

            mCursor = cursor;
            // A null or empty cursor leaves sortList empty, so every move falls into the
            // out-of-range branch.
            if (mCursor != null && mCursor.getCount() > 0) {
                final int bucketIndex = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

                // The walk moves the wrapped cursor directly rather than through this class's
                // overridden moves, because sortList is still being filled.
                mCursor.moveToFirst();
                int i = 0;
                while (!mCursor.isAfterLast()) {
                    SortEntry sortKey = new SortEntry();
                    sortKey.key = cursor.getString(bucketIndex);
                    sortKey.order = i;

                    sortList.add(sortKey);

                    mCursor.moveToNext();
                    ++i;
                }
            }

            Collections.sort(sortList, this);
        }

        @Override
        public int compare(SortEntry o1, SortEntry o2) {
            // DCIM and Camera buckets sort first; rows in the same group keep their order. A
            // null bucket counts as another bucket.
            boolean other1 = !"DCIM".equals(o1.key) && !"Camera".equals(o1.key);
            boolean other2 = !"DCIM".equals(o2.key) && !"Camera".equals(o2.key);
            return other1 == other2 ? 0 : (other1 ? 1 : -1);
        }

        @Override
        public boolean moveToPosition(int position) {
            boolean ret = false;

            // Out of range, mPos is pinned to -1 or to the size, and the raw position is passed on
            // so the wrapped cursor returns false and sits before the first row or after the last.
            if (position < 0 || position >= sortList.size()) {
                if (position < 0) {
                    mPos = -1;
                }

                if (position >= sortList.size()) {
                    mPos = sortList.size();
                }

                ret = mCursor.moveToPosition(position);
            } else {
                mPos = position;

                int order = sortList.get(position).order;
                // In range, the sorted position is translated through sortList into the wrapped
                // cursor's row.
                ret = mCursor.moveToPosition(order);
            }

            return ret;
        }

        @Override
        public boolean moveToFirst() {
            return moveToPosition(0);
        }

        @Override
        public boolean moveToLast() {
            return moveToPosition(getCount() - 1);
        }

        @Override
        public boolean moveToNext() {
            // Relative moves start from mPos, not the wrapped cursor's position, since the two
            // differ once rows are reordered.
            return moveToPosition(mPos + 1);
        }

        @Override
        public boolean moveToPrevious() {
            return moveToPosition(mPos - 1);
        }

        @Override
        public boolean move(int offset) {
            return moveToPosition(mPos + offset);
        }

        @Override
        public int getPosition() {
            // Reports the sorted position, which is what callers of the relative moves expect.
            return mPos;
        }
    }

    /**
     * getView is overridden whole, so this adapter inflates and fills its item views itself.
     */
    public class ImageGalleryAdapter extends CursorAdapter {

        public ImageGalleryAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // Inflating against the grid without attaching lets the grid's layout params apply to
            // the new item.
            if (convertView == null) {
                convertView = LayoutInflater.from(ImagePickerActivity.this).inflate(
                        R.layout.grid_item_gallery_thumbnail, container, false);
                ViewHolder holder = new ViewHolder();
                holder.mThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail_image);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Below API 11 a recycled view shows the checked state of its new position.
            if (mCheckedPositions != null) {
                ((Checkable) convertView).setChecked(mCheckedPositions.contains(position));
            }
            // CursorAdapter.getItem moves the cursor to the position and returns it.
            Cursor cursor = (Cursor) getItem(position);

            String path = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA));

            // A load starts only when the path differs from what the view last showed, so
            // rebinding the same item does not restart it, while a recycled view with a new path
            // does get a load.
            if (holder.mImgPath == null || !holder.mImgPath.equals(path)) {
                mImageFetcher.loadImage(Uri.parse(path), holder.mThumbnail);
                holder.mImgPath = path;
            }

            return convertView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

        }
    }

    /**
     * Holds an item's thumbnail view and the path last loaded into it; mImgPath stays null until
     * the first load.
     */
    class ViewHolder {
        ImageView mThumbnail;
        String mImgPath;
        int i = -1;
    }

}
