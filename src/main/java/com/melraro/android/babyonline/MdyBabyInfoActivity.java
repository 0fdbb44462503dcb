/*
 * Shows one baby's profile (name, sex, birth date, hobby, photo, red-flower count and linked
 * family members) and lets the user edit those fields. onCreate reads the intent extras and fills
 * the views. initSummary counts the baby's prize rows. initParents lists family members from the
 * local database at once, then refreshes them from the server in the background. Each edit is
 * written to its view and also recorded in mNeedMdyInfo. A new photo goes through pick or capture,
 * then crop, and ends up as a file in mRequestUri. Clicking button2 sends the recorded edits and
 * the photo to the server in one request, then updates the local cache. mParentsCursor is shared
 * by the family list, its row click handlers, the options menu and onDestroy.
 */
package com.melraro.android.babyonline;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.melraro.android.BabySafeActivity;
import com.melraro.android.babyonline.data.Baby;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.imagepicker.ImagePickerActivity;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.common.DisplayFilter;
import com.umeng.analytics.MobclickAgent;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
@SuppressWarnings("deprecation")
public class MdyBabyInfoActivity extends Activity {
	/**
	 * Tag for the warnings logged when a local baby row update does not touch exactly one row.
	 */
	private static final String TAG = "MDY_BABY_IFO";
	public static final String EXTRA_HOBBY = "extra_hobby";
	public static final String EXTRA_NAME = "extra_name";
	public static final String EXTRA_ICON_PATH = "extra_icon_path";
	public static final String EXTRA_SEX = "extra_sex";
	/**
	 * Carries the birth date both in the incoming intent and in the result sent back after a
	 * successful save.
	 */
	public static final String EXTRA_BIRTH = "extra_age";
	public static final String EXTRA_BABY_PHOTO = "extra-photo-url";

	/**
	 * Request codes that onActivityResult uses to tell the picker, camera, cropper and
	 * family-editor results apart.
	 */
	protected static final int REQUEST_PICK_PICTURE = 1000;
	protected static final int REQUEST_TAKE_PICTURE = 1001;
	protected static final int REQUEST_CROP_PICTURE = 1002;
	private static final int REQUEST_MDY_FAMILY = 1003 ;
	/**
	 * Local file URI of a new photo waiting to be uploaded. Non-null means a photo change is
	 * pending. It is set by takePicture and the picker result, and replaced by the crop output.
	 */
	protected Uri mRequestUri;
	protected String mBabyName;
	protected String mBabyPhoto;
	protected String mBabySex;
	protected String mBabyHobby;
	protected String mBabyBirth;
	/**
	 * Index of the signed-in user; the family row whose my_index matches it gets the "(我)" mark.
	 */
	protected int mUserIndex;
	protected int mBabyIndex;

	protected TextView mNameTextView;

	protected TextView mAttendenceTextView;
	
	/**
	 * Server field name mapped to its new value, holding only fields the user actually changed. An
	 * empty map means there is nothing to save, so button2 just closes the screen. The map is
	 * cleared after a successful save.
	 */
	protected Map<String, Object> mNeedMdyInfo = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both indexes default to 0 when the extra is absent.
		mBabyIndex = getIntent().getIntExtra("extra-baby-idx", 0);
		mBabyName = getIntent().getStringExtra("extra-baby-name");
		mBabyBirth = getIntent().getStringExtra(EXTRA_BIRTH);
		mBabySex = getIntent().getStringExtra(EXTRA_SEX);
		mBabyHobby = getIntent().getStringExtra(EXTRA_HOBBY);
		mBabyPhoto = getIntent().getStringExtra(EXTRA_BABY_PHOTO);
		mUserIndex = getIntent().getIntExtra("extra_user_index", 0);

		// The layout must be set before any findViewById call below.
		setContentView(R.layout.activity_mdy_baby_info);

		mNameTextView = (TextView) findViewById(R.id.mdy_baby_info_head_name);

		mAttendenceTextView = (TextView)findViewById(R.id.mdy_baby_info_head_attendence);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// doInit reads the views located above, so it must run after setContentView.
		doInit(savedInstanceState);
		initSummary();
		initParents();

