/*
 * Shows a school's cameras in a two-page ViewPager: page 0 is a compact list and page 1 a detailed
 * list with thumbnails, and both read the local "key_camera" table. Each page first shows the rows
 * already stored, then calls queryAndSaveCamera, which replaces the table's rows from the server
 * inside one transaction, and then queries the table again. Click handlers declared on the
 * activity go to the page that mState marks as shown, and the page-change listener keeps mState
 * and the indicator dots current. A play tap checks the camera's open windows with checkEnabled
 * and, if it is open, launches the live video screen with the row's connection fields and the
 * milliseconds left in the current window. The pages hold a reference to this activity and read
 * its intent-derived indexes directly.
 */
package com.melraro.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.LocalFileActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Camera;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterCamerasActivity extends FragmentActivity {
	private static final String TAG = "MasterCamerasActivity";
	ViewPager pager = null;
	ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	PagerAdapter adapter = null;
	/**
	 * Starts as LITTLE_STATE because the pager opens on page 0 and the listener only changes it
	 * when another page is selected.
	 */
	private int mState = LITTLE_STATE;
	private static final int LITTLE_STATE = 0;
	private static final int BIG_STATE = 1;

	private ImageView pointImage0;
	private ImageView pointImage1;
	private CamerasLittleActivity camerasLittleActivity;
	private CamerasBigActivity camerasBigActivity;
	/**
	 * Read from intent extras with a default of 0, and 0 is treated throughout as "no index
	 * given".
	 */
	private int mBabyIdx, mSchoolIndex, mClassIndex, mUserIndex;
	/**
	 * Read by the big page when it creates its view: when false it logs an exception and finishes
	 * this activity.
	 */
	boolean mConfirmLoading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The two pages take this activity in their constructors, so saved ones cannot be made
		// again: the fragment manager restores none and initFragment builds them anew below.
		super.onCreate(null);
		setContentView(R.layout.grade_detal);

		pager = (ViewPager) findViewById(com.giljulio.imagepicker.R.id.pager);

		pointImage0 = (ImageView) findViewById(R.id.video_preview_page0);
		pointImage1 = (ImageView) findViewById(R.id.video_preview_page1);
		pager.setOnPageChangeListener(new MyOnPageChangeListener());
		mBabyIdx = getIntent().getIntExtra("extra-baby-idx", 0);
		mSchoolIndex = getIntent().getIntExtra("extra-school-idx", 0);
		mClassIndex = getIntent().getIntExtra("extra-class-idx", 0);
		mUserIndex = getIntent().getIntExtra("extra_user_index", 0);
		// The comparison is between two fixed literals and is false, so the school index alone
		// decides mConfirmLoading.
		if ("master".equals("user")) {
			mConfirmLoading = mBabyIdx != 0;
		} else {
			mConfirmLoading = mSchoolIndex != 0;
		}

		// Fragments must exist before initPager, because the adapter is built on the same list.
		initFragment();
		initPager();

		String label = getIntent().getStringExtra("label");
		if (label != null && !label.equals("")) {
			setTitle(label);
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(com.giljulio.imagepicker.R.menu.main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// The action bar's up button just closes the screen, which goes through finish() and its
		// slide-out animation.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void finish() {
		super.finish();
		// Slides this screen out to the right, the reverse of the right-to-left slide used when
		// the pages open other screens.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * 每次请求都会清空本地已有的数据
	 *
	 * @param context
	 * @param indexes
	 *            如果是家长,indexes为{baby_index}
	 *            如果是老师,indexes为{class_index,school_index}
	 * @return 0 没有错误并且有数据, -1 发生了错误或者没有数据
	 */
	public int queryAndSaveCamera(Context context, int... indexes) {
		@SuppressWarnings("unchecked")
		JSONObject[] cameras = new JSONObject[1];
		int count = 0;
		// The delete and the inserts share one transaction, so a JSONException after the delete
		// rolls the deletion back and the old rows stay in the table.
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		try {
			db.beginTransaction();
			// These branches compare fixed literals; only the "master" test holds, so the
			// headmaster request is sent with indexes[1], the school index, and callers must pass
			// at least two values.
			if ("master".equals("user")) {
				count = WebHelper.getCommonInfo(context, cameras, "get_user_camera", "baby_index", indexes[0]);
			} else if ("master".equals("teacher")) {
				count = WebHelper.getCommonInfo(context, cameras, "get_teacher_camera", "class_index", indexes[0],
						"school_index", indexes[1]);
			} else if ("master".equals("master")) {
				count = WebHelper.getCommonInfo(context, cameras, "get_headmaster_camera", "school_index",
						indexes[1]);
			}
			// A nonzero code from getCommonInfo means no usable response; the method returns -1
			// before touching the table, and the finally block still ends the transaction.
			if (count != 0) {
				return -1;
			}

			// Outside the user branch the whole table is cleared, so the inserted cameras fully
			// replace earlier rows.
			if ("master".equals("user")) {
				count = db.delete("key_camera", "baby_index=?", new String[] { String.valueOf(indexes[0]) });
				Log.d(TAG, String.format("deleted %d rows", count));
			} else {
				count = db.delete("key_camera", null, null);
				Log.d(TAG, String.format("deleted %d rows", count));
			}
			// The response is expected to hold a "school" object and a "cameras" array; either key
			// missing throws JSONException and returns -1 with the delete rolled back.
			JSONObject school = cameras[0].getJSONObject("school");
			JSONArray cs = cameras[0].getJSONArray("cameras");
			for (int i = 0; i < cs.length(); i++) {
				JSONObject claz = cs.getJSONObject(i);
				ContentValues cv = new ContentValues();
				// Each row starts from the school's fields, drops the school's "stream" entry,
				// then adds the camera's own fields on top.
				BabyOnlineSQLiteOpenHelper.json2contentValue(school, cv);
				cv.remove("stream");
				BabyOnlineSQLiteOpenHelper.json2contentValue(claz, cv);
				if ("master".equals("user")) {
					cv.put("baby_index", indexes[0]);
				}
				BabyOnlineSQLiteOpenHelper.extraMdyCamera(cv);
				BabyOnlineSQLiteOpenHelper.fixCols(cv, Camera.class);
				long ret = db.insert("key_camera", null, cv);
				// A failed insert is only logged; the loop goes on and the transaction is still
				// committed.
				if (ret == -1) {
					Log.w(TAG, "insert error:" + ret);
				}
			}
			// The commit happens even for an empty array, so with "cameras": [] the table ends up
			// empty and the method still returns -1.
			db.setTransactionSuccessful();
			if (cs.length() > 0) {
				return 0;
			}
			return -1;
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * @param context
	 * @param enableTimes
	 *            开放时间段的JSON数组
	 * @param timespan
	 *            放入所有的开放时间段
	 * @param availableTimeRightSide
	 *            将可用时间的右侧时间点放入
	 * @return true 当前时间可用 false 当前时间不可用
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean checkEnabled(Context context, String enableTimes, StringBuffer timespan,
			String[] availableTimeRightSide) {
		// The device clock is the default; it is replaced only when a nonzero offset has been
		// stored under "key-millis-differ", in which case the time is elapsedRealtime plus that
		// offset.
		Date date = new Date();
		boolean result = false;
		long millisDiffer = PreferenceManager.getDefaultSharedPreferences(context).getLong("key-millis-differ", 0);
		if (millisDiffer != 0l) {
			date.setTime(SystemClock.elapsedRealtime() + millisDiffer);
		}
		// "HH:mm" is zero-padded 24-hour time, so plain string comparison follows clock order:
		// "09:05" sorts before "10:00".
		String currentTime = new SimpleDateFormat("HH:mm").format(date);
		JSONArray enabletimes;
		JSONObject timeblock;
		try {
			enabletimes = new JSONArray(enableTimes);
			// An empty list means open all day: true is returned and timespan stays empty.
			if (enabletimes.length() == 0) {
				return true;
			}
			for (int i = 0; i < enabletimes.length(); i++) {
				timeblock = enabletimes.getJSONObject(i);
				String begintime = timeblock.getString("begintime");
				String endtime = timeblock.getString("endtime");
				// Both ends are inclusive: at "11:00" the block 08:00-11:00 is open and its end
				// "11:00" is stored; when several blocks contain the time, the last one's end
				// wins.
				if (begintime.compareTo(currentTime) <= 0 && endtime.compareTo(currentTime) >= 0) {
					result = true;
					if (availableTimeRightSide != null && availableTimeRightSide.length > 0) {
						availableTimeRightSide[0] = endtime;
					}
				}
				// Every block is listed whether or not it is open, e.g. two blocks give
				// "08:00-11:00,14:00-17:00".
				if (timespan != null) {
					timespan.append(begintime).append("-").append(endtime);
					if (i != enabletimes.length() - 1) {
						timespan.append(',');
					}
				}
			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			return true;
		}
	}
	/**
	 * 初始化FRAGMENT
	 */
	private void initFragment() {
		// List order fixes the page numbers: index 0 is the compact page and index 1 the big page,
		// matching the cases in onPageSelected.
		camerasLittleActivity = new CamerasLittleActivity(this);
		fragments.add(camerasLittleActivity);
		camerasBigActivity = new CamerasBigActivity(this);
		fragments.add(camerasBigActivity);
	}

	private void initPager() {
		adapter = new MyPagerAdapter(getSupportFragmentManager(), fragments);
		pager.setAdapter(adapter);
	}
	/**
	 * Sends a play tap to the page mState marks as shown; the tapped view's tag must be that
	 * page's view holder.
	 */
	public void onPlayVideo(View v) {
		// When CamerasActivity.packageEnded returns true, nothing is launched.
		if (CamerasActivity.packageEnded(this)) return;
		if (mState == BIG_STATE){
			camerasBigActivity.onPlayVideo(v);
		}
		else if (mState == LITTLE_STATE){
			camerasLittleActivity.onPlayVideo(v);
		}

	}
	/**
	 * Only the big page has a folder button, so on the compact page the tap is ignored.
	 */
	public void onOpenFolder(View v) {
		if (mState == BIG_STATE){
			camerasBigActivity.onOpenFolder(v);
		}
	}
	/**
	 * camera_item's open-time text declares this handler; only the big page shows that item.
	 */
	public void onOpenTimeClicked(View v) {
		if (mState == BIG_STATE){
			camerasBigActivity.onOpenTimeClicked(v);
		}
	}

	/**
	 * Looks in the app's private files directory for "<puid>-<idx>.jpg", e.g. puid "P1" and idx 2
	 * give "P1-2.jpg"; null when missing, so callers fall back to the default thumbnail and leave
	 * out the preview extra.
	 */
	private Uri getPreviewThumbUri(String puid, int idx) {
		File f = getFileStreamPath(String.format("%s-%d.jpg", puid, idx));
		return !f.exists() ? null : Uri.fromFile(f);
	}

	@SuppressLint("ValidFragment")
	public static class CamerasBigActivity extends CursorRecyclerFragment {
		/**
		 * Matched in onActivityResult to redraw the row that was played.
		 */
		private static final int REQUEST_PREVIEW_VIDEO = 10001;
		private MasterCamerasActivity mMasterCamerasActivity;
		public CamerasBigActivity(MasterCamerasActivity activity) {
			this.mMasterCamerasActivity = activity;
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			// Without the needed index the page logs an exception, closes the whole activity and
			// returns no view.
			if (!mMasterCamerasActivity.mConfirmLoading) {
				Exception e = new InvalidIndexException("babyindex or schoolindex is empty!!!");
				App.logException(e);
				mMasterCamerasActivity.finish();
				view = null;
			}else{
				mRecycler.setHasFixedSize(true);
				// Refreshes the stored package expiry each time this page's view is built.
				queryExpireTime();
			}
			return view;
		}
		
		@Override
		protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new CameraViewHolder(LayoutInflater.from(getActivity()).inflate(
					R.layout.camera_item, parent, false));
		}

		@Override
		protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			super.onBindViewHolder(viewHolder, position);
			final CameraViewHolder holder = (CameraViewHolder) viewHolder;
			final String puid = mCursor.getString(mCursor.getColumnIndex("puid"));
			final int idx = mCursor.getInt(mCursor.getColumnIndex("idx"));
			// When a preview file exists, Picasso loads it with a stable key read from preferences
			// under the same file name.
			Uri uri = mMasterCamerasActivity.getPreviewThumbUri(puid, idx);
			if (uri != null) {
				Picasso.with(getActivity()).load(uri)
                        .stableKey(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(String.format("%s-%d.jpg", puid, idx), null))
                        .into(new Target() {
					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						// Picasso keeps its target weakly; the row's view keeps it until it loads.
						holder.mThumb.setTag(this);
					}
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						// setBackground exists only from API 16; older devices use
						// setBackgroundDrawable.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
							holder.mThumb.setBackground(new BitmapDrawable(getResources(), bitmap));
						}else{
							holder.mThumb.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
						}
					}

					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						holder.mThumb.setBackgroundResource(R.drawable.camera_thumb_default);
					}
				});
			} else {
				holder.mThumb.setBackgroundResource(R.drawable.camera_thumb_default);
			}
			holder.mNameText.setText(mCursor.getString(mCursor.getColumnIndex("name")));
			// Only the window list is wanted here, so checkEnabled's result is ignored.
			String enableTimes = mCursor.getString(mCursor.getColumnIndex("enabletime"));
			StringBuffer buffer = new StringBuffer();
			checkEnabled(getActivity(), enableTimes, buffer, null);
			// An empty buffer happens for "[]" and when parsing fails before any block is added;
			// both read as open all day.
			if (buffer.length() == 0) {
				holder.mOpenTimeText.setText("全天开放");
			} else {
				holder.mOpenTimeText.setText("开放时间:" + buffer.toString());
			}
		}

		@Override
		protected Object doLoadLocal() {
			SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
			ContentValues cv = new ContentValues();
			cv.put("key_has_new", 0);
			// Clears the new flag on every row in the table, not only the rows shown.
			int ret = db.update("key_camera", cv, "key_has_new=?", new String[] { String.valueOf(1) });
			// RESULT_OK tells the calling screen that at least one camera had been marked new.
			if (ret > 0) {
				mMasterCamerasActivity.setResult(RESULT_OK);
			}
			Cursor c;
			if (mMasterCamerasActivity.mBabyIdx != 0) {
				c = db.query("key_camera", null, "baby_index=?", new String[] { String.valueOf(mMasterCamerasActivity.mBabyIdx) }, null, null,
						null);
			} else {
				c = db.query("key_camera", null, null, null, null, null, null);
			}
			// An empty cursor is closed and null is returned, so doneLoadLocal shows the loading
			// text.
			if (!c.moveToFirst()) {
				c.close();
				c = null;
			}
			return c;
		}
		
		@Override
		protected void doneLoadLocal(Object values) {
			super.doneLoadLocal(values);
			// null here means nothing is stored yet; the loading text stays until the remote
			// result arrives.
			mCursor = (Cursor) values;
			if (mCursor != null) {
				mRecycler.getAdapter().notifyDataSetChanged();
				setEmptyText(null);
			} else {
				setEmptyText("正在获取摄像头...");
			}
		}
		
		@Override
		protected Object doLoadRemote(Object[] params) {
			int ret;
			Cursor c = null;
			// This literal comparison is false, so the class index goes first and the school index
			// second, and the headmaster branch of queryAndSaveCamera uses the second.
			boolean user = "user".equals("master");
			ret = mMasterCamerasActivity.queryAndSaveCamera(mMasterCamerasActivity.getApplicationContext(), user ? mMasterCamerasActivity.mBabyIdx : mMasterCamerasActivity.mClassIndex, mMasterCamerasActivity.mSchoolIndex);
			// A cursor is made only when cameras were saved; an error or an empty list returns
			// null.
			if (ret == 0) {
				SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
				// The unfiltered query matches the non-user branch of queryAndSaveCamera, which
				// cleared and refilled the whole table.
				c = user ? db.query("key_camera", null, "baby_index=?", new String[] { String.valueOf(mMasterCamerasActivity.mBabyIdx) }, null,
						null, null) : db.query("key_camera", null, null, null, null, null, null);
			}
			
			return c;
		}
		
		@Override
		protected void doneLoadRemote(Object value) {
			super.doneLoadRemote(value);
			if (value != null) {
				// The cursor from the local load is closed before it is replaced.
				if (mCursor != null) {
					mCursor.close();
				}
				mCursor = (Cursor) value;
				mRecycler.getAdapter().notifyDataSetChanged();
			} else {
				// On a null result rows from the local load stay visible; the empty text appears
				// only when the list has no rows.
				if (getItemCount() == 0) {
					setEmptyText("没有获取到摄像头");
				} else {
					setEmptyText(null);
				}
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean ret = false;
			// The settings item is consumed without doing anything.
			if (item.getItemId() == com.giljulio.imagepicker.R.id.action_settings) {
				ret = true;
			} else {
				ret = super.onOptionsItemSelected(item);
			}
			return ret;
		}
		/**
		 * Fetches the package expiry and server time off the main thread and stores both strings
		 * in default preferences; failures are dropped.
		 */
		private void queryExpireTime() {
			new AsyncTask<Void, Integer, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					JSONObject[] content = new JSONObject[1];
					try {
						int ret = WebHelper.getCommonInfo(mMasterCamerasActivity.getApplicationContext(),
								content, "check_user_package_expiretime");
						// Only a zero code means content[0] was filled.
						if (ret == 0) {
							String expire = content[0].getString("expiretime");
							String current = content[0].getString("servertime");
							// commit() writes synchronously, which is fine on this background
							// thread.
							PreferenceManager.getDefaultSharedPreferences(mMasterCamerasActivity).edit()
									.putString("expiretime", expire).putString("servertime", current).commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return 0;
				}
			}.execute();
		}
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// onPlayVideo moved the cursor to the tapped row before launching, so its position
			// picks the row to rebind and its thumbnail file is looked up again.
			if (requestCode == REQUEST_PREVIEW_VIDEO) {
				if (mCursor != null) {
					mRecycler.getAdapter().notifyItemChanged(mCursor.getPosition());
				}
			}
		}
		
		public class CameraViewHolder extends RecyclerView.ViewHolder {
			public final ImageView mThumb;
			public final TextView mNameText, mOpenTimeText;
			private final ImageButton mPlay, mFolder;
			
			/**
			 * The open-time text and both buttons carry this holder as their tag, so the
			 * activity's handlers can find the row through getAdapterPosition.
			 */
			public CameraViewHolder(View view) {
				super(view);
				mThumb = (ImageView) view.findViewById(android.R.id.icon);
				mNameText = (TextView) view.findViewById(android.R.id.text1);
				mOpenTimeText = (TextView) view.findViewById(android.R.id.text2);
				mOpenTimeText.setTag(this);
				
				mPlay = (ImageButton) view.findViewById(android.R.id.button1);
				mPlay.setTag(this);
				
				mFolder = (ImageButton) view.findViewById(android.R.id.button2);
				mFolder.setTag(this);
			}
		}

		public void onPlayVideo(View v) {
			CameraViewHolder cvh = (CameraViewHolder) v.getTag();
			// Moves the cursor to the tapped row; openPreview reads every field from that
			// position.
			mCursor.moveToPosition(cvh.getAdapterPosition());
			// 检测当前时间是否可用
			String enableTimes = mCursor.getString(mCursor.getColumnIndex("enabletime"));
			String[] availableTimeRightSide = new String[1];
			// No window list is wanted here, only whether the camera is open and the end of the
			// open window.
			boolean enabled = checkEnabled(getActivity(), enableTimes, null, availableTimeRightSide);
			if (!enabled) {
				// 不可用
				Toast.makeText(getActivity(), "该时间段未开放", Toast.LENGTH_SHORT).show();
			} else {
				// 可用
				openPreview(availableTimeRightSide);
			}
		}

		/**
		 * Builds the live video intent from the cursor's current row and starts it for a result.
		 */
		private void openPreview(String[] availableTimeRightSide) {
			Intent it;
			final Cursor c = mCursor;
			it = new Intent(getActivity(), BabyOnlineLiveVideoActivity.class);
			if (availableTimeRightSide[0] != null) {
				try {
					// Only the hour and minute of the parsed end time are used.
					Date d = new SimpleDateFormat("HH:mm").parse(availableTimeRightSide[0]);
					Calendar serverTime = Calendar.getInstance();
					long millisDiffer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(
							"key-millis-differ", 0);
					// Uses the same clock rule as checkEnabled so the remaining time agrees with
					// the open check.
					if (millisDiffer != 0l) {
						serverTime.setTimeInMillis(SystemClock.elapsedRealtime() + millisDiffer);
						Log.i(TAG, String.format("server 's time is %s",//
								new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(serverTime.getTime())));
					}
					// Takes today's date from serverTime and sets the end hour and minute with
					// seconds zeroed; milliseconds stay. Example: server time 10:20:30.250 and end
					// "11:00" give 11:00:00.250, so available is 2,370,000 ms.
					Calendar endTime = Calendar.getInstance();
					endTime.setTime(serverTime.getTime());
					endTime.set(Calendar.HOUR_OF_DAY, d.getHours());
					endTime.set(Calendar.MINUTE, d.getMinutes());
					endTime.set(Calendar.SECOND, 0);
					long available = endTime.getTimeInMillis() - serverTime.getTimeInMillis();
					// Checked because the window's end is inclusive: at 11:00:20 with end "11:00"
					// the camera is still open but the difference is negative, so no limit is
					// passed.
					if (available > 0) {
						it.putExtra("key-available-millis", available);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// Connection settings come straight from the stored camera row.
			it.putExtra("key_camera", c.getString(c.getColumnIndex("name")));
			String puid = c.getString(c.getColumnIndex("puid"));
			it.putExtra("extra_puid", puid);
			int idx = c.getInt(c.getColumnIndex("idx"));
			it.putExtra("extra_res_idx", idx);
			it.putExtra("camera-index", c.getInt(c.getColumnIndex("my_index")));
			it.putExtra("extra_user_index", mMasterCamerasActivity.mUserIndex);
			it.putExtra("icvs2_host", c.getString(c.getColumnIndex("icvs2_host")));
			it.putExtra("icvs2_port", c.getInt(c.getColumnIndex("icvs2_port")));
			it.putExtra("icvs2_ep", c.getString(c.getColumnIndex("icvs2_epid")));
			it.putExtra("icvs2_id", c.getString(c.getColumnIndex("icvs2_id")));
			it.putExtra("icvs2_password", c.getString(c.getColumnIndex("icvs2_password")));
			// When node_server_url cannot be read, the error is logged and the launch goes on
			// without that extra.
			try {
				it.putExtra("realtime_discuss_url", App.sUserInfo.getString("node_server_url"));
			}catch (Exception e){
				e.printStackTrace();
				App.logException(e);

			}
			boolean fixAddr;
			// With key_fixaddress equal to 1 the host is also sent as a fixed address; otherwise
			// the extra is set to null.
			fixAddr = c.getInt(c.getColumnIndex("key_fixaddress")) == 1;
			it.putExtra("key-fixed-address", fixAddr ? c.getString(c.getColumnIndex("icvs2_host")) : null);
			Uri uri = mMasterCamerasActivity.getPreviewThumbUri(puid, idx);
			if (uri != null) {
				it.putExtra("extra-preview-uri", uri);
			}
			// Started for a result so onActivityResult can redraw the row afterwards.
			startActivityForResult(it, REQUEST_PREVIEW_VIDEO);
			mMasterCamerasActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}

		/**
		 * Opens the local file screen; the tapped row is not used.
		 */
		public void onOpenFolder(View view) {
			Intent it = new Intent(getActivity(), LocalFileActivity.class);
			startActivity(it);
			mMasterCamerasActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		/**
		 * Shows a list dialog of the camera's open windows.
		 */
		public void onOpenTimeClicked(View v) {
			CameraViewHolder cvh = (CameraViewHolder) v.getTag();
			mCursor.moveToPosition(cvh.getAdapterPosition());
			String enableTimes = mCursor.getString(mCursor.getColumnIndex("enabletime"));
			JSONArray enableTimesArray;
			try {
				enableTimesArray = new JSONArray(enableTimes);
				// An empty array shows no dialog, and malformed JSON is only printed.
				if (enableTimesArray.length() >= 1) {
					String[] timespans = new String[enableTimesArray.length()];
					JSONObject timespan;
					for (int i = 0; i < enableTimesArray.length(); i++) {
						timespan = enableTimesArray.getJSONObject(i);
						// Each entry reads like "08:00到11:00".
						timespans[i] = String.format("%s到%s", timespan.get("begintime"),
								timespan.get("endtime"));
					}
					new AlertDialog.Builder(getActivity()).setItems(timespans, null).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("ValidFragment")
	public static class CamerasLittleActivity extends CursorRecyclerFragment implements View.OnClickListener {
		protected BackgroundColorSpan mYellow;
		protected String mQueryKeyWords;
		private MasterCamerasActivity mMasterCamerasActivity;
		public CamerasLittleActivity(MasterCamerasActivity activity) {
			this.mMasterCamerasActivity = activity;
		}
		@Override
		public void onClick(View v) {

		}
		/**
		 * The tag comes from bindItem, which puts the holder on the row's first child.
		 */
		public void onPlayVideo(View v) {
			CamearLittleHolder cvh = (CamearLittleHolder) v.getTag();
			mCursor.moveToPosition(cvh.getAdapterPosition());
			// 检测当前时间是否可用
			String enableTimes = mCursor.getString(mCursor.getColumnIndex("enabletime"));
			String[] availableTimeRightSide = new String[1];
			boolean enabled = checkEnabled(getActivity(), enableTimes, null, availableTimeRightSide);
			if (!enabled) {

				Toast.makeText(getActivity(), "该时间段未开放", Toast.LENGTH_SHORT).show();

			} else {
				// 可用
				openPreview(availableTimeRightSide);
			}
		}

		/**
		 * Same intent as the big page's openPreview, but started without a result, so no row is
		 * redrawn on return.
		 */
		private void openPreview(String[] availableTimeRightSide) {
			Intent it;
			final Cursor c = mCursor;
			it = new Intent(getActivity(), BabyOnlineLiveVideoActivity.class);
			if (availableTimeRightSide[0] != null) {
				try {
					Date d = new SimpleDateFormat("HH:mm").parse(availableTimeRightSide[0]);
					Calendar serverTime = Calendar.getInstance();
					long millisDiffer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(
							"key-millis-differ", 0);
					if (millisDiffer != 0l) {
						serverTime.setTimeInMillis(SystemClock.elapsedRealtime() + millisDiffer);
						Log.i(TAG, String.format("server 's time is %s",//
								new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(serverTime.getTime())));
					}
					Calendar endTime = Calendar.getInstance();
					endTime.setTime(serverTime.getTime());
					endTime.set(Calendar.HOUR_OF_DAY, d.getHours());
					endTime.set(Calendar.MINUTE, d.getMinutes());
					endTime.set(Calendar.SECOND, 0);
					long available = endTime.getTimeInMillis() - serverTime.getTimeInMillis();
					if (available > 0) {
						it.putExtra("key-available-millis", available);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			it.putExtra("key_camera", c.getString(c.getColumnIndex("name")));
			String puid = c.getString(c.getColumnIndex("puid"));
			it.putExtra("extra_puid", puid);
			int idx = c.getInt(c.getColumnIndex("idx"));
			it.putExtra("extra_res_idx", idx);
			it.putExtra("camera-index", c.getInt(c.getColumnIndex("my_index")));
			it.putExtra("extra_user_index", mMasterCamerasActivity.mUserIndex);
			it.putExtra("icvs2_host", c.getString(c.getColumnIndex("icvs2_host")));
			it.putExtra("icvs2_port", c.getInt(c.getColumnIndex("icvs2_port")));
			it.putExtra("icvs2_ep", c.getString(c.getColumnIndex("icvs2_epid")));
			it.putExtra("icvs2_id", c.getString(c.getColumnIndex("icvs2_id")));
			it.putExtra("icvs2_password", c.getString(c.getColumnIndex("icvs2_password")));
			try {
				it.putExtra("realtime_discuss_url", App.sUserInfo.getString("node_server_url"));
			}catch (Exception e){
				e.printStackTrace();
				App.logException(e);

			}
			boolean fixAddr;
			fixAddr = c.getInt(c.getColumnIndex("key_fixaddress")) == 1;
			it.putExtra("key-fixed-address", fixAddr ? c.getString(c.getColumnIndex("icvs2_host")) : null);
			Uri uri = mMasterCamerasActivity.getPreviewThumbUri(puid, idx);
			if (uri != null) {
				it.putExtra("extra-preview-uri", uri);
			}
			startActivity(it);
			mMasterCamerasActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}

		@Override
		protected Object doLoadLocal() {
			SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
			ContentValues cv = new ContentValues();
			cv.put("key_has_new", 0);
			// Same as the big page: clears every new flag and reports RESULT_OK when any was set.
			int ret = db.update("key_camera", cv, "key_has_new=?", new String[] { String.valueOf(1) });
			if (ret > 0) {
				mMasterCamerasActivity.setResult(RESULT_OK);
			}
			Cursor c;
			if (mMasterCamerasActivity.mBabyIdx != 0) {
				c = db.query("key_camera", null, "baby_index=?", new String[] { String.valueOf(mMasterCamerasActivity.mBabyIdx) }, null, null,
						null);
			} else {
				c = db.query("key_camera", null, null, null, null, null, null);
			}
			// An empty cursor becomes null so doneLoadLocal shows the loading text.
			if (!c.moveToFirst()) {
				c.close();
				c = null;
			}
			return c;
		}
		
		@Override
		protected void doneLoadLocal(Object values) {
			super.doneLoadLocal(values);
			// null means nothing is stored yet and the loading text is shown.
			mCursor = (Cursor) values;
			if (mCursor != null) {
				mRecycler.getAdapter().notifyDataSetChanged();
				setEmptyText(null);
			} else {
				setEmptyText("正在获取摄像头...");
			}
		}
		
		@Override
		protected Object doLoadRemote(Object[] params) {
			int ret;
			Cursor c = null;
			// False, so the class index and school index are passed, as on the big page.
			boolean user = "user".equals("master");
			ret = mMasterCamerasActivity.queryAndSaveCamera(mMasterCamerasActivity.getApplicationContext(), user ? mMasterCamerasActivity.mBabyIdx : mMasterCamerasActivity.mClassIndex, mMasterCamerasActivity.mSchoolIndex);
			if (ret == 0) {
				SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
				c = user ? db.query("key_camera", null, "baby_index=?", new String[] { String.valueOf(mMasterCamerasActivity.mBabyIdx) }, null,
						null, null) : db.query("key_camera", null, null, null, null, null, null);
			}
			
			return c;
		}
		
		@Override
		protected void doneLoadRemote(Object value) {
			super.doneLoadRemote(value);
			if (value != null) {
				// The cursor from the local load is closed before it is replaced.
				if (mCursor != null) {
					mCursor.close();
				}
				mCursor = (Cursor) value;
				mRecycler.getAdapter().notifyDataSetChanged();
			} else {
				// The empty text appears only when no rows are showing.
				if (getItemCount() == 0) {
					setEmptyText("没有获取到摄像头");
				} else {
					setEmptyText(null);
				}
			}
		}
		public class CamearLittleHolder extends RecyclerView.ViewHolder {
			public final TextView mText1;
			public final TextView mText2;
			public final ImageView mIcon,mContentArrow;
			public int mClassIndex;
			public String mLabel;

			public CamearLittleHolder(View itemView) {
				super(itemView);
				mText1 = (TextView) itemView.findViewById(android.R.id.text1);
				mText2 = (TextView) itemView.findViewById(android.R.id.text2);
				mIcon = (ImageView) itemView.findViewById(R.id.contact_user_icon);
				mContentArrow = (ImageView) itemView.findViewById(android.R.id.icon1);
			}
		}
		/**
		 * Reads from mCursor, which onBindViewHolder moves to the row's position before calling
		 * this.
		 */
		protected void bindItem(Cursor cursor, CamearLittleHolder cvh)
		{
			final String puid = mCursor.getString(mCursor.getColumnIndex("puid"));
			final int idx = mCursor.getInt(mCursor.getColumnIndex("idx"));
			cvh.mText1.setText(mCursor.getString(mCursor.getColumnIndex("name")));
			String enableTimes = mCursor.getString(mCursor.getColumnIndex("enabletime"));
			StringBuffer buffer = new StringBuffer();
			// Only the window list is used; an empty buffer reads as open all day.
			checkEnabled(getActivity(), enableTimes, buffer, null);
			if (buffer.length() == 0) {
				cvh.mText2.setText("全天开放");
			} else {
				cvh.mText2.setText("开放时间:" + buffer.toString());
			}
			cvh.mIcon.setImageResource(R.drawable.ic_action_av_play_circle_fill);

			ViewGroup view = (ViewGroup) cvh.itemView;
			// The row layout's first child is treated as the play control, and the holder tag lets
			// onPlayVideo find the row.
			View playButton = view.getChildAt(0);
			playButton.setTag(cvh);
		}

		@Override
		protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.camera_list_item, parent, false);	

			CamearLittleHolder holder = new CamearLittleHolder(convertView);
			holder.itemView.setTag(holder);
			holder.itemView.setOnClickListener(this);
			return holder;
		}

		@Override
		protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			CamearLittleHolder cvh = (CamearLittleHolder)viewHolder;
			// Positions the cursor so bindItem reads the right row.
			mCursor.moveToPosition(position);
			bindItem(mCursor, cvh);
		}
	}

	/**
	 * Keeps the indicator dots and mState in step with the page shown.
	 */
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			// Only two pages exist; any other position changes nothing.
			switch (position) {
			case 0:
				pointImage0.setImageDrawable(getResources().getDrawable(R.drawable.page_indicator_focused));
				pointImage1.setImageDrawable(getResources().getDrawable(R.drawable.page_indicator_unfocused));
				mState = LITTLE_STATE;
				break;
			case 1:

				pointImage1.setImageDrawable(getResources().getDrawable(R.drawable.page_indicator_focused));
				pointImage0.setImageDrawable(getResources().getDrawable(R.drawable.page_indicator_unfocused));
				mState = BIG_STATE;
				break;

			default:
				break;
			}
		}

	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		// 界面列表
		private List<Fragment> fragments = new ArrayList<Fragment>();

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public MyPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			// Keeps the activity's list itself, so getItem returns the fragments built in
			// initFragment.
			this.fragments = fragments;
		}

		// 返回每个页面的Fragment
		@Override
		public Fragment getItem(int index) {
			// Returns fragments made in advance rather than new ones.
			return fragments.get(index);
		}

		// 页卡总数
		@Override
		public int getCount() {
			return fragments.size();
		}

	}

}
