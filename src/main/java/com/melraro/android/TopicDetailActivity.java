/*
 * Shows one topic and its discussion replies from the local SQLite cache as a list whose row 0 is
 * the topic itself and whose later rows are discussions. onCreate reads the topic _id and the
 * viewer's user index from the intent. doLoadLocal then queries the topic row and, through its
 * my_index, the matching discussions, and doneLoadLocal keeps both cursors and refreshes the list
 * and menu. getItemCount, getItemViewType and onBindViewHolder all read those two cursors,
 * shifting discussion positions by one. A reply result queries discussions again, and the delete
 * item, shown only to the topic's sender, removes the topic on the server and then its local rows.
 */
package com.melraro.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.TheApp;
import com.melraro.android.babyonline.TopicsActivity;
import com.melraro.android.babyonline.TopicsActivity.TopicDiscussItemTag;
import com.melraro.android.babyonline.TopicsActivity.TopicOnclickListener;
import com.melraro.android.babyonline.TopicsActivity.TopicViewHolder;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Discuss;
import com.melraro.android.babyonline.data.Like;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.common.DisplayFilter;

import org.json.JSONException;

public class TopicDetailActivity extends RecyclerActivity {


    /**
     * Holds the views of one discussion row, found by the framework ids title, text1, text2 and
     * icon in topic_detail_discuss_item; the base tag receives the given position and a third
     * argument of 0.
     */
    static class DiscussItemViewHolder extends TopicDiscussItemTag
    {
        public final TextView mSender;
        public final TextView mSendTime;
        public final TextView mContent;
        public final ImageView mIcon;

        public DiscussItemViewHolder(View itemView, int position) {
            super(itemView, position, 0);

            mSender = (TextView)itemView.findViewById(android.R.id.title);
            mSendTime = (TextView)itemView.findViewById(android.R.id.text1);
            mContent = (TextView)itemView.findViewById(android.R.id.text2);
            mIcon = (ImageView)itemView.findViewById(android.R.id.icon);
        }
    }

    private static final String TAG = "TopicDetail";

    /**
     * Topic row _id taken from the intent; 0 means no id was given, and onCreate then finishes the
     * activity.
     */
    private int mTopicId = 0;
    /**
     * The topic's my_index, set by doLoadLocal; discussions and likes are matched to the topic by
     * this value, not by _id.
     */
    private int mTopicIndex;
    /**
     * Index of the user who posted the topic, set by doLoadLocal and compared with mUserIdx to
     * decide whether the delete menu is shown.
     */
    private int mTopicSenderUserIndex;
    private int mUserIdx = 0;

    /**
     * Both cursors are owned by this activity and closed in onDestroy; mDiscussCursor stays null
     * while there are no discussion rows.
     */
    private Cursor mTopicCursor;
    private Cursor mDiscussCursor;
    private TopicOnclickListener mListener;

