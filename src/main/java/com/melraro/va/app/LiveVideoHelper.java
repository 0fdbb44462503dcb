/*
 * Runs the live-video screen of LiveVideoActivity for one remote video resource. It moves and
 * animates the toolbar, status bar and bottom pager, and drives worker threads for video, listen
 * audio and talk through VAHelper. Each thread opens its bundle and calls nextStep while its field
 * (mVideoThread, mAudioThread, mCallThread) stays set, rebuilds the bundle after timeouts and
 * errors, and stops it in finally; stopping a thread clears the field, interrupts it and joins it.
 * The bundles live on the activity and are swapped under its lock. ResultReceivers carry outcomes
 * back to the buttons and the talk panel, and per-device stream counts and ids are cached in
 * preferences.
 */
package com.melraro.va.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.TSChannel;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.TSNode;
import com.melraro.client.TSXMLHelper;
import com.melraro.common.DisplayFilter;
import com.melraro.log.Log;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.fragment.PTZCtrlPaneFragment;
import com.melraro.va.app.view.AngleView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import uk.co.senab.photoview.gestures.PhotoViewAttacher;

/**
 * Implements OnPhotoTapListener so that a tap on a PhotoView-backed render view runs the same
 * handleTap as a single tap seen by the gesture detector.
 */
@TargetApi(11)
public class LiveVideoHelper implements PhotoViewAttacher.OnPhotoTapListener {


    /**
     * Number of video streams the device offers for this resource. It starts at 3 and is replaced
     * by helperGetSupportedStreamNumber once the video thread has a channel; a value below 2 hides
     * the stream label.
     */
    public int mSupportedStreamNumber = 3;

    /**
     * Assigned in initBottomPanelViewPager from the same view id as mBottomOperationContainer, so
     * both fields refer to one view.
     */
    ViewPager mBottomPaneViewPager;

    public final ImageButton mPlayAudio;

    public final ImageButton mTakePicture;

    public final ImageButton mRecord;

    final Toolbar mToolbar;

    public final ImageView mRenderCover;

    /**
     * Recording timer label. Its text is both display and state, because mRecordRunnable parses
     * the text back every second to compute the next value.
     */
    private final TextView mRecordSesond;

    private final View mLiveVideoBar;

    /**
     * Zero when the toolbar overlays the video (no permanent menu key); otherwise the toolbar
     * height. handleTap and changeWithConfig read it to decide whether the toolbar toggles and how
     * far the render container sits from the top.
     */
    private final int mRenderContainerMargin;

    private final ViewGroup mBottomOperationContainer;

    private final ViewGroup mRenderContainer;

    public final TextView mStreamTypeTV;

    /**
     * Built once in the constructor and attached only by prepareForConfigChange; it removes itself
     * after one layout pass.
     */
    private final View.OnLayoutChangeListener mVideoBarOnLayoutChangedListener;

    private final LiveVideoActivity mLiveVideo;

    /**
     * The resource being shown. It is built from the activity's input video, or read from the
     * "extra-res-info" intent extra, and is null when neither supplies one; helperShowQuality
     * hides the stream label in that case.
     */
    final MCHelper.ResInfo mResInfo;

    public static final String KEY_LIVE_VIDEO_DELAY = "fix_delay";

    private static final String TAG = LiveVideoHelper.class.getSimpleName();

    private static final String STREAM_NUM_PREFIX = "STREA_NUMB_PREFIX_";

    private static final String NEED_KEY_HINT_PTZ = "need_hint_ptz";

    /**
     * Static, so every instance shares it; the no-argument Handler constructor binds it to the
     * looper of the thread that first loads this class. The timer, resume-talk and restart
     * runnables are posted here, so they must be removed through this same handler.
     */
    private static final Handler sHandler = new Handler();

    /**
     * Prefix for the per-device, per-index preference keys that hold the chosen stream id, read by
     * helperGetStreamId and written by helperSaveCurrentStream.
     */
    static final String STREAM_ID_PREFIX = "STREA_ID_PREFIX_";

    public ImageButton mPressTalk;

    protected final ViewConfiguration mViewConfiguration;

    final AngleView mAngleView;

    private View mPressTalkPanel;

    final TSRenderView mRenderView;

    /**
     * Non-null while the video thread should keep running. The thread loops while the field is
     * set, and clearing it before interrupting is how doStopVideo and cancel ask the thread to end
     * and to skip its error toast.
     */
    PlayVideoAsyncTask mVideoThread;

    private RendThread mAudioThread;

    private RendThread mCallThread;

    private final View.OnClickListener mOnStreamTypeChangedListener;

    private ResultReceiver mCallResultReceiver;

    private ResultReceiver mAudioResultReceiver;

    private ResultReceiver mVideoResultReceiver;

    private PTZCtrlPaneFragment mPTZCtrlPanelFragment;

    /**
     * A non-empty path means a recording is in progress; doStartOrStopRecord relies on this to
     * choose between start and stop.
     */
    protected String mRecordFilePath;

    /**
     * Advances the recording timer once a second. It parses the label, adds one second, writes the
     * result back and reposts itself until a removeCallbacks call stops it.
     */
    private Runnable mRecordRunnable = new Runnable() {
        @Override
        public void run() {
            String time = mRecordSesond.getText().toString().trim();
            Calendar instance = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            boolean even = false;
            try {

                Date date = formatter.parse(time);
                instance.setTime(date);
                instance.add(Calendar.SECOND, 1);

                // The dot drawable alternates on even and odd seconds. After a failed parse, even
                // stays false, so the highlighted shape is shown.
                even = instance.get(Calendar.SECOND) % 2 == 0;
            } catch (ParseException e) {
                e.printStackTrace();
                // Zeroes the calendar, so an empty or unparsable label restarts at 00:00:00. From
                // an empty label the first tick therefore shows 00:00:00 and the second 00:00:01.
                instance.set(0,0,0,0,0,0);
            }
            mRecordSesond.setText(formatter.format(instance.getTime()));
            // The task reposts before it updates the drawable, so the loop ends only through
            // removeCallbacks in doStartRecord or doStopRecord.
            sHandler.postDelayed(this, 1000);

            int resId = even ? R.drawable.recording_text_left_shape :
                    R.drawable.recording_text_left_shape_highlight;
            mRecordSesond.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        }
    };
    /**
     * The sound pool and its sample ids, created by initSoundPool and released by
     * releaseSoundPool. The record toggle and the picture-taken branch call play on it, so it must
     * be live when they run.
     */
    private SoundPool mSoundPool;
    private int mTalkPictureSound;
    private float mMaxVolume;
    /**
     * Playback volume for the cues, computed once in initSoundPool as a fraction between 0 and 1
     * of the music stream's maximum.
     */
    private float mAudioVolumn;
    private AudioManager mAudioManager;
    private int mActionStartSound;
    private int mActionStopSound;

