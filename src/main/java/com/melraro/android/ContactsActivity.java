/*
 * Shows a class's contacts from the local SQLite database: a fixed header row for the whole class,
 * then one row per person from the query that getRawQuerySQL builds. Loading uses the base-class
 * hooks. doLoadLocal reads the database; doLoadRemote fetches users over the web, stores them and
 * re-reads the same query. The done methods then swap mCursor and refresh the adapter. A search
 * view feeds a Filter that re-runs the query with a keyword and swaps the cursor, and bindItem
 * highlights that keyword. Row taps open a chat, and each row's menu can call, text or chat.
 */
package com.melraro.android;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends CursorRecyclerActivity implements
        View.OnClickListener {

    public static final String EXTRA_CLASS_INDEX = "extra-class-index";
    public static final String EXTRA_SCHOOL_NAME = "extra-school-name";
    public static final String EXTRA_CLASS_NAME = "extra-class-name";
    public static final String EXTRA_USER_INDEX = "extra-user-index";
    public static final String EXTRA_USER_NAME = "extra-user-name";
    /**
     * Class index from the intent. 0 means it is missing. The header row also uses it as the
     * target of the group chat.
     */
    int mClassIndex;
    private String mClassName;
    private String mSchoolName;
    private SearchView mSearchView;
    private Filter mFilter;
    /**
     * Index of the signed-in user. The list queries leave this user out, and bindItem hides the
     * menu on a row with this my_index.
     */
    protected int mUserIndex;
    protected String mUserName;
    /**
     * Latest search text, which bindItem reads for highlighting. Null or empty means nothing is
     * highlighted.
     */
    protected String                mQueryKeyWords;
    protected BackgroundColorSpan mYellow;
    /**
     * The _id of the person row whose my_index is mUserIndex, set by initMyId. It stays 0 when no
     * such row exists.
     */
    private int mUserId;
    /**
     * Passed to queryUser only in the branch of doLoadRemote guarded by the literal comparison.
     */
    private int mBabyIndex;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // A missing int extra defaults to 0, which the check below treats as invalid.
        mClassIndex = getIntent().getIntExtra(EXTRA_CLASS_INDEX, 0);
        mSchoolName = getIntent().getStringExtra(EXTRA_SCHOOL_NAME);
        mClassName = getIntent().getStringExtra(EXTRA_CLASS_NAME);
        mUserIndex = getIntent().getIntExtra(EXTRA_USER_INDEX, 0);
        mUserName = getIntent().getStringExtra(EXTRA_USER_NAME);
        mBabyIndex = getIntent().getIntExtra("extra-baby-idx", 0);

        try {
            // The exception is thrown and caught on the spot just to log both indexes. Clearing
            // mConfirmLoading makes the activity finish right after super.onCreate.
            if (mUserIndex == 0 || mClassIndex == 0) {
                throw new InvalidIndexException(String.format("UserIndex:%d,ClassIndex:%d",
                        mUserIndex, mClassIndex));
            }
        } catch (InvalidIndexException e) {

            e.printStackTrace();
            App.logException(e);

            mConfirmLoading = false;
        }

        // the parents' query below needs the view in the headmaster build too
        if ("master".equals("teacher") || "master".equals("master")) {
            // Both comparisons are between literals, so this block always runs and the view is
            // rebuilt on each create. USER_DESC maps each user index to one baby name, because
            // GROUP BY u_index keeps one row per user.
            final SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            final String[] strings = new String[]{
                    "drop view if exists USER_DESC",
                    "create view USER_DESC AS SELECT R.u_index `index`,B.name baby from BabyUserRelation R,Baby B " +
                            "where B.[my_index] = R.[b_index] GROUP BY R.[u_index];"
            };
            for (String sql : strings) {
                db.execSQL(sql);
            }
        }

        // The view is created before this call, and the steps after it use mRecycler, so they must
        // follow it.
        super.onCreate(savedInstanceState);
        if (!mConfirmLoading) {
            finish();
            return;
        }
        mYellow = new BackgroundColorSpan(Color.YELLOW);
        mRecycler.setHasFixedSize(true);
        initMyId();

        // Filter runs performFiltering on a worker thread and publishResults on the main thread,
        // so the query runs off the UI and the cursor swap runs on it.
        mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                final String sql = getRawQuerySQL(constraint);
                final SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

                Cursor c = db.rawQuery(sql, null);

                FilterResults results = new FilterResults();
                if (c != null) {
                    // An empty result still yields a cursor, with count 0. That cursor replaces
                    // the list, which then shows only the header row.
                    c.moveToFirst();
                    results.count = c.getCount();
                    results.values = c;
                } else {
                    results.count = 0;
                    results.values = null;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A new cursor replaces mCursor and the old one is closed. The identity check
                // keeps the cursor in use from being closed if the same object came back.
                if (results.values != null
                        && results.values != mCursor) {
                    Cursor last = mCursor;
                    if (last != null) {
                        last.close();
                    }
                    mCursor = (Cursor) results.values;
                    mRecycler.getAdapter().notifyDataSetChanged();
                }
            }

        };
    }

    @Override
    protected Object doLoadLocal() {

        final SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // An empty cursor is closed and null is returned. doneLoadLocal treats null as nothing to
        // show yet and shows a waiting message.
        Cursor c = db.rawQuery(getRawQuerySQL(null), null);

        if (!c.moveToFirst()) {
            c.close();
            c = null;
        }
        return c;
    }

    @Override
    protected void doneLoadLocal(Object value) {
        mCursor = (Cursor) value;
        if (mCursor != null) {
            mRecycler.getAdapter().notifyDataSetChanged();

            setEmptyText(null);
        } else {
            setEmptyText("请稍候...");
        }
    }

    @Override
    protected Object doLoadRemote(Object[] params) {

        try {

            // One-element array used as an out parameter, which queryUser fills with the reply
            // object.
            JSONObject[] content = new JSONObject[1];

            int result;

            // Literal comparison, always false, so queryUser is called with -1 for all three
            // numeric arguments.
            if ("user".equals("master")) {
                result = WebHelper.queryUser(getApplicationContext(), content, -1, mBabyIndex,
                        -1);
            } else {
                result = WebHelper.queryUser(getApplicationContext(), content, -1, -1, -1);
            }

            // The reply is parsed only when the result code is 0. Rows are written to the local
            // database and the list is then re-read from it (insert counts only new rows, not the
            // updated ones), so a remote load returns the same kind of cursor as doLoadLocal.
            if (result == 0) {

                JSONArray array = content[0].getJSONArray("user");
                BabyOnlineSQLiteOpenHelper.insert(this, Person.class, array);
                return doLoadLocal();
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return null;
    }

    @Override
    protected void doneLoadRemote(Object result) {
        // A non-null result is a fresh cursor from doLoadLocal. The old cursor is closed before it
        // is replaced.
        if (result != null) {
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = (Cursor) result;
            mRecycler.getAdapter().notifyDataSetChanged();
        } else if (getItemCount() == 0) {
            setEmptyText("没有获取到老师信息");
        } else {
            setEmptyText(null);
        }

    }

    @Override
    protected int getItemCount() {
        // One extra slot for the class header at position 0, so cursor row n appears at adapter
        // position n + 1.
        return super.getItemCount() + 1;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder
            (ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(this).inflate(R.layout.contact_list_item, parent, false);
        ContactViewHolder cvh = new ContactViewHolder(v);

        // Both the menu button and the whole row carry the holder as tag and report to this
        // activity. onClick can then get the adapter position from whichever view was tapped.
        cvh.mMore.setTag(cvh);
        cvh.mMore.setOnClickListener(this);

        cvh.itemView.setTag(cvh);
        cvh.itemView.setOnClickListener(this);

        return cvh;
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                                    int position) {

        ContactViewHolder cvh = (ContactViewHolder) viewHolder;

        // The header hides text2 and the menu button. bindItem sets both visibilities again, so a
        // holder recycled from the header shows them when needed.
        if (position == 0) {
            cvh.mText1.setText(String.format("%s %s", mSchoolName, mClassName));

            cvh.mText2.setVisibility(View.GONE);
            cvh.mMore.setVisibility(View.GONE);
            cvh.mIcon.setImageResource(R.drawable.ic_group);
        } else {
            // Shifts past the header: adapter position 3 reads cursor row 2.
            mCursor.moveToPosition(position - 1);
            bindItem(mCursor, cvh);
        }
    }

    protected void initMyId() {
        final SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // Builds SELECT * FROM person WHERE my_index=<mUserIndex>. The index is an int, so it is
        // formatted straight into the SQL.
        final String from = String.format("SELECT * FROM %s WHERE %s=%d ",
                "person",
                "my_index",
                mUserIndex);

        Cursor myselfCursor = db.rawQuery(from, null);
        // If the user has no person row yet, mUserId keeps its previous value, 0 on first
        // creation.
        if (myselfCursor.moveToFirst()) {
            mUserId = myselfCursor.getInt(myselfCursor.
                    getColumnIndex("_id"));
        }
        myselfCursor.close();
    }

    protected String getRawQuerySQL(CharSequence constraint) {

        // escape quotes so the keyword stays inside the LIKE literal
        final String keyword = constraint == null ? null : constraint.toString().replace("'", "''");

        // Example of the escaping above: the keyword O'Hara becomes O''Hara, so '%O''Hara%' reads
        // as one SQL literal.
        final String sql;
        // Literal comparison, always false, so the query comes from one of the two branches after
        // it.
        if ("master".equals("user")) {

            final String from = "person";

            if (TextUtils.isEmpty(constraint)) {
                sql = String.format("select *, %s AS extra from (%s) where %s=%d",
                        "sex", from,
                        "type", Person.TYPE_TEACHER);
            } else {
                sql = String.format("select *, %s AS extra from (%s) where %s=%d and (%s like '%%%s%%' or extra like '%%%s%%')",
                        "sex", from,
                        "type", Person.TYPE_TEACHER,
                        "name", keyword,
                        keyword);
            }
        } else if (TextUtils.isEmpty(constraint)) {
            // Without a keyword, parents linked to a baby through USER_DESC, with the baby name as
            // extra, are joined by UNION to teachers, whose extra is their sex. The signed-in user
            // is left out of both halves. GROUP BY keeps one row per my_index, and ORDER BY type
            // DESC puts the higher type values first.
            sql = String.format("SELECT P.*, U.baby extra from person P, USER_DESC U " +
                            "where P.[my_index]=U.[index] AND P.[my_index] != %d\n" +
                            "UNION SELECT P.*, P.[sex] extra from person P where P.[type]=%d " +
                            "AND P.[my_index] != %d\n" +
                            "GROUP BY P.[my_index] ORDER BY P.[type] DESC;",
                    mUserIndex, Person.TYPE_TEACHER, mUserIndex);
        } else {
            // Same union, with each half narrowed to rows whose name or extra contains the
            // keyword. The second half compares type with the literal 4.
            sql = String.format("SELECT P.*, U.baby extra from person P, USER_DESC U where P.[my_index]=U.[index] AND " +
                            "P.[my_index] != %d AND (P.[name] like '%%%s%%' or extra like '%%%s%%')" +
                            "\nUNION SELECT P.*, P.[sex] extra from person P where P.[type]=4 " +
                            "AND P.[my_index] != %d AND (P.[name] like '%%%s%%' or extra like '%%%s%%')" +
                            "\nGROUP BY P.[my_index] ORDER BY P.[type] DESC;",
                    mUserIndex, keyword, keyword, mUserIndex, keyword, keyword);
        }
        return sql;
    }

    static public class ContactViewHolder extends RecyclerView.ViewHolder {
        public final TextView mText1;
        public final TextView mText2;
        public final ImageView mIcon;
        public final ImageView mContentArrow;
        public final View mMore;

        public ContactViewHolder(View v) {
            super(v);
            mText1 = (TextView) v.findViewById(android.R.id.text1);
            mText2 = (TextView) v.findViewById(android.R.id.text2);

            mIcon = (ImageView) v.findViewById(R.id.contact_user_icon);
            mContentArrow = (ImageView) v.findViewById(android.R.id.icon1);

            mMore = v.findViewById(R.id.camera_item_more);
        }
    }

    /**
     * Fills one person row: the name with highlight, the menu visibility, a description line, and
     * the avatar.
     */
    protected void bindItem(Cursor cursor, final ContactViewHolder cvh) {
        TextView text = cvh.mText1;

        String name = cursor.getString(cursor.getColumnIndex("name"));
        SpannableString span = new SpannableString(name);

        if (!TextUtils.isEmpty(mQueryKeyWords)) {
            // Case-insensitive, first match only. For the name Anna and the keyword NN, index is
            // 1, so characters 1 up to 3 are highlighted.
            int index = name.toLowerCase().indexOf(mQueryKeyWords.toLowerCase());
            if (index != -1) {
                span.setSpan(mYellow, index, index + mQueryKeyWords.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        text.setText(span);

        int userIndex = cursor.getInt(cursor.getColumnIndex("my_index"));

        // The user's own row shows no menu. The visibility is set in both cases because holders
        // are recycled.
        if (userIndex == mUserIndex) {
            cvh.mMore.setVisibility(View.GONE);
        } else {
            cvh.mMore.setVisibility(View.VISIBLE);
        }

        text = cvh.mText2;
        {
            String desc;
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            // For users, extra holds the baby name from USER_DESC. With both baby and relation
            // present, the line reads baby, 的, relation; otherwise it falls back to sex. Other
            // types always show sex.
            if (type == Person.TYPE_USER) {

                String baby = cursor.getString(cursor.getColumnIndex("extra"));
                String relation = cursor.getString(cursor.getColumnIndex("relation"));
                if (!TextUtils.isEmpty(baby) && !TextUtils.isEmpty(relation)) {
                    desc = String.format("%s的%s", baby, relation);
                } else {
                    desc = cursor.getString(cursor.getColumnIndex("sex"));
                }
            } else {
                desc = cursor.getString(cursor.getColumnIndex("sex"));
            }

            // An empty description hides the second line instead of leaving a blank one.
            if (TextUtils.isEmpty(desc)) {
                text.setVisibility(View.GONE);
            } else {
                text.setVisibility(View.VISIBLE);
                span = new SpannableString(desc);
                if (!TextUtils.isEmpty(mQueryKeyWords)) {
                    int index = desc.toLowerCase().indexOf(mQueryKeyWords.toLowerCase());
                    if (index != -1) {
                        span.setSpan(mYellow, index, index + mQueryKeyWords.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                text.setText(span);
            }
        }

        ImageView icon = cvh.mIcon;

        // With no photo URL a default icon is shown. Otherwise Picasso loads the decoded URL,
        // center-cropped to a square of the head-icon dimension.
        String url = cursor.getString(cursor.getColumnIndex("photourl"));

        if (TextUtils.isEmpty(url)) {
            icon.setImageResource(R.drawable.ic_user);
        } else {
            int dimen = getResources().getDimensionPixelSize(R.dimen.topic_discuss_item_headicon_size);

            Picasso picasso = Picasso.with(this);
            // When App.DEBUG is on, Picasso marks each image with where it was loaded from.
            picasso.setIndicatorsEnabled(App.DEBUG);
            picasso.load(App.decodeUrl(url))
                    .centerCrop()
                    .resize(dimen, dimen)
                    .into(icon);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onClick(View v) {
        // Both the row and its menu button carry the holder as tag, set in onCreateViewHolder.
        final ContactViewHolder cvh = (ContactViewHolder) v.getTag();

        if (v.getId() == R.id.camera_item_more) {

            PopupMenu popup = new PopupMenu(this, v);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Moves the cursor to the row behind the tapped holder. The header hides this
                    // button, so position minus one is always a cursor row.
                    mCursor.moveToPosition(cvh.getAdapterPosition() - 1);
                    switch (item.getItemId()) {
                        case R.id.action_contact_call: {
                            String phone = mCursor.getString(mCursor.getColumnIndex("mobilephone"));
                            doCallOrSendMessage(phone, true);
                        }
                        break;

                        case R.id.action_contact_qingjia:
                            break;

                        case R.id.action_contact_send_message: {
                            String phone = mCursor.getString(mCursor.getColumnIndex("mobilephone"));
                            doCallOrSendMessage(phone, false);
                        }
                        break;

                        case R.id.action_contact_chat: {
                            int index = mCursor.getInt(mCursor.getColumnIndex("my_index"));
                            doChat(index);
                        }
                        break;
                    }
                    return true;
                }
            });
            popup.inflate(R.menu.contacts_item_menu);
            // action_contact_qingjia is removed before the menu is shown, so its case above is not
            // reached from this popup.
            popup.getMenu().removeItem(R.id.action_contact_qingjia);
            popup.show();
        } else if (v.getId() == android.R.id.content) {
            // The header row opens a group chat with the class index as the other side.
            if (cvh.getAdapterPosition() == 0) {
                doChat(mClassIndex, true);
            } else {
                mCursor.moveToPosition(cvh.getAdapterPosition() - 1);
                long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
                // Tapping the user's own row does nothing. When mUserId is 0 because the own row
                // was not found, every row opens a chat.
                if (id != mUserId || mUserId == 0) {
                    int index = mCursor.getInt(mCursor.getColumnIndex("my_index"));
                    doChat(index, mCursor != null ? false : true);
                }
            }
        }
    }

    private void doChat(int otherSideIndex) {
        doChat(otherSideIndex, false);
    }

    private void doChat(int otherSideIndex, boolean isGroup) {
        Intent i = new Intent(this, ChatActivity.class);
        // ChatActivity gets the other side, the signed-in user's index and name, and the group
        // flag.
        i.putExtra("sender_id", otherSideIndex);
        i.putExtra("extra_user_index", mUserIndex);
        i.putExtra("my_name", mUserName);
        i.putExtra("extra_group_chat", isGroup);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void doCallOrSendMessage(String phone, boolean call) {
        Intent i;
        if (call) {
            // ACTION_CALL places the call directly, unlike ACTION_DIAL, and Android requires the
            // CALL_PHONE permission for it. smsto opens a messaging app addressed to the number.
            i = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", phone)));
        } else {
            i = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format("smsto:%s", phone)));
        }
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        final MenuItem item = menu.findItem(R.id.menu_item_search);
        mSearchView = (SearchView) item.getActionView();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The empty text is set first so it shows if the filtered list comes back empty.
                // mQueryKeyWords is assigned after filter() is called, but publishResults runs
                // later on the main thread, so rows are rebound with the new keyword.
                setEmptyText("未查到目标");
                mFilter.filter(newText);
                mQueryKeyWords = newText;
                // Returning false leaves the SearchView's default handling of the text change in
                // place.
                return false;
            }

        });
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus with an empty query collapses the search item and restores the full
                // list. filter("") reaches the no-keyword branch of getRawQuerySQL.
                if (!hasFocus) {
                    if (TextUtils.isEmpty(mSearchView.getQuery())) {
                        item.collapseActionView();
                        mSearchView.setQuery("", false);
                        mFilter.filter("");
                        mQueryKeyWords = "";
                    }
                }

            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        // Closes the cursor this activity holds. Cursors replaced earlier were closed when they
        // were swapped out.
        if (mCursor != null) {
            mCursor.close();
        }

        // Literal comparison, always false, so the view is not dropped here. onCreate drops and
        // recreates it on the next start.
        if ("master".equals("teacher")) {
            BabyOnlineSQLiteOpenHelper.getDB().execSQL("drop view if exists USER_DESC");
        }

        super.onDestroy();
    }
}