		initAttendance();
	}

	/**
	 * When the attendance line is shown, MainActivity fills its text; otherwise it is removed from
	 * the layout.
	 */
	protected void initAttendance()
	{
		boolean showAttendence = "master".equals("teacher");

		if( showAttendence )
		{
			MainActivity.initAttendance(mBabyIndex, mAttendenceTextView);
			mAttendenceTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			mAttendenceTextView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking; onResume and onPause must stay paired.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * Shows the default icon first, so the view is never empty while Picasso loads a photo.
	 */
	protected void doInit(Bundle savedInstanceState) {
		ImageView view = (ImageView) findViewById(android.R.id.icon);
		view.setImageResource(R.drawable.default_baby_icon);

		String name = mBabyName;

		// On a fresh start the text fields are filled from the extras. On recreation the views
		// restore their own text, which may include unsaved edits, so they are left alone.
		if (savedInstanceState == null) {
			TextView v = (TextView) findViewById(R.id.mdy_baby_info_profile_first_content);
			v.setText(name);
			v = (TextView) findViewById(R.id.mdy_baby_info_profile_third_content);
			v.setText(TextUtils.isEmpty(mBabyBirth) ? null : mBabyBirth);
			v = (TextView) findViewById(R.id.mdy_baby_info_profile_second_content);
			v.setText(TextUtils.isEmpty(mBabySex) ? null : mBabySex);
			v = (TextView) findViewById(R.id.mdy_baby_info_profile_fourth_content);
			v.setText(TextUtils.isEmpty(mBabyHobby) ? null : mBabyHobby);

			mNameTextView.setText(name);
		}
		// The views keep their text across recreation but not their visibility.
		findViewById(R.id.mdy_baby_info_profile_fourth_container).setVisibility(View.VISIBLE);

		setTitle(name);
		String url = mBabyPhoto;
		view = (ImageView) findViewById(android.R.id.icon);

		// mRequestUri is restored here rather than in onRestoreInstanceState, because that
		// callback runs after onCreate and the photo has to be chosen now.
		if (savedInstanceState != null) {
			mRequestUri = savedInstanceState.getParcelable("request_url");
		}

		// A pending local photo takes priority over the server URL, so an unsaved new photo stays
		// visible after rotation.
		if (mRequestUri != null) {
			Picasso picasso = Picasso.with(this);
			picasso.setIndicatorsEnabled(App.DEBUG);
			picasso.load(mRequestUri)
					.resizeDimen(R.dimen.return_view_icon_size,
							R.dimen.return_view_icon_size).centerInside()
					.into(view);
		} else if (!TextUtils.isEmpty(url)) {
			Picasso picasso = Picasso.with(this);
			picasso.setIndicatorsEnabled(App.DEBUG);
			// The stored photo URL goes through App.decodeUrl before Picasso loads it.
			picasso.load(App.decodeUrl(url))
					.resizeDimen(R.dimen.return_view_icon_size,
							R.dimen.return_view_icon_size).centerInside()
					.into(view);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("request_url", mRequestUri);

		// Pending edits are saved as a JSON string so they survive recreation along with the
		// edited text in the views.
		outState.putString("mdy_info", new JSONObject(mNeedMdyInfo).toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate. It merges the saved edits back into the map, with every value read
		// back as a string.
		String val = savedInstanceState.getString("mdy_info");

		if (!TextUtils.isEmpty(val)) {
			try {
				JSONObject json = new JSONObject(val);
				String key;
				Iterator<?> itr = json.keys();
				while (itr.hasNext()) {
					key = itr.next().toString();
					val = json.getString(key);
					mNeedMdyInfo.put(key, val);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rows of the person table for users linked to this baby. When the list is reloaded, the old
	 * cursor is closed before it is replaced, and the last one is closed in onDestroy.
	 */
	private Cursor mParentsCursor ;
	private AsyncTask<Object, Object, Object> mQueryBabyParentsTask;

	/**
	 * For mBabyIndex 5, the query becomes "select * from person where my_index in (select u_index
	 * from BabyUserRelation where b_index=5)". The list is drawn first from this local result,
	 * then redrawn if the server returns new rows.
	 */
	protected void initParents() {
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		String sql = String.format(
			"select * from %s where %s in (select %s from %s where %s=%d)",
			"person",
			"my_index",
			"u_index",
			"BabyUserRelation",
			"b_index",
			mBabyIndex);
		
		if( App.DEBUG )
		{
			Log.i(MdyBabyInfoActivity.class.getSimpleName(), sql);
		}
		
		// initParents runs again whenever the family editor returns OK, so the previous cursor is
		// closed before it is replaced.
		if( mParentsCursor != null )
		{
			mParentsCursor.close();
		}
		mParentsCursor = db.rawQuery(sql, null);
		
		// In the background: fetch this baby's users from the server and insert them into the
		// person table. Only when the insert reports a positive count is the same query run again
		// and the new cursor returned. Otherwise the result is null and the list drawn from local
		// data stays as it is.
		mQueryBabyParentsTask = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				try {
					JSONObject[] out = new JSONObject[1];
					int ret = WebHelper.queryUser(MdyBabyInfoActivity.this, out,
							-1, mBabyIndex, -1);
					if (ret == 0) {
						ret = BabyOnlineSQLiteOpenHelper.insert(
								MdyBabyInfoActivity.this, Person.class,
								out[0].getJSONArray("user"));
						if (ret > 0) {
							SQLiteDatabase db = BabyOnlineSQLiteOpenHelper
									.getDB();
							String sql = String.format(
									"select * from %s where %s in (select %s from %s where %s=%d)",
									"person", "my_index",
									"u_index",
									"BabyUserRelation",
									"b_index",
									mBabyIndex);
							return db.rawQuery(sql, null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// A null result, from a failed request, a JSON error or no inserted rows, leaves
				// the current cursor and list untouched.
				if( result instanceof Cursor )
				{
					if( mParentsCursor != null )
					{
						mParentsCursor.close();
					}
					mParentsCursor = (Cursor)result;
					initParentsLocal();
				}
				if( "master".equals("user") && (mParentsCursor == null||mParentsCursor.getCount() == 0) &&
						TheApp.shouldActiveAddBabyFamily(MdyBabyInfoActivity.this)	)
				{
					// Makes the system call onCreateOptionsMenu again with the current family
					// count.
					invalidateOptionsMenu();
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// Draws the local rows right away, without waiting for the network task.
		initParentsLocal();
	}

	/**
	 * Clears the container and inflates one row per cursor row in cursor order, then returns the
	 * row count. The cursor must be non-null.
	 */
	private int initParentsLocal() {		
		ViewGroup baby_info_profile_parents_container = (ViewGroup)findViewById(R.id.baby_info_profile_parents_container);
		baby_info_profile_parents_container.removeAllViews();
		
		for( mParentsCursor.moveToFirst() ; !mParentsCursor.isAfterLast(); mParentsCursor.moveToNext() )
		{		
			ViewGroup parent_info_item = (ViewGroup)getLayoutInflater().inflate(R.layout.baby_profile_parent_info_item, baby_info_profile_parents_container,false);
			TextView title = (TextView)parent_info_item.findViewById(android.R.id.text1);
			TextView content = (TextView)parent_info_item.findViewById(android.R.id.text2);
			ImageView text_icon = (ImageView)parent_info_item.findViewById(android.R.id.icon);
			
			// Leaves this button with no listener, so a tap on it does not reach a handler.
			parent_info_item.findViewById(R.id.mdy_baby_info_profile_first_btn).setOnClickListener(null);
			
			title.setText(mParentsCursor.getString(mParentsCursor.getColumnIndex("relation")));
			int user_index = mParentsCursor.getInt(mParentsCursor.getColumnIndex("my_index"));
			if( user_index == mUserIndex )
			{
				// Marks the row belonging to the signed-in user.
				title.append("(我)");
			}
			content.setText(mParentsCursor.getString(mParentsCursor.getColumnIndex("name")));
			
			String url = mParentsCursor.getString(mParentsCursor.getColumnIndex("photourl"));
			
			int resize = getResources().getDimensionPixelSize(R.dimen.topic_discuss_item_headicon_size);
			if (!TextUtils.isEmpty(url)) {
				Picasso picasso = Picasso.with(this);
				picasso.setIndicatorsEnabled(App.DEBUG);
				picasso.load(App.decodeUrl(url)).resize(resize, resize).into(text_icon);
			}
			
			baby_info_profile_parents_container.addView(parent_info_item);
			
			parent_info_item.setTag(mParentsCursor.getPosition());
			
			parent_info_item.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// The row's child index equals its cursor position, because the container was
					// cleared and rows were added in cursor order. Moving the shared cursor here
					// is harmless because the drawing loop has already finished.
					ViewGroup p = (ViewGroup)v.getParent();
					int i = p.indexOfChild(v);					
					mParentsCursor.moveToPosition(i);
					int user_index = mParentsCursor.getInt(mParentsCursor.getColumnIndex("my_index"));
					
					// Passing extra_user_index opens the family editor on this existing member.
					// The menu's add action leaves it out.
					Intent intent = new Intent(MdyBabyInfoActivity.this, AddOrMdyFamilyInfoActivity.class) ;
					intent.putExtra("extra_user_index", user_index);
					intent.putExtra("extra-baby-idx", mBabyIndex);
					intent.putExtra("extra-baby-name", ((TextView)findViewById(R.id.mdy_baby_info_head_name)).getText());
					startActivityForResult(intent, REQUEST_MDY_FAMILY);
					MdyBabyInfoActivity.this.overridePendingTransition(com.giljulio.imagepicker.R.anim.abc_grow_fade_in_from_bottom,com.giljulio.imagepicker.R.anim.abc_shrink_fade_out_from_bottom);

				}
			});	
		}
		
		return mParentsCursor.getCount();
	}

	/**
	 * Counts this baby's rows in the prize table. moveToFirst fails only when there are none,
	 * which selects the not-yet-awarded message.
	 */
	protected void initSummary() {
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		Cursor cursor = db.query("prize", new String[] { "_id" },
				"baby_index=?", new String[] { String
						.valueOf(mBabyIndex) }, null, null, null);
		TextView summary = (TextView) findViewById(android.R.id.summary);
		if (cursor.moveToFirst()) {
			summary.setText(String.format("得到%d朵小红花", cursor.getCount()));
		} else {
			summary.setText("尚未获得小红花");
		}
		cursor.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if( "master".equals("user") )
		{
			getMenuInflater().inflate(R.menu.menu_add, menu );
			// The add icon is highlighted, and a one-time prompt appears, while the app flag is
			// set and fewer than two family rows are known. Confirming the prompt clears the flag
			// so the prompt does not return.
			if( TheApp.shouldActiveAddBabyFamily(MdyBabyInfoActivity.this)	&& (mParentsCursor ==null || mParentsCursor.getCount() < 2))
			{
				menu.findItem(R.id.action_add).setIcon(R.drawable.ic_action_new_holo_light_active);
				new AlertDialog.Builder(this).setTitle("添加家人")
						.setMessage("您尚未添加宝贝的其它家人，当您添加后，被添加的家人也可以注册了。\n使用右上角的\"+\"按钮添加家人")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TheApp.setShouldActiveAddBabyFamily(MdyBabyInfoActivity.this, false);
								MobclickAgent.onEvent(MdyBabyInfoActivity.this, "OK_ADD_FAMITY");
							}
						}).show();
			}
		}
		
		
		return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.action_add) {
			Intent i = new Intent(this, AddOrMdyFamilyInfoActivity.class);
			i.putExtra("extra-baby-idx", mBabyIndex);
			i.putExtra("extra-baby-name", mNameTextView.getText());
			startActivityForResult(i, REQUEST_MDY_FAMILY);
			
			TheApp.setShouldActiveAddBabyFamily(this, false);
			invalidateOptionsMenu();
			
			MobclickAgent.onEvent(this, "MENU_ADD_FAMITY");
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void onViewAllFlower(View v) {
		Intent i = new Intent(this, PrizeActivity.class);
		// PrizeActivity reads the baby under "extra-baby-index", not the "extra-baby-idx" key used
		// elsewhere.
		i.putExtra("extra-baby-index", mBabyIndex);
		startActivity(i);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case android.R.id.icon:
			if (!"master".equals("master")) {
				CharSequence[] items = new CharSequence[] {
						getResources().getString(com.melraro.android.mymodule.app2.R.string.take_picture),
						getResources().getString(R.string.pick_picture) };
				new AlertDialog.Builder(this).setItems(items,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {
									takePicture();
								} else {
									pickPicture();
								}
							}
						}).show();
			}
			break;
		case android.R.id.button2:
			// A pending photo alone is enough to make the map non-empty, so the save request is
			// sent.
			if (mRequestUri != null) {
				mNeedMdyInfo.put("phototype", "jpg");
			}
			
			if( mNeedMdyInfo.isEmpty() )
			{
				finish();
				break;
			}
			
			// Save task. A progress dialog that cannot be cancelled blocks the screen until the
			// server answers.
			AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
				ProgressDialog mProgressDlg = null;

				@Override
				protected void onPreExecute() {
					mProgressDlg = ProgressDialog.show(MdyBabyInfoActivity.this,
							getString(com.melraro.android.mymodule.app2.R.string.app_name),
							"请稍等...", true, false);
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					mProgressDlg.dismiss();
					// On success, the values now shown in the fields and the new photo URI are
					// returned to the caller. Any other code is shown translated through
					// DisplayFilter.
					if( result == 0 )
					{
						Toast.makeText(MdyBabyInfoActivity.this, "修改宝贝信息成功", Toast.LENGTH_SHORT).show();
						Intent i = new Intent();
						i.putExtra(EXTRA_ICON_PATH, mRequestUri);
						i.putExtra(EXTRA_BIRTH, ((TextView) findViewById(R.id.mdy_baby_info_profile_third_content)).getText().toString());
						i.putExtra(EXTRA_SEX, ((TextView) findViewById(R.id.mdy_baby_info_profile_second_content)).getText().toString());
						i.putExtra(EXTRA_HOBBY, ((TextView) findViewById(R.id.mdy_baby_info_profile_fourth_content)).getText().toString());
						setResult(Activity.RESULT_OK, i);
						finish();
					}
					else
					{
						Toast.makeText(MdyBabyInfoActivity.this, DisplayFilter.translate(MdyBabyInfoActivity.this, "%s", result), Toast.LENGTH_LONG).show();
					}
				}
				
				@Override
				protected Integer doInBackground(Void... params) {
					int ret;
					try {
						// The photo file is base64-encoded and sent as "photo". If it cannot be
						// read, the error is logged and the other fields are still sent.
						if (mRequestUri != null) {
							FileInputStream fis = null;
							try {
								fis = new FileInputStream(mRequestUri.getPath());
								String img_data;
								try {
									img_data = App.base64Stream(fis);
								} finally {
									fis.close();
								}
							
								mNeedMdyInfo.put("photo", img_data);
								mNeedMdyInfo.put("phototype", "jpg");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Flattens the map into alternating key and value, with two extra slots
						// for baby_index. For example, {name, sex} gives six slots: name, its
						// value, sex, its value, "baby_index", mBabyIndex.
						Object[] pairs = new Object[mNeedMdyInfo.size() * 2
								+ 2];
						int i = 0;
						Set<Entry<String, Object>> entries = mNeedMdyInfo
								.entrySet();
						for (Entry<String, Object> entry : entries) {
							pairs[i++] = entry.getKey();
							pairs[i++] = entry.getValue();
						}

						pairs[i++] = "baby_index";
						pairs[i++] = mBabyIndex;

						// A return of 0 means the server accepted the change; only then is the
						// local cache updated.
						ret = WebHelper.setCommonInfo(getApplicationContext(),
										"modify_baby_info", pairs);
						
						if( ret == 0 )
						{
							JSONArray key_val;
							JSONObject[] out = new JSONObject[1];
							// Local cache refresh after a successful save. One path stores baby
							// info in shared preferences. The other updates the baby table: with a
							// new photo it refetches the whole row from the server, otherwise it
							// copies the sent values into the row directly.
							if( "user".equals("master") )
							{
								if( mRequestUri != null )
								{
									int query = WebHelper.get_baby_info(MdyBabyInfoActivity.this.getApplicationContext(), out);
									if( query == 0 )
									{
										PreferenceManager.getDefaultSharedPreferences(MdyBabyInfoActivity.this)
		                        				.edit().putString("key_baby_info", out[0].toString()).commit();
									}
								}
								else
								{
									App.refreshCachedBabyInfo(MdyBabyInfoActivity.this, mNeedMdyInfo, mBabyIndex);
								}
							}
							else if( mRequestUri != null )
							{
								int query = WebHelper.getCommonInfo(MdyBabyInfoActivity.this.getApplicationContext(), out, "get_data_by_index", 
										"index", mBabyIndex, 
										"type", "baby"
										);
								if( query == 0 )
								{
									key_val = out[0].getJSONArray("data");
									if( key_val.length() > 0 )
									{
										JSONObject data = key_val.getJSONObject(0);
										ContentValues cv = new ContentValues();
										BabyOnlineSQLiteOpenHelper.json2contentValue(data, cv);
										BabyOnlineSQLiteOpenHelper.fixCols(cv, Baby.class);
										SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
										// The baby row is matched by my_index; an update that
										// touches other than exactly one row is only logged.
										int updated = db.update("baby", cv, "my_index=?", new String[]{ String.valueOf(mBabyIndex) });
										if( updated != 1 )
										{
											Log.w(TAG, String.format("update baby result : %d", updated));
										}
									}
								}
							}
							else
							{
								ContentValues cv = new ContentValues();
								Set<Entry<String, Object>> entrySet = mNeedMdyInfo.entrySet();
								for( Entry<String, Object> entry : entrySet )
								{
									// Every value is stored as its string form.
									cv.put(entry.getKey(), String.valueOf(entry.getValue()));
								}
								BabyOnlineSQLiteOpenHelper.fixCols(cv, Baby.class);
								SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
								int updated = db.update("baby", cv, "my_index=?", new String[]{ String.valueOf(mBabyIndex) });
								if( updated != 1 )
								{
									Log.w(TAG, String.format("update baby result : %d", updated));
								}
							}
							
							// Cleared after success so a second save does not resend the same
							// fields.
							mNeedMdyInfo.clear();
						}
						
					} catch (JSONException e) {
						// A JSON parse failure is reported like a server error, with code -1.
						ret = -1;
						e.printStackTrace();
					}
					
					return ret;
				}

			};
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			break;
		case R.id.mdy_baby_info_head_attendence:
		{
			Intent i = new Intent(this, BabySafeActivity.class);
			i.putExtra("extra-baby-idx", mBabyIndex);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
			break ;
		case R.id.mdy_baby_info_profile_first_btn:
			onMdyName(v);
			break;
		case R.id.mdy_baby_info_profile_second_btn:
			onMdySex(v);
			break;
		case R.id.mdy_baby_info_profile_third_btn:
			// The value TextView is the second child of the button's parent row; the same layout
			// is assumed for the sex, hobby and name rows.
			ViewGroup parent = (ViewGroup) v.getParent();
			final TextView birth = (TextView) parent.getChildAt(1);
			String sBirth = birth.getText().toString();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			// An empty or unparsable date leaves the picker starting at today.
			try {
				date = sdf.parse(sBirth);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			DatePickerDialog dlg = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, 
								int year,int monthOfYear, int dayOfMonth) {
							// DatePicker months start at 0, so month index 2 is written as "03".
							// The resulting yyyy-MM-dd text is both displayed and sent.
							String  birthDay = String.format("%04d-%02d-%02d", 
									year,
									monthOfYear + 1,
									dayOfMonth);
							// Records a change only when the chosen date differs from the one
							// displayed.
							if (!birth.getText().toString()
									.equals(birthDay)) {
								birth.setText(birthDay);
								mNeedMdyInfo.put("birthdate", birthDay);
							}
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.show();
			break;
		case R.id.mdy_baby_info_profile_fourth_btn:
			// Hobby editor. Unlike the name editor, it accepts an empty value.
			final EditText edit = new EditText(this);
			parent = (ViewGroup) v.getParent();
			final TextView hobby = (TextView) parent.getChildAt(1);
			edit.setText(hobby.getText().toString());
			edit.setPadding(
					getResources().getDimensionPixelSize(
							R.dimen.register_editer_padding),
					getResources().getDimensionPixelSize(
							R.dimen.register_editer_padding),
					getResources().getDimensionPixelSize(
							R.dimen.register_editer_padding),
					getResources().getDimensionPixelSize(
							R.dimen.register_editer_padding));
			edit.requestFocus();
			Dialog d = new AlertDialog.Builder(this)
					.setTitle("请输入爱好").setView(edit)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String h = edit.getText().toString();
							if (!h.equals(hobby.getText().toString())) {
								hobby.setText(h);
								mNeedMdyInfo.put("hobby", h);
							}
						}

						
					}).create();
					
					// Opens the soft keyboard once the dialog is visible, because the EditText
					// cannot get input focus before then.
					d.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override	
							public void onShow(DialogInterface dialog) {
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.showSoftInput(edit,
											InputMethodManager.SHOW_IMPLICIT);
							}
					});
					d.show();
					
			break;
		}
	}

	/**
	 * Name editor. An empty name or an unchanged name is ignored, so neither ever reaches the save
	 * request.
	 */
	public void onMdyName(View v) {
		final TextView contact = (TextView) ((ViewGroup) v.getParent())
				.getChildAt(1);
		final EditText edit = new EditText(this);
		edit.setText(contact.getText().toString());
		edit.setPadding(
				getResources().getDimensionPixelSize(
						R.dimen.register_editer_padding),
				getResources().getDimensionPixelSize(
						R.dimen.register_editer_padding),
				getResources().getDimensionPixelSize(
						R.dimen.register_editer_padding),
				getResources().getDimensionPixelSize(
						R.dimen.register_editer_padding));
		edit.requestFocus();
		final Dialog d = new AlertDialog.Builder(this)
				.setTitle("请输入姓名").setView(edit)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = edit.getText().toString();
						if (!TextUtils.isEmpty(text)
								&& !contact.getText().toString().equals(text)) {
							contact.setText(text);
							mNeedMdyInfo.put("name", text);
						}
					}
				}).create();
				
				d.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override	
						public void onShow(DialogInterface dialog) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(edit,
										InputMethodManager.SHOW_IMPLICIT);
						}
				});
				d.show();
		
	}

	/**
	 * Position 0 stores the first label and any other position the second. The label itself is the
	 * value sent to the server.
	 */
	public void onMdySex(View v) {
		ViewGroup vg = (ViewGroup) v.getParent();
		final TextView sex = ((TextView) vg.getChildAt(1));
		new AlertDialog.Builder(this)
				.setTitle("请选择性别")
				.setItems(new CharSequence[] { "男", "女" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int pos) {
								String text = null;
								if (pos == 0) {
									text = "男";
								} else {
									text = "女";
								}

								if (!sex.getText().toString().equals(text)) {
									sex.setText(text);
									mNeedMdyInfo.put("sex", text);
								}
							}
						}).show();
	}

	/**
	 * Starts the image picker in single-selection mode. Its result comes back under
	 * REQUEST_PICK_PICTURE.
	 */
	protected void pickPicture() {
		try {
			Intent intent = new Intent(this,ImagePickerActivity.class);
			intent.putExtra("select_multiple_imgs", false) ;
			startActivityForResult(intent, REQUEST_PICK_PICTURE);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "选取照片失败。", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Prepares an output file for the camera: first a timestamped file under App.sRoot/Preview,
	 * then head_icon.jpg in external storage. If neither can be created, mRequestUri stays null
	 * and the camera returns only a bitmap.
	 */
	protected void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			String state = Environment.getExternalStorageState();
			// Reset first so that a URI from an earlier photo is never passed as the new output.
			mRequestUri = null;
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File path = new File(App.sRoot + "/Preview");
				path.mkdirs();
				File f = new File(path, System.currentTimeMillis() + ".jpg");
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (!f.exists()) {
					f = new File(Environment.getExternalStorageDirectory()
							+ "/head_icon.jpg");
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (f.exists()) {
					mRequestUri = Uri.fromFile(f);
				}
			}

			if (mRequestUri != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mRequestUri);
			}
			startActivityForResult(intent, REQUEST_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			Log.d(EXTRA_ICON_PATH, "cannot take picture", e);
			Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Picker and camera results both lead to the cropper. The crop result sets the final photo. A
	 * successful family edit reloads the family list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_PICK_PICTURE) {
			if (data != null) {
				if( resultCode == Activity.RESULT_OK )
				{
					try {						
						// The picker returns the chosen image under EXTRA_IMAGE_URL; its path is
						// turned into a file URI for the cropper.
						Uri imageUri = data.getParcelableExtra("EXTRA_IMAGE_URL");
						if( imageUri != null )
						{
							String path = imageUri.getPath();
							if( path != null )
							{
								mRequestUri = Uri.fromFile(new File(path));
								startCropImage(this, mRequestUri, REQUEST_CROP_PICTURE);
							}
						}
					} catch (Exception e) {
						Log.e(EXTRA_ICON_PATH, "Error while creating temp file", e);
					}
				}
			}

		} else if (requestCode == REQUEST_TAKE_PICTURE) {
			if( resultCode == Activity.RESULT_OK ) {
				if (mRequestUri == null) {
					// 未指定输出文件时，相机通过 data 返回照片的 Bitmap。
					Bitmap thumbnail = (Bitmap) data.getExtras().get("data");

					FileOutputStream fos = null;
					try {
						// The returned bitmap is saved as JPEG to head_icon.jpg in internal
						// storage, and that file becomes the crop input.
						File f = new File(getFilesDir(), "head_icon.jpg");

						fos = new FileOutputStream(f);
						thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						mRequestUri = Uri.fromFile(f);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Runs for both camera paths: the file the camera wrote, or the saved bitmap.
				startCropImage(this, mRequestUri, REQUEST_CROP_PICTURE);
			}
		} else if (requestCode == REQUEST_CROP_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				onResultCropImage(data);
			}
		}
		else if( requestCode == REQUEST_MDY_FAMILY )
		{
			if( resultCode == RESULT_OK)
			{
				initParents();
			}
		}
	}

	/**
	 * The cropped file replaces mRequestUri, so the save uploads the cropped image rather than the
	 * original.
	 */
	public void onResultCropImage(Intent data) {
		mRequestUri = data.getParcelableExtra("output_path");
		if (mRequestUri == null) {
			Toast.makeText(this, "裁剪照片失败。", Toast.LENGTH_SHORT).show();
		} else {
			ImageView baby_icon = (ImageView) findViewById(android.R.id.icon);
			Picasso.with(this).load(mRequestUri).into(baby_icon);
		}
	}

	/**
	 * Crops to a square (aspect 1:1) and writes the result to an app-private file named by the
	 * current time in milliseconds. That file's URI comes back as "output_path".
	 */
	private static void startCropImage(Activity activity, Uri imagePath,
			int requestCode) {
		Intent intent = new Intent(activity, CropImage.class);
		intent.putExtra("image-path", imagePath.getPath());
		intent.putExtra("output_path",
				Uri.fromFile(activity.getFileStreamPath(String
						.valueOf(System.currentTimeMillis()))));
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void finish() {
		super.finish();
		// Uses the same transition animation as when a family editor is opened.
		overridePendingTransition(com.giljulio.imagepicker.R.anim.abc_grow_fade_in_from_bottom,com.giljulio.imagepicker.R.anim.abc_shrink_fade_out_from_bottom);
	}

	@Override
	protected void onDestroy() {

		if (mQueryBabyParentsTask != null) {
			// Cancelling stops onPostExecute from running, so the task cannot replace or redraw
			// mParentsCursor after this point.
			mQueryBabyParentsTask.cancel(true);
		}

		if (mParentsCursor != null) {
			mParentsCursor.close();
		}
		
		super.onDestroy();
	}
}
