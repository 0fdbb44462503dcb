/*
 * Shows the teachers and the babies of one class on two swipeable pages, with two dot images
 * marking which page is selected. The class index comes from the launching intent, and each page
 * fragment reads it back through its activity reference when it queries the local database, so it
 * must be set before either page loads. Tapping a baby opens BabyInfoActivity. Tapping a teacher
 * opens an action sheet whose choices call, text or chat, with calls and texts going through the
 * activity's doCallOrSendMessage.
 */
package com.melraro.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.lnas.babyonline.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the pager and the class index that both nested page fragments read through the activity
 * reference they are given.
 */
public class GradeDetalActivity extends FragmentActivity{
	private ImageView pointImage0,pointImage1;
	/**
	 * The two values mirror the two page positions, 0 for teachers and 1 for babies, and are what
	 * onPageSelected stores in mState.
	 */
	private static final int TEACHER_STATE = 0;
	private static final int BABY_STATE = 1;
	ViewPager pager = null;  
    ArrayList<Fragment>fragments = new ArrayList<Fragment>();  
    PagerAdapter adapter = null;  
    /**
     * Stays 0 when the intent has no class_index extra; it is package-private so the static nested
     * fragments can read it.
     */
    private int mClassIndex = 0;
    private int mState = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages take the activity in their constructors, so saved ones cannot be made again:
		// the fragment manager restores none and initFragment makes them anew.
		super.onCreate(null);
		setContentView(R.layout.grade_detal);
		pager = (ViewPager)this.findViewById(R.id.pager);
		pointImage0 = (ImageView)this.findViewById(R.id.video_preview_page0);
		pointImage1 = (ImageView)this.findViewById(R.id.video_preview_page1);
		

		// The dots change only in onPageSelected, so until a page is selected they keep the
		// drawables set by the layout.
		pager.setOnPageChangeListener(new MyOnPageChangeListener());
		initFragment();
		initPager();
		Intent i = getIntent();
		String label = i.getStringExtra("label");
		// A missing or empty label leaves the activity's default title in place.
		if(label != null && ! label.equals("")) {
			this.setTitle(label);
		}
		mClassIndex = i.getIntExtra("class_index", 0);
		
		// The up arrow shown here is handled in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		{
			final int id = item.getItemId();
			// Up simply finishes, returning to whatever screen launched this one rather than to a
			// fixed parent.
			if(id == android.R.id.home) {
				this.finish();
				return true;
			}else {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	@Override
	public void finish() {
		super.finish();
		// Set after super.finish so that every close that goes through finish, including up and
		// the default back key, slides out to the right.
		this.overridePendingTransition(
				android.R.anim.slide_in_left, 
				android.R.anim.slide_out_right);
	}

	
	/*填充Fragment*/  
    private void initFragment() {  
    	// List order is page order. onPageSelected assumes teachers at 0 and babies at 1.
    	// Both fragments are static nested classes, so each gets the activity explicitly and reads
    	// mClassIndex through it.
    	fragments.add(new TeacherFragment(this));
    	fragments.add(new BabyFragment(this));
    }  
      
    private void initPager(){  
        // The adapter gets the same list that initFragment filled, so its page count is the list
        // size.
        adapter = new MyPagerAdapter(getSupportFragmentManager(), fragments);  
        pager.setAdapter(adapter);  
    }  
    /*页面改变事件*/  
    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {   
			// Only positions 0 and 1 exist because the list holds two fragments; any other
			// position would change nothing.
			switch (position) {
			case 0: 
				//选中，换图片
				pointImage0.setImageDrawable(
						GradeDetalActivity.this.getResources().getDrawable(R.drawable.page_indicator_focused));  
				pointImage1.setImageDrawable(
						GradeDetalActivity.this.getResources().getDrawable(R.drawable.page_indicator_unfocused));   
				mState = TEACHER_STATE;
					  
				
				break;  
			case 1:  
				pointImage1.setImageDrawable(
						GradeDetalActivity.this.getResources().getDrawable(R.drawable.page_indicator_focused));  
				pointImage0.setImageDrawable(
						GradeDetalActivity.this.getResources().getDrawable(R.drawable.page_indicator_unfocused));     
				mState = BABY_STATE;
				
				break;  
			
			}  
		}

		
	}
    
	/**
	 * Serves pages straight from a fragment list, so page order and count follow that list.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter{

		private List<Fragment> fragments = new ArrayList<Fragment>();
		/**
		 * With this constructor the list stays empty and getCount returns 0, so the pager shows no
		 * pages.
		 */
		public MyPagerAdapter(FragmentManager fm ) {
			super(fm);
		}
		
