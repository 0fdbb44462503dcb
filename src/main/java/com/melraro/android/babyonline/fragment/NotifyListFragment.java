/*
 * Lists rows of the local "notify" table, newest sendtime first, as either news items (type 4) or
 * every other type, depending on an argument. The current query result lives in mCursor, which
 * each reload closes and replaces; the RecyclerFragment hooks read it to count and bind rows.
 * doInBackground fetches and stores new items through QueryInfosService, and onPostExecute
 * re-queries on success. A local broadcast or a successful send from SendNotifyActivity also
 * triggers a reload. Tapping a row opens its URL or its text content and then marks the row as
 * read.
 */
package com.melraro.android.babyonline.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.melraro.android.NewsDetailsActivity;
import com.melraro.android.RecyclerFragment;
import com.melraro.android.SendNotifyActivity;
import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.QueryInfosService;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.lnas.babyonline.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyListFragment extends RecyclerFragment implements View.OnClickListener {

    private static final String TAG = "SchoolNewsListFragment";

    private Cursor mCursor;
    /**
     * The application context, used for Picasso loads and the background fetch, so neither holds
     * on to the Activity.
     */
    private Context mContext;

    private static final int REQUEST_SEND_NEWS = 100;
    public static final int TYPE_NOTIFICATIONS = 0;
    /**
     * Rows with this type form the news list; the notifications list shows all other types.
     */
    public static final int TYPE_NEWS = 4;

    private int mNewsType = TYPE_NOTIFICATIONS;
    public static final String EXTRA_NEWS_TYPE = "extra-news-type";
    /**
     * Passed on to SendNotifyActivity when sending.
     */
    private int mClassIdx = 0;

    private BroadcastReceiver mReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity().getApplicationContext();

        if (getArguments() != null) {
            mNewsType = getArguments().getInt(EXTRA_NEWS_TYPE, TYPE_NOTIFICATIONS);
            mClassIdx = getArguments().getInt("extra-class-idx", 0);
        }

        setHasOptionsMenu(true);
        // Registered in onCreate and unregistered in onDestroy, so reloads happen for the
        // fragment's whole lifetime, even while its view is not shown.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action-received-notification")) {
                    loadFromLocal();
                }
            }
        };

        IntentFilter inf = new IntentFilter();
        inf.addAction("action-received-notification");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, inf);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadFromLocal();
        mRecycler.setHasFixedSize(true);
    }

    /**
     * Queries the rows for the current list type and replaces mCursor, closing the old one first.
     * When there are rows, the whole list is refreshed; when there are none, the adapter is not
     * notified and a loading message is shown instead.
     */
    public void loadFromLocal() {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        if (mCursor != null) {
            mCursor.close();
        }
        if (mNewsType == TYPE_NEWS) {
            mCursor = db.query("notify", null, "type=?", new String[]{String.valueOf(TYPE_NEWS)}, null, null, "sendtime DESC");
        } else {
            mCursor = db.query("notify", null, "type!=?", new String[]{String.valueOf(TYPE_NEWS)}, null, null, "sendtime DESC");
        }
        if (mCursor.moveToFirst()) {
            mRecycler.getAdapter().notifyDataSetChanged();
        } else {
            setEmptyText("正在获取通知...");
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NotificationViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.notify_list_item, parent, false));
    }

    @Override
    public void onClick(View v) {
        // The row view's tag is its ViewHolder, set in the holder's constructor.
        NotificationViewHolder nvh = (NotificationViewHolder) v.getTag();
        mCursor.moveToPosition(nvh.getAdapterPosition());
        String url = mCursor.getString(mCursor.getColumnIndex("url"));
        String title = mCursor.getString(mCursor.getColumnIndex("title"));
        // An empty title falls back to a generic label chosen by list type.
        if (TextUtils.isEmpty(title)) {
            if (mNewsType == TYPE_NEWS) {
                title = "新闻";
            } else {
                title = "通知";
            }
        }
        // A row with a URL opens in WebViewActivity; otherwise its summary is shown as text.
        if (!TextUtils.isEmpty(url)) {

            Intent i = new Intent(getActivity(), WebViewActivity.class);
            i.putExtra("extra-web-url", App.decodeUrl(url));
            i.putExtra("extra-title", title);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            String summary = mCursor.getString(mCursor.getColumnIndex("summary"));
            String content = summary;
            try {
                // The summary may be JSON with a "content" field; if it does not parse, the raw
                // summary is used.
                content = new JSONObject(summary).getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With no text to show, nothing is opened, but the row is still marked as read.
            if (!TextUtils.isEmpty(content)) {
                Intent i = new Intent(getActivity(), NewsDetailsActivity.class);
                i.putExtra("extra-news-content", content);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }

        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        ContentValues cv = new ContentValues();
        cv.put("read_state", 1);
        // The _id is read from the cursor still positioned on the tapped row, before the cursor is
        // replaced below.
        int result = db.update("notify", cv, "_id=?", new String[]{String.valueOf(mCursor.getInt(mCursor.getColumnIndex("_id")))});
        // Only a successful update re-queries, refreshes just the tapped row and sets RESULT_OK on
        // the hosting activity.
        if (result > 0) {
            mCursor.close();
            if (mNewsType == TYPE_NEWS) {
                mCursor = db.query("notify", null, "type=?", new String[]{String.valueOf(TYPE_NEWS)}, null, null, "sendtime DESC");
            } else {
                mCursor = db.query("notify", null, "type!=?", new String[]{String.valueOf(TYPE_NEWS)}, null, null, "sendtime DESC");
            }
            mRecycler.getAdapter().notifyItemChanged(nvh.getAdapterPosition());
            getActivity().setResult(Activity.RESULT_OK);
        }
    }


    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        mCursor.moveToPosition(position);
        NotificationViewHolder nvh = (NotificationViewHolder) viewHolder;
        String title = mCursor.getString(mCursor.getColumnIndex("title"));
        // Without a title, the title is hidden and the content may use two lines; with one, the
        // content is kept to one line.
        if (TextUtils.isEmpty(title)) {
            nvh.mTitle.setVisibility(View.GONE);
            nvh.mContentText.setLines(2);
        } else {
            nvh.mTitle.setVisibility(View.VISIBLE);
            nvh.mContentText.setSingleLine();
            nvh.mTitle.setText(title);
        }
        int read_state = mCursor.getInt(mCursor.getColumnIndex("read_state"));
        String content = mCursor.getString(mCursor.getColumnIndex("summary"));
        String thumbUri = null;
        // The summary is JSON holding "imgurl" and "content"; if parsing fails, the raw summary is
        // shown and the default thumbnail is used.
        try {
            JSONObject object = new JSONObject(content);
            thumbUri = object.getString("imgurl");
            content = object.getString("content");

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // read_state 1 hides the unread marker; any other value shows it.
        nvh.mUnRead.setVisibility(read_state == 1 ? View.GONE : View.VISIBLE);
        nvh.mContentText.setText(content);
        nvh.mSendTimeText.setText(mCursor.getString(mCursor.getColumnIndex("sendtime")));

        if (TextUtils.isEmpty(thumbUri)) {
            nvh.mThumb.setImageResource(R.drawable.camera_thumb_default);
        } else {
            Picasso.with(mContext).load(App.decodeUrl(thumbUri)).into(nvh.mThumb);
        }
    }

    @Override
    protected int getItemCount() {
        // Reports 0 until the first query has run.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    protected int doInBackground(Object[] params) {
        // Returns 0 for success and -1 otherwise; a JSONException also leaves -1.
        int result = -1;
        int[] type = new int[10];
        JSONObject[] content = new JSONObject[1];

        try {
            Context c = getActivity();
            // Stops early if the fragment is no longer attached.
            if (c == null) return result;
            // type and content are passed in for queryAndSave to fill; success needs a 0 result
            // and a positive third entry in type.
            result = QueryInfosService.queryAndSave(mContext, content, type);
            if (result == 0 && type[2] > 0) {
                result = 0;
            } else {
                result = -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(int result) {
        super.onPostExecute(result);
        if (result == 0) {
            if (mCursor != null) {
                mCursor.close();
            }
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            if (mNewsType == TYPE_NEWS) {
                mCursor = db.query("notify", null, "type=?", new String[]{String.valueOf(TYPE_NEWS)}, null, null, "sendtime DESC");
            } else {
                mCursor = db.query("notify", null, "type!=?", new String[]{String.valueOf(TYPE_NEWS)}, null, null, "sendtime DESC");
            }
            mRecycler.getAdapter().notifyDataSetChanged();
        } else {
            if (getItemCount() == 0) {
                setEmptyText("没有获取到通知");
            } else {
                setEmptyText(null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Opens the send screen for this class index; its result is handled in
            // onActivityResult.
            case R.id.action_send_topic:
                Intent i = new Intent(getActivity(), SendNotifyActivity.class);
                i.putExtra("extra-class-idx", mClassIdx);
                startActivityForResult(i, REQUEST_SEND_NEWS);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's items in the menu; the send action is added
        // for every list type except news.
        menu.clear();
        if (("master".equals("teacher") || "master".equals("master")) && mNewsType != TYPE_NEWS) {
            inflater.inflate(R.menu.menu_topics, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SEND_NEWS && resultCode == Activity.RESULT_OK) {
            // After a successful send, the list is re-read from the local table.
            loadFromLocal();
        }
    }

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate and releases the last cursor.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }

    /**
     * Holds the row's views, looked up by framework ids in notify_list_item. It stores itself as
     * the row's tag and sets the fragment as the click listener, which is how onClick finds the
     * tapped position.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        public final ImageView mThumb;
        public final TextView mTitle;
        public final TextView mSendTimeText;
        public final TextView mContentText;
        public final ImageView mUnRead;

        public NotificationViewHolder(View view) {
            super(view);
            mThumb = (ImageView) view.findViewById(android.R.id.icon);
            mTitle = (TextView) view.findViewById(android.R.id.text1);
            mSendTimeText = (TextView) view.findViewById(android.R.id.text2);
            mContentText = (TextView) view.findViewById(android.R.id.content);
            mUnRead = (ImageView) view.findViewById(android.R.id.icon1);
            view.setTag(this);
            view.setOnClickListener(NotifyListFragment.this);
        }
    }
}
