/*
 * Fragment that shows a vertical, divided list backed by overridable hooks and runs one background
 * pass each time its view is created. The doInBackground hook's count is padded so the pass takes
 * at least two seconds of thread time. onPostExecute then sets mBackgroundFinished and calls the
 * onPostExecute hook, whose default clears the empty text. setEmptyText works on the fragment's
 * current view and does nothing when there is none.
 */
package com.melraro.android;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.lnas.babyonline.R;

public class RecyclerFragment extends Fragment {
    protected RecyclerView mRecycler;
    protected DividerItemDecoration mItemDecoration;
    /**
     * Created and started in onViewCreated; onDestroy cancels it.
     */
    private AsyncTask<Object,Integer,Integer> mTask;
    protected boolean mBackgroundFinished;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the activity's list layout, so recycler_view and desc_empty_container must
        // exist in it.
        return inflater.inflate(R.layout.activity_list,container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecycler = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(layoutManager);

        mItemDecoration = new DividerItemDecoration(this.getActivity(),DividerItemDecoration.VERTICAL);
        mRecycler.addItemDecoration(mItemDecoration);
        // Only three calls are forwarded, so view types and item ids keep the adapter defaults.
        mRecycler.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return RecyclerFragment.this.onCreateViewHolder(parent,viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                RecyclerFragment.this.onBindViewHolder(holder,position);
            }

            @Override
            public int getItemCount() {
                return RecyclerFragment.this.getItemCount();
            }
        });

        mTask = new AsyncTask<Object, Integer, Integer>(){
            @Override
            protected Integer doInBackground(Object... params) {
                // currentThreadTimeMillis counts this thread's CPU time, not wall time. Example: a
                // hook using 300 ms of CPU sleeps for 1700 ms, even if it also waited on I/O.
                long begin = SystemClock.currentThreadTimeMillis();
                int count = RecyclerFragment.this.doInBackground(params);
                long diff = SystemClock.currentThreadTimeMillis() - begin;
                if(diff < 2000) {
                    try {
                        Thread.sleep(2000-diff);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return count;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // Set before the hook, so setEmptyText called from it hides the spinner.
                mBackgroundFinished = true;
                RecyclerFragment.this.onPostExecute(integer);
            }
        };
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void onPostExecute(int count){
        setEmptyText(null);
    }

    protected int doInBackground(Object[] params){
        return 0;
    }

    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return null;
    }

    protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position){}

    protected int getItemCount(){return 0;}

    @Override
    public void onDestroy() {
        mTask.cancel(true);
        super.onDestroy();
    }

    protected void setEmptyText(CharSequence text){
        View v = getView();
        if(v != null) {
            ViewGroup g = (ViewGroup) v.findViewById(R.id.desc_empty_container);
            // Any non-empty text shows the container immediately, whatever the item count; there
            // are no delayed posts here.
            g.setVisibility(TextUtils.isEmpty(text)?View.GONE:View.VISIBLE);

            if(!TextUtils.isEmpty(text)) {
                TextView emptyView = (TextView) g.findViewById(android.R.id.empty);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(text);
                emptyView.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
                if (mBackgroundFinished) {
                    g.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
                } else {
                    g.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