		public MyPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {  
			super(fm);
			// The caller's list is kept by reference, so later changes to it change what getItem
			// and getCount return.
			this.fragments = fragments; 
		}  

		@Override
		public Fragment getItem(int index) {
			return fragments.get(index); 
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

	}
	
	/**
	 * With callOrText true, a number such as 12345 becomes tel:12345 with ACTION_CALL, which dials
	 * at once; with false it becomes smsto:12345 with ACTION_SENDTO, which opens a messaging
	 * screen addressed to that number.
	 */
	private void doCallOrSendMessage(String number, boolean callOrText) {
        Uri phoneNumUri = null;
        Intent i = null;
        if(callOrText) {
        	 phoneNumUri = Uri.parse(String.format("tel:%s", number));
        	 i = new Intent(Intent.ACTION_CALL, phoneNumUri);
        }else {
        	 phoneNumUri = Uri.parse(String.format("smsto:%s", number));
        	 i = new Intent(Intent.ACTION_SENDTO, phoneNumUri);
        }

        startActivity(i);
    }
	
	/**
	 * Lists the babies of the activity's class, and a tap opens that baby's details.
	 */
	@SuppressLint("ValidFragment")
	public static class BabyFragment extends  CursorRecyclerFragment implements View.OnClickListener{
		
		protected String mQueryKeyWords;
		/**
		 * Span used by bindItem to highlight the part of a name that matches mQueryKeyWords.
		 */
		protected BackgroundColorSpan mYellow;
		private GradeDetalActivity mGradeDetalActivity;
		public BabyFragment(GradeDetalActivity activity) {
			this.mGradeDetalActivity = activity;
		}
		@Override
		public void onClick(View v) {
			
			// The tag is the holder stored in onCreateViewHolder, which gives the shared listener
			// the tapped row.
			GradeBabyHolder cvh = (GradeBabyHolder) v.getTag();
			Intent i = new Intent(getActivity(), BabyInfoActivity.class);
			i.putExtra("extra-baby-idx", cvh.mBabyIndex);
			// Moves the shared cursor to the tapped row so the _ID extra matches that baby.
			mCursor.moveToPosition(cvh.getAdapterPosition());
			i.putExtra(BaseColumns._ID, mCursor.getLong(mCursor.getColumnIndex(BaseColumns._ID)));
			JSONObject jo = App.sUserInfo;
			// With no user info in App.sUserInfo the tap does nothing, and if reading index or
			// name throws, the activity is not started.
			if(jo != null) {
			    try {
					final int userIndex = jo.getInt("index");
					final String userName = jo.getString("name");
					
					
					
					i.putExtra("extra_user_index", userIndex)
					.putExtra("extra-user-name", userName);
				this.startActivity(i);
				// The slide-in animation is set on the activity because the transition belongs to
				// it, not to the fragment.
				mGradeDetalActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			   } catch (Exception e) {
				
			   }
			}
		}
		@Override
		protected Object doLoadLocal() {
			String sql = "";
	        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
			// Picks baby rows whose my_index appears in grade_baby for this class; %d puts the
			// index in as a plain integer.
			sql = String.format("select * from baby where my_index in (select baby_index from grade_baby where class_index=(%d))", mGradeDetalActivity.mClassIndex);
	        Cursor c = db.rawQuery(sql, null);
	        // An empty result is turned into null, which doneLoadLocal treats as the case for the
	        // waiting text.
	        if(!c.moveToFirst()) {
	        	c.close();
	        	c = null;
	        }
			return c;
		}

