/*
 * Lists a school's cookbook from the local SQLite "cookbook" table, with one row per date, newest
 * first, kept in mCursor. Binding a row runs a second query for that date's dishes, ordered by
 * type, and shows either a single picture or a grid of thumbnails. The remote load fetches the
 * last two months from the web service, stores them, and re-queries, replacing mCursor. A click
 * re-runs the same per-date query and opens ImageGalleryActivity with parallel arrays built from
 * it.
 */
package com.melraro.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.ImageGalleryActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Cookbook;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CookbookActivity extends CursorRecyclerActivity implements View.OnClickListener {
    private static final String TAG = "CookBook";

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one: SUNDAY is 1 and gives "日", SATURDAY is 7 and
     * gives "六".
     */
    private static final String sWeekDays[] = {"日","一","二","三","四","五","六"};
    private static final int sWeekDayColors[] = {
            Color.parseColor("#33B5E5"),
            Color.parseColor("#AA66CC"),
            Color.parseColor("#99CC00"),
            Color.parseColor("#FFBB33"),
            Color.parseColor("#FF4444"),
    };

    /**
     * Taken from the "extra-school-idx" extra; 0 is treated as invalid, and it filters every query
     * and the remote request.
     */
    private int mSchoolIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is cleared before super.onCreate and read after it, so a missing or zero index
        // shows a toast and finishes the activity instead of keeping the list.
        mSchoolIndex = getIntent().getIntExtra("extra-school-idx", 0);
        if (mSchoolIndex == 0){
            Toast.makeText(this, "mSchoolIndex 不合法", Toast.LENGTH_SHORT).show();
            mConfirmLoading = false;
        }
        super.onCreate(savedInstanceState);
        if (! mConfirmLoading) {
            finish();
        }
        else {
            mRecycler.removeItemDecoration(mItemDecoration); //这里不需要分隔
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(this).inflate(R.layout.fragment_cookbook_item, parent, false);
        CookbookViewHolder cvh = new CookbookViewHolder(convertView);
        cvh.mSinglePic.setOnClickListener(this);
        return cvh;
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The superclass moves mCursor to this position, so the reads below see this row's date.
        super.onBindViewHolder(viewHolder, position);

        String date = mCursor.getString(mCursor.getColumnIndex("date"));
        // Each bind runs its own query for the date's dishes. The cursor is closed right after the
        // images are bound and is not kept by the holder.
        Cursor ckbk = BabyOnlineSQLiteOpenHelper.getDB().query("cookbook", null,
                "date=? AND school_index=?",
                new String[]{date, String.valueOf(mSchoolIndex)}, null, null, "type");
        if (! ckbk.moveToFirst()) {
            Log.i(TAG, String.format("cookbook where date is :%s no exists!", date));
        }
        CookbookViewHolder cvh = (CookbookViewHolder) viewHolder;
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            // The heading is the date followed by the weekday character. If parsing fails, the
            // plain date string is shown instead.
            cvh.mNameText.setText(String.format("%s(星期%s)", date, sWeekDays[c.get(Calendar.DAY_OF_WEEK)-1]));
        } catch (ParseException e) {
            e.printStackTrace();
            cvh.mNameText.setText(date);
        }

        bindImages(cvh, ckbk);
        ckbk.close();

        // onClick reads this to move mCursor back to the row's date.
        cvh.mPosition = position;
    }

    @Override
    protected Object doLoadLocal() {
        return queryLocalCursor();
    }

    private Object queryLocalCursor() {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // Grouping by date gives one row per date. The _id in each row comes from one of that
        // date's dishes.
        Cursor c = db.query("cookbook", new String[]{"_id",
                "date"}, "school_index=?",
                new String[]{String.valueOf(mSchoolIndex)}, "date", null, "date DESC");
        // An empty result is closed and returned as null, so callers read null as "no local data".
        if (! c.moveToFirst()) {
            c.close();
            c = null;
        }
        return c;
    }

    @Override
    protected void doneLoadLocal(Object value) {
        // A null result leaves the list empty and shows a loading message until the remote load
        // finishes.
        mCursor = (Cursor) value;
        if (mCursor != null) {
            mRecycler.getAdapter().notifyDataSetChanged();
            setEmptyText(null);
        }
        else {
            setEmptyText("正在获取食谱...");
        }
    }

    @Override
    protected void doneLoadRemote(Object value) {
        super.doneLoadRemote(value);

        // A non-null value is a fresh cursor from queryLocalCursor, so the old one is closed
        // before it is replaced. A null value only changes the message when nothing is shown.
        if (value != null) {
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = (Cursor) value;
            mRecycler.getAdapter().notifyDataSetChanged();
        }
        else if (getItemCount() == 0) {
            setEmptyText("没有食谱信息");
        }
    }

    @Override
    protected Object doLoadRemote(Object[] params) {
        JSONObject[] content = new JSONObject[1];
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        java.util.Calendar calender = java.util.Calendar.getInstance();
        // The range runs from two months before today up to today, both formatted as yyyy-MM-dd.
        String end = sdf.format(calender.getTime());
        calender.add(java.util.Calendar.MONTH, -2);
        String fromStr = sdf.format(calender.getTime());
        try {
            int ret = WebHelper.getCommonInfo(getApplicationContext(), content, "query_school_cookbook2",
                    "school_index", mSchoolIndex, "from_time", (fromStr), "end_time", (end));
            // A cursor is returned only when the call returns 0, the array is not empty and at
            // least one row is inserted. Every other path, including a JSONException, yields null.
            if (ret == 0) {
                JSONArray jArray = content[0].getJSONArray("cookbook");
                if (jArray.length() > 0) {
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject ckbk = jArray.getJSONObject(i);
                        // The response entries are tagged with the school index before they are
                        // inserted, so the local queries filter on school_index can find them.
                        ckbk.put("school_index", mSchoolIndex);
                    }
                    long inserted = BabyOnlineSQLiteOpenHelper.insert(this, Cookbook.class, jArray);
                    if (inserted > 0) {
                        return queryLocalCursor();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void bindImages(CookbookViewHolder holder, Cursor ckbk) {
        // Exactly one dish uses the single-picture layout. Any other count, including zero, uses
        // the grid; with zero dishes the grid is cleared and stays empty.
        if (ckbk.getCount() == 1) {
            holder.mSingleItemContainer.setVisibility(View.VISIBLE);
            holder.mMultiplePicGrid.setVisibility(View.GONE);
            int dimenW = getResources().getDimensionPixelSize(R.dimen.topic_img_width);
            int dimenH  = getResources().getDimensionPixelSize(R.dimen.topic_img_height);

            String url = ckbk.getString(ckbk.getColumnIndex("photourl"));
            Picasso pcs = Picasso.with(this);
            pcs.setIndicatorsEnabled(App.DEBUG);
            // An empty URL loads nothing into the picture, but the type and name text is still
            // set.
            if (! TextUtils.isEmpty(url)) {
                pcs.load(App.decodeUrl(url))
                        .resize(dimenW, dimenH)
                        .centerCrop()
                        .into(holder.mSinglePic);
            }
            String name = ckbk.getString(ckbk.getColumnIndex("name"));
            int type = ckbk.getInt(ckbk.getColumnIndex("type"));
            holder.mSingleText.setText(String.format("%s:%s", Cookbook.type2Desc(type), name));
        }
        else {
            holder.mSingleItemContainer.setVisibility(View.GONE);
            holder.mMultiplePicGrid.setVisibility(View.VISIBLE);
            // Holders are recycled, so thumbnails from a previously bound date must be removed
            // first.
            holder.mMultiplePicGrid.removeAllViews();
            LayoutInflater li = LayoutInflater.from(this);

            // The cursor is rewound here because the loop walks every dish from the first row.
            // Dishes with no photo URL get no thumbnail.
            ckbk.moveToFirst();
            while (! ckbk.isAfterLast()) {
                String url = ckbk.getString(ckbk.getColumnIndex("photourl"));
                if (! TextUtils.isEmpty(url)) {
                    View item = li.inflate(R.layout.cookbook_item_cookbook
                            , holder.mMultiplePicGrid, false);
                    GridLayout.LayoutParams p = new GridLayout.LayoutParams();
                    p.width = p.height = getResources().getDimensionPixelSize(R.dimen.cookbook_image_thumb_size);
                    int margin = getResources().getDimensionPixelSize(R.dimen.cookbook_image_thumb_margin);
                    p.bottomMargin = margin;
                    p.topMargin = margin;
                    p.rightMargin = margin;
                    p.leftMargin = margin;
                    //每行3个靠左靠右间距为0
                    int idx = ckbk.getPosition();
                    if (idx % 3 == 0) {
                        p.leftMargin = 0;
                    }
                    else if (idx % 3 == 2) {
                        p.rightMargin = 0;
                    }
                    item.setLayoutParams(p);
                    holder.mMultiplePicGrid.addView(item);

                    Picasso pcs = Picasso.with(this);
                    pcs.setIndicatorsEnabled(App.DEBUG);
                    if (! TextUtils.isEmpty(url)) {
                        pcs.load(App.decodeUrl(url))
                                .resize(p.width, p.height)
                                .centerCrop()
                                .into((ImageView) item.findViewById(android.R.id.icon));
                    }
                    TextView desc = (TextView) item.findViewById(android.R.id.text1);
                    int type = ckbk.getInt(ckbk.getColumnIndex("type"));
                    String name = ckbk.getString(ckbk.getColumnIndex("name"));
                    desc.setText(String.format("%s:%s", Cookbook.type2Desc(type), name));
                    item.setOnClickListener(this);
                    // onClick casts the tag to CookbookViewHolder, so every clickable view must
                    // carry its holder. Dishes without a photo get no thumbnail, so the dish's
                    // position among all of the date's dishes is kept as well.
                    item.setTag(holder);
                    item.setTag(R.id.cook_book_img_grid, ckbk.getPosition());
                    item.setId(R.id.home_item_topic_img);
                }

                ckbk.moveToNext();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean res = true;
        // The settings item is consumed with no action, the home item finishes the activity, and
        // every other item goes to the superclass.
        if (id != com.giljulio.imagepicker.R.id.action_settings) {
            if (id == android.R.id.home) {
                finish();
            }
            else {
                res = super.onOptionsItemSelected(item);
            }
        }
        return res;
    }

    @Override
    public void onClick(View view) {
        // Both the single picture and the grid thumbnails carry their CookbookViewHolder as the
        // plain tag.
        CookbookViewHolder holder = (CookbookViewHolder) view.getTag();
        mCursor.moveToPosition(holder.mPosition);
        mCursor.getInt(mCursor.getColumnIndex("_id"));

        String date = mCursor.getString(mCursor.getColumnIndex("date"));
        // This uses the same query and ordering as bindImages, so array index i matches the cursor
        // position stored on grid thumbnails.
        Cursor ckbk = BabyOnlineSQLiteOpenHelper.getDB().query("cookbook", null,
                "date=? AND school_index=?",
                new String[]{date, String.valueOf(mSchoolIndex)}, null, null, "type");
        if (! ckbk.moveToFirst()) {
            Log.i(TAG, String.format("cookbook where date is :%s no exists!", date));
        }
        else {
            Intent intent = new Intent(this, ImageGalleryActivity.class);

            Uri[] urls = new Uri[ckbk.getCount()];
            String[] names = new String[ckbk.getCount()];
            String[] descs = new String[ckbk.getCount()];

            for (int i=0;i<urls.length;i++) {
                ckbk.moveToPosition(i);
                urls[i] = Uri.parse(App.decodeUrl(ckbk.getString(ckbk.getColumnIndex("photourl"))));
                String type = "";
                // 餐次类型
                switch (ckbk.getInt(ckbk.getColumnIndex("type"))) {
                    case 0:
                        type = "早餐：";
                        break;
                    case 2:
                        type = "午餐：";
                        break;
                    case 4:
                        type = "晚餐：";
                        break;
                    case 6:
                        type = "加餐：";
                        break;
                }

                names[i] = String.format("%s\t%s"
                        ,type
                        ,ckbk.getString(ckbk.getColumnIndex("name")));

                String ing = ckbk.getString(ckbk.getColumnIndex("ingredients"));
                // Ingredients, when present, are added on a second line of the name. For example,
                // "午餐：\tN" becomes "午餐：\tN\n原料：\tI".
                if (!TextUtils.isEmpty(ing)) {
                    names[i] = String.format("%s\n%s：\t%s", names[i], "原料", ing);
                }

                descs[i] = ckbk.getString(ckbk.getColumnIndex("description"));
            }

            intent.putExtra("extra_urls", urls);
            intent.putExtra("extra-names", names);
            intent.putExtra("extra-descriptions", descs);

            View m = (View) view.getParent();
            // Only grid items pass a starting index, their dish's position among the arrays' dishes.
            // The single picture opens at the gallery's default.
            if (m instanceof GridLayout) {
                intent.putExtra("EXTRA_CURRENT_SHOW_IDX", ((Integer) view.getTag(R.id.cook_book_img_grid)).intValue());
            }
            startActivity(intent);
        }
        ckbk.close();
    }

    /**
     * Holds the views of one date row. The layout used depends on how many dishes bindImages
     * finds.
     */
    public class CookbookViewHolder extends RecyclerView.ViewHolder {
        public final ViewGroup mContentContainer;
        public final TextView mNameText;

        public final ViewGroup mSingleItemContainer;
        public final ImageView mSinglePic;
        public final TextView mSingleText;

        public final ViewGroup mMultiplePicGrid;

        public int mPosition;

        public CookbookViewHolder(View v) {
            super(v);
            mContentContainer = (ViewGroup) v.findViewById(R.id.ckbk_item_content_container);
            mNameText = (TextView) mContentContainer.findViewById(android.R.id.text1);

            mSingleItemContainer = (ViewGroup) mContentContainer.findViewById(R.id.cookbook_img_ref);
            mSinglePic = (ImageView) mSingleItemContainer.findViewById(android.R.id.icon);
            // Tagging the picture with its holder lets onClick find the row position from the
            // clicked view.
            mSinglePic.setTag(this);

            mSingleText = (TextView) mSingleItemContainer.findViewById(android.R.id.text1);

            mMultiplePicGrid = (ViewGroup) mContentContainer.findViewById(R.id.cook_book_img_grid);
        }
    }
}
