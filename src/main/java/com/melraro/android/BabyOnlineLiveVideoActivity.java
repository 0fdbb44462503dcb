/*
 * Adapts the generic live-video screen to this app's camera extras. Before the parent's onCreate
 * it derives the resource info and name from the puid, index and camera extras. Afterwards it
 * points snapshots and recordings at the app's folders and arms a timer that closes the screen
 * when the viewing window ends. onBackgroundInitChannel builds the platform connection from the
 * icvs2 extras, waits for it, and stores it in mMC only once it is connected; releaseChannel is
 * the one path that drops it. On finish the last frame is saved as a thumbnail, and onDestroy
 * tears down the timer, the task, the video and the channel.
 */
package com.melraro.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.melraro.android.babyonline.App;
import com.melraro.android.babywebhelper.MD5;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.va.app.LiveVideoActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Live video of one of the school's cameras, as the camera lists and the daily snapshot
 * notification open it (extras key_camera, extra_puid, extra_res_idx, icvs2_host, icvs2_port,
 * icvs2_ep, icvs2_id, icvs2_password, key-fixed-address, key-available-millis). Snapshots and
 * recordings go where LocalFileActivity lists them. Subclasses may show a discussion under the
 * video: the panel's list, editor and the load hooks are theirs to fill.
 */
public class BabyOnlineLiveVideoActivity extends LiveVideoActivity {

    /**
     * Passed to the platform as the client type when the channel is created.
     */
    private static final String CLIENT_TYPE = "aBabyOnlineLNAS";
    /** how long the platform may take to accept the connection */
    private static final int CONNECT_WAIT_MILLIS = 15000;

    protected EditText mEditor;
    protected ListView mListView;
    protected CursorAdapter mAdapter;
    protected Cursor mCursor;
    /**
     * Any task held here is cancelled with interruption and cleared in onDestroy.
     */
    protected AsyncTask<Object, Object, Object> mTask2;

    private final Handler mHandler = new Handler();
    /**
     * Set once the parent reports a displayed frame. saveThumbnail checks it, so a screen closed
     * before any picture appeared saves nothing.
     */
    private boolean mVideoDisplayed;

    /** Ends the watching when the camera's opening time is over. */
    private final Runnable mClosingTimeTask = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(BabyOnlineLiveVideoActivity.this, "该时间段已结束", Toast.LENGTH_LONG).show();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The resource info is built only when the caller did not pass one, so an explicit
        // EXTRA_RES_INFO wins. The stream type is fixed to "IV" and the index defaults to 0.
        if (!intent.hasExtra(EXTRA_RES_INFO) && intent.hasExtra("extra_puid")) {
            intent.putExtra(EXTRA_RES_INFO, new MCHelper.ResInfo(intent.getStringExtra("extra_puid"), "IV",
                    intent.getIntExtra("extra_res_idx", 0)));
        }
        if (!intent.hasExtra(EXTRA_RES_NAME)) {
            intent.putExtra(EXTRA_RES_NAME, intent.getStringExtra("key_camera"));
        }

        // The extras above are written before the parent's onCreate runs, so it sees the filled-in
        // values.
        super.onCreate(savedInstanceState);

        mSnapShotDirectoryPath = App.sRoot + "/" + App.SNAPSHOT;
        mRecordDirectoryPath = App.sRoot + "/" + App.RECORD;