		@Override
		protected void doneLoadLocal(Object value) {
			mCursor = (Cursor) value;
			if(mCursor != null) {
				// The whole list is redrawn because a new cursor can change every row.
				mRecycler.getAdapter().notifyDataSetChanged();
				setEmptyText(null);
			}else {
				setEmptyText("请稍候...");
			}
		}
		protected void bindItem(Cursor cursor, GradeBabyHolder cvh) {
			TextView text = cvh.mText1;
            cvh.mClassIndex = mGradeDetalActivity.mClassIndex;
            final String labelName = cursor.getString(cursor.getColumnIndex("name"));
            cvh.mLabel = labelName;
            cvh.mBabyIndex = cursor.getInt(cursor.getColumnIndex("my_index"));
			SpannableString span = new SpannableString(labelName);
			// Highlights the first match regardless of case; for example the name Anna with
			// keywords an gives "anna".indexOf("an") = 0, so characters 0 to 2 are marked.
			if(!TextUtils.isEmpty(mQueryKeyWords)) {
				int start = 0;
				final String s1 = labelName.toLowerCase();
	            final String s2 = mQueryKeyWords.toLowerCase();
				start = s1.indexOf(s2);
				if(start != -1) {
					span.setSpan(mYellow, start, start + mQueryKeyWords.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				}
			}
			text.setText(span);
			
			text = cvh.mText2;
			text.setText(cursor.getString(cursor.getColumnIndex("sex")));
			final ImageView icon = cvh.mIcon;
			final String personIconUrl = cursor.getString(cursor.getColumnIndex("photourl"));
			// A null or empty photo URL shows the default user icon; otherwise Picasso loads the
			// decoded URL and center-crops it to a square of the head icon size.
			if(TextUtils.isEmpty(personIconUrl)) {
				icon.setImageResource(R.drawable.ic_user);
			}else {
				final int size = getResources().getDimensionPixelSize(R.dimen.topic_discuss_item_headicon_size);
				Picasso p = Picasso.with(getActivity());
				// Picasso's source indicators appear only when App.DEBUG is set.
				p.setIndicatorsEnabled(App.DEBUG);
				p.load(App.decodeUrl(personIconUrl)).centerCrop().resize(size, size).into(icon);
			}
		}
		@Override
		protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grade_list_item, parent, false);
			GradeBabyHolder holder = new GradeBabyHolder(convertView);
			// Storing the holder as the tag is what lets onClick recover it from the clicked view.
			holder.itemView.setTag(holder);
			holder.itemView.setOnClickListener(this);
			return holder;
		}

