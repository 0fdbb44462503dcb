/*
 * Support-library fragment for a list screen. The view built in onCreateView holds a RecyclerView
 * whose adapter forwards to overridable hooks, and a pool task runs doLoadLocal, publishes its
 * result to doneLoadLocal, then, if connected, runs doLoadRemote and delivers its result to
 * doneLoadRemote. mTask is shared by the initial load and load-more: load-more starts only while
 * mTask is null, and each task clears it when it completes or is cancelled. The scroll listener
 * tracks whether the last item is in view, so each arrival at the bottom requests at most one
 * load.
 */
package com.melraro.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.lnas.babyonline.R;

public class RecyclerFragment2 extends Fragment {
    protected RecyclerView mRecycler;
    protected DividerItemDecoration mItemDecoration;
    private AsyncTask<Object,Object,Object> mTask;
    /**
     * Kept so the task callbacks and setEmptyText can find views after onCreateView has returned.
     */
    View rootView;

    /**
     * Read only once, in onCreateView, to decide whether the scroll listener is attached.
     */
    protected boolean loadMoreAvailable(){
        return false;
    }

    protected void doneLoadMore(long id, Object value){}

    /**
     * Runs on a pool thread with the last item's id; the listener passes before as true.
     */
    protected Object doLoadMore(long id, boolean before){return null;}

    protected boolean mBackgroundFinished = false;
    /**
     * Must be set before onCreateView runs. If false, the initial task is built but never started,
     * and dropped.
     */
    protected boolean mConfirmLoading = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_list,container, false);

        mRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mItemDecoration = new DividerItemDecoration(this.getActivity(),DividerItemDecoration.VERTICAL);
        mRecycler.addItemDecoration(mItemDecoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.setItemAnimator(new DefaultItemAnimator());

        if(loadMoreAvailable()){
            mRecycler.setOnScrollListener(new RecyclerView.OnScrollListener(){
                // Edge flag: set on reaching the last position and cleared when that position
                // leaves view. Example: three scroll events at the bottom give one request, and
                // scrolling up then down again allows another.
                boolean mLastInBottom = false;
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                    // An empty list also matches, because findLastVisibleItemPosition then returns
                    // NO_POSITION, -1, and getItemCount()-1 is also -1.
                    if(layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount()-1){
                        if(!mLastInBottom) {
                            mLastInBottom = true;
                            // A running initial or load-more task blocks this request. Because
                            // mLastInBottom is already true, the user has to scroll away and back
                            // to try again.
                            if(mTask == null) {
                                final long id = mRecycler.getAdapter().getItemId(layoutManager.getItemCount() - 1);
                                mTask = new AsyncTask<Object, Object, Object>() {

                                    @Override
                                    protected Object doInBackground(Object... params) {
                                        return doLoadMore(id, true);
                                    }

                                    @Override
                                    protected void onPostExecute(Object o) {
                                        super.onPostExecute(o);
                                        doneLoadMore(id, o);
                                        rootView.findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                                        // Clearing mTask on both success and cancel lets the next
                                        // arrival at the bottom start a new load.
                                        mTask = null;
                                    }

                                    @Override
                                    protected void onCancelled() {
                                        super.onCancelled();
                                        rootView.findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                                        mTask = null;
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        rootView.findViewById(R.id.loading_more_progress).setVisibility(View.VISIBLE);
                                    }
                                };
                                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }else {
                        mLastInBottom = false;
                    }
                }
            });
        }

        mRecycler.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemViewType(int position) {
                return RecyclerFragment2.this.getItemViewType(position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return RecyclerFragment2.this.onCreateViewHolder(parent,viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                RecyclerFragment2.this.onBindViewHolder(holder,position);
            }

            @Override
            public int getItemCount() {
                return RecyclerFragment2.this.getItemCount();
            }

            @Override
            public long getItemId(int position) {
                return RecyclerFragment2.this.getItemId(position);
            }
        });

        mTask = new AsyncTask<Object,Object,Object>(){
            @Override
            protected Object doInBackground(Object... params) {
                // Started before doLoadLocal, so the one-second floor covers both phases. It
                // counts this thread's CPU time only; for example, 400 ms of it leads to a 600 ms
                // sleep.
                long begin = SystemClock.currentThreadTimeMillis();
                Object localValue = (RecyclerFragment2.this.doLoadLocal());
                publishProgress(localValue);
                // getActivity is called on the pool thread, so the fragment must still be attached
                // when this line runs.
                ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    Object o = RecyclerFragment2.this.doLoadRemote(params);

                    long diff = SystemClock.currentThreadTimeMillis() - begin;
                    if(diff < 1000) {
                        try {
                            Thread.sleep(1000-diff);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    return o;
                }
                // The offline path returns null right away, without the minimum delay.
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                RecyclerFragment2.this.doneLoadLocal(values[0]);
            }

            @Override
            protected void onPostExecute(Object o) {
                // Set before the hook, so setEmptyText called from doneLoadRemote hides the
                // spinner.
                mBackgroundFinished = true;
                RecyclerFragment2.this.doneLoadRemote(o);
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
            // The loading text is shown unless getItemCount already reports items.
            setEmptyText("加载中...");
        } else {
            // Never started, so it must not block load-more.
            mTask = null;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if(mTask!=null){
            // Cancels whichever task is current, the initial load or a load-more.
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    protected Object doLoadLocal(){return null;}

    protected void doneLoadLocal(Object localObject){}

    protected Object doLoadRemote(Object[] params){return null;}

    protected void doneLoadRemote(Object value){
        // Null text hides the container.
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
     * -1 equals RecyclerView.NO_ID and is what doLoadMore receives by default.
     */
    protected long getItemId(int position){return -1;}

    /**
     * Sets the empty text of the list container. The container is hidden when the text
     * is empty or there are items.
     */
    protected void setEmptyText(CharSequence text) {
        // rootView must already be inflated, so this may be called only once onCreateView has set
        // it. Changes apply at once, with no delayed posts.
        ViewGroup group = (ViewGroup) rootView.findViewById(R.id.desc_empty_container);
        group.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        // Example: non-empty text with 5 items makes the line above choose VISIBLE, then this
        // hides the container, yet the text and spinner below are still updated.
        if(getItemCount()>0){
            group.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(text)) {
            TextView emptyView = (TextView) group.findViewById(android.R.id.empty);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(text);
            emptyView.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
            if (mBackgroundFinished) {
                group.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
            } else {
                group.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is reported as handled without any other action here, so the superclass is
                // not consulted for it.
                handle = true;
                break;
        }
        return handle?handle:super.onOptionsItemSelected(item);
    }
}