        // Milliseconds left in the camera's viewing window; a missing extra reads as 0 and sets no
        // timer. For example, 600000 closes the screen ten minutes after it opens.
        long available = intent.getLongExtra("key-available-millis", 0);
        if (available > 0) {
            mHandler.postDelayed(mClosingTimeTask, available);
        }
    }

    @Override
    protected void onSetContentView() {
        super.onSetContentView();
        ViewGroup root = (ViewGroup) findViewById(R.id.live_video_root);
        // the discussion panel goes right under the video
        root.addView(getLayoutInflater().inflate(R.layout.live_video_discuss_panel, root, false), 1);
        mListView = (ListView) findViewById(R.id.discuss_list);
        mEditor = (EditText) findViewById(R.id.discuss_editor);
        final View send = findViewById(R.id.discuss_send);
        // an empty message is not sent: the send key waits for text
        mEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                send.setEnabled(s.length() > 0);
            }
        });
        initListView();
    }

    /** Fills the discussion list; without a discussion the panel is not shown. */
    public void initListView() {
        // Called from onSetContentView after mListView and mEditor are looked up, so overrides can
        // use both.
        findViewById(R.id.discuss_panel).setVisibility(View.GONE);
    }

    /** The send key of the discussion panel. */
    public void onSend(View v) {
    }

    /** After a message was sent: the editor is emptied for the next one. */
    protected void sendOK() {
        mEditor.setText("");
        // Hides the keyboard that typing opened, using the editor's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
    }

    // run in the background
    protected Object doLoadLocal() {
        return null;
    }

    protected void doneLoadLocal(Object value) {
    }

    // run in the background
    protected Object doLoadRemote(Object[] params) {
        return null;
    }

    protected void doneLoadRemote(Object value) {
    }

    /** Connects to the camera's platform, on the video thread. */
    @Override
    protected void onBackgroundInitChannel() {
        // An existing connected channel is reused. Any other status leads to the old channel being
        // released and a new one being built.
        if (mMC != null && ((MC) mMC).getConnectStatus() == MC.STATUS_CONNECTED) {
            return;
        }
        releaseChannel();
        Intent intent = getIntent();
        String password = intent.getStringExtra("icvs2_password");
        // Either the string extra or the boolean key_fixaddress turns on the fixed address.
        boolean fixAddress = intent.getStringExtra(EXTRA_FIXED_ADDRESS) != null || intent.getBooleanExtra("key_fixaddress", false);
        // The password goes as an MD5 of its bytes, with a missing one treated as an empty string.
        // A missing port reads as 0.
        MC mc = new MC(this, intent.getStringExtra("icvs2_host"), intent.getIntExtra("icvs2_port", 0),
                intent.getStringExtra("icvs2_id"), MD5.encrypt((password == null ? "" : password).getBytes()),
                intent.getStringExtra("icvs2_ep"), CLIENT_TYPE, fixAddress);
        // A nonzero return means no channel was made. mMC stays null after releaseChannel and the
        // method returns.
        if (mc.create() != 0) {
            return;
        }
        try {
            // Polls every 100 ms while the status is still connecting, up to CONNECT_WAIT_MILLIS:
            // at most 150 checks. It stops early as soon as the status changes either way.
            for (int waited = 0; mc.getConnectStatus() == MC.STATUS_CONNECTING && waited < CONNECT_WAIT_MILLIS; waited += 100) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // On interruption the half-made channel is deleted and the interrupt flag is restored
            // for the caller.
            mc.delete();
            Thread.currentThread().interrupt();
            return;
        }
        // A channel that timed out while still connecting, or ended in any status other than
        // connected, is deleted and mMC stays null.
        if (mc.getConnectStatus() != MC.STATUS_CONNECTED) {
            mc.delete();
            return;
        }
        // The channel is published to mMC only after its loop has started.
        mc.startLoop();
        mMC = mc;
    }

    private void releaseChannel() {
        // mMC is cleared before the old channel is deleted, and a null channel is skipped.
        MC mc = (MC) mMC;
        mMC = null;
        if (mc != null) {
            mc.delete();
        }
    }

    /** "<camera>-<time>", as LocalFileActivity lists them. */
    @NonNull
    @Override
    protected String getSnapshotFileName() {
        return getIntent().getStringExtra("key_camera") + "-" + super.getSnapshotFileName();
    }

    @NonNull
    @Override
    protected String getRecordFileName() {
        // Recordings take the same camera prefix as snapshots.
        return getIntent().getStringExtra("key_camera") + "-" + super.getRecordFileName();
    }

    @Override
    protected void onVideoDisplayed() {
        super.onVideoDisplayed();
        mVideoDisplayed = true;
    }

    @Override
    public void finish() {
        // The thumbnail is taken while the render view still exists, before super.finish. Every
        // exit through finish reports RESULT_OK.
        saveThumbnail();
        setResult(RESULT_OK);
        super.finish();
    }

    /** Keeps the picture shown last as the camera's thumbnail in the camera lists. */
    private void saveThumbnail() {
        MCHelper.ResInfo ri = mResInfo;
        View view = findViewById(R.id.live_video_render);
        // Nothing is saved unless a frame was displayed, resource info exists, and the render view
        // is a TextureView whose surface is available; getBitmap needs that surface.
        if (!mVideoDisplayed || ri == null || !(view instanceof TextureView) || !((TextureView) view).isAvailable()) {
            return;
        }
        Bitmap bitmap = ((TextureView) view).getBitmap();
        if (bitmap == null) {
            return;
        }
        // One private file per camera resource, overwritten each time. For example, puid "P1" with
        // index 0 gives "P1-0.jpg".
        String name = String.format("%s-%d.jpg", ri.getPuid(), ri.getIdx());
        FileOutputStream out = null;
        try {
            out = openFileOutput(name, MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            // a new key makes the lists load the new picture instead of their cached one
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(name, String.valueOf(System.currentTimeMillis())).apply();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The bitmap is recycled on every path, after compress has finished with it.
            bitmap.recycle();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a pending closing timer so it cannot call finish on a destroyed screen.
        mHandler.removeCallbacks(mClosingTimeTask);
        if (mTask2 != null) {
            mTask2.cancel(true);
            mTask2 = null;
        }
        // The video is stopped before the parent's teardown, and the channel is released after it.
        doStopVideo();
        super.onDestroy();
        releaseChannel();
        // Closes whatever cursor the adapter holds; mCursor itself is not closed here.
        if (mAdapter != null && mAdapter.getCursor() != null) {
            mAdapter.getCursor().close();
        }
    }
}
