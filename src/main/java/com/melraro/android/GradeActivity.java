/*
 * Lists the school's classes from the local grade table in a recycler, showing how many teachers
 * and students each class has and opening a detail screen when a row is tapped. The base class
 * drives loading: doLoadLocal returns a cursor and rebuilds the count maps, and doLoadRemote
 * fetches the user's school classes, rewrites the class, baby, person and link tables, then reads
 * them back locally. The done methods put the resulting cursor on the adapter. bindItem reads
 * counts from the maps that queryGradeInfo fills, so those maps must be rebuilt alongside the
 * cursor.
 */
package com.melraro.android;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.data.Baby;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Grade;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GradeActivity extends CursorRecyclerActivity
	implements View.OnClickListener{
	private static final int REQUEST_GRADEDETAL = 1;

	protected String mQueryKeyWords;
	protected BackgroundColorSpan mYellow;
	
	/**
	 * Maps each teacher_index to the class_index of the last grade_teacher row read for it, so a
	 * teacher linked to several classes keeps only one class here.
	 */
	private Map<Integer, Integer> mTeacherCache = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> mBabyCache = new HashMap<Integer, Integer>();
	/**
	 * Rows per class_index in each link table; a class with no rows has no entry, and bindItem
	 * shows 0 for it.
	 */
	private Map<Integer, Integer> mGradeTeacherCountCache = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> mGradeBabyCountCache = new HashMap<Integer, Integer>();

	@Override
	protected Object doLoadLocal() {
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		// A null constraint takes the empty branch of getRawQuerySQL, so every grade row is
		// selected.
		Cursor c = db.rawQuery(getRawQuerySQL(null), null);
		// The maps are rebuilt in the same call so the counts match the cursor that is returned.
		queryGradeInfo();
		
		// An empty result is closed and returned as null, which doneLoadLocal treats as not loaded
		// yet.
		if(!c.moveToFirst()){
			c.close();
			c = null;
		}
		return c;
	}
	
	void queryGradeInfo(){
		// Clearing first makes each load recount from scratch rather than add to the previous
		// totals.
		mTeacherCache.clear();
		mBabyCache.clear();
		mGradeTeacherCountCache.clear();
		mGradeBabyCountCache.clear();
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		Cursor c = null;
		
		c = db.rawQuery(String.format("select * from %s", "grade_teacher"), null);
		for (c.moveToFirst();!c.isAfterLast();c.moveToNext()){
			mTeacherCache.put(c.getInt(c.getColumnIndex("teacher_index")), c.getInt(c.getColumnIndex("class_index")));
			// Example: rows (class 3, teacher 10) and (class 3, teacher 11) give class 3 a count
			// of 1, then 2.
			Integer count = mGradeTeacherCountCache.get(c.getInt(c.getColumnIndex("class_index")));
			if(count == null){
				mGradeTeacherCountCache.put(c.getInt(c.getColumnIndex("class_index")), 1);
			}else{
				mGradeTeacherCountCache.put(c.getInt(c.getColumnIndex("class_index")), count + 1);
			}
		}
		c.close();
		
		c = db.rawQuery(String.format("select * from %s", "grade_baby"), null);
		for (c.moveToFirst();!c.isAfterLast();c.moveToNext()){
			mBabyCache.put(c.getInt(c.getColumnIndex("baby_index")), c.getInt(c.getColumnIndex("class_index")));
			Integer count = mGradeBabyCountCache.get(c.getInt(c.getColumnIndex("class_index")));
			if(count == null){
				mGradeBabyCountCache.put(c.getInt(c.getColumnIndex("class_index")), 1);
			}else{
				mGradeBabyCountCache.put(c.getInt(c.getColumnIndex("class_index")), count + 1);
			}
		}
		c.close();
	}
	
	public static void parseGrade(JSONArray grades){
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		db.beginTransaction();
		// All old links are deleted before refilling, so a class absent from grades is left with
		// no teachers or students.
		db.delete("grade_baby", null, null);
		db.delete("grade_teacher", null, null);
		try{
			for (int i = 0; i < grades.length(); i++) {
				JSONObject grade = grades.getJSONObject(i);
				int class_index = grade.getInt("class_index");
				final JSONArray babies = grade.getJSONArray("baby");
				for (int j = 0; j < babies.length(); j++) {
					ContentValues cv = new ContentValues();
					cv.put("class_index", class_index);
					cv.put("baby_index", babies.getJSONObject(j).getInt("baby_index"));
					db.insert("grade_baby", null, cv);
				}
				final JSONArray teachers = grade.getJSONArray("teacher");
				for (int j = 0; j < teachers.length(); j++) {
					ContentValues cv = new ContentValues();
					cv.put("class_index", class_index);
					cv.put("teacher_index", teachers.getJSONObject(j).getInt("teacher_index"));
					db.insert("grade_teacher", null, cv);
				}
			}
		}catch(Exception e){
			// rows inserted so far are still committed
			return;
		}finally{
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	@Override
	protected void doneLoadLocal(Object value) {
		mCursor = (Cursor) value;
		// Null leaves the list waiting for the remote load.
		if (mCursor != null) {
			mRecycler.getAdapter().notifyDataSetChanged();
			setEmptyText(null);
		} else {
			setEmptyText("请稍候...");
		}
	}

	@Override
	protected Object doLoadRemote(Object[] whatever) {
		try {
			JSONObject[] out = new JSONObject[1];
			// If the user info lacks this key, the catch returns null.
			int index = App.sUserInfo.getInt("school_index");
			int res = WebHelper.queryClassByMaster(getApplicationContext(), out, index);
			// Only a zero result writes to the database; any other value skips the writes but
			// still returns a fresh local cursor.
			if (res == 0) {
				//更新班级信息
				BabyOnlineSQLiteOpenHelper.insert(this, Grade.class, out[0].getJSONArray("class"));
				
				//更新班级--学生及教师对照表
				parseGrade(out[0].getJSONArray("class"));
				
				//更新学生及老师信息
				if(out[0].getJSONArray("class").length() > 0){
					final Class<Baby> c = Baby.class;
					for (int i = 0; i < out[0].getJSONArray("class").length(); i++) {
						JSONArray babies = out[0].getJSONArray("class").getJSONObject(i).getJSONArray("baby");
						BabyOnlineSQLiteOpenHelper.insert(this, c, babies);
						JSONArray teachers = out[0].getJSONArray("class").getJSONObject(i).getJSONArray("teacher");
						for (int j = 0; j < teachers.length(); j++) {
							JSONObject teacher = teachers.getJSONObject(j);
							// Each teacher object gets type 2 and identify 0 before being stored
							// in the person table.
							teacher.put("type", 2);
							teacher.put("identify", 0);
						}
						BabyOnlineSQLiteOpenHelper.insert(this, Person.class, teachers);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Reading back through doLoadLocal also rebuilds the count maps from the link tables just
		// written.
		return doLoadLocal();
	}

	@Override
	protected void doneLoadRemote(Object result) {
		if (result != null) {
			// The old cursor is closed only once a replacement has arrived, so a failed refresh
			// keeps the current list.
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = (Cursor) result;

			mRecycler.getAdapter().notifyDataSetChanged();
			setEmptyText(null);
		} else {
			// The failure text is shown only when nothing is listed; a failed refresh over cached
			// rows stays silent.
			if (getItemCount() == 0) {
				setEmptyText("没有获取到班级信息");
			} else {
				setEmptyText(null);
			}
		}
	}

	protected String getRawQuerySQL(CharSequence constraint) {
		String sql = null;
		if (TextUtils.isEmpty(constraint)) {
			sql = String.format("select * from (%s)", "grade");
		}
		return sql;
	}

	@Override
	protected int getItemCount() {
		return super.getItemCount();
	}

	@Override
	protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View convertView = LayoutInflater.from(this).inflate(R.layout.grade_list_item, parent, false);
		ClassViewHolder holder = new ClassViewHolder(convertView);
		// Storing the holder as the tag lets the shared onClick find the class_index and name that
		// were last bound to this row.
		holder.itemView.setTag(holder);
		holder.itemView.setOnClickListener(this);
		return holder;
	}

	@Override
	protected void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		ClassViewHolder cvh = (ClassViewHolder) vh;
		// bindItem reads whatever row the cursor points at, so the cursor must be moved to this
		// position first.
		mCursor.moveToPosition(position);
		bindItem(mCursor, cvh);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onClick(View v) {
		ClassViewHolder cvh = (ClassViewHolder) v.getTag();
		// The detail screen receives class_index and the displayed name as the label extra.
		Intent i = new Intent(this, GradeDetalActivity.class);
		i.putExtra("class_index", cvh.mClassIndex);
		i.putExtra("label", cvh.mLabel);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	protected void bindItem(Cursor cursor, ClassViewHolder cvh) {
		TextView text = cvh.mText1;
		final int class_index = cursor.getInt(cursor.getColumnIndex("class_index"));
		cvh.mClassIndex = class_index;
		final String name = cursor.getString(cursor.getColumnIndex("name"));
		cvh.mLabel = name;
		SpannableString span = new SpannableString(name);
		// The match ignores case. Example: with name "Sun Class" and keywords "class", index is 4,
		// so characters 4 to 9 are highlighted.
		if (!TextUtils.isEmpty(mQueryKeyWords)) {
			int index = name.toLowerCase().indexOf(mQueryKeyWords.toLowerCase());
			if (index != -1) {
				span.setSpan(mYellow, index, index + mQueryKeyWords.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		text.setText(span);
		text = cvh.mText2;
		// A class missing from either count map shows 0 in place of null.
		text.setText(String.format("老师%d人 学生%d人", 
				mGradeTeacherCountCache.get(class_index) == null ? 0 : mGradeTeacherCountCache.get(class_index), 
						mGradeBabyCountCache.get(class_index) == null ? 0 : mGradeBabyCountCache.get(class_index)));
		cvh.mIcon.setImageResource(R.drawable.ic_grade);
	}

	/**
	 * Holds one row's views together with the class_index and name bound to that row, which
	 * onClick reads back.
	 */
	public static class ClassViewHolder extends RecyclerView.ViewHolder {
		public final TextView mText1;
		public final TextView mText2;
		public final ImageView mIcon;
		public final ImageView mContentArrow;
		public int mClassIndex;
		public String mLabel;

		public ClassViewHolder(View v) {
			super(v);
			mText1 = (TextView) v.findViewById(android.R.id.text1);
			mText2 = (TextView) v.findViewById(android.R.id.text2);
			mIcon = (ImageView) v.findViewById(R.id.contact_user_icon);
			mContentArrow = (ImageView) v.findViewById(android.R.id.icon1);
		}
	}
}