    /**
     * Switches the talk panel from waiting to speaking and turns on the call bundle's audio with
     * mode 1. It runs when the delay set by the press task ends, or at once when the call becomes
     * established or the audio energy drops to zero while the button is held.
     */
    private final Runnable mResumeCallTask = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, String.format("mResumeCallTask entry"));

            View progress = mPressTalkPanel.findViewById(R.id.press_talk_progress);
            progress.clearAnimation();
            progress.setVisibility(View.GONE);


            TextView status = (TextView) mPressTalkPanel.findViewById(R.id.press_talk_status_text);
            status.setVisibility(View.VISIBLE);
            status.setText("正在说话");

            // The call thread may replace or clear mCallBundle, so the bundle is read and used
            // under the activity lock.
            synchronized (mLiveVideo) {
                if (null != mLiveVideo.mCallBundle) {
                    VAHelper.enableAudio(mLiveVideo.mCallBundle, 1);
                }
            }

        }
    };

    /**
     * Popup created anew by each doSwitchVideoStream call; the stream listener dismisses it before
     * it acts on the pick.
     */
    private PopupWindow mStreamTypePopUpWnd;

    /**
     * Set on the UI thread when the call receiver reports ERROR_SUCCESS. The call thread resets it
     * whenever it creates, stops or rebuilds the call bundle.
     */
    boolean mCallBundleEstablished;

    /**
     * Whether releasing the talk button must post an empty package. It is set when a package was
     * posted on press and cleared at the start of each press.
     */
    private boolean mPostEmptyWhenUp = false;

    /**
     * Tracks the last energy report from the audio receiver. While listen audio plays, it decides
     * whether speaking starts at once or after 3000 ms.
     */
    private boolean mCurrentAudioEnergyZero = false;

    /**
     * Looks up every view it manages from the activity's layout, so the content view must already
     * be set. It builds the listeners and receivers but starts no thread and creates neither the
     * sound pool nor the gesture detector.
     */
    @TargetApi(21)
    public LiveVideoHelper(final LiveVideoActivity liveVideo) {
        mLiveVideo = liveVideo;

        mViewConfiguration = ViewConfiguration.get(liveVideo.getApplicationContext());

        // An input video on the activity takes priority; its device id and index become an "IV"
        // resource.
        if (liveVideo.mInputVideo != null) {
            mResInfo = new MCHelper.ResInfo(liveVideo.mInputVideo.getPuid(), "IV", liveVideo.mInputVideo.getResIdx());
        } else {
            mResInfo = (MCHelper.ResInfo) liveVideo.getIntent().getParcelableExtra("extra-res-info");
        }

        final View LiveVideoRoot = liveVideo.findViewById(R.id.live_video_root);

        //视频渲染视图的容器
        mRenderContainer = (ViewGroup) liveVideo.findViewById(R.id.live_video_render_container);
        mAngleView = (AngleView) mRenderContainer.findViewById(R.id.render_angle_view);

        mBottomOperationContainer = (ViewGroup) liveVideo.findViewById(R.id.live_video_bottom_panel_container);

        mRenderView = (TSRenderView) mRenderContainer.findViewById(R.id.live_video_render);

        mToolbar = (Toolbar) liveVideo.findViewById(R.id.live_video_toolbar);

        mLiveVideoBar = liveVideo.findViewById(R.id.live_video_bar);
        mStreamTypeTV = (TextView) mLiveVideoBar.findViewById(R.id.live_video_bar_current_stream_type);

        mPlayAudio = (ImageButton) mLiveVideoBar.findViewById(R.id.live_video_bar_enable_audio);
        // The listen-audio button is hidden only when the intent explicitly passes false; a
        // missing extra counts as true.
        boolean audioAvaliable = liveVideo.getIntent().getBooleanExtra("extra_audio_available", true);
        mPlayAudio.setVisibility(audioAvaliable ? View.VISIBLE :
                View.GONE);

        mTakePicture = (ImageButton) mLiveVideoBar.findViewById(R.id.live_video_bar_take_picture);

        mRecord = (ImageButton) mLiveVideoBar.findViewById(R.id.live_video_bar_record);

        //渲染视图的遮罩，拍照时用来显示闪光
        mRenderCover = (ImageView) liveVideo.findViewById(R.id.live_video_render_cover);

        mRecordSesond = (TextView) mRenderContainer.findViewById(R.id.text_record_duration);


        //动画设置
        ViewCompat.animate(mLiveVideoBar).setInterpolator(new AccelerateDecelerateInterpolator());
        ViewCompat.animate(mBottomOperationContainer).setInterpolator(new AccelerateDecelerateInterpolator());
        ViewCompat.animate(mToolbar).setInterpolator(new AccelerateDecelerateInterpolator());


        //没有实体菜单键时，根据系统窗口边距调整布局
        if (!ViewConfigurationCompat.hasPermanentMenuKey(ViewConfiguration.get(mLiveVideo))) {

            ViewCompat.setOnApplyWindowInsetsListener(mLiveVideoBar, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                            mLiveVideoBar.findViewById(R.id.live_video_bar_quit_fullscreen).
                                    getLayoutParams();

                    // The right inset becomes the quit-fullscreen button's margin, which keeps the
                    // button clear of a side system bar.
                    params.rightMargin = insets.getSystemWindowInsetRight();

                    return insets;
                }
            });

            //非全屏时将状态栏高度作为顶部边距
            ViewCompat.setOnApplyWindowInsetsListener(LiveVideoRoot, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                            mRenderContainer.getLayoutParams();

                    // In fullscreen the container sits at the top edge; otherwise it starts below
                    // the top inset.
                    params.topMargin = isFullscreen() ? 0 :
                            insets.getSystemWindowInsetTop();

                    return insets;
                }
            });
            mRenderContainerMargin = 0;

            mToolbar.setBackgroundResource(R.color.live_video_toolbar_overlay_background);
        } else {
            //render view的container容器
            mRenderContainerMargin = liveVideo.getResources().getDimensionPixelSize(
                    R.dimen.live_video_toolbar_height
            );

            //toolbar的背景色
            mToolbar.setBackgroundResource(R.color.live_video_toolbar_background);
        }

        // One-shot listener added by prepareForConfigChange. On the next layout after rotation it
        // offsets the bar by the parent's height, animates it back to its resting place, and then
        // removes itself so later layouts leave the bar alone.
        mVideoBarOnLayoutChangedListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ViewCompat.animate(mLiveVideoBar).cancel();
                ViewGroup parent = (ViewGroup) mLiveVideoBar.getParent();

                boolean fullsreanRend = mLiveVideo.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                if (fullsreanRend) {
                    // In landscape the bar starts shifted down by parent height minus bar height
                    // (for example 600 - 48 = 552 px) and slides up to 0. In portrait it starts
                    // shifted up by the same amount and slides down.
                    ViewCompat.setTranslationY(mLiveVideoBar, parent.getHeight() - mLiveVideoBar.getHeight());
                    ViewCompat.animate(mLiveVideoBar).translationY(0);
                } else {
                    ViewCompat.setTranslationY(mLiveVideoBar, mLiveVideoBar.getHeight() - parent.getHeight());
                    ViewCompat.animate(mLiveVideoBar).translationY(0);
                }
                mLiveVideoBar.removeOnLayoutChangeListener(this);
            }
        };

        // Handles a pick in the stream popup. Item ids stream_0, stream_1 and stream_2 map to
        // streams 0, 1 and 2; any other id stays at 0.
        mOnStreamTypeChangedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStreamTypePopUpWnd.dismiss();

                int streamId = 0;
                int id = v.getId();
                if (id == R.id.stream_0) {
                    streamId = 0;
                } else if (id == R.id.stream_1) {
                    streamId = 1;
                } else if (id == R.id.stream_2) {
                    streamId = 2;
                }

                // The activity may take over the change itself. Only when it returns false does
                // the helper save the choice, update the label and restart the video.
                boolean changed = mLiveVideo.onVideoStreamChanged(streamId);

                if (!changed) {//保存所选码流并重新开始视频
                    helperSaveCurrentStream(mResInfo.getPuid(), mResInfo.getIdx(), streamId);
                    helperInitStreamSwicherTV(streamId);

                    // doStopVideo clears mVideoThread and joins the old thread before it returns,
                    // so the doStartVideo posted 100 ms later finds the field empty and builds a
                    // new thread.
                    if (mVideoThread != null) {
                        doStopVideo();

                        //停止后稍作延迟再开始视频
                        sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doStartVideo();
                            }
                        }, 100);
                    } else {
                        doStartVideo();
                    }
                }
            }
        };

        // Posts to the main looper, so it can update the talk panel directly. Every result first
        // stops the waiting spinner and shows the status line.
        mCallResultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                View progress = mPressTalkPanel.findViewById(R.id.press_talk_progress);
                progress.clearAnimation();
                progress.setVisibility(View.GONE);

                TextView status = (TextView) mPressTalkPanel.findViewById(R.id.press_talk_status_text);
                status.setVisibility(View.VISIBLE);

                // A microphone set-up failure shows a toast and a fixed status text, and ends
                // handling here.
                if (resultCode == VAHelper.ERROR_START_RECORDING) {
                    Toast.makeText(mLiveVideo, mLiveVideo.getString(R.string.init_recorder_err_desc), Toast.LENGTH_LONG).show();
                    status.setText("初始化麦克风失败");
                    return;

                } else if (resultCode == VAHelper.ERROR_SUCCESS) {
                    Log.i(TAG, String.format("talk established."));
                    mCallBundleEstablished = true;

                    // Success cancels any pending resume. If the button is still held, an empty
                    // package is posted and speaking starts at once; mPostEmptyWhenUp is set so
                    // that releasing the button posts another.
                    sHandler.removeCallbacks(mResumeCallTask);

                    //对讲按钮仍按下时，发送空包并立即开始说话
                    if (mPressTalk.isPressed()) {
                        mPostEmptyWhenUp = true;
                        synchronized (mLiveVideo) {
                            VAHelper.postEmptyPackage(mLiveVideo.mCallBundle);
                        }
                        mResumeCallTask.run();
                    }

                    return;
                }
                // Any other code, including the final code the call thread sends when it ends,
                // appears translated in the status line.
                status.setText(DisplayFilter.translate(resultCode));
            }
        };

        // Listen-audio results need only the shared audio handling.
        mAudioResultReceiver = new AudioResultReceiver();

        // Video results run the shared audio handling first, so audio outcomes such as
        // associated-audio success that arrive here are handled too. After that, the picture-taken
        // and first-frame events are processed.
        mVideoResultReceiver = new AudioResultReceiver() {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                //这里处理与Audio无关的结果
                if (resultCode == VAHelper.ERRRO_TAKE_PICTURE_DONE) {         //截图完成
                    final String path = resultData.getString("extra-picture-path");

                    // When the activity does not handle the picture itself, a shutter click plays.
                    // A white cover then fades from alpha 1 to 0.3 over the video and is hidden,
                    // giving a flash effect.
                    if (!mLiveVideo.onPictureTaken(path)) {
                        // play shutter sound to alert the user that a photo has been taken
                        mSoundPool.play(mTalkPictureSound, mAudioVolumn, mAudioVolumn, 1, 0, 1f);

                        // cover the render view to simulate a flash
                        mRenderCover.setImageDrawable(new ColorDrawable(mLiveVideo.getResources().getColor(android.R.color.white)));
                        mRenderCover.setVisibility(View.VISIBLE);
                        mRenderCover.setAlpha(1.0f);

                        // Cancels a fade that is still running, so a quick second picture starts
                        // again from full white.
                        ViewCompat.animate(mRenderCover).cancel();

                        ViewCompat.animate(mRenderCover).alpha(0.3f).setListener(new ViewPropertyAnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(View view) {
                                super.onAnimationEnd(view);
                                mRenderCover.setVisibility(View.GONE);
                            }
                        });
                    }
                } else if (resultCode == VAHelper.ERROR_VIDEO_DISPLAYED) {
                    // First frame displayed: hides the spinner, enables the buttons tied to the
                    // video and notifies the activity.
                    mLiveVideo.findViewById(android.R.id.progress).setVisibility(View.GONE);

                    //启用相关button
                    mLiveVideo.onEnableIVRelatedViews(true);

                    mLiveVideo.onVideoDisplayed();
                }

            }
        };

    }

    /**
     * Must run before any record toggle or picture flash, because both call mSoundPool.play.
     * Example: a music stream at 9 of 15 gives a volume of 0.6 for both channels.
     */
    protected void initSoundPool() {

        mAudioManager = (AudioManager) mLiveVideo.getSystemService(Context.AUDIO_SERVICE);
        mAudioVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // SoundPool takes a volume of 0..1: the stream's step over its maximum
        mAudioVolumn /= mMaxVolume;

        // Hardware volume keys then adjust the same music stream whose level was just read.
        mLiveVideo.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Lollipop and later build the pool with notification-sonification attributes; older
        // releases use the stream-type constructor. Both allow up to 10 sounds at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            mSoundPool = new SoundPool.Builder().setMaxStreams(10).setAudioAttributes(attrs).build();
        } else {
            mSoundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
        }

        // load returns sample ids immediately. The shutter sound comes from a system file path,
        // and the start and stop cues come from app resources.
        mTalkPictureSound = mSoundPool.load("/system/media/audio/ui/camera_click.ogg", 1);

        mActionStartSound = mSoundPool.load(mLiveVideo, R.raw.action_start, 1);
        mActionStopSound = mSoundPool.load(mLiveVideo, R.raw.action_stop, 1);

    }

    /**
     * The field is set to null after release, so initSoundPool must run again before any cue is
     * played.
     */
    protected void releaseSoundPool() {
        mSoundPool.release();
        mSoundPool = null;
    }

    /**
     * Shows the stream label only when more than one stream is known and a resource is set. The
     * finally block applies the visibility even if evaluating the condition throws. With the
     * default 3 streams and a resource, it returns true.
     */
    public boolean helperShowQuality() {
        boolean show = true;
        try {
            show = mSupportedStreamNumber <= 1 || mResInfo == null ? false : true;
        } finally {
            mStreamTypeTV.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        return show;
    }

    /**
     * Shows the label text for the current stream id; any id above 1 reads as stream 2. Fewer than
     * 2 supported streams hides the label.
     */
    public void helperInitStreamSwicherTV(int currentStreamId) {

        if (mSupportedStreamNumber < 2) {
            mStreamTypeTV.setVisibility(View.GONE);
        } else {
            mStreamTypeTV.setVisibility(View.VISIBLE);
            if (currentStreamId == 0) {
                mStreamTypeTV.setText(R.string.stream0_desc);
            } else if (currentStreamId == 1) {
                mStreamTypeTV.setText(R.string.stream1_desc);
            } else {
                mStreamTypeTV.setText(R.string.stream2_desc);
            }
        }


    }

    /**
     * Returns how many streams a device index offers; it is called on the video thread because it
     * may wait on a device request. Stream type 1 in the default preferences returns 3 directly.
     * Otherwise the cached count is used. A zero, meaning absent, triggers one request for this
     * index, plus, when nodesHoldByCaller is given, every other InputVideo index in that list. All
     * answers are then cached together.
     */
    public int helperGetSupportedStreamNumber(String puid, int idx, ArrayList<TSNode> nodesHoldByCaller) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        int streamNumber = 1;

        if (helperGetStreamType() == 1) {
            streamNumber = 3;
        } else {

            // Keys join the prefix, device id and index with dashes; for index 2 the key is the
            // prefix, "-", the device id, then "-2".
            SharedPreferences pref = mLiveVideo.getPreferences(Activity.MODE_PRIVATE);

            //先从偏好中读取码流数目
            streamNumber = pref.getInt(String.format("%s-%s-%s",
                    STREAM_NUM_PREFIX, puid, idx), 0);

            if (streamNumber == 0) {
                streamNumber = 1;
                //偏好中没有，则请求设备获取码流数目，并保存到偏好
                int errorCode;

                Element cmd = MCHelper.generateCommonGETRoot(mLiveVideo.mMC, "F_IV_SupportedStreamNum",
                        new MCHelper.ResInfo(puid, "IV", idx));

                // Extra resources are appended beside the first one under the same parent element,
                // so one message queries all of them.
                Element element = (Element) cmd.getParentNode();

                //同时查询其他视频资源的码流数目
                if (nodesHoldByCaller != null) {
                    for (TSNode node : nodesHoldByCaller) {
                        if (node instanceof InputVideo) {
                            // The index being asked about is already in the message, so it is not
                            // added again.
                            if (((InputVideo) node).getResIdx() != idx) {
                                TSXMLHelper.createElement(element,
                                        "Res", "Type", "IV",
                                        "Idx", ((InputVideo) node).getResIdx(),
                                        "OptID", "F_IV_SupportedStreamNum");
                            }
                        }
                    }
                }

                Element[] param = new Element[]{element};

                // On a non-zero error nothing is cached, so the method returns 1 and the next call
                // asks the device again.
                errorCode = MCHelper.requestCommonResp(param, MCHelper.MSG_TYPE_COMMON,
                        puid, null, mLiveVideo.mMC);

                SharedPreferences.Editor editor = pref.edit();
                if (errorCode == 0) {
                    //遍历各个资源的应答，统一保存
                    element = (Element) param[0].getParentNode();
                    while (element != null) {
                        int resIdx = Integer.parseInt(element.getAttribute("Idx"));
                        int error = Integer.parseInt(element.getAttribute("Error"));
                        // A resource that answers with an error is cached as 1 stream, so it is
                        // not queried again while that preference entry remains.
                        int value = 1;

                        if (error == 0) {
                            Element curNode = TSXMLHelper.getFirstChildElement(element);

                            value = Integer.parseInt(curNode.getAttribute("Value"));
                        }

                        if (resIdx == idx) {
                            streamNumber = value;
                        }

                        editor.putInt(String.format("%s-%s-%s",
                                STREAM_NUM_PREFIX, puid, resIdx), value);

                        element = TSXMLHelper.getNextSibling(element);
                    }
                    editor.commit();
                }
            }
        }
        return streamNumber;
    }

    /**
     * Turns a scroll or fling into a PTZ start command. The larger axis of the e1-to-e2 movement
     * must also exceed distanceY, and its sign picks the direction; negative y means up on screen.
     * Example: from (100,200) to (110,120) with distanceY 50 gives x1 = 10 and y1 = -80, so
     * C_PTZ_StartTurnUp is sent. Equal axes or short moves return false and send nothing.
     */
    public boolean helperScrollTurnPTZ(TSChannel mc, MotionEvent e1, MotionEvent e2, float distanceY) {

        float x1 = e2.getX() - e1.getX();

        float y1 = e2.getY() - e1.getY();

        float x = Math.abs(x1);

        float y = Math.abs(y1);

        String ctrlCmd = null;

        View hintOverlay = null;

        ViewGroup root = (ViewGroup) mLiveVideo.findViewById(R.id.live_video_render_container);


        //滑动距离足够才执行
        if (y1 < 0 && y > x && y > distanceY) {
            ctrlCmd = "C_PTZ_StartTurnUp";
            hintOverlay = LayoutInflater.from(mLiveVideo).inflate(R.layout.
                    ptz_ctrl_hint_up, root, false);
        } else if (y1 > 0 && y > x && y > distanceY) {
            ctrlCmd = "C_PTZ_StartTurnDown";
            hintOverlay = LayoutInflater.from(mLiveVideo).inflate(R.layout.ptz_ctrl_hint_down, root,
                    false);
        } else if (x1 < 0 && x > y && x > distanceY) {
            ctrlCmd = "C_PTZ_StartTurnLeft";
            hintOverlay = LayoutInflater.from(mLiveVideo).inflate(R.layout.ptz_ctrl_hint_left, root,
                    false);
        } else if (x1 > 0 && x > y && x > distanceY) {
            ctrlCmd = "C_PTZ_StartTurnRight";
            hintOverlay = LayoutInflater.from(mLiveVideo).inflate(R.layout.ptz_ctrl_hint_right,
                    root, false);
        }
        boolean handled;
        if (ctrlCmd != null) {

            // The matching hint overlay is added to the render container and stored as its tag.
            // The command is then sent on the calling thread.
            root.addView(hintOverlay);
            root.setTag(hintOverlay);

            MCHelper.turnPTZ(mc, mResInfo.getPuid(), mResInfo.getIdx(), ctrlCmd);

            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * The stream type is stored as a string under a key taken from a string resource; an absent
     * entry yields 0.
     */
    public int helperGetStreamType() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mLiveVideo);
        return Integer.parseInt(pref.getString(mLiveVideo.getString(R.string.key_stream_type), "0"));
    }

    /**
     * Returns the saved stream id for a device and index. When none is saved, or the saved id is
     * not below maxStreamId, it uses the activity's default for maxStreamId and saves that value.
     * Example: a saved id of 2 with maxStreamId 2 is replaced and rewritten.
     */
    public int helperGetStreamId(String puid, int resIdx, int maxStreamId) {
        SharedPreferences pref = mLiveVideo.getPreferences(Activity.MODE_PRIVATE);

        String key = String.format("%s-%s-%s", STREAM_ID_PREFIX, puid, resIdx);

        int streamId = pref.getInt(key, -1);

        //如果码流非法，进行重置，并保存到偏好中
        if (streamId == -1 ||
                streamId >= maxStreamId) {

            streamId = mLiveVideo.getDefaultStreamId(maxStreamId);
            pref.edit().putInt(key, streamId).commit();
        }

        return streamId;
    }

    /**
     * Written with commit, so the new id is on disk before the restarted video thread reads it
     * through helperGetStreamId.
     */
    public void helperSaveCurrentStream(String puid, int resIdx, int streamId) {
        SharedPreferences pref = mLiveVideo.getPreferences(Activity.MODE_PRIVATE);

        String key = String.format("%s-%s-%s", STREAM_ID_PREFIX, puid, resIdx);

        pref.edit().putInt(key, streamId).commit();
    }

    /**
     * Requires initOnTouchEventListener to have run first, because mGD starts as null.
     */
    protected boolean onTouchEvent(MotionEvent event) {
        return mGD.onTouchEvent(event);
    }

    private GestureDetector mGD = null;
    
    @Override
    public void onPhotoTap(View view, float x, float y) {
        handleTap();
    }

    /**
     * A single tap confirmed by the detector toggles the overlays through handleTap; other
     * gestures keep the SimpleOnGestureListener defaults.
     */
    public void initOnTouchEventListener() {
        mGD = new GestureDetector(mLiveVideo, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    handleTap();
                    return true;
                }
            }
        );
    }

    /**
     * Shows or hides the overlays on the video and always reports the tap as handled. In
     * fullscreen the status bar and bottom panel toggle together. Otherwise the toolbar toggles,
     * but only when it overlays the video (container margin 0).
     */
    protected boolean handleTap() {
        boolean fullScreen = isFullscreen();

        if (fullScreen) {
            //隐藏或显示状态条（浮在上面）
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                int vis = mLiveVideoBar.getVisibility();
                if (vis == View.VISIBLE) {
                    mLiveVideoBar.setVisibility(View.GONE);
                    mBottomOperationContainer.setVisibility(View.GONE);
                } else {
                    mLiveVideoBar.setVisibility(View.VISIBLE);
                    mBottomOperationContainer.setVisibility(View.VISIBLE);
                }
            } else {

                //导航键隐藏
                setNavVisibility(false);

                // Each fullscreen tap hides the navigation bar again, whichever way the overlays
                // move. Cancelling stops a running slide where it is. Any non-zero offset then
                // counts as hidden, so a tap during a slide brings the overlays back.
                mLiveVideoBar.animate().cancel();
                mBottomOperationContainer.animate().cancel();
                // Translation 0 means shown. The bar slides up by its own height and the panel
                // slides down by its own height; otherwise both return to 0.
                if (mLiveVideoBar.getTranslationY() == 0) {
                    mLiveVideoBar.animate().translationY(-mLiveVideoBar.getHeight());
                    mBottomOperationContainer.animate().translationY(mBottomOperationContainer.getHeight());
                } else {
                    mLiveVideoBar.animate().translationY(0);
                    mBottomOperationContainer.animate().translationY(0);
                }
            }
        } else {
            if (mRenderContainerMargin != 0) {
                //toolbar不覆盖在视频上，无需处理
            } else {
                //隐藏或显示toolbar（浮在上面）
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Before Ice Cream Sandwich, visibility stands in for the slide animation.
                    if (mToolbar.getVisibility() == View.GONE) {
                        mToolbar.setVisibility(View.VISIBLE);
                    } else {
                        mToolbar.setVisibility(View.GONE);
                    }
                } else {
                    mToolbar.animate().cancel();
                    if (mToolbar.getTranslationY() == 0) {
                        mToolbar.animate().translationY(-mToolbar.getHeight());
                    } else {
                        mToolbar.animate().translationY(0);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Hiding adds the immersive, hide-navigation and layout-hide-navigation flags to the
     * stable-layout flag. Showing sets only the stable flag, which clears the others. Devices with
     * a permanent menu key are left untouched.
     */
    void setNavVisibility(boolean visible) {
        //有实体菜单键时不处理
        if (!ViewConfigurationCompat.hasPermanentMenuKey(
                ViewConfiguration.get(mLiveVideo))) {

            int newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (!visible) {
                newVis |= View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            mLiveVideo.getWindow().getDecorView().setSystemUiVisibility(newVis);
        }
    }

    /**
     * Judges by the requested orientation. Portrait or reverse portrait is never fullscreen,
     * unspecified follows the current configuration, and any other requested value counts as
     * fullscreen even before the screen has rotated.
     */
    public boolean isFullscreen() {
        boolean fullscreen = false;
        int ro = mLiveVideo.getRequestedOrientation();
        if (ro != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && ro != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {

            //未指定方向时根据当前配置判断
            if (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED == ro) {
                int orientation = mLiveVideo.getResources().getConfiguration().orientation;

                fullscreen = orientation != Configuration.ORIENTATION_PORTRAIT;
            } else {
                fullscreen = true;
            }
        }
        return fullscreen;
    }

    /**
     * Does nothing while a video thread exists, so repeated calls start at most one thread.
     */
    public void doStartVideo() {

        if (mVideoThread == null) {
            mLiveVideo.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);

            mVideoThread = new PlayVideoAsyncTask();
            mVideoThread.start();
        }
    }

    /**
     * Call before a rotation is applied, so the bar's one-shot layout listener can animate it in
     * afterwards.
     */
    public void prepareForConfigChange() {
        mLiveVideoBar.addOnLayoutChangeListener(mVideoBarOnLayoutChangedListener);
    }

    /**
     * Applies a new orientation. Landscape adds the window fullscreen flag, portrait clears it,
     * and any other orientation value leaves the flag as it is; every other step below treats all
     * non-landscape values like portrait.
     */
    public void changeWithConfig(Configuration newConfig) {
        boolean fullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (fullscreen) {
            mLiveVideo.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLiveVideo.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mToolbar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        } else {
            mToolbar.animate().cancel();
            // The toolbar slides up by its own height in landscape and back to 0 otherwise.
            mToolbar.animate().translationY(fullscreen ? -mToolbar.getHeight() : 0);
        }


        //render视图的高度
        FrameLayout.LayoutParams rvLP = (FrameLayout.LayoutParams) mRenderView.getLayoutParams();
        //render view的容器的边距
        FrameLayout.LayoutParams rcLP = (FrameLayout.LayoutParams) mRenderContainer.getLayoutParams();

        // Landscape lets the render view fill the container and drops the container's top margin.
        // Portrait restores the fixed render height and the margin computed in the constructor.
        if (fullscreen) {
            rvLP.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rcLP.topMargin = 0;
        } else {
            rvLP.height = mLiveVideo.getResources().getDimensionPixelSize(R.dimen.render_wnd_height);
            rcLP.topMargin = mRenderContainerMargin;
        }

        // The back and quit-fullscreen buttons appear only in fullscreen.
        mLiveVideoBar.findViewById(R.id.live_video_bar_back).setVisibility(fullscreen ? android.view.View.VISIBLE : android.view.View.GONE);
        mLiveVideoBar.findViewById(R.id.live_video_bar_quit_fullscreen).setVisibility(fullscreen ? android.view.View.VISIBLE : android.view.View.GONE);
        mLiveVideoBar.setBackgroundResource(fullscreen ? R.color.live_video_bar_background_fullscreen :
                R.color.live_video_bar_background);

        //全屏时将状态条和底部面板移入渲染容器，否则移回根布局
        if (fullscreen) {

            ViewGroup newParent = mRenderContainer;
            ViewGroup parent = (ViewGroup) mBottomOperationContainer.getParent();

            // Moving only when the parent differs makes repeated calls with the same orientation
            // harmless. Both views are removed before being re-added, because a view can have only
            // one parent.
            if (newParent != parent) {
                parent.removeView(mBottomOperationContainer);
                parent.removeView(mLiveVideoBar);
                Resources res = mLiveVideo.getResources();

                ViewGroup.LayoutParams lp;

                // Inside the render container, the panel is pinned bottom-centre at the landscape
                // pager height and the bar to the top, both with FrameLayout params; the bar is
                // added before the panel.
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        res.getDimensionPixelSize(R.dimen.live_video_view_pager_landscape_height));

                ((FrameLayout.LayoutParams) lp).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                mBottomOperationContainer.setLayoutParams(lp);

                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        res.getDimensionPixelSize(R.dimen.live_video_bar_height));

                ((FrameLayout.LayoutParams) lp).gravity = Gravity.TOP;

                mLiveVideoBar.setLayoutParams(lp);


                newParent.addView(mLiveVideoBar);
                newParent.addView(mBottomOperationContainer);


            }


        } else {
            ViewGroup newParent = (ViewGroup) mLiveVideo.findViewById(R.id.live_video_root);
            ViewGroup parent = (ViewGroup) mBottomOperationContainer.getParent();
            if (newParent != parent) {
                parent.removeView(mBottomOperationContainer);
                parent.removeView(mLiveVideoBar);

                // Back in the root, LinearLayout params give the bar its fixed height and the
                // panel a match-parent size, and the bar is added first so it comes before the
                // panel in child order.
                ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        mLiveVideo.getResources().getDimensionPixelSize(R.dimen.live_video_bar_height));


                mLiveVideoBar.setLayoutParams(lp);

                newParent.addView(mLiveVideoBar);
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                mBottomOperationContainer.setLayoutParams(lp);

                newParent.addView(mBottomOperationContainer);
            }
        }

        // The action container has a left margin only in landscape.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                mLiveVideoBar.findViewById(R.id.live_video_bar_action_container).getLayoutParams();

        //横竖屏下的容器的左边距
        layoutParams.leftMargin = fullscreen ? mLiveVideo.getResources().getDimensionPixelSize(R.dimen.live_video_bar_container_left_margin) :
                0;


        if (fullscreen) {
            setNavVisibility(false);
        } else {
            setNavVisibility(true);
        }


        // Reapplies the stream label visibility, which the moves and flags above do not set.
        helperShowQuality();
    }

    /**
     * 开始录像，成功时返回true
     */
    public boolean doStartRecord() {
        // Requires a running video thread, a record directory that exists or can be created, and a
        // live video bundle. If any is missing, it returns false and changes nothing visible.
        PlayVideoAsyncTask thread = mVideoThread;
        boolean recording = false;
        if (null != thread) {
            File file = new File(mLiveVideo.mRecordDirectoryPath);
            // mkdirs returns false when the directory already exists, so success is checked with
            // exists instead.
            file.mkdirs();
            if (file.exists()) {
                // The activity names the file, by default "yy-MM-dd HH.mm.ss" plus ".mp4".
                String path = file.getPath() + "/" + mLiveVideo.getRecordFileName();
                VAHelper.VABundle bundle = mLiveVideo.mBundle;
                if (null != bundle) {
                    VAHelper.startRecord(bundle, path);
                    recording = true;
                    mRecordFilePath = path;
                }
            }


            if (recording) {
                // Removing before posting keeps a single timer chain; two chains would advance the
                // label two seconds every second.
                sHandler.removeCallbacks(mRecordRunnable);
                sHandler.post(mRecordRunnable);

                mRecordSesond.setVisibility(View.VISIBLE);
                mRecord.setImageState(new int[]{android.R.attr.state_checked}, true);
            }
        }

        return recording;
    }

    /**
     * Toggles recording with an audible cue; the start cue plays only when recording actually
     * began.
     */
    public void doStartOrStopRecord() {

        //路径为空表示没有在录像
        if (TextUtils.isEmpty(mRecordFilePath)) {
            if (doStartRecord()) {
                mSoundPool.play(mActionStartSound, mAudioVolumn, mAudioVolumn, 1, 0, 1f);

            }
        } else {
            doStopRecord();
            mSoundPool.play(mActionStopSound, mAudioVolumn, mAudioVolumn, 1, 0, 1f);
        }
    }

    /**
     * Clears the path first so the toggle sees recording as stopped, and empties the label so the
     * next start's first tick shows 00:00:00. The recorder is told to stop only if a video bundle
     * still exists.
     */
    public void doStopRecord() {
        mRecordFilePath = null;

        mRecordSesond.setVisibility(View.GONE);
        mRecordSesond.setText("");

        sHandler.removeCallbacks(mRecordRunnable);
        VAHelper.VABundle bundle = mLiveVideo.mBundle;

        mRecord.setImageState(new int[]{}, true);
        if (null != bundle) {
            VAHelper.stopRecord(bundle);
        }
    }

    /**
     * Closes the video-related streams through the activity, then ends the video thread. Clearing
     * mVideoThread before the interrupt ends the thread's loop and makes its finally block skip
     * the error toast. join waits until the thread has stopped its bundle, and the caller blocks
     * for that time.
     */
    public void doStopVideo() {

        mLiveVideo.doCloseIVRelatedStream();

        if (mVideoThread != null) {

            Thread thread = mVideoThread;

            mVideoThread = null;

            //停下视频
            thread.interrupt();

            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the video bundle to write a snapshot to path. Without a bundle nothing happens, and no
     * result comes back from this call.
     */
    public void doSnapshot(String path) {

        VAHelper.VABundle bundle = mLiveVideo.mBundle;
        if (bundle != null) {

            VAHelper.postSnap(bundle, path);

        }
    }

    /**
     * Flips the camera of video resource 0 on a device with a read-then-write round trip on
     * F_IV_Flip. The GET response replaces param[0], its Value is read, and the SET sends 1 minus
     * that value, so 0 becomes 1 and 1 becomes 0. Returns the first non-zero error, or
     * ERROR_BAD_RESPONSE when reading the value or sending the SET throws.
     */
    public static int switchCameraDirection(String puid, TSChannel mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        int errorCode;

        //先获取相机正反向，然后再修改之
        Element cmdElement = MCHelper.generateCommonGETRoot(mc, "F_IV_Flip", new MCHelper.ResInfo(puid, "IV", 0));

        Element[] param = new Element[]{cmdElement};
        errorCode = MCHelper.requestCommonResp(param, MCHelper.MSG_TYPE_COMMON, puid, null, mc);

        if (0 == errorCode) {
            try {
                Element curNode = param[0];

                int currentCameraDirection = Integer.parseInt(curNode.getAttribute("Value"));

                cmdElement = MCHelper.generateCommonSETRoot(mc, "F_IV_Flip", new MCHelper.ResInfo(puid, "IV", 0));

                TSXMLHelper.createElement(cmdElement, "Param", "Value", 1 - currentCameraDirection);

                param = new Element[]{cmdElement};

                errorCode = MCHelper.requestCommonResp(param, MCHelper.MSG_TYPE_COMMON, puid, null, mc);
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = MCHelper.ERROR_BAD_RESPONSE;
            }
        }

        return errorCode;
    }

    /**
     * Builds and shows the stream popup, with one item for each stream from 0 to
     * mSupportedStreamNumber - 1, each sized like the stream label, minus the current stream.
     */
    void doSwitchVideoStream() {

        LinearLayout popItem = (LinearLayout) mLiveVideo.getLayoutInflater().inflate(R.layout.stream_type_switch_pop, null, false);

        // The inflated layout's own children are discarded; only its LinearLayout root is reused
        // as the item container.
        popItem.removeAllViews();

        int streamId = helperGetStreamId(mResInfo.getPuid(), mResInfo.getIdx(), mSupportedStreamNumber);

        TextView tmpItem = new TextView(mLiveVideo);

        int width = mStreamTypeTV.getWidth();
        int height = mStreamTypeTV.getHeight();

        LinearLayout.LayoutParams layoutRarams = new LinearLayout.LayoutParams(width, height);
        tmpItem.setLayoutParams(layoutRarams);

        tmpItem.setText(R.string.stream0_desc);
        tmpItem.setBackgroundResource(R.drawable.stream_pop_item_bg);
        tmpItem.setId(R.id.stream_0);
        tmpItem.setGravity(Gravity.CENTER);

        popItem.addView(tmpItem);

        tmpItem.setOnClickListener(mOnStreamTypeChangedListener);

        // Items are added in id order, so a child's index equals its stream id and the later
        // removeViewAt(streamId) drops the current stream. With 3 streams and current id 1,
        // streams 0 and 2 are offered.
        if (mSupportedStreamNumber > 1) {
            tmpItem = new TextView(mLiveVideo);

            layoutRarams = new LinearLayout.LayoutParams(width, height);
            tmpItem.setLayoutParams(layoutRarams);

            tmpItem.setText(R.string.stream1_desc);
            tmpItem.setBackgroundResource(R.drawable.stream_pop_item_bg);
            tmpItem.setId(R.id.stream_1);
            tmpItem.setGravity(Gravity.CENTER);

            popItem.addView(tmpItem);

            tmpItem.setOnClickListener(mOnStreamTypeChangedListener);
        }

        if (mSupportedStreamNumber > 2) {

            tmpItem = new TextView(mLiveVideo);

            layoutRarams = new LinearLayout.LayoutParams(width, height);
            tmpItem.setLayoutParams(layoutRarams);

            tmpItem.setText(R.string.stream2_desc);
            tmpItem.setGravity(Gravity.CENTER);

            tmpItem.setId(R.id.stream_2);
            tmpItem.setBackgroundResource(R.drawable.stream_pop_item_bg);
            popItem.addView(tmpItem);

            tmpItem.setOnClickListener(mOnStreamTypeChangedListener);
        }

        //不显示当前码流
        popItem.removeViewAt(streamId);

        // Measured with the label's exact width and at most the screen height, so the popup's size
        // is known before it is shown.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.EXACTLY);

        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                mLiveVideo.getResources().getDisplayMetrics().heightPixels,
                View.MeasureSpec.AT_MOST
        );

        popItem.measure(widthSpec, heightSpec);

        int w = popItem.getMeasuredWidth();
        int h = popItem.getMeasuredHeight();

        mStreamTypePopUpWnd = new PopupWindow(popItem, w, h);

        TransitionDrawable popUp = (TransitionDrawable) mLiveVideo.getResources().
                getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark);

        mStreamTypePopUpWnd.setBackgroundDrawable(popUp);
        // Focusable and given a background drawable, so a touch outside or the back key closes the
        // popup.
        mStreamTypePopUpWnd.setFocusable(true);

        // Outside fullscreen, the popup opens upward: the offset subtracts the popup height, the
        // label height and about one dp. Example: h 120, height 40 and density 2 give -161.5,
        // which the int cast truncates to -161. In fullscreen the popup drops about one dp below
        // the label's parent.
        if (!isFullscreen()) {
            mStreamTypePopUpWnd.showAsDropDown((View) mStreamTypeTV.getParent(), 0,
                    (int) (-h - height - mLiveVideo.getResources().getDisplayMetrics().density + 0.5f));
        } else {
            mStreamTypePopUpWnd.showAsDropDown((View) mStreamTypeTV.getParent(), 0,
                    (int) (mLiveVideo.getResources().getDisplayMetrics().density + 0.5f));
        }

    }

    /**
     * @return true if the audio bundle differs from the video bundle, or it is the video bundle with audio enabled.
     */
    boolean isAudioEnabled() {
        boolean audioEnabled;
        // Bundle fields are read under the activity lock because worker threads replace them.
        synchronized (mLiveVideo) {
            if (mLiveVideo.mAudioBundle != null) {
                if (mLiveVideo.mAudioBundle == mLiveVideo.mBundle) {
                    //复合音频
                    if (VAHelper.isAudioEnabled(mLiveVideo.mAudioBundle)) {
                        audioEnabled = true;
                    } else {
                        audioEnabled = false;
                    }
                } else {
                    audioEnabled = true;
                }
            } else {
                audioEnabled = false;
            }
        }
        return audioEnabled;
    }


    /**
     * Starts listening when a channel exists. If an audio bundle already exists, for example
     * associated audio on the video bundle, it is re-enabled with mode 2. Otherwise a thread opens
     * the device's "IA" resource 0.
     */
    protected void doStartAudio() {
        TSChannel mc = mLiveVideo.mMC;


        if (mc != null) {
            mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
            if (mLiveVideo.mAudioBundle != null) {
                VAHelper.enableAudio(mLiveVideo.mAudioBundle, 2);
            } else {
                mAudioThread = new RendThread(mLiveVideo, "Auidio", mResInfo.getPuid(), mLiveVideo.getIntent()) {

                    @Override
                    protected void init() {
                        super.init();
                        mParam.setParcelable("result-receiver", mAudioResultReceiver);

                        synchronized (mLiveVideo) {
                            initPullMode();
                            mLiveVideo.mAudioBundle = VAHelper.
                                    start(mLiveVideo, null, mResInfo.getPuid(), "IA", 0, mLiveVideo.mMC, mParam);
                            if (!mLiveVideo.enableAudioTrack()) {
                                VAHelper.enableAudio(mLiveVideo.mAudioBundle, 0);
                            }
                        }
                    }

                    @Override
                    public void run() {
                        int errorCode = 0;

                        try {

                            errorCode = mLiveVideo.onBundleCreated(mLiveVideo.mAudioBundle,
                                    mParam);

                            if (errorCode == 0) {
                                // Loops while mAudioThread is set; doStopAudio clears the field
                                // and interrupts the thread to end the loop.
                                while (mAudioThread != null) {
                                    try {
                                        errorCode = VAHelper.nextStep(mLiveVideo.mAudioBundle);
                                    } catch (TimeoutException e) {
                                        // A timeout stops and rebuilds the bundle, always lowering
                                        // mDTCFlag before initPullMode runs again.
                                        e.printStackTrace();
                                        synchronized (mLiveVideo) {
                                            VAHelper.stop(mLiveVideo.mAudioBundle);
                                            --mDTCFlag;
                                            initPullMode();
                                            mLiveVideo.mAudioBundle = VAHelper.
                                                    start(mLiveVideo, null, mResInfo.getPuid(), "IA", 0, mLiveVideo.mMC, mParam);
                                            if (!mLiveVideo.enableAudioTrack()) {
                                                VAHelper.enableAudio(mLiveVideo.mAudioBundle, 0);
                                            }
                                        }
                                        continue;
                                    }
                                    // Code 4001 is retried after 10 ms, with errorCode reset so it
                                    // does not become the final reported code.
                                    if (errorCode == 4001) {
                                        //wait...
                                        Thread.sleep(10);
                                        errorCode = 0;
                                        continue;
                                    } else if (errorCode != 0) {
                                        android.util.Log.w(TAG, "nextStep return : " + errorCode);

                                        synchronized (mLiveVideo) {
                                            VAHelper.stop(mLiveVideo.mAudioBundle);

                                            // Other errors rebuild the bundle at once; only codes
                                            // from -4010 to -4005 lower mDTCFlag first.
                                            if (errorCode >= -4010 && errorCode <= -4005) {
                                                --mDTCFlag;
                                            }
                                            initPullMode();

                                            mLiveVideo.mAudioBundle = VAHelper.
                                                    start(mLiveVideo, null, mResInfo.getPuid(), "IA", 0, mLiveVideo.mMC, mParam);
                                            if (!mLiveVideo.enableAudioTrack()) {
                                                VAHelper.enableAudio(mLiveVideo.mAudioBundle, 0);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        } catch (SAXException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                // Clears the interrupt that ended the loop before the bundle is
                                // stopped.
                                Thread.interrupted();
                                synchronized (mLiveVideo) {
                                    if (mLiveVideo.mAudioBundle != null) {
                                        VAHelper.stop(mLiveVideo.mAudioBundle);
                                        mLiveVideo.mAudioBundle = null;
                                    }
                                }
                                // A code is reported only when the thread ended while mAudioThread
                                // was still set and the activity is not finishing.
                                if (mAudioThread != null && !mLiveVideo.isFinishing()) {
                                    mAudioResultReceiver.send(errorCode, null);
                                }
                                mLiveVideo.mAudioBundle = null;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };

                mAudioThread.start();
            }
        }
    }

    /**
     * When the audio bundle is the video bundle, this toggles: enabled becomes disabled with 0,
     * disabled becomes enabled with 2, and the button follows. Otherwise it ends the audio thread
     * by clearing the field, interrupting and joining, then resets the button.
     */
    protected void doStopAudio() {
        boolean isCompositeAudio = false;

        synchronized (mLiveVideo) {
            if (mLiveVideo.mAudioBundle == mLiveVideo.mBundle &&
                    mLiveVideo.mBundle != null) {
                isCompositeAudio = true;
            } else {
                isCompositeAudio = false;
            }
        }


        if (isCompositeAudio) {
            if (VAHelper.isAudioEnabled(mLiveVideo.mAudioBundle)) {
                VAHelper.enableAudio(mLiveVideo.mAudioBundle, 0);
                mPlayAudio.setImageState(new int[]{}, true);
            } else {
                VAHelper.enableAudio(mLiveVideo.mAudioBundle, 2);
                mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
            }
        } else {

            Thread t = mAudioThread;
            mAudioThread = null;
            if (null != t) {
                t.interrupt();

                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            mPlayAudio.setImageState(new int[]{}, true);
        }
    }

    /**
     * Sets up the two-page bottom pager (talk and PTZ) with a clickable title strip. It sends
     * pager touches to the gesture detector, so initOnTouchEventListener must have run before the
     * first touch.
     */
    void initBottomPanelViewPager() {
        final String[] titles = {
                mLiveVideo.getString(R.string.pager_title_talk),
                mLiveVideo.getString(R.string.pager_title_turn_direction),
        };

        mBottomPaneViewPager = (ViewPager) mLiveVideo.findViewById(R.id.live_video_bottom_panel_container);

        // Titles that are not the current one are drawn at 40 percent opacity.
        final PagerTitleStrip strip = (PagerTitleStrip) mBottomPaneViewPager.findViewById(R.id.pager_title_strip);
        strip.setNonPrimaryAlpha(.4f);

        final View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the strip's first child goes back one page, and a click on any child
                // other than the second goes forward; paging stops at the first and last pages.
                // The casts target mBottomOperationContainer, which is the same view as the pager.
                int index = strip.indexOfChild(v);

                if (index == 0) {
                    // left
                    if (mBottomPaneViewPager.getCurrentItem() != 0) {
                        ((ViewPager) mBottomOperationContainer).setCurrentItem(mBottomPaneViewPager.getCurrentItem() - 1, true);
                    }
                } else if (index != 1) {
                    // right
                    if (mBottomPaneViewPager.getCurrentItem() != mBottomPaneViewPager.getAdapter().getCount() - 1) {
                        ((ViewPager) mBottomOperationContainer).setCurrentItem(mBottomPaneViewPager.getCurrentItem() + 1, true);
                    }
                }
            }
        };

        for (int i = 0; i < strip.getChildCount(); ++i) {
            View nextChild = strip.getChildAt(i);
            nextChild.setOnClickListener(l);
            // Five dp of padding on the left, top and right; at density 2 this is (int) 10.5 = 10
            // px.
            int thisPaddingTop = (int) (mLiveVideo.getResources().getDisplayMetrics().density * 5 + 0.5f);
            nextChild.setPadding(thisPaddingTop, thisPaddingTop, thisPaddingTop, 0);
        }

        mBottomPaneViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                if (position == 0) {
                    mPressTalkPanel = mLiveVideo.getLayoutInflater().inflate(
                            R.layout.live_video_pager_item_talk, container, false);
                    container.addView(mPressTalkPanel);

                    mPressTalk = (ImageButton) mPressTalkPanel.findViewById(R.id.live_video_btn_press_talk);
                    mPressTalk.setOnTouchListener(new View.OnTouchListener() {
                        // Runs 150 ms after the button goes down. It creates the call thread when
                        // no call bundle exists, posts an empty package if the call is already
                        // established, shows the spinner and schedules mResumeCallTask.
                        final Runnable mStartCallTask = new Runnable() {
                            @Override
                            public void run() {
                                mPostEmptyWhenUp = false;
                                synchronized (mLiveVideo) {
                                    if (mLiveVideo.mCallBundle == null) {
                                        Log.i(TAG, String.format("startCallTask talk,create talk."));

                                        doStartCall();
                                    }
                                    if (mLiveVideo.mCallBundle != null) {
                                        if (mCallBundleEstablished) {
                                            Log.i(TAG, String.format("startCallTask talk,talk established,and postEmptyPackage"));
                                            mPostEmptyWhenUp = true;
                                            VAHelper.postEmptyPackage(mLiveVideo.mCallBundle);
                                        } else {
                                            Log.i(TAG, String.format("startCallTask talk,talk not established"));
                                        }

                                        Animation animation = AnimationUtils.loadAnimation(mLiveVideo, R.anim.clockwise_refresh);
                                        animation.setRepeatCount(Animation.INFINITE);
                                        animation.setRepeatMode(Animation.RESTART);
                                        View progress = mPressTalkPanel.findViewById(R.id.press_talk_progress);
                                        progress.startAnimation(animation);
                                        progress.setVisibility(View.VISIBLE);

                                        TextView tvStatus = (TextView) mPressTalkPanel.findViewById(R.id.press_talk_status_text);
                                        tvStatus.setVisibility(View.GONE);
                                    }

                                    ((TransitionDrawable) mPressTalk.getBackground()).startTransition(300);

                                    sHandler.removeCallbacks(mResumeCallTask);

                                    // Delay before speaking: 3000 ms while listen audio plays and
                                    // its energy is not zero, 0 ms when the energy is already
                                    // zero, and 150 ms without listen audio. A call-success or
                                    // energy-zero result can start speaking sooner.
                                    int delayTime;
                                    if (mLiveVideo.mAudioBundle != null) {
                                        delayTime = mCurrentAudioEnergyZero ? 0 : 3000;
                                    } else {
                                        delayTime = 150;
                                    }

                                    //延迟后开始说话
                                    sHandler.postDelayed(mResumeCallTask, delayTime);

                                    if (mLiveVideo.mAudioBundle != null) {
                                        Log.i(TAG, String.format("startCallTask talk,with valid audiobundle, and currentAudioEnergy is 0 result :" + mCurrentAudioEnergyZero));
                                    }
                                }
                                // Marks that the press really started; the release branch checks
                                // this before undoing anything.
                                mPressed = true;
                            }
                        };

                        // Paging touch slop: a horizontal drag beyond it counts as a page swipe,
                        // not a press.
                        int mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(mViewConfiguration);
                        public boolean mPressed;
                        public float mLastMotionX;

                        @Override
                        public boolean onTouch(View v, MotionEvent ev) {
                            // On down, the first pointer's x is recorded and mPressed is cleared.
                            // The start task fires unless a move beyond the slop or a release
                            // removes it first.
                            if (ev.getAction() == MotionEvent.ACTION_DOWN) {

                                //稍作延迟再开始对讲，以便区分滑动操作
                                sHandler.postDelayed(mStartCallTask, 150);
                                mLastMotionX = MotionEventCompat.getX(ev, 0);
                                mPressed = false;
                            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                                final float x = MotionEventCompat.getX(ev, 0);
                                final float dx = x - mLastMotionX;

                                final float xDiff = Math.abs(dx);
                                if (xDiff > mTouchSlop) {
                                    //横向滑动超过阈值，取消对讲
                                    sHandler.removeCallbacks(mStartCallTask);

                                    // Before the press has started, such a move is consumed; after
                                    // it has started, the move falls through and the method
                                    // returns false.
                                    if (!mPressed) {
                                        return true;
                                    }
                                }
                            } else if (ev.getAction() == MotionEvent.ACTION_UP ||
                                    ev.getAction() == MotionEvent.ACTION_OUTSIDE || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                                sHandler.removeCallbacks(mStartCallTask);
                                Log.i(TAG, String.format("event up or cancel while preview PRESS action %s", mPressed ? "performed" : "canceled"));

                                // Release undoes a started press: it stops the spinner and
                                // reverses the button transition, posts the closing empty package
                                // if one was posted on press, mutes the call bundle with 0 and
                                // cancels any pending resume.
                                if (mPressed) {
                                    View progress = mPressTalkPanel.findViewById(R.id.press_talk_progress);
                                    progress.clearAnimation();
                                    progress.setVisibility(View.GONE);
                                    ((TransitionDrawable) v.getBackground()).reverseTransition(300);

                                    if (mPostEmptyWhenUp) {
                                        Log.i(TAG, String.format("event up or cancel while preview EMPTY_PACKAGE posted "));
                                        VAHelper.postEmptyPackage(mLiveVideo.mCallBundle);
                                    }

                                    synchronized (mLiveVideo) {
                                        if (null != mLiveVideo.mCallBundle) {
                                            VAHelper.enableAudio(mLiveVideo.mCallBundle, 0);
                                        }
                                    }
                                    TextView tvStatus = (TextView) mPressTalkPanel.findViewById(R.id.press_talk_status_text);
                                    tvStatus.setText(R.string.press_talk);
                                    tvStatus.setVisibility(View.VISIBLE);

                                    sHandler.removeCallbacks(mResumeCallTask);
                                }
                            }

                            // Returning false lets the button's own touch handling run, which
                            // keeps the pressed state that the receivers check.
                            return false;
                        }
                    });


                    view = mPressTalkPanel;
                } else {
                    view = mLiveVideo.getLayoutInflater().inflate(
                            R.layout.live_video_pager_item_ptz, container, false);
                    container.addView(view);

                    // The video thread passes the channel to this fragment again once the channel
                    // is ready.
                    mPTZCtrlPanelFragment = (PTZCtrlPaneFragment) mLiveVideo.getSupportFragmentManager().
                            findFragmentById(R.id.ptz_fragment);
                    mPTZCtrlPanelFragment.setChannel(mLiveVideo.mMC, mResInfo);
                    mPTZCtrlPanelFragment.setDescription((TextView) view.findViewById(R.id.ptz_description));

                }

                return view;
            }

        });

        // Pager touches feed the gesture detector, so a single tap on the panel toggles the
        // overlays; the detector's result is returned to the pager.
        mBottomPaneViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGD.onTouchEvent(event);
            }
        });
    }

    /**
     * Starts a talk thread for the device's "OA" resource 0 when a channel exists. It does not
     * check for an existing thread; the press task calls it only when no call bundle exists.
     */
    protected void doStartCall() {
        TSChannel mc = mLiveVideo.mMC;

        if (null != mc) {
            mCallThread = new RendThread(mLiveVideo, "Call", mResInfo.getPuid(), mLiveVideo.getIntent()) {


                @Override
                protected void init() {
                    super.init();
                    mParam.setParcelable("result-receiver", mCallResultReceiver);

                    initPullMode();

                    // The call bundle is created muted with 0 and marked not established; the
                    // press and resume tasks turn audio on later.
                    synchronized (mLiveVideo) {
                        mLiveVideo.mCallBundle = VAHelper.
                                startCall(mLiveVideo, mResInfo.getPuid(), "OA", 0, mLiveVideo.mMC, mParam);
                        //先禁止音频，按下对讲时再开启
                        VAHelper.enableAudio(mLiveVideo.mCallBundle, 0);
                        mCallBundleEstablished = false;
                    }
                }

                @Override
                public void run() {
                    int errorCode = 0;

                    try {

                        errorCode = mLiveVideo.onBundleCreated(mLiveVideo.mCallBundle,
                                mParam);

                        if (errorCode == 0) {
                            while (mCallThread != null) {
                                try {
                                    // Loops while mCallThread is set; doStopCall clears the field
                                    // and interrupts the thread to end the loop.
                                    errorCode = VAHelper.nextStep(mLiveVideo.mCallBundle);
                                } catch (TimeoutException e) {
                                    e.printStackTrace();
                                    synchronized (mLiveVideo) {
                                        mCallBundleEstablished = false;
                                        VAHelper.stop(mLiveVideo.mCallBundle);

                                        --mDTCFlag;
                                        initPullMode();

                                        mLiveVideo.mCallBundle = VAHelper.
                                                startCall(mLiveVideo, mResInfo.getPuid(), "OA", 0, mLiveVideo.mMC, mParam);
                                    }
                                    continue;
                                }
                                if (errorCode == 4001) {
                                    //wait...
                                    Thread.sleep(10);
                                    errorCode = 0;
                                    continue;
                                } else if (errorCode != 0) {
                                    android.util.Log.w(TAG, "nextStep return : " + errorCode);

                                    // Errors other than 4001 wait 3 s before the call is rebuilt.
                                    // Every rebuild resets mCallBundleEstablished until the
                                    // receiver reports success again.
                                    Thread.sleep(3000);

                                    synchronized (mLiveVideo) {
                                        mCallBundleEstablished = false;
                                        VAHelper.stop(mLiveVideo.mCallBundle);

                                        if (errorCode >= -4010 && errorCode <= -4005) {
                                            --mDTCFlag;
                                        }

                                        initPullMode();

                                        mLiveVideo.mCallBundle = VAHelper.
                                                startCall(mLiveVideo, mResInfo.getPuid(), "OA", 0, mLiveVideo.mMC, mParam);
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            Thread.interrupted();
                            synchronized (mLiveVideo) {
                                if (mLiveVideo.mCallBundle != null) {
                                    mCallBundleEstablished = false;
                                    VAHelper.stop(mLiveVideo.mCallBundle);
                                    mLiveVideo.mCallBundle = null;
                                }
                            }
                            // A final code is sent only when the thread was not stopped. This
                            // thread also clears mCallThread itself, so a later press can start a
                            // new call.
                            if (mCallThread != null && !mLiveVideo.isFinishing()) {
                                mCallResultReceiver.send(errorCode, null);
                            }
                            mCallThread = null;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            mCallThread.start();
        }

    }

    /**
     * Clears the field before the interrupt so the loop condition fails, then waits for the
     * finally block to stop the call bundle.
     */
    protected void doStopCall() {

        if (mCallThread != null) {
            Thread t = mCallThread;
            mCallThread = null;
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Video thread for the resource. It checks the network, initialises the channel, resolves the
     * stream count and id, starts the bundle on mRenderView, and pumps it until mVideoThread is
     * cleared or the activity takes over an error.
     */
    class PlayVideoAsyncTask extends RendThread {

        public PlayVideoAsyncTask() {
            super(mLiveVideo, "VIDEO", mResInfo.getPuid(), mLiveVideo.getIntent());
        }

        /**
         * Starting also shows the progress view, so start must be called on the UI thread.
         */
        @Override
        public synchronized void start() {
            super.start();
            mLiveVideo.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected void init() {
            super.init();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mLiveVideo);


            // Passes the stream type, the fix_delay preference scaled by 1000 (the default 100
            // becomes 100000) and the video receiver to the bundle.
            mParam.setInteger("stream-type", LiveVideoHelper.this.helperGetStreamType());

            mParam.setInteger("video-delay",
                    pref.getInt(KEY_LIVE_VIDEO_DELAY, 100) * 1000);
            mParam.setParcelable("result-receiver", mVideoResultReceiver);
        }

        /**
         * Another way to stop: clears mVideoThread, closes the related streams, interrupts only
         * when asked and the thread is alive, waits for it, then disables the video buttons and
         * hides the progress view. It joins even without an interrupt, so the caller waits until
         * the loop sees the cleared field.
         */
        public void cancel(boolean mayInterruptIfRunning) throws InterruptedException {
            mVideoThread = null;

            mLiveVideo.doCloseIVRelatedStream();

            if (mayInterruptIfRunning) {
                if (isAlive()) {
                    interrupt();
                }
            }
            join();

            mLiveVideo.onEnableIVRelatedViews(false);


            mLiveVideo.findViewById(android.R.id.progress).setVisibility(View.GONE);
        }

        @Override
        public void run() {
            int errorCode = 0;
            try {

                ConnectivityManager cm = (ConnectivityManager) mLiveVideo.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                // With no connected network, the thread ends at once with code 101, which the
                // finally block shows as a toast.
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // On mobile data, when the activity shows a warning, the thread waits on
                        // the activity's monitor until it is notified or interrupted.
                        if (mLiveVideo.mobileNetworkWarning()) {
                            //等待用户确认使用移动网络
                            synchronized (mLiveVideo) {
                                mLiveVideo.wait();
                            }
                        }
                    }
                } else {
                    //没有网络连接
                    errorCode = 101;
                    return;
                }

                //初始化
                mLiveVideo.onBackgroundInitChannel();

                // onChannelInited runs once here on the worker thread and again on the UI thread
                // after the stream information is known.
                TSChannel mc = mLiveVideo.mMC;
                mLiveVideo.onChannelInited(mc);

                if (mc != null) {
                    if (mPTZCtrlPanelFragment != null) {
                        mPTZCtrlPanelFragment.setChannel(mc, mResInfo);
                    }

                    // Stream count and id are resolved on this thread because the count may need a
                    // device request.
                    mSupportedStreamNumber = helperGetSupportedStreamNumber(mResInfo.getPuid(), mResInfo.getIdx(), null);

                    mStreamId = helperGetStreamId(mResInfo.getPuid(), mResInfo.getIdx(), mSupportedStreamNumber);

                    mLiveVideo.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLiveVideo.onChannelInited(mLiveVideo.mMC);
                            helperInitStreamSwicherTV(mStreamId);
                            helperShowQuality();
                        }
                    });

                    mParam.setInteger("stream-id", mStreamId);

                    initPullMode();

                    // The video bundle renders into mRenderView with the stream id just set in the
                    // parameters.
                    mLiveVideo.mBundle = VAHelper.start(mLiveVideo, mRenderView, mResInfo.getPuid(),
                            "IV", mResInfo.getIdx(), mc, mParam);

                    // If the first bundle fails, the code goes to handleErrorCode and the loop
                    // never runs.
                    errorCode = mLiveVideo.onBundleCreated(mLiveVideo.mBundle, mParam);
                    if (errorCode == 0) {

                        while (mVideoThread != null) {
                            try {
                                errorCode = VAHelper.nextStep(mLiveVideo.mBundle);
                            } catch (TimeoutException e) {
                                e.printStackTrace();
                                mLiveVideo.onBundleDestoryed(mLiveVideo.mBundle);

                                VAHelper.stop(mLiveVideo.mBundle);

                                // Post-decrement: only when mDTCFlag was 2 (so now 1) is the new
                                // value saved, with an expiry three days ahead; any other value
                                // changes only in memory.
                                if ((mDTCFlag--) == 2) {
                                    Calendar now = Calendar.getInstance();
                                    now.add(Calendar.DAY_OF_YEAR, 3);
                                    mPullModePref.edit().putInt("dtc-flag", mDTCFlag).
                                            putLong("expire-time", now.getTimeInMillis()).commit();
                                }

                                initPullMode();
                                mLiveVideo.mBundle = VAHelper.
                                        start(mLiveVideo, mRenderView, mResInfo.getPuid(), "IV", mResInfo.getIdx(), mc, mParam);

                                mLiveVideo.onBundleCreated(mLiveVideo.mBundle, mParam);

                                continue;
                            }

                            if (errorCode == 4001) {
                                //wait...
                                Thread.sleep(10);
                                errorCode = 0;
                                continue;
                            } else if (errorCode != 0) {
                                android.util.Log.w(TAG, "nextStep return : " + errorCode);
                                // Errors wait 1 s. If the activity handles the code, the thread
                                // ends; otherwise the bundle is rebuilt.
                                Thread.sleep(1000);

                                if (mLiveVideo.handleErrorCode(errorCode)) {
                                    return;
                                } else {
                                    //重新开始视频
                                    mLiveVideo.onBundleDestoryed(mLiveVideo.mBundle);

                                    VAHelper.stop(mLiveVideo.mBundle);

                                    // On this path the flag is lowered only for codes -4010 to
                                    // -4005 and only while it is at least 2, so it never drops
                                    // below 1 here.
                                    if (errorCode >= -4010 && errorCode <= -4005 && mDTCFlag >= 2) {
                                        if ((mDTCFlag--) == 2) {
                                            Calendar now = Calendar.getInstance();
                                            now.add(Calendar.DAY_OF_YEAR, 3);
                                            mPullModePref.edit().putInt("dtc-flag", mDTCFlag).
                                                    putLong("expire-time", now.getTimeInMillis()).commit();
                                        }
                                    }
                                    initPullMode();

                                    mLiveVideo.mBundle = VAHelper.
                                            start(mLiveVideo, mRenderView, mResInfo.getPuid(), "IV", mResInfo.getIdx(), mc, mParam);

                                    // If the rebuilt bundle fails, the code goes to the activity
                                    // and the thread ends.
                                    errorCode = mLiveVideo.onBundleCreated(mLiveVideo.mBundle, mParam);
                                    if (errorCode != 0) {
                                        mLiveVideo.handleErrorCode(errorCode);
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        mLiveVideo.handleErrorCode(errorCode);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The bundle is detached from the activity before onBundleDestoryed and stop, so
                // the activity no longer refers to it while it shuts down.
                VAHelper.VABundle bundle = mLiveVideo.mBundle;

                try {
                    if (bundle != null) {

                        mLiveVideo.mBundle = null;
                        mLiveVideo.onBundleDestoryed(bundle);


                        //清除中断标志后再停止
                        Thread.interrupted();
                        VAHelper.stop(bundle);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                final int finalErrorCode = errorCode;
                // If mVideoThread is still set, the thread ended on its own rather than through
                // doStopVideo or cancel, so the UI is reset and the final code is shown in a
                // toast.
                if (mVideoThread != null)
                {
                    mLiveVideo.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!mLiveVideo.isFinishing()) {
                                mLiveVideo.onEnableIVRelatedViews(false);

                                mLiveVideo.doCloseIVRelatedStream();

                                Toast.makeText(mLiveVideo, String.format("%s",
                                                DisplayFilter.translate(mLiveVideo, finalErrorCode)),
                                        Toast.LENGTH_LONG).show();

                                mLiveVideo.findViewById(android.R.id.progress).setVisibility(View.GONE);

                                helperShowQuality();

                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 音频和视频共用的结果接收器
     */
    private class AudioResultReceiver extends ResultReceiver {
        /**
         * Delivers results through the shared sHandler.
         */
        public AudioResultReceiver() {
            super(sHandler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Failure to open the speaker, or loss of audio focus, resets the listen button to its
            // idle state.
            if (resultCode == VAHelper.ERROR_START_AUDIO_TRACK) {
                Toast.makeText(mLiveVideo, mLiveVideo.getString(R.string.init_speaker_err_desc), Toast.LENGTH_LONG).show();

                mPlayAudio.setImageState(new int[]{}, true);
            } else if (resultCode == VAHelper.ERROR_LOST_AUDIO_FOCUS) {

                Log.w(TAG, "Audio focus lost, i'll reset play btn quietly.");

                mPlayAudio.setImageState(new int[]{}, true);

            } else if (resultCode == VAHelper.ERROR_SUCCESS) {
                mPlayAudio.setImageState(new int[]{
                        android.R.attr.state_pressed}, true);

                // The associated-audio flag defaults to true when the key is missing, but a
                // success with no result data counts as separate audio. In the associated case,
                // the video bundle becomes the audio bundle and is muted if the activity refuses
                // the track.
                boolean isAssociateAudio = resultData != null && resultData.getBoolean("extra-is-associated-audio", true);
                if (isAssociateAudio)  //复合音频
                {
                    synchronized (mLiveVideo) {
                        mLiveVideo.mAudioBundle = mLiveVideo.mBundle;

                        if (!mLiveVideo.enableAudioTrack()) {
                            VAHelper.enableAudio(mLiveVideo.mAudioBundle, 0);
                        }

                        mLiveVideo.onCompositeAudioInited(mLiveVideo.mAudioBundle);
                    }
                }


            } else if (resultCode == VAHelper.ERROR_GAIN_AUDIO_FOCUS) {
                mPlayAudio.setImageState(new int[]{
                        android.R.attr.state_pressed}, true);

            } else if (resultCode == VAHelper.ERROR_AUDIO_ENERGY_ZERO) {
                // Zero energy lets a waiting talk start at once: the pending resume is cancelled
                // and, if the button is held, run immediately.
                mCurrentAudioEnergyZero = true;

                sHandler.removeCallbacks(mResumeCallTask);

                //对讲按钮按下时立即开始说话
                if (mPressTalk.isPressed()) {
                    mResumeCallTask.run();
                }
                android.util.Log.i(TAG, "audio energy change to 0!");
            } else if (resultCode == VAHelper.ERROR_AUDIO_ENERGY_NOT_ZERO) {
                // Non-zero energy restores the 3000 ms wait for the next press while listen audio
                // plays.
                mCurrentAudioEnergyZero = false;

                android.util.Log.i(TAG, "audio energy change to not 0!");
            }
        }
    }

}
