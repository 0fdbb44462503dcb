/*
 * Base activity for a vertical, divided list. Its adapter holds no data and forwards every call to
 * overridable methods of the activity, so a subclass supplies rows by overriding getItemCount,
 * onCreateViewHolder, onBindViewHolder and related hooks. When mConfirmLoading is true, onCreate
 * starts one pool task that runs doLoadLocal and hands its result to doneLoadLocal on the UI
 * thread. It then runs doLoadRemote only if a network is connected, and passes that result, or
 * null, to doneLoadRemote. If loadMoreAvailable returns true, reaching the end of the list starts
 * a load-more task and detaches the scroll listener until that task succeeds.
 */
package com.melraro.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.lnas.babyonline.R;
import com.umeng.analytics.MobclickAgent;

public class RecyclerActivity extends Activity {
    private static final int MIN_DELAY = 500;
    /**
     * Delay in milliseconds used by both branches of setEmptyText, so every show or hide of the
     * container takes effect 500 ms after the call.
     */
    private static final int MIN_SHOW_TIME = 500;

    protected DividerItemDecoration mItemDecoration;
    protected RecyclerView mRecycler;
    private RecyclerView.OnScrollListener mOnScrollListener;
    /**
     * Holds the latest task: first the initial load, then any load-more task, which overwrites it.
     * The initial task nulls it on finish or cancel, and onDestroy cancels whatever is still
     * stored.
     */
    private AsyncTask<Object,Object,Object> mTask;
    protected View mProgressContainer;

    /**
     * Posted by setEmptyText. It runs on the UI thread after MIN_SHOW_TIME and hides the whole
     * container, text and spinner together.
     */
    private final Runnable mDelayedHide = new Runnable() {

        @Override
        public void run() {
            mProgressContainer.setVisibility(View.GONE);
        }
    };

