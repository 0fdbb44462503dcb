/*
 * Shows the comments posted on one expert lecture and lets the user add one. onCreate takes the
 * lecture's _id and my_index from the hosting activity's intent, loads that lecture row for its
 * description, and keeps my_index as the expert_index used in every query and post. onCreateView
 * starts mTask2. The task passes the locally stored comments to doneLoadLocal through progress
 * and, when a network is connected, fetches comments into the local store; in onPostExecute,
 * doneLoadRemote reads the local table again. Sending a comment posts it, refreshes the store and
 * swaps mCursor the same way, and onDestroy cancels the task and closes both cursors.
 */
package com.melraro.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.LectureDiscuss;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import org.json.JSONObject;

public class LectureRoomDiscussFragment extends RecyclerFragment{
    View rootView;
    /**
     * Comments for this lecture shown by the adapter; null when there are none, which getItemCount
     * reports as zero items.
     */
    Cursor mCursor = null;
    /**
     * The loading task built in onCreateView. It sets this back to null when it finishes or is
     * cancelled, so onDestroy only cancels a task that has not ended.
     */
    protected AsyncTask<Object, Object, Object> mTask2;
    /**
     * Single-row cursor over the lecture opened from the list; it stays null when the intent
     * carries no _id.
     */
    Cursor mLectureCursor = null;
    /**
     * Value of the my_index extra, 0 when absent. It is sent as expert_index when fetching and
     * posting comments, and it filters lecture_discuss in doLoadLocal.
     */
    private int mLectureIndex = 0;
    /**
     * When false, onCreateView builds mTask2 but never runs it, so no comments load.
     */
    protected boolean mConfirmLoading = true;