    @Override
    protected Object doLoadLocal() {

        Cursor[] ret = null;
        final SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        Cursor topicCursor = db.query(
                "topic",
                null,
                BaseColumns._ID + "=?", new String[]{String.valueOf(mTopicId)},
                null, null, null
        );
        // An empty topic cursor is closed here because no caller receives it.
        if (!topicCursor.moveToFirst()) {
            topicCursor.close();
        } else {
            mTopicSenderUserIndex = topicCursor.getInt(topicCursor.getColumnIndex("sender_user_index"));

            mTopicIndex = topicCursor.getInt(topicCursor.getColumnIndex("my_index"));

            // Discussions are selected by the topic's my_index read just above.
            Cursor discussCursor = db.query(
                    Discuss.TABLE_NAME, null,
                    Discuss.TOPIC_INDEX + "=?",
                    new String[]{String.valueOf(mTopicIndex)},
                    null, null, null);

            ret = new Cursor[]{topicCursor, discussCursor};
        }
        return ret;

    }
    @Override
    protected void doneLoadLocal(Object value) {
        if (value != null) {
            Cursor[] cursors = (Cursor[])value;
            mTopicCursor = cursors[0];
            mListener = new TopicOnclickListener(this, mTopicCursor, mUserIdx);

            Cursor discussCursor = cursors[1];
            // An empty discussion cursor is closed and mDiscussCursor stays null, which makes
            // getItemCount fall back to the topic row count; otherwise the empty text is cleared.
            if (!discussCursor.moveToFirst()) {
                discussCursor.close();
            } else {
                mDiscussCursor = discussCursor;
                setEmptyText(null);
            }
            mRecycler.getAdapter().notifyDataSetChanged();
            // Rebuilds the options menu now that mTopicSenderUserIndex is known.
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void setEmptyText(CharSequence text) {
        super.setEmptyText(text);
        mProgressContainer.findViewById(android.R.id.progress).setVisibility(View.GONE);
    }

    @Override
    protected int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder ret;
        if (viewType == 0) {
            final View contentView = LayoutInflater.from(this).inflate(R.layout.topic_list_item, parent, false);
            TopicViewHolder topicHolder = new TopicViewHolder(contentView);
            topicHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            ret = topicHolder;
        }
        else {
            DiscussItemViewHolder discussHolder = new DiscussItemViewHolder(
                    LayoutInflater.from(this).inflate(R.layout.topic_detail_discuss_item, parent, false),
                    0
            );
            // Stores the holder as the row view's tag; the same row later receives mListener as
            // its click listener.
            discussHolder.itemView.setTag(discussHolder);
            ret = discussHolder;
        }

        return ret;
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (position == 0) {
            // The header always reads the first row of the topic cursor, since position is 0 here.
            mTopicCursor.moveToPosition(position);

            String photourl = mTopicCursor.getString(mTopicCursor.getColumnIndex("photourl"));
            int senderIdx = mTopicCursor.getInt(mTopicCursor.getColumnIndex("sender_user_index"));
            String theme = mTopicCursor.getString(mTopicCursor.getColumnIndex("theme"));

            final TopicViewHolder topicHolder = (TopicViewHolder) holder;
            topicHolder.mPosition = mTopicCursor.getPosition();

            TextView themeTV = topicHolder.mThemeText;
            themeTV.setText(theme);
            // A null or empty theme hides the theme view instead of leaving a blank line.
            if (TextUtils.isEmpty(theme)) {
                themeTV.setVisibility(View.GONE);
            }
            else {
                themeTV.setVisibility(View.VISIBLE);
            }

            TextView tvUserName = topicHolder.mUserName;
            ImageView ivHeadIcon = topicHolder.mHeadIcon;
            // Icon and name are reset first so a recycled holder does not keep a previous sender.
            ivHeadIcon.setImageResource(R.drawable.ic_user);

            tvUserName.setText(null);
            // bindSender is tried with the sender index first; when it returns false, the sender
            // photo and name stored on the topic row are used instead.
            if (!TopicsActivity.bindSender(this, ivHeadIcon, tvUserName, senderIdx)) {
                String sender_photo = mTopicCursor.getString(mTopicCursor.getColumnIndex("sender_user_photo"));
                String sender_name = mTopicCursor.getString(mTopicCursor.getColumnIndex("sender_user_name"));

                if (!TextUtils.isEmpty(sender_photo)) {
                    Picasso picasso = Picasso.with(this);
                    picasso.setIndicatorsEnabled(App.DEBUG);
                    if (!TextUtils.isEmpty(sender_photo)) {
                        // The URL goes through App.decodeUrl and the image is resized to the chat
                        // icon dimension and center-cropped.
                        picasso.load(App.decodeUrl(sender_photo))
                                .resizeDimen(R.dimen.chat_item_usr_icon_size, R.dimen.chat_item_usr_icon_size)
                                .centerCrop()
                                .into(ivHeadIcon);
                    }
                }
                if (!TextUtils.isEmpty(sender_name)) {
                    tvUserName.setText(sender_name);
                }
            }

            topicHolder.mSendTimer.setText(mTopicCursor.getString(mTopicCursor.getColumnIndex("sendtime")));

            TopicsActivity.bindImgs(this, topicHolder, photourl, mListener);

            View btn = topicHolder.mLikeBtn;
            // Like and reply buttons share mListener and carry the holder as their tag.
            btn.setTag(topicHolder);
            btn.setOnClickListener(mListener);

            btn = topicHolder.mReplayBtn;
            btn.setTag(topicHolder);
            btn.setOnClickListener(mListener);

            ViewGroup discussContainer = topicHolder.mDiscussContainer;
            // The inline discussion area of the shared list layout is hidden, since this screen
            // lists discussions as separate rows.
            discussContainer.setVisibility(View.GONE);

            TopicsActivity.bindLikes(this, mTopicCursor, topicHolder.mLikeTV);
        }
        else {
            // Discussion rows are offset by one because row 0 is the topic: list position 3 reads
            // discussion cursor row 2.
            mDiscussCursor.moveToPosition(position - 1);
            final DiscussItemViewHolder discussHolder = (DiscussItemViewHolder) holder;
            discussHolder.mDiscussId = mDiscussCursor.getInt(mDiscussCursor.getColumnIndex(BaseColumns._ID));


            int senderIndex = mDiscussCursor.getInt(mDiscussCursor.getColumnIndex(Discuss.DISCUSS_SENDUSER_INDEX));
            int receiverIndex = mDiscussCursor.getInt(mDiscussCursor.getColumnIndex(Discuss.RECEIVER_INDEX));

            String sender = null;
            String receiver = null;

            String photoUrl = null;
            Cursor usrCursor = null;
            final SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            // Sender name and photo come from the person table when a row with that my_index
            // exists; otherwise from the name and photo stored on the discussion row.
            usrCursor = db.query(
                    "person", new String[]{
                            "photourl",
                            "name"},
                    "my_index=?",
                    new String[]{String.valueOf(senderIndex)},
                    null,
                    null, null);


            if (usrCursor.moveToFirst()) {
                sender = usrCursor.getString(usrCursor.getColumnIndex("name"));
                photoUrl = usrCursor.getString(usrCursor.getColumnIndex("photourl"));
            }
            else {
                //没有缓存在数据库中
                sender = mDiscussCursor.getString(mDiscussCursor.getColumnIndex(Discuss.SENDER_NAME));
                photoUrl = mDiscussCursor.getString(mDiscussCursor.getColumnIndex(Discuss.SENDER_PHOTO));
            }
            // Closed before the variable is reused for the receiver lookup.
            usrCursor.close();

            // A receiver index of 0 or less skips the lookup, so receiver stays null and the plain
            // sender layout below is used.
            if (receiverIndex > 0) {
                usrCursor = BabyOnlineSQLiteOpenHelper.getDB().query(
                        "person", new String[]{
                                "photourl",
                                "name"},
                        "my_index=?",
                        new String[]{String.valueOf(receiverIndex)},
                        null,
                        null,null);

                if (usrCursor.moveToFirst()) {
                    receiver = usrCursor.getString(usrCursor.getColumnIndex("name"));
                }
                else {
                    receiver = mDiscussCursor.getString(mDiscussCursor.getColumnIndex(Discuss.RECEIVER_NAME));
                }
                usrCursor.close();
            }

            if (receiver == null) {
                // Without a receiver, the whole text is the sender name in the user name color.
                discussHolder.mSender.setText(sender);
                discussHolder.mSender.setTextColor(getResources().getColor(R.color.usr_name_text_color));
            }
            else {
                //"%s回复%s" 中 "回复" 使用普通文字颜色，名字部分单独着色

                //设置某几个字符的颜色
                discussHolder.mSender.setTextColor(getResources().getColor(R.color.textColorforItemTitle));

                // Worked example: sender "Ann" and receiver "Bo" give "Ann回复Bo"; the first span
                // colors 0 to 3, the second 5 to 7.
                SpannableString span = new SpannableString(String.format("%s回复%s", sender, receiver));

                int startIdx = 0;
                span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.usr_name_text_color)),
                        startIdx,
                        sender.length() + startIdx,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The second span starts after the sender and the two-character separator.
                startIdx = sender.length() + "回复".length();
                span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.usr_name_text_color)),
                        startIdx,
                        receiver.length() + startIdx,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                discussHolder.mSender.setText(span);
            }

            String content =  mDiscussCursor.getString(mDiscussCursor.getColumnIndex(Discuss.DISCUSS_CONTENT));

            // The content is passed through TheApp.handler together with its target view before
            // being set.
            discussHolder.mContent.setText(TheApp.handler(this, discussHolder.mContent, content));

            if (!TextUtils.isEmpty(photoUrl)) {
                // Unlike the header icon, this image is loaded without resize or crop.
                Picasso.with(this)
                        .load(App.decodeUrl(photoUrl))
                        .into(discussHolder.mIcon);
            }

            discussHolder.mSendTime.setText(mDiscussCursor.getString(mDiscussCursor.getColumnIndex(Discuss.SEND_DATE_TIME)));

            // Discussions sent by the viewer get no click listener; everyone else's use mListener.
            if (senderIndex == mUserIdx) {
                discussHolder.itemView.setOnClickListener(null);
            } else {
                discussHolder.itemView.setOnClickListener(mListener);
            }
        }
    }
    @Override
    protected int getItemCount() {
        int ret = 0;

        if (mTopicCursor != null) {
            if (mDiscussCursor != null) {
                ret = mDiscussCursor.getCount() + 1;
            }
            else {
                ret = mTopicCursor.getCount();
            }
        }
        return ret;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate so mConfirmLoading is already cleared for a
        // missing id; after super returns, a false value finishes the activity.
        mTopicId = getIntent().getIntExtra("_id", 0);
        mUserIdx = getIntent().getIntExtra("extra_user_index", 0);
        if (mTopicId == 0) {
            mConfirmLoading = false;
        }
        super.onCreate(savedInstanceState);
        if (!mConfirmLoading) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On a successful result for request 1111, the caller is given result 112, and the
        // discussions are queried again by topic index and shown. The old cursor is closed first.
        if (requestCode == TopicsActivity.REQUEST_REPLAY_TOPIC ) {
            if (resultCode == RESULT_OK) {
                // Reports RESULT_MODIFYED to whatever started this activity.
                setResult(TopicsActivity.RESULT_MODIFYED);

                if (mDiscussCursor != null) {
                    mDiscussCursor.close();
                }
                final SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                // The new cursor is not checked for rows; getItemCount counts its rows plus one,
                // so an empty result still shows the header.
                mDiscussCursor = db.query(
                        Discuss.TABLE_NAME, null,
                        Discuss.TOPIC_INDEX + "=?",
                        new String[]{String.valueOf(mTopicIndex)},
                        null, null, null
                );
                mRecycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Checked again each time invalidateOptionsMenu rebuilds the menu, such as after
        // doneLoadLocal.
        if (mUserIdx == mTopicSenderUserIndex) {
            getMenuInflater().inflate(R.menu.remove_list_items, menu);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == R.id.action_delete_items) {

            // Deletion only starts from the confirm button; cancel just closes the dialog.
            new AlertDialog.Builder(this)
                    .setMessage("您确定要删除精彩瞬间吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final ProgressDialog dlg = ProgressDialog.show(TopicDetailActivity.this, "删除精彩瞬间", "请稍候...");
                            // Runs on the thread-pool executor rather than the default serial one,
                            // with a progress dialog shown until onPostExecute.
                            new AsyncTask<Void, Integer, Integer>() {
                                @Override
                                protected Integer doInBackground(Void... params) {
                                    // Stays -1 when setCommonInfo throws JSONException.
                                    int retCode = -1;
                                    try {
                                        retCode = WebHelper.setCommonInfo(TopicDetailActivity.this,
                                                "del_topic",
                                                "topic_index",
                                                mTopicIndex);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Local rows are removed only when the server returned 0:
                                        // the topic by _id, then its discussions and likes by
                                        // topic my_index.
                                        if (retCode == 0) {
                                            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                                            final String whereClause = BaseColumns._ID + "=?";
                                            db.delete(
                                                    "topic",
                                                    whereClause, new String[]{String.valueOf(mTopicId)}
                                            );

                                            db.delete(
                                                    Discuss.TABLE_NAME,
                                                    Discuss.TOPIC_INDEX + "=?",
                                                    new String[]{
                                                            String.valueOf(mTopicIndex)
                                                    }
                                            );
                                            db.delete(
                                                    Like.TABLE_NAME,
                                                    Like.TOPIC_INDEX + "=?",
                                                    new String[]{
                                                            String.valueOf(mTopicIndex)
                                                    }
                                            );
                                        }
                                        // any failure is reported through the result code
                                        return retCode;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    super.onPostExecute(result);
                                    dlg.dismiss();
                                    // 0 sets RESULT_DELETED and closes the screen; any other code
                                    // is shown as a toast through DisplayFilter.translate.
                                    if (result == 0) {
                                        setResult(TopicsActivity.RESULT_DELETED);
                                        finish();
                                    } else {
                                        Toast.makeText(TopicDetailActivity.this, DisplayFilter.translate(result), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();


        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onDestroy() {
        // Both cursors are closed and cleared here.
        if (mDiscussCursor != null) {
            mDiscussCursor.close();
            mDiscussCursor = null;
        }

        if (mTopicCursor != null) {
            mTopicCursor.close();
            mTopicCursor = null;
        }
        super.onDestroy();


    }
}