    private final Runnable mDelayedShow = new Runnable() {

        @Override
        public void run() {
            mProgressContainer.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Read only once, inside onCreate, so a subclass must already return true at that point for
     * the scroll listener to be installed.
     */
    protected boolean loadMoreAvailable(){
        return false;
    }

    /**
     * Runs on the UI thread with the last item's id and whatever doLoadMore returned, null
     * included.
     */
    protected void doneLoadMore(long id, Object value){}

    /**
     * Runs on a pool thread. id is the adapter's item id at the last position, and the listener in
     * this class passes before as true.
     */
    protected Object doLoadMore(long id, boolean before){return null;}

    /**
     * Set by the initial task just before doneLoadRemote, so setEmptyText from then on hides the
     * spinner instead of showing it.
     */
    protected boolean mBackgroundFinished = false;
    /**
     * Checked at the end of onCreate. A subclass must set it false before that point to skip the
     * initial load; the task is still built and stored in mTask but never started.
     */
    protected boolean mConfirmLoading = true;

    /**
     * First step of onCreate. Any replacement layout must contain recycler_view,
     * desc_empty_container with android.R.id.empty and android.R.id.progress inside, and
     * loading_more_progress, because later code looks them up by those ids.
     */
    protected void onSetContentView(){
        setContentView(R.layout.activity_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onSetContentView();

        // getActionBar returns null when the theme has no action bar, so this line needs one. The
        // up arrow it enables is handled in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressContainer = findViewById(R.id.desc_empty_container);

        mRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        mItemDecoration = new DividerItemDecoration(this,DividerItemDecoration.VERTICAL);
        mRecycler.addItemDecoration(mItemDecoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.setItemAnimator(new DefaultItemAnimator());

        if(loadMoreAvailable()){
            mOnScrollListener = new RecyclerView.OnScrollListener(){

                // Reused for every scroll event so no Rect is allocated per callback.
                Rect mLocalVisibleRect = new Rect();

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                    // Loads more only when the final adapter position is visible and the last
                    // child's bottom edge is fully on screen. That happens when the local visible
                    // rect reaches the child's height. An empty list has no final position.
                    if(layoutManager.getItemCount() > 0 && layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount()-1){
                        // The last child in layout order is taken as the view for the last adapter
                        // position, which the check above just found visible.
                        View view = recyclerView.getChildAt(recyclerView.getChildCount()-1);
                        if(view.getLocalVisibleRect(mLocalVisibleRect) &&
                                mLocalVisibleRect.bottom >= view.getHeight() ){
                            // The id comes back through the adapter from getItemId; with the
                            // default override it is -1.
                            final long id = mRecycler.getAdapter().getItemId(layoutManager.getItemCount()-1);
                            mTask = new AsyncTask<Object, Object, Object>(){

                                @Override
                                protected Object doInBackground(Object... params) {
                                    return doLoadMore(id,true);
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);
                                    doneLoadMore(id,o);
                                    findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                                    // The listener is re-attached only on success. After a cancel
                                    // it stays detached, so no further load-more starts.
                                    mRecycler.setOnScrollListener(mOnScrollListener);
                                }

                                @Override
                                protected void onCancelled() {
                                    super.onCancelled();
                                    findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    findViewById(R.id.loading_more_progress).setVisibility(View.VISIBLE);
                                }
                            };
                            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // Detaching right after starting keeps further scroll events at the
                            // bottom from launching duplicate loads while this one runs.
                            mRecycler.setOnScrollListener(null);
                        }
                    }
                }
            };
            mRecycler.setOnScrollListener(mOnScrollListener);
        }
        // Each adapter call is resolved against the activity at call time, so a subclass only has
        // to change its own data for new counts and rows to be read.
        mRecycler.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemViewType(int position) {
                return RecyclerActivity.this.getItemViewType(position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return RecyclerActivity.this.onCreateViewHolder(parent,viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                RecyclerActivity.this.onBindViewHolder(holder,position);
            }

            @Override
            public int getItemCount() {
                return RecyclerActivity.this.getItemCount();
            }

            @Override
            public long getItemId(int position) {
                return RecyclerActivity.this.getItemId(position);
            }
        });

        // Both phases share one pool thread. The local result is published first, so doneLoadLocal
        // can show cached rows while doLoadRemote is still running.
        mTask = new AsyncTask<Object,Object,Object>(){
            @Override
            protected Object doInBackground(Object... params) {
                Object localValue = (RecyclerActivity.this.doLoadLocal());
                // Delivered to onProgressUpdate, which passes values[0] to doneLoadLocal; a null
                // local result is forwarded as null.
                publishProgress(localValue);
                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                // With no active network, or one not connected, the remote step is skipped and
                // doneLoadRemote receives null.
                if (networkInfo != null && networkInfo.isConnected()) {
                    // params is an empty array, since executeOnExecutor below is called without
                    // arguments.
                    return RecyclerActivity.this.doLoadRemote(params);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                RecyclerActivity.this.doneLoadLocal(values[0]);
            }

            @Override
            protected void onPostExecute(Object o) {
                // The flag is set before the hook, so a setEmptyText call inside doneLoadRemote
                // already sees loading as finished.
                mBackgroundFinished = true;
                RecyclerActivity.this.doneLoadRemote(o);
                mTask = null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mTask = null;
            }
        };
        if(mConfirmLoading) {
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // This runs right after the task starts. With no items yet, the container is scheduled
            // to appear after MIN_SHOW_TIME with the spinner visible, because mBackgroundFinished
            // is still false.
            setEmptyText("加载中...");
        }
    }

    protected Object doLoadLocal(){return null;}

    protected void doneLoadLocal(Object localObject){}

    /*
        在doLoadLocal、doLoadRemote这两个方法中，是在后台线程中运行的。不要操作UI
     */
    protected Object doLoadRemote(Object[] params){return null;}

    /**
     * A null text always schedules the container to hide, whatever the item count.
     */
    protected void doneLoadRemote(Object value){
        setEmptyText(null);
    }

    protected int getItemViewType(int position){
        return 0;
    }

    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return null;
    }

    protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position){}

    protected int getItemCount(){return 0;}

    /**
     * -1 equals RecyclerView.NO_ID, and it is the id doLoadMore receives when this is not
     * overridden.
     */
    protected long getItemId(int position){return -1;}

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish, so the closing screen uses the platform's stock slide
        // animations.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mTask is null once the initial task has finished or been cancelled. cancel(true) may
        // interrupt a thread still inside a load hook.
        if(mTask!=null){
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Sets the empty text of the list container. The container is shown after a short
     * delay when the text is not empty and there are no items, otherwise it is hidden.
     */
    protected void setEmptyText(CharSequence text) {
        // Example: with non-empty text and getItemCount 3 this is false, so the container is
        // scheduled to hide even though the text below is still set.
        final boolean empty = !TextUtils.isEmpty(text) && getItemCount()<=0;
        int visibility = empty ? View.VISIBLE : View.GONE;
        if (visibility == View.VISIBLE) {
            // Both branches drop any pending show and hide posts first, so after rapid calls only
            // the last call's state is applied.
            mProgressContainer.removeCallbacks(mDelayedHide);
            mProgressContainer.removeCallbacks(mDelayedShow);
            mProgressContainer.postDelayed(mDelayedShow, MIN_SHOW_TIME);
        } else {
            mProgressContainer.removeCallbacks(mDelayedHide);
            mProgressContainer.removeCallbacks(mDelayedShow);
            mProgressContainer.postDelayed(mDelayedHide, MIN_SHOW_TIME);
        }
        // Null or empty text leaves the text and spinner views as they were; only the container's
        // scheduled visibility changes.
        if(!TextUtils.isEmpty(text)) {
            TextView emptyView = (TextView) mProgressContainer.findViewById(android.R.id.empty);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(text);
            emptyView.setVisibility(empty?View.VISIBLE:View.GONE);
            if (mBackgroundFinished) {
                // INVISIBLE rather than GONE keeps the spinner's layout space once loading ends.
                mProgressContainer.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
            } else {
                mProgressContainer.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handle = true;
                break;
        }
        // The up item finishes the activity, which brings the slide transition from finish; any
        // other item goes to the superclass.
        return handle?handle:super.onOptionsItemSelected(item);
    }
}