    public LectureRoomDiscussFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // An _id of 0, including a missing extra, skips the lecture query. A non-zero _id with no
        // matching row finishes the activity.
        int id = getActivity().getIntent().getIntExtra("_id", 0);
        mLectureIndex = getActivity().getIntent().getIntExtra("my_index", 0);
        if(id != 0)
        {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            mLectureCursor = db.query("lecture", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
            if (!mLectureCursor.moveToFirst())
            {
                getActivity().finish();
            }
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        final TextView text = (TextView)getView().findViewById(android.R.id.text1);

        ImageButton send = (ImageButton)getView().findViewById(R.id.send_expert_discuss);
        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog's input field; the send handler below reads its text on the
                // background thread.
                final EditText inputServer = new EditText(getActivity());
                inputServer.setPadding(getResources().getDimensionPixelSize(R.dimen.register_editer_padding), getResources().getDimensionPixelSize(R.dimen.register_editer_padding),
                        getResources().getDimensionPixelSize(R.dimen.register_editer_padding), getResources().getDimensionPixelSize(R.dimen.register_editer_padding));
                inputServer.requestFocus();
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("专家讲堂评论").setIcon(android.R.drawable.ic_dialog_info)
                        .setView(inputServer)
                        .setNegativeButton("取消", null);
                Dialog d = builder.setPositiveButton("发送", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Posting and reloading run off the UI thread. When the post returns 0,
                        // the remote comments are fetched and stored, then the local table is
                        // read, and that cursor goes to onPostExecute. Any other result returns
                        // null and leaves the list as it is.
                        new AsyncTask<Object,Object,Object>()
                        {
                            @Override
                            protected Object doInBackground(Object... params)
                            {
                                Cursor cursor = null;
                                String discuss_content = inputServer.getText().toString();
                                int ret = user_discuss_expert(discuss_content);
                                if(ret == 0){
                                    doLoadRemote(null);
                                    cursor = (Cursor)doLoadLocal();

                                }
                                return cursor;
                            }
                            @Override
                            protected void onPostExecute(Object value)
                            {
                                if(value != null)
                                {
                                    if(mCursor != null)
                                    {
                                        mCursor.close();
                                    }
                                    mCursor = (Cursor)value;
                                    mRecycler.getAdapter().notifyDataSetChanged();
                                    setEmptyText(null);
                                }
                            }
                        }
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
                // Asks the input method to show the soft keyboard for the input field when the
                // dialog is shown.
                d.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(inputServer, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        // Reads the row onCreate positioned mLectureCursor on; without _id, or when no row matched
        // it, there is none. A null or empty description falls back to a fixed message.
        String desc = mLectureCursor == null || mLectureCursor.getCount() == 0 ? null
                : mLectureCursor.getString(mLectureCursor.getColumnIndex("description"));
        if(TextUtils.isEmpty(desc))
        {
            text.setText("该视频暂无简介");
        }
        else
        {
            text.setText(desc);
        }
    }

    /**
     * Returns 0 without doing any work; this fragment loads through mTask2.
     */
    @Override
    protected int doInBackground(Object[] params){
        return 0;
    }


    /**
     * Posts the comment for mLectureIndex with its text Base64-encoded (Base64.DEFAULT wraps long
     * output into lines) and the user's name from App.sUserInfo. Any exception, including a
     * missing name, leaves the ERROR_RESPONSE default. The send handler treats only 0 as success.
     */
    public int user_discuss_expert(String discuss_content)
    {
        int result = WebHelper.ERROR_RESPONSE;
        try {

            result = WebHelper.setCommonInfo(getActivity(),"user_discuss_expert","expert_index", mLectureIndex,
                    "discuss_content", Base64.encodeToString(discuss_content.getBytes(), Base64.DEFAULT),
                    "user_name", App.sUserInfo.getString("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Paging is off: no more items are offered, so doLoadMore returns null and doneLoadMore does
     * nothing.
     */
    protected boolean loadMoreAvailable(){
        return false;
    }
    protected void doneLoadMore(long param, Object value){

    }
    protected Object doLoadMore(long param, boolean moreAfter){
        return null;
    }


    /**
     * Creates the list and its adapter before starting mTask2, because the task's callbacks call
     * notifyDataSetChanged on mRecycler's adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_lecture_room, container,false);

        mRecycler = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        mItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRecycler.addItemDecoration(mItemDecoration);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(layoutManager);

        mRecycler.setItemAnimator(new DefaultItemAnimator());
        // The adapter only forwards to this fragment's methods, so the item count and binding
        // follow mCursor.
        mRecycler.setAdapter(new RecyclerView.Adapter()
        {
            @Override
            public int getItemViewType(int position)
            {
                return LectureRoomDiscussFragment.this.getItemViewType(position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return LectureRoomDiscussFragment.this.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position){
                LectureRoomDiscussFragment.this.onBindViewHolder(viewHolder, position);
            }

            @Override
            public int getItemCount(){
                return LectureRoomDiscussFragment.this.getItemCount();
            }

            @Override
            public long getItemId(int position)
            {
                return LectureRoomDiscussFragment.this.getItemId(position);
            }
        });

        mTask2 = new AsyncTask<Object, Object, Object>()
        {
            @Override
            protected Object doInBackground(Object... params){
                final long begin = SystemClock.currentThreadTimeMillis();
                Object result = LectureRoomDiscussFragment.this.doLoadLocal();
                // Local comments reach doneLoadLocal on the UI thread through onProgressUpdate
                // before the network check and remote fetch.
                publishProgress(result);
                ConnectivityManager cm = (ConnectivityManager)LectureRoomDiscussFragment.this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // With no connected network the remote fetch is skipped and the result is null.
                if (ni != null && ni.isConnected())
                {
                    result = doLoadRemote(params);
                    // The elapsed value comes from currentThreadTimeMillis. Under 1000 the task
                    // sleeps for the rest, so 300 gives a 700 ms sleep.
                    final long spend = SystemClock.currentThreadTimeMillis() - begin;
                    if(spend < 1000)
                    {
                        try
                        {
                            Thread.sleep(1000 - spend);
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    result = null;
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Object... values)
            {
                super.onProgressUpdate(values);
                doneLoadLocal(values[0]);
            }

            @Override
            protected void onPostExecute(Object o)
            {
                // doneLoadRemote ignores its argument and always reads the local table again, so
                // the list refreshes even when no fetch ran.
                LectureRoomDiscussFragment.this.mBackgroundFinished = true;
                doneLoadRemote(o);
                mTask2 = null;
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();
                mTask2 = null;
            }
        };

        // Starts the load on the thread pool and shows a loading message until doneLoadLocal or
        // doneLoadRemote replaces it.
        if (mConfirmLoading)
        {
            mTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            setEmptyText("加载中...");
        }
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // cancel makes AsyncTask call onCancelled instead of onPostExecute, so doneLoadRemote does
        // not run once the cursors below are closed.
        if(mTask2 != null)
        {
            mTask2.cancel(true);
        }
        if(mCursor != null)
        {
            mCursor.close();
            mCursor = null;
        }
        if(mLectureCursor != null)
        {
            mLectureCursor.close();
            mLectureCursor = null;
        }



        super.onDestroy();
    }

    protected Object doLoadLocal(){
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // mLectureIndex is an int formatted with %d, so 7 gives select * from (lecture_discuss)
        // where (expert_index)=(7).
        String sql = String.format("select * from (%s) where (%s)=(%d)","lecture_discuss","expert_index", mLectureIndex);
        Cursor c = db.rawQuery(sql,null);

        // An empty result is closed and turned into null, which doneLoadLocal and getItemCount
        // treat as no comments.
        if(!c.moveToFirst()){
            c.close();
            c = null;
        }
        return c;
    }

    protected void doneLoadLocal(Object value){
        // Replaces mCursor without closing it; doneLoadRemote closes the old cursor before calling
        // in.
        mCursor = (Cursor)value;
        if(mCursor != null){
            mRecycler.getAdapter().notifyDataSetChanged();
            setEmptyText(null);
        }else{
            setEmptyText("加载中...");
        }
    }

    /**
     * When getCommonInfo gives 0, stores the comments from the discuss array of the
     * get_expert_discuss response. Any exception is printed. It always returns null, so callers
     * reload through doLoadLocal.
     */
    protected Object doLoadRemote(Object[] params){
        try {
            JSONObject[] content = new JSONObject[1];
            int result = WebHelper.getCommonInfo(getActivity(), content,"get_expert_discuss","expert_index",mLectureIndex);
            if(result == 0){
                BabyOnlineSQLiteOpenHelper.insert(getActivity(),
                        LectureDiscuss.class, content[0]
                                .getJSONArray("discuss"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    protected void doneLoadRemote(Object value){
        // The fetched comments are stored; the list is read again in place of the cursor it held.
        if(mCursor != null){
            mCursor.close();
        }
        doneLoadLocal(doLoadLocal());
    }


    protected int getItemViewType(int position){
        return 0;
    }
    @Override
    protected int getItemCount(){
        return mCursor == null ? 0 : mCursor.getCount();
    }
    /**
     * Every item reports -1 as its id, and getItemViewType gives a single view type, 0.
     */
    protected long getItemId(int position){
        return -1;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home item is consumed here with no further action, so super never receives it.
        if (item.getItemId() == android.R.id.home)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.lecture_discuss_list_item, parent, false);
        LectureDiscussHolder holder = new LectureDiscussHolder(convertView);
        holder.itemView.setTag(holder);
        return holder;
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position){
        LectureDiscussHolder cvh = (LectureDiscussHolder)viewHolder;
        // The cursor is moved to the adapter position before bindItem reads that row's columns.
        mCursor.moveToPosition(position);
        bindItem(mCursor, cvh);
    }

    /**
     * Fills in the user name, comment text and send time from the cursor's current row.
     */
    protected void bindItem(Cursor cursor, LectureDiscussHolder cvh){

        cvh.mText1.setText(cursor.getString(cursor.getColumnIndex("user_name")));
        cvh.mText2.setText(cursor.getString(cursor.getColumnIndex("discuss_content")));
        cvh.mText3.setText(cursor.getString(cursor.getColumnIndex("sendtime")));
    }

    /**
     * Holds the three text views of a lecture_discuss_list_item row; onCreateViewHolder also tags
     * the item view with the holder.
     */
    public class LectureDiscussHolder extends RecyclerView.ViewHolder
    {
        public final TextView mText1;
        public final TextView mText2;
        public final TextView mText3;

        public LectureDiscussHolder(View itemView)
        {
            super(itemView);
            mText1 = (TextView)itemView.findViewById(android.R.id.text1);
            mText2 = (TextView)itemView.findViewById(android.R.id.text2);
            mText3 = (TextView)itemView.findViewById(R.id.send_time);
        }
    }

}
