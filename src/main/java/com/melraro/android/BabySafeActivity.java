/*
 * Shows a baby's family members and recent daily attendance on one screen. onCreate reads the baby
 * and user indices from the intent. It builds a flipper of family photos tied to a group of
 * relation radio buttons, and draws the attendance days from the local SQLite database. A
 * background task then fetches records through queryAndSaveAttendance and redraws the days when
 * any rows were stored. onCheckedChanged keeps each flipper in step with its radio group, and the
 * family cursor stays open for the photo click handlers until the family is reloaded or the
 * activity is destroyed.
 */
package com.melraro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.squareup.picasso.Picasso;
import com.melraro.android.babyonline.AddOrMdyFamilyInfoActivity;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.data.Attendence;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Leave;
import com.melraro.log.Log;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabySafeActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * One request code serves both adding and editing a family member, so onActivityResult reloads
	 * the family after either one succeeds.
	 */
	private static final int REQUEST_ADD_OR_MDY_FAMILY = 0x1111;
	RadioGroup mAttendanceIndicator;
	RadioGroup mParentsIndicator;

	/**
	 * A baby index of 0 counts as missing, and onCreate then closes the screen without building
	 * any views.
	 */
	private int mBabyIdx;
	private int mUserIdx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_baby_safe);
		mBabyIdx = getIntent().getIntExtra("extra-baby-idx", 0);
		mUserIdx = getIntent().getIntExtra("extra_user_index", 0);
		// The finish override also applies to this early exit, so the slide-out transition plays
		// even though no view was set up.
		if (mBabyIdx == 0) {
			finish();
		} else {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			mAttendanceIndicator = (RadioGroup) findViewById(R.id.baby_safe_attendance_indicator);
			mParentsIndicator = (RadioGroup) findViewById(R.id.baby_safe_parents_indicator);

			ViewAnimator parentFlipper = (ViewAnimator) findViewById(R.id.baby_safe_family_profile_container);
			parentFlipper.setInAnimation(this, com.giljulio.imagepicker.R.anim.abc_fade_in);
			parentFlipper.setOutAnimation(this, com.giljulio.imagepicker.R.anim.abc_fade_out);

			ViewAnimator attendanceflipper = (ViewAnimator) findViewById(R.id.baby_safe_attendance_container);
			attendanceflipper.setInAnimation(this, com.giljulio.imagepicker.R.anim.abc_fade_in);
			attendanceflipper.setOutAnimation(this, com.giljulio.imagepicker.R.anim.abc_fade_out);

			View addParent = findViewById(R.id.baby_safe_add_parent);
			addParent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(BabySafeActivity.this, AddOrMdyFamilyInfoActivity.class);
					i.putExtra("extra-baby-idx", mBabyIdx);
					startActivityForResult(i, REQUEST_ADD_OR_MDY_FAMILY);
					overridePendingTransition(com.giljulio.imagepicker.R.anim.abc_grow_fade_in_from_bottom,
							com.giljulio.imagepicker.R.anim.abc_shrink_fade_out_from_bottom);
				}
			});

			// adding family members is hidden in this build
			if (!"master".equals("user")) {
				addParent.setVisibility(View.GONE);
			}

			// The first drawing uses only rows already in the database; the task below refreshes
			// it after the network call.
			initFamilyWithBabyInfo();
			initAttendance();
			new AsyncTask<String, Cursor, Integer>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showProgress(true);
				}

				@Override
				protected Integer doInBackground(String... params) {
					return queryAndSaveAttendance(BabySafeActivity.this, mBabyIdx);
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					showProgress(false);
				}

				@Override
				protected void onPostExecute(Integer result) {
					// Redrawing happens only when the inserts report a positive total, so a failed
					// or empty fetch leaves the local view as it is.
					if (result > 0) {
						initAttendance();
					}
					showProgress(false);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public static int queryAndSaveAttendance(Context context, int baby_index) {
		// Asks for the newest records, with an empty end time and a count of 10.
		return queryAndSaveAttendance(context, baby_index, false, 10);
	}

	/**
	 * Returns the summed insert results of attendance and leave rows. Returns 0 when the request
	 * fails or the reply lacks either array. With queryOld, end_time becomes the earliest stored
	 * punch time of the baby, or its earliest leave start if no punch is stored. Otherwise it is empty.
	 */
	public static int queryAndSaveAttendance(Context context, int baby_index, boolean queryOld, int count) {
		// One-element array used as an out-parameter: getCommonInfo fills content[0] with the
		// parsed reply.
		JSONObject[] content = new JSONObject[1];

		try {
			String end_time = "";
			if (queryOld) {
				// older records end at the earliest locally stored time of this baby
				SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
				String[] baby = new String[] { String.valueOf(baby_index) };

				// Sorting by punchedtime ascending makes moveToFirst land on the earliest punch of
				// this baby.
				Cursor c = db.query("attendence", new String[] { "punchedtime" }, "baby_index=?", baby, null, null,
						"punchedtime");
				if (c.moveToFirst()) {
					end_time = c.getString(c.getColumnIndex("punchedtime"));
				}
				c.close();
				if (TextUtils.isEmpty(end_time)) {
					c = db.query("leave", new String[] { "begtime" }, Leave.BABY_INDEX + "=?", baby, null, null, "begtime");
					if (c.moveToFirst()) {
						end_time = c.getString(c.getColumnIndex("begtime"));
					}
					c.close();
				}
			}

			// Only a 0 result from getCommonInfo reads content[0]; any other result falls through
			// to return 0.
			if (0 == WebHelper.getCommonInfo(context, content, "query_baby_attendance", "baby_index", baby_index,
					"from_time", "", "end_time", end_time, "count", count)) {
				JSONArray attendance = content[0].getJSONArray("attendance");
				JSONArray offtimes = content[0].getJSONArray("offtime");
				for (int i = 0; i < attendance.length(); i++) {
					JSONObject att = attendance.getJSONObject(i);
					// Each row is stamped with the baby index before insertion, because
					// initAttendance filters stored rows by that column.
					att.put("baby_index", baby_index);
				}
				for (int i = 0; i < offtimes.length(); i++) {
					JSONObject ofl = offtimes.getJSONObject(i);
					ofl.put(Leave.BABY_INDEX, baby_index);
				}
				int r1 = BabyOnlineSQLiteOpenHelper.insert(context, Attendence.class, attendance);
				int r2 = BabyOnlineSQLiteOpenHelper.insert(context, Leave.class, offtimes);
				return r1 + r2;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * Returns the position of the first checked Checkable child, or -1 when no child is checked.
	 */
	private static int indexOf(RadioGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof Checkable && ((Checkable) child).isChecked()) {
				return i;
			}
		}
		return -1;
	}

	private Cursor mFamilyCursor;

	public void showProgress(boolean show) {
		setProgressBarIndeterminateVisibility(show);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The group is taken from the button's parent, and any group other than mParentsIndicator
		// is treated as the attendance group.
		RadioGroup parent = (RadioGroup) buttonView.getParent();
		// The index comes from the group's current state rather than from buttonView, so the
		// callbacks for both the unchecked and the newly checked button point the flipper at
		// whichever child is checked at that moment.
		int index = indexOf(parent);

		if (buttonView.getParent() == mParentsIndicator) {
			ViewAnimator parentFlipper = (ViewAnimator) findViewById(R.id.baby_safe_family_profile_container);
			parentFlipper.setDisplayedChild(index);
		} else {
			ViewAnimator attendanceflipper = (ViewAnimator) findViewById(R.id.baby_safe_attendance_container);
			attendanceflipper.setDisplayedChild(index);
		}
	}

	/**
	 * Each flipper child holds one day, and the radio button at the same position in
	 * mAttendanceIndicator selects it; the group needs at least as many buttons as the flipper has
	 * children.
	 */
	private void initAttendance() {
		ViewAnimator attendanceflipper = (ViewAnimator) findViewById(R.id.baby_safe_attendance_container);
		int count = attendanceflipper.getChildCount();
		// Walks from the last child to the first. With 3 children, i=3 is today (child 2,
		// checked), i=2 is yesterday (child 1), and i=1 is two days ago (child 0), so today sits
		// on the right.
		for (int i = count; i > 0; i--) {
			RadioButton rb = (RadioButton) mAttendanceIndicator.getChildAt(i - 1);
			if (i == count)
				rb.setChecked(true);
			rb.setOnCheckedChangeListener(this);

			Calendar c = Calendar.getInstance();
			// Moves back count - i days, which is 0 for the last child.
			c.add(Calendar.DAY_OF_YEAR, -(count - i));
			// Dates are compared as text, so a stored "yyyy-MM-dd HH:mm:ss" value sorts after its
			// bare "yyyy-MM-dd" day string and before the next day's.
			String date = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
			// Punch rows are bounded by the start of this day and the start of the next. Leave
			// rows are those that begin before the next day and end on this day or later.
			c.add(Calendar.DAY_OF_YEAR, 1);
			String nextDay = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());

			// punches of that day together with the leaves covering it
			String sql = "SELECT punchedtime AS begtime,'' AS endtime,'' AS reason, direct, attendance_user_index"
					+ " FROM attendence"
					+ " WHERE begtime >= '" + date + "' AND begtime <= '" + nextDay + "'"
					+ "AND baby_index=" + mBabyIdx
					+ " UNION "
					+ "SELECT begtime,endtime, reason, -1 AS direct, -1 AS attendance_user_index"
					+ " FROM leave"
					+ " WHERE begtime < '" + nextDay + "' AND endtime>= '" + date
					+ "' AND " + Leave.BABY_INDEX + "=" + mBabyIdx;
			Log.d("SQL", sql);

			// The outer select sorts the combined punch and leave rows by time, because each half
			// of the UNION has no order of its own.
			Cursor cursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(
					String.format("SELECT * FROM (%s) ORDER BY %s", sql, "begtime"), null);

			ViewGroup attendance = (ViewGroup) attendanceflipper.getChildAt(i - 1);

			initAttendance(this, attendance, cursor);

			cursor.close();
		}
		// Shows today's page to match the radio button checked for i == count.
		attendanceflipper.setDisplayedChild(attendanceflipper.getChildCount() - 1);
	}

	/**
	 * Draws the rows of one day page from a cursor with columns begtime, endtime, reason, direct
	 * and attendance_user_index. The cursor stays owned by the caller, which closes it.
	 */
	public static void initAttendance(Context context, ViewGroup item, Cursor attendance) {
		View emptyview = item.findViewById(android.R.id.empty);

		// moveToFirst returns false only when the cursor has no rows, and then only the empty view
		// shows.
		emptyview.setVisibility(attendance.moveToFirst() ? View.GONE : View.VISIBLE);

		TableLayout attendanceContainer = (TableLayout) item
				.findViewById(R.id.baby_safe_attendance_item_attendance_container);

		// Clears rows from any earlier drawing, because the same page is drawn again after the
		// background refresh.
		attendanceContainer.removeAllViews();

		for (int i = 0; i < attendance.getCount(); i++) {
			attendance.moveToPosition(i);
			int direct = attendance.getInt(attendance.getColumnIndex("direct"));
			// leave rows carry -1 as direct
			boolean isLeave = direct == -1;
			ViewGroup attView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.attendance_item_item,
					attendanceContainer, false);
			attendanceContainer.addView(attView);

			// The inflated row layout must have at least three TextView children, in this order.
			TextView first = (TextView) attView.getChildAt(0);
			TextView second = (TextView) attView.getChildAt(1);
			TextView third = (TextView) attView.getChildAt(2);

			if (isLeave) {
				first.setText(String.format("请假 (%s)", attendance.getString(attendance.getColumnIndex("reason"))));
				String btime = attendance.getString(attendance.getColumnIndex("begtime"));
				String etime = attendance.getString(attendance.getColumnIndex("endtime"));
				// If either time fails to parse, the assignment never happens and the raw stored
				// strings are shown.
				try {
					btime = new SimpleDateFormat("MM月dd日HH点").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.parse(btime));
					etime = new SimpleDateFormat("MM月dd日HH点").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.parse(etime));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				second.setText(String.format("从%s", btime));
				third.setText(String.format("到%s", etime));
			} else {
				// A direct of 0 shows the arrival label; any other value except -1 shows the
				// departure label.
				first.setText(direct == 0 ? "入园" : "离园");
				String time = attendance.getString(attendance.getColumnIndex("begtime"));

				// Shows only the time after the first space, so "yyyy-MM-dd 08:15:00" becomes
				// "08:15:00"; a value with no space is shown whole.
				String[] text = time.split(" ");
				if (text == null || text.length < 2) {
					second.setText(time);
				} else
					second.setText(text[1]);

				int user_idx = attendance.getInt(attendance.getColumnIndex("attendance_user_index"));
				// A user index of 0 means no puncher is recorded, and the third column is cleared
				// instead of queried.
				if (user_idx != 0) {
					SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
					Cursor usr = db.query("person", new String[] { "relation" },
							"my_index=?", new String[] { String.valueOf(user_idx) }, null, null, null, null);

					if (usr.moveToFirst()) {
						third.setText(String.format("打卡人:%s", usr.getString(usr.getColumnIndex("relation"))));
					} else {
						// Clears the text when the puncher is not in the person table, since an
						// inflated row starts with no text from an earlier row.
						third.setText(null);
					}
					usr.close();
				} else {
					third.setText(null);
				}
			}
		}
	}

	private void initFamilyWithBabyInfo() {
		// get family info for baby;
		ViewAnimator parentFlipper = (ViewAnimator) findViewById(R.id.baby_safe_family_profile_container);

		// This method runs again after an add or edit succeeds, so the previous cursor is closed
		// before it is replaced.
		if (mFamilyCursor != null) {
			mFamilyCursor.close();
		}

		// Selects the person rows whose my_index appears as u_index in BabyUserRelation for this
		// baby.
		String sql = String.format("SELECT * FROM %s WHERE %s IN (SELECT %s FROM %s WHERE %s = %d)",
				"person", "my_index",
				"u_index",
				"BabyUserRelation",
				"b_index",
				mBabyIdx);

		mFamilyCursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, null);

		// With no family rows, the empty view is shown and the views built by an earlier call are
		// left in place.
		if (!mFamilyCursor.moveToFirst()) {
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		} else {
			parentFlipper.removeAllViews();
			mParentsIndicator.removeAllViews();
			// Converts 5dp to pixels, rounded to the nearest pixel: a density of 2.0 gives 10.5,
			// which becomes 10.
			int padding = (int) (getResources().getDisplayMetrics().density * 5.0f + 0.5f);
			int myIdx = 0;
			for (int i = 0; i < mFamilyCursor.getCount(); i++) {
				mFamilyCursor.moveToPosition(i);
				ImageView image = new ImageView(this);
				int size = getResources().getDimensionPixelSize(R.dimen.topic_img_height);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						size, size);
				params.topMargin = padding;
				params.gravity = Gravity.CENTER;
				// Photos are added in cursor order, so a photo's position in the flipper equals
				// its cursor row and its radio button's position.
				parentFlipper.addView(image, params);

				String path = mFamilyCursor.getString(mFamilyCursor.getColumnIndex("photourl"));
				if (!TextUtils.isEmpty(path)) {
					Picasso.with(this)
							.load(App.decodeUrl(path))
							.resize(size, size)
							.centerCrop()
							.placeholder(R.drawable.ic_user)
							.into(image);
				} else {
					image.setImageResource(R.drawable.ic_user);
				}

				RadioButton rb = (RadioButton) LayoutInflater.from(this).inflate(R.layout.naked_radiobutton,
						mParentsIndicator, false);
				rb.setText(mFamilyCursor.getString(mFamilyCursor.getColumnIndex("relation")));
				mParentsIndicator.addView(rb, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				rb.setOnCheckedChangeListener(this);
				int index = mFamilyCursor.getInt(mFamilyCursor.getColumnIndex("my_index"));
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ViewGroup parent = (ViewGroup) v.getParent();
						// The click handler maps the photo back to its row through its child
						// position, which is why mFamilyCursor must stay open and unchanged while
						// the photos are shown.
						int index = parent.indexOfChild(v);

						mFamilyCursor.moveToPosition(index);
						Intent i = new Intent(BabySafeActivity.this, AddOrMdyFamilyInfoActivity.class);
						int user_index = mFamilyCursor.getInt(mFamilyCursor.getColumnIndex("my_index"));
						i.putExtra("extra-baby-idx", mBabyIdx);
						i.putExtra("extra_user_index", user_index);
						startActivityForResult(i, REQUEST_ADD_OR_MDY_FAMILY);
					}
				});
				image.setTag(mFamilyCursor.getInt(mFamilyCursor.getColumnIndex("_id")));
				// Compares the row's my_index with the user index from the intent to preselect
				// that member.
				if (index == mUserIdx) {
					myIdx = i;
					rb.setChecked(true);

				} else
					rb.setChecked(false);
			}
			// myIdx stays 0 both when no member matches and when the match is the first row;
			// either way the first button is checked.
			if (myIdx != 0) {
				parentFlipper.setDisplayedChild(myIdx);
			} else {
				if (mFamilyCursor.moveToFirst()) {
					RadioButton rb = (RadioButton) mParentsIndicator.getChildAt(0);
					// The listener is detached for this call so that checking the button does not
					// trigger onCheckedChanged.
					rb.setOnCheckedChangeListener(null);
					rb.setChecked(true);
					rb.setOnCheckedChangeListener(this);
				}
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ADD_OR_MDY_FAMILY && resultCode == RESULT_OK) {
			initFamilyWithBabyInfo();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after every finish call, including the Up button and the early exit in onCreate, so
		// each exit uses the same slide animation.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	public void onDestroy() {
		// Releases the cursor that the photo click handlers depend on.
		if (mFamilyCursor != null)
			mFamilyCursor.close();
		super.onDestroy();
	}

	/**
	 * Opens the full attendance list for the same baby, using the slide transition in the opposite
	 * direction from finish.
	 */
	public void onMoreAttendance(View view) {
		Intent intent = new Intent(this, AttendanceListActivity.class);
		intent.putExtra("extra-baby-idx", mBabyIdx);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