		@Override
		protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			GradeBabyHolder cvh = (GradeBabyHolder) viewHolder;
			// The adapter position is the cursor row, so the cursor is moved before bindItem reads
			// its columns.
			mCursor.moveToPosition(position);
			bindItem(mCursor, cvh);
		}
		
		/**
		 * bindItem fills the index and label fields each time the holder is bound, so they always
		 * describe its current row.
		 */
		public class GradeBabyHolder extends RecyclerView.ViewHolder{
		   public int mClassIndex;
           public String mLabel;
           public int mBabyIndex;
		   public final TextView mText1; 
	       public final TextView mText2;
	       public final ImageView mIcon;
	       public final ImageView mContentArrow;
			public GradeBabyHolder(View itemView) {
				super(itemView);
				mText1 = (TextView)itemView.findViewById(android.R.id.text1);
				mText2 = (TextView)itemView.findViewById(android.R.id.text2);
				mIcon = (ImageView)itemView.findViewById(R.id.contact_user_icon);
				mContentArrow = (ImageView)itemView.findViewById(android.R.id.icon1);
			}
		}
		
	}
	
	/**
	 * Lists the teachers of the activity's class, and a tap offers call, text or chat with that
	 * teacher.
	 */
	@SuppressLint("ValidFragment")
	public static class TeacherFragment extends CursorRecyclerFragment implements View.OnClickListener, com.melraro.android.ActionSheet.ActionSheetListener{
		protected String mQueryKeyWords;
		protected BackgroundColorSpan mYellow;
		private int mTeacherIndex;
		private String mTel;
		private GradeDetalActivity mGradeDetalActivity;
		public TeacherFragment(GradeDetalActivity activity) {
			this.mGradeDetalActivity = activity;
		}
		@Override
		public void onClick(View v) {
			
			GradeTeacherHolder cvh = (GradeTeacherHolder) v.getTag();
			// Switches the activity theme to the action sheet style before the sheet is built.
			mGradeDetalActivity.setTheme(R.style.ActionSheetStyleIOS7);
			// The tapped teacher's phone and index are kept in fields because onOtherButtonClick
			// receives only the button index.
			mTel = cvh.mTel;
			mTeacherIndex = cvh.mTeacherIndex;
			ActionSheet.createBuilder(getActivity(), getFragmentManager())
			.setCancelButtonTitle("取消")
			.setOtherButtonTitles("打电话", "发短信", "进入聊天")
			.setCancelableOnTouchOutside(true).setListener(this).show();
		}
		@Override
		protected Object doLoadLocal() {
			String sql = "";
	        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
			// Picks person rows whose my_index appears in grade_teacher for this class.
			sql = String.format("select * from person where my_index in (select teacher_index from grade_teacher where class_index=(%d))", mGradeDetalActivity.mClassIndex);
	        Cursor c = db.rawQuery(sql, null);
	        if(!c.moveToFirst()) {
	        	c.close();
	        	c = null;
	        }
			return c;
		}

		@Override
		protected void doneLoadLocal(Object value) {
			mCursor = (Cursor) value;
			if(mCursor != null) {
				mRecycler.getAdapter().notifyDataSetChanged();
				setEmptyText(null);
			}else {
				setEmptyText("请稍候...");
			}
		}
		protected void bindItem(Cursor cursor, GradeTeacherHolder cvh) {
			TextView text = cvh.mText1;
            cvh.mClassIndex = mGradeDetalActivity.mClassIndex;
            final String labelName = cursor.getString(cursor.getColumnIndex("name"));
            cvh.mLabel = labelName;
			SpannableString span = new SpannableString(labelName);
			if(!TextUtils.isEmpty(mQueryKeyWords)) {
				int start = 0;
				final String s1 = labelName.toLowerCase();
	            final String s2 = mQueryKeyWords.toLowerCase();
				start = s1.indexOf(s2);
				if(start != -1) {
					span.setSpan(mYellow, start, start + mQueryKeyWords.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				}
			}
			text.setText(span);
			
			text = cvh.mText2;
			// The phone stored here is the number that the call and text choices use.
			cvh.mTel =  cursor.getString(cursor.getColumnIndex("mobilephone"));
			cvh.mTeacherIndex =  cursor.getInt(cursor.getColumnIndex("my_index"));
			// The second line of a teacher's row shows the mobile number.
			text.setText(cursor.getString(cursor.getColumnIndex("mobilephone")));
			final ImageView icon = cvh.mIcon;
			final String personIconUrl = cursor.getString(cursor.getColumnIndex("photourl"));
			if(TextUtils.isEmpty(personIconUrl)) {
				icon.setImageResource(R.drawable.ic_user);
			}else {
				final int size = getResources().getDimensionPixelSize(R.dimen.topic_discuss_item_headicon_size);
				Picasso p = Picasso.with(getActivity());
				p.setIndicatorsEnabled(App.DEBUG);
				p.load(App.decodeUrl(personIconUrl)).centerCrop().resize(size, size).into(icon);
			}
		}
		@Override
		protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grade_list_item, parent, false);
			GradeTeacherHolder holder = new GradeTeacherHolder(convertView);
			holder.itemView.setTag(holder);
			holder.itemView.setOnClickListener(this);
			return holder;
		}

		@Override
		protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			GradeTeacherHolder cvh = (GradeTeacherHolder) viewHolder;
			mCursor.moveToPosition(position);
			bindItem(mCursor, cvh);
		}
		public class GradeTeacherHolder extends RecyclerView.ViewHolder{
		   public int mClassIndex;
           public String mLabel;
           public String mTel;
           public int mTeacherIndex;
		   public final TextView mText1; 
	       public final TextView mText2;
	       public final ImageView mIcon;
	       public final ImageView mContentArrow;
			public GradeTeacherHolder(View itemView) {
				super(itemView);
				mText1 = (TextView)itemView.findViewById(android.R.id.text1);
				mText2 = (TextView)itemView.findViewById(android.R.id.text2);
				mIcon = (ImageView)itemView.findViewById(R.id.contact_user_icon);
				mContentArrow = (ImageView)itemView.findViewById(android.R.id.icon1);
			}
		}
		@Override
		public void onOtherButtonClick(ActionSheet actionSheet, int index) {
			// Index 0 places a call and index 1 opens a text message, both to the number saved on
			// tap.
			if(index == 0) {
				mGradeDetalActivity.doCallOrSendMessage(mTel, true);
			}else if(index == 1) {
				mGradeDetalActivity.doCallOrSendMessage(mTel, false);
			}else if(index == 2) {
				Intent i = new Intent(getActivity(), ChatActivity.class);
				i.putExtra("sender_id", mTeacherIndex);
	            i.putExtra("extra_group_chat", false);
	            
	            SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(getActivity());
	            // The current user is read as JSON from default preferences; if it can't be parsed
	            // or lacks index or name, the error is logged and the whole activity finishes
	            // without opening the chat.
	            final String userInfoJSonString = preferenceManager.getString("extra_user_info", "");
	            JSONObject mUserInfo;
				try {
					mUserInfo = new JSONObject(userInfoJSonString);
					final int userindex	= mUserInfo.getInt("index");
					final	String username = mUserInfo.getString("name");
					i.putExtra("extra_user_index", userindex);
		            i.putExtra("my_name", username);
		            startActivity(i);
				} catch (JSONException e) {
					e.printStackTrace();
					App.logException(e);
					mGradeDetalActivity.finish();
				}
			}
		}
		@Override
		public void onDismiss(ActionSheet actionSheet, boolean isCancle) {
			
		}
	}
}
