/*
 * Runs a live video screen. It reads the source camera, resolution and snapshot folder from the
 * launching Intent, then builds a LiveVideoHelper that holds the toolbar, render view and buttons
 * and does the actual starting and stopping of video, audio, recording and snapshots. Video starts
 * when the render surface (a SurfaceView holder or a TextureView texture) becomes available and
 * stops when that surface is destroyed, so playback follows the surface's life. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, closes the screen when the channel
 * breaks and, in debug mode, shows the connection mode that RendThread reports. Several protected
 * hooks only return fixed defaults or do nothing here.
 */
package com.melraro.va.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.TSChannel;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSNode;
import com.melraro.va.StreamParam;
import com.melraro.va.TSTextureView;
import com.melraro.va.VAHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.senab.photoview.gestures.PhotoViewAttacher;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LiveVideoActivity extends AppCompatActivity
		implements
		SurfaceHolder.Callback,
		PhotoViewAttacher.OnMatrixChangedListener {

	public static final String TAG = "LiveVideoActivity";

	protected VAHelper.VABundle mAudioBundle;
	protected VAHelper.VABundle mBundle;
	protected VAHelper.VABundle mCallBundle;

	protected PeerUnit mInputVideo;
	protected MCHelper.ResInfo mResInfo;
	protected TSChannel mMC;

	protected String mRecordDirectoryPath;
	protected String mSnapShotDirectoryPath;

	protected LiveVideoHelper mHelper;

	@Override
	@TargetApi(14)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 尽可能长时间不要让屏幕黑屏.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		onSetContentView();
		// May be null; the title then falls back to the EXTRA_RES_NAME extra.
		mInputVideo = getIntent().getParcelableExtra(EXTRA_INPUT_VIDEO);

		// Built after the layout is set; the toolbar, render view and buttons used below are read
		// from this helper, and mResInfo is taken from it.
		mHelper = new LiveVideoHelper(this);
		mResInfo = mHelper.mResInfo;
		setSupportActionBar(mHelper.mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Four density-independent pixels in screen pixels, e.g. density 2.0 gives 8.
		mMinScrollDistance = getResources().getDisplayMetrics().density * 4;

		// Both surface kinds follow the same rule: start video when the surface exists (if
		// startVideoRightNow allows) and stop it when the surface goes away.
		if (mHelper.mRenderView instanceof SurfaceView) {
			((SurfaceView) mHelper.mRenderView).getHolder().addCallback(this);
		} else if (mHelper.mRenderView instanceof TextureView) {
			final TextureView tv = ((TextureView) mHelper.mRenderView);
			tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				private PhotoViewAttacher mAttacher;

				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
					// A new attacher is made each time the texture becomes available and cleaned
					// up when it is destroyed; matrix changes reach onMatrixChanged, taps reach
					// the helper, and zoom is capped at 5x.
					mAttacher = new PhotoViewAttacher(tv);
					mAttacher.setOnMatrixChangeListener(LiveVideoActivity.this);
					mAttacher.setOnPhotoTapListener(mHelper);
					mAttacher.setMaximumScale(5);
					// Only a TSTextureView is handed the attacher.
					if (tv instanceof TSTextureView) {
						TSTextureView tst = (TSTextureView) tv;
						tst.setAttacher(mAttacher);
					}

					if (startVideoRightNow()) {
						doStartVideo();
					}
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					if (mAttacher != null) {
						mAttacher.cleanup();
					}
					doStopVideo();
					// Returning true tells TextureView to release the SurfaceTexture itself.
					return true;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {

				}
			});
			// Non-opaque, so whatever lies behind the texture shows through until frames are
			// drawn.
			tv.setOpaque(false);
			tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				}
			});
		}

		int[] resolution = getIntent().getIntArrayExtra(EXTRA_RESOLUTION_INT_ARRAY);
		// Only a two-element array, read as width then height, is applied; any other array keeps
		// the view's own size.
		if (resolution != null && resolution.length == 2) {
			mHelper.mRenderView.setVideoSize(resolution[0], resolution[1]);
		}

		if (mInputVideo != null) {
			setTitle(mInputVideo.getName());
		} else {
			setTitle(getIntent().getStringExtra(EXTRA_RES_NAME));
		}

		onInitBottomContainer();
		// Audio, record and snapshot buttons start disabled until onEnableIVRelatedViews(true) is
		// called.
		onEnableIVRelatedViews(false);

		// 处理横屏竖屏切换.
		Configuration configuration = getResources().getConfiguration();
		// Lays out for the current orientation at start; onConfigurationChanged repeats this after
		// rotation.
		mHelper.changeWithConfig(configuration);

		mHelper.initOnTouchEventListener();

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("action_channel_broken")) {
					Log.w(TAG, "channel broken, i'll finish myself.");
					finish();
				} else if (intent.getAction().equals(RendThread.ACTION_REND_MODE_CHANGED)) {
					if (debugMode()) {
						// A missing extra gives 1, which matches neither flag and shows
						// "unkown(1)"; RendThread also broadcasts 1 when both pull modes fail.
						int mode = intent.getIntExtra(RendThread.EXTRA_REND_MODE, 1);
						String tip;
						switch (mode) {
							case RendThread.FLAG_ONE_LAN:
								tip = "p2p mode";
								break;
							case RendThread.FLAG_USE_UPNP:
								tip = "UPnP mode";
								break;
							default:
								tip = String.format("unkown(%d)", mode);
								break;
						}
						Toast.makeText(LiveVideoActivity.this, tip, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter("action_channel_broken");
		filter.addAction(RendThread.ACTION_REND_MODE_CHANGED);
		// Registered with the local manager, so only broadcasts sent inside this process arrive
		// here.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

		mSnapShotDirectoryPath = getIntent().getStringExtra(EXTRA_SNAPSHOT_PATH);
		mHelper.initSoundPool();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);

		// The toolbar serves as the support action bar, so its title is kept in step with the
		// activity title.
		mHelper.mToolbar.setTitle(getTitle());
	}

	protected void onInitBottomContainer() {
		mHelper.initBottomPanelViewPager();
	}

	protected void onSetContentView() {
		setContentView(R.layout.activity_live_video2);
	}

	protected void onBackgroundInitChannel() {

	}

	/**
	 * A null channel ends the screen.
	 */
	protected void onChannelInited(TSChannel channel) {
		if (channel == null) {
			finish();
		}
	}


	protected boolean enablePTZWhenFullScreen() {
		return true;
	}


	/**
	 * Moves to the previous camera in EXTRA_CAMERA_LIST, wrapping around: with three cameras,
	 * index 0 goes to 2. Returns false when the list is missing or has one entry, or when the
	 * current camera is not found by indexOf.
	 */
	protected boolean rendPrevious() {
		ArrayList<TSNode> nodes = getIntent().getParcelableArrayListExtra(EXTRA_CAMERA_LIST);

		if (nodes == null || nodes.isEmpty() || nodes.size() == 1) {
			return false;
		}

		int index = nodes.indexOf(mInputVideo);

		if (index == -1) {
			Log.w(TAG, "camera's index is -1");
		} else {
			// 找到上一个显示的视频
			index = (index == 0 ? nodes.size() - 1 : index - 1);

			mInputVideo = (InputVideo) nodes.get(index);
			setTitle(mInputVideo.getName());

			// The old stream is stopped before the new camera's stream is started.
			doStopVideo();
			doStartVideo();
			return true;
		}
		return false;
	}

	/**
	 * Same as rendPrevious but forward: with three cameras, index 2 wraps to 0.
	 */
	protected boolean rendNext() {
		ArrayList<TSNode> nodes = getIntent().getParcelableArrayListExtra(EXTRA_CAMERA_LIST);

		if (nodes == null || nodes.isEmpty() || nodes.size() == 1) {
			return false;
		}

		int index = nodes.indexOf(mInputVideo);

		if (index == -1) {
			Log.w(TAG, "camera's index is -1");
		} else {
			// 找到下一个要显示的视频
			index = (index == nodes.size() - 1 ? 0 : index + 1);

			mInputVideo = (InputVideo) nodes.get(index);
			setTitle(mInputVideo.getName());

			doStopVideo();
			doStartVideo();
			return true;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The helper is prepared before the new configuration is applied to the layout.
		mHelper.prepareForConfigChange();
		mHelper.changeWithConfig(newConfig);
	}

	protected void doStartVideo() {
		mHelper.doStartVideo();
	}

	protected void doStopVideo() {
		mHelper.doStopVideo();
	}

	protected void onVideoDisplayed() {

	}


	@Override
	public void finish() {
		super.finish();
		// Every close path, including the broadcast receiver and the cancel button of the data
		// warning, gets the fade transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mHelper.onTouchEvent(event);
	}

	protected float mMinScrollDistance = 0.0f;

	protected void doTakeSnapshot() {
		File dir = new File(mSnapShotDirectoryPath);
		// mkdirs returns false when the folder already exists, so the exists check below decides
		// whether to save.
		dir.mkdirs();

		if (dir.exists()) {
			String pictureName = getSnapshotFileName();
			String objPath = dir.getPath() + "/" + pictureName;

			mHelper.doSnapshot(objPath);
		}
	}

	@NonNull
	protected String getSnapshotFileName() {
		// Names carry second precision, so two snapshots within the same second get the same name.
		SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH.mm.ss", Locale.CHINA);
		String name = formatter.format(new Date());
		return name + ".jpg";
	}

	@NonNull
	protected String getRecordFileName() {
		SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH.mm.ss", Locale.CHINA);
		return formatter.format(new Date()) + ".mp4";
	}


	protected boolean startVideoRightNow() {
		// Video starts by itself only when the helper holds resource info.
		return mHelper.mResInfo != null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (startVideoRightNow()) {
			doStartVideo();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		doStopVideo();
	}

	/**
	 * Closes audio, recording and call; the video stream itself is left running.
	 */
	protected void doCloseIVRelatedStream() {
		mHelper.doStopAudio();
		mHelper.doStopRecord();
		mHelper.doStopCall();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_live_video, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		boolean consume = true;
		if (id == android.R.id.home) {
			finish();
			Log.i(TAG, "finished by user use home btn.");
		} else if (id == R.id.action_full_screen) {
			// Full screen is just a forced landscape orientation; onReturnFromFullScreen forces
			// portrait again.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			consume = super.onOptionsItemSelected(item);
		}

		return consume;
	}

	private BroadcastReceiver mReceiver;

	@Override
	protected void onDestroy() {
		// Cleared after unregistering, so a second call skips the unregister.
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		mHelper.releaseSoundPool();
		super.onDestroy();
	}


	protected boolean debugMode() {
		return false;
	}

	protected int getDefaultStreamId(int totalCount) {
		return 0;
	}

	@IntentExtra
	public static final String EXTRA_INPUT_VIDEO = "extra_input_video";
	@IntentExtra
	public static final String EXTRA_AUDIO_AVAILABLE = "extra_audio_available";
	@IntentExtra
	public static final String EXTRA_CAMERA_LIST = "extra_camera_list";
	@IntentExtra
	public static final String EXTRA_RES_NAME = "extra-res-name";
	@IntentExtra
	public static final String EXTRA_RESOLUTION_INT_ARRAY = "extra-resolution-int-array";
	@IntentExtra
	public static final String EXTRA_RES_INFO = "extra-res-info";
	/**
	 * These three keys share their values with RendThread's keys, so the same Intent carries the
	 * NAT and fixed-address settings to it.
	 */
	@IntentExtra
	public static final String EXTRA_FIXED_ADDRESS = "key-fixed-address";
	@IntentExtra
	public static final String KEY_NAT_IP = "key-nat-ip";
	@IntentExtra
	public static final String KEY_NAT_PORT = "key-nat-port";

	protected int onBundleCreated(VAHelper.VABundle bundle, StreamParam param) {
		return 0;
	}

	protected void onBundleDestoryed(VAHelper.VABundle bundle) {

	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.i(TAG, "onBackPressed by user ");
	}

	public boolean handleErrorCode(int errorCode) {
		return false;
	}

	private static final String EXTRA_SNAPSHOT_PATH = "extra-snapshot-path";
	private static final String KEY_SHOULD_WARNING_MOBILE_DATA_USAGE = "key-warning-mobile-data-usage";

	/**
	 * 判断是都应当在移动网络下给予提示信息
	 */
	protected boolean mobileNetworkWarning() {
		// Uses this activity's own preferences; the warning keeps appearing until the user ticks
		// the checkbox and presses OK.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences.getBoolean(KEY_SHOULD_WARNING_MOBILE_DATA_USAGE, true)) {
			// The dialog is posted to the UI thread, so this method may be called from another
			// thread; it returns true as soon as the dialog is scheduled, not after the user
			// answers.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final View view = LayoutInflater.from(LiveVideoActivity.this).inflate(R.layout.mobile_data_usage_warning_dlg, null);
					new AlertDialog.Builder(LiveVideoActivity.this)
							.setView(view)
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Wakes any thread waiting on this activity's monitor once the
									// user accepts; cancel instead finishes the activity.
									synchronized (LiveVideoActivity.this) {
										LiveVideoActivity.this.notify();
									}

									final CheckBox rem = (CheckBox) view.findViewById(android.R.id.checkbox);
									if (rem.isChecked()) {
										preferences.edit().putBoolean(KEY_SHOULD_WARNING_MOBILE_DATA_USAGE, false).apply();
									}
								}
							})
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
				}
			});

			return true;
		}
		return false;
	}

	// region Bottom ViewPager callbacks

	public void onReturnFromFullScreen(View view) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void onEnableOrDisablePlayAudio(View view) {
		// Toggles on the helper's current audio state.
		if (isAudioEnabled()) {
			doStopAudio();
		} else {
			doStartAudio();
		}
	}

	protected boolean enableAudioTrack() {
		return true;
	}

	protected void doStopAudio() {
		mHelper.doStopAudio();
	}

	protected void doStartAudio() {
		mHelper.doStartAudio();
	}

	protected boolean isAudioEnabled() {
		return mHelper.isAudioEnabled();
	}

	public void onRecordOrStop(View view) {
		mHelper.doStartOrStopRecord();
	}

	public void onTakePicture(View view) {
		doTakeSnapshot();
	}

	protected boolean onPictureTaken(String pictureName) {
		return false;
	}


	// endregion

	/**
	 * 启用或禁用和流相关的操作
	 *
	 * @param enable 是否启用
	 */
	protected void onEnableIVRelatedViews(boolean enable) {
		// The three stream buttons are switched together.
		mHelper.mPlayAudio.setEnabled(enable);
		mHelper.mRecord.setEnabled(enable);
		mHelper.mTakePicture.setEnabled(enable);
	}

	protected void onCompositeAudioInited(VAHelper.VABundle bundle) {

	}

	public void onSwitchVideoStream(View view) {
		mHelper.doSwitchVideoStream();
	}


	public boolean onVideoStreamChanged(int streamId) {
		return false;
	}

	public void onBackPressed(View view) {
		finish();
	}

	// region PhotoView

	@Override
	public void onMatrixChanged(RectF rect) {
		Log.d(TAG, String.valueOf(rect));
		View view = (View) mHelper.mRenderView;
		// Turns the horizontal pan of the zoomed image into a percentage for the angle view.
		// Example: view width 1000 at left 0, image width 2000 at left -1000: maxMovement 1000,
		// middle 500, currentMiddle 0, giving progress 50; at left 0 it gives -50, and at left
		// -500 it gives 0.
		float maxMovement = rect.width() - view.getWidth();
		float middle = view.getWidth() * 0.5f + view.getLeft();
		float currentMiddle = rect.width() * 0.5f + rect.left;

		mHelper.mAngleView.setCurrentProgress(-(int) ((currentMiddle - middle) * 100 / maxMovement));
	}

	// endregion
}
