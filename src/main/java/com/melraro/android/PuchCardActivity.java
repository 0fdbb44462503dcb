/*
 * Records a baby's arrival or departure. The screen preselects enter or leave by the time of day
 * and lists the people linked to the baby as radio buttons. onCheckedChanged tracks the chosen
 * person in mPuchUserIdx, and onPuchCard sends that index to the server and later stores it in the
 * local attendence row. On a server result of 0 the returned index is saved locally and the screen
 * closes; any other result only shows a failure toast.
 */
package com.melraro.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.data.Attendence;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PuchCardActivity extends Activity
		implements
			CompoundButton.OnCheckedChangeListener {

	/**
	 * mPuchUserIdx stays 0 until a person button is checked.
	 */
	private int mBabyIdx, mUsrIdx, mPuchUserIdx;

	private Cursor mParentsCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puch_card);

		// A value of 0 is treated as missing, and either missing index closes the screen before
		// any view setup.
		mBabyIdx = getIntent().getIntExtra("extra-baby-idx", 0);
		mUsrIdx = getIntent().getIntExtra("extra_user_index", 0);

		if (mBabyIdx == 0 || mUsrIdx == 0) {
			finish();
			return;
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);

		//上午入园
		boolean enter = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;

		// Hours 0 to 11 preselect enter and hours 12 to 23 preselect leave, so 11:59 gives enter
		// and 12:00 gives leave.
		RadioButton button = (RadioButton) findViewById(R.id.puch_card_enter);
		button.setChecked(enter);
		button = (RadioButton) findViewById(R.id.puch_card_leave);
		button.setChecked(!enter);

		initParents();
	}

	private void initParents() {

		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

		// Selects the person rows whose my_index appears as u_index in BabyUserRelation for this
		// baby.
		String sql = String
				.format("select * from %s where %s in (select %s from %s where %s=%d)",
						"person", "my_index", "u_index",
						"BabyUserRelation", "b_index", mBabyIdx);

		if (App.DEBUG) {
			Log.i(PuchCardActivity.class.getSimpleName(), sql);
		}

		// Closing the earlier cursor lets this method run again without leaving the old query
		// open.
		if (mParentsCursor != null) {
			mParentsCursor.close();
		}

		mParentsCursor = db.rawQuery(sql, null);

		ViewGroup group = (ViewGroup) findViewById(R.id.puch_card_parent_container);
		group.removeAllViews();

		boolean currentUserIsParent = false;
		mParentsCursor.moveToFirst();
		while (!mParentsCursor.isAfterLast()) {
			RadioButton button = new RadioButton(this);
			button.setMinHeight(Math.round(40 * getResources()
					.getDisplayMetrics().density));
			button.setGravity(android.view.Gravity.CENTER_VERTICAL);
			button.setTextColor(getResources().getColorStateList(
					R.color.puch_card_item_text_color));
			button.setText(mParentsCursor.getString(mParentsCursor
					.getColumnIndex("relation")));

			// The person's index becomes the button's view id, and onCheckedChanged copies that id
			// into mPuchUserIdx.
			int index = mParentsCursor.getInt(mParentsCursor
					.getColumnIndex("my_index"));
			button.setId(index);

			// The listener is attached before setChecked, so checking the current user's button
			// already sets mPuchUserIdx.
			button.setOnCheckedChangeListener(this);

			if (index == mUsrIdx) {
				button.setChecked(true);
				currentUserIsParent = true;
			} else {
				button.setChecked(false);
			}

			group.addView(button, new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.MATCH_PARENT,
					RadioGroup.LayoutParams.WRAP_CONTENT));

			mParentsCursor.moveToNext();
		}

		// If the current user is not among the listed people, the first listed person is checked
		// instead. With no rows, nothing is checked and mPuchUserIdx stays 0.
		if (!currentUserIsParent) {
			App.log(String.format(
					"puch card no parent checked!usr id is :%d,URL:%s", mUsrIdx, WebHelper.sURL));

			if (group.getChildCount() > 0) {
				RadioButton button = (RadioButton) group.getChildAt(0);
				button.setChecked(true);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home :
				result = true;
				finish();
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void onPuchCard(View view) {
		final ProgressDialog dialog = ProgressDialog.show(this, null, "请稍候");
		RadioButton enter = (RadioButton) findViewById(R.id.puch_card_enter);
		// The direct field is 0 for enter and 1 for leave.
		final int direction = enter.isChecked() ? 0 : 1;

		new AsyncTask<Void, Integer, Integer>() {

			JSONObject[] mContent = new JSONObject[1];

			@Override
			protected Integer doInBackground(Void... arg0) {
				// The result stays -1 when the request throws, and onPostExecute reports that as
				// failure.
				int result = -1;
				try {
					result = WebHelper.getCommonInfo(getApplicationContext(),
							mContent, "add_baby_attendance", "babyindex",
							mBabyIdx, "type", 0, "direct", direction,
							"attendance_user_index", mPuchUserIdx);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return result;
			}
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				dialog.dismiss();

				if (result == 0) {
					try {
						// The server's returned index becomes the attendence row key. If it is
						// absent, the JSONException skips the insert and setResult, but the
						// success toast and finish still run.
						int index = mContent[0].getInt("index");

						ContentValues cv = new ContentValues();
						cv.put(Attendence.INDEX, index);
						cv.put("direct", direction);
						cv.put("punchedtime", new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date()));
						cv.put("attendance_user_index", mPuchUserIdx);
						cv.put("baby_index", mBabyIdx);

						BabyOnlineSQLiteOpenHelper.fixCols(cv, Attendence.class);

						BabyOnlineSQLiteOpenHelper.getDB().insert("attendence",
								null, cv);
						setResult(RESULT_OK);
					} catch (JSONException e) {
						e.printStackTrace();
						App.logException(e);
					}

					Toast.makeText(PuchCardActivity.this, "打卡成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(PuchCardActivity.this, "打卡未成功",
							Toast.LENGTH_SHORT).show();
				}

			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void finish() {
		super.finish();
		// Plays the closing animation each time the screen finishes, including after the Up button
		// and after a successful punch.
		overridePendingTransition(com.giljulio.imagepicker.R.anim.abc_grow_fade_in_from_bottom,
				com.giljulio.imagepicker.R.anim.abc_shrink_fade_out_from_bottom);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only check events are used, so the uncheck of the previously chosen button does not
		// change mPuchUserIdx.
		if (isChecked) {
			mPuchUserIdx = buttonView.getId();
		}
	}
}
