/*
 * Shows the topics stored in the local SQLite "topic" table for one school and class, newest
 * sendtime first, and lets the user like topics, reply to them, view their images, open their
 * details or send a new topic. Each row is drawn from mCursor: its sender, theme, send time,
 * images, discussion lines and like names, with people, discussions and likes read from their own
 * tables. The local, remote and load-more paths all end by running the same filtered query.
 * Whenever mCursor is replaced, the old cursor is closed and a new TopicOnclickListener is built
 * around the new one, because the listener moves that cursor to the clicked row before reading
 * from it. A local broadcast for received or deleted topics triggers a fresh local load, and
 * results from the reply, detail and send screens rebind or requery the affected rows.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.melraro.android.CursorRecyclerActivity;
import com.melraro.android.TopicDetailActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Discuss;
import com.melraro.android.babyonline.data.Like;
import com.melraro.android.babyonline.data.Topic;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicsActivity extends CursorRecyclerActivity {
	private final static String TAG = "TopicActivity";
	/**
	 * Request codes let onActivityResult tell which child screen returned; the replay code is
	 * public because the nested listener starts ReplayActivity with it.
	 */
	public static final int REQUEST_REPLAY_TOPIC = 1111;
	private final static int REQUEST_SEND_TOPIC = 1112;
	private final static int REQUEST_VIEW_DETAIL = 1113;
	/**
	 * Result codes compared against the detail screen's result; RESULT_MODIFYED is also set on
	 * this activity after a successful like.
	 */
	public static final int RESULT_DELETED = 111;
	public static final int RESULT_MODIFYED = 112;
	/**
	 * Carries the my_index of a topic to scroll to on the first non-empty local load; 0 means no
	 * scrolling.
	 */
	public static final String EXTRA_DISPLAYED_TOPIC_INDEX = "displayed-location-index";
	public static final String EXTRA_USER_INFO = "extra-user-info";
	
	/**
	 * One listener serves every row and discussion line; it captures mCursor, so it must be
	 * rebuilt each time mCursor is swapped.
	 */
	private TopicOnclickListener mListener;
	private int mUserIdx;
	private int mClassIdx;
	private BroadcastReceiver mReceiver;
	private int mLocationIndex;
	private int mSchoolIdx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All extras default to 0 when absent, and a 0 user index stops this screen below.
		mUserIdx = getIntent().getIntExtra("extra_user_index", 0);
		mClassIdx = getIntent().getIntExtra("extra-class-idx", 0);
		
		mLocationIndex = getIntent().getIntExtra(EXTRA_DISPLAYED_TOPIC_INDEX, 0);
		mSchoolIdx = getIntent().getIntExtra("extra-school-idx", 0);
		
		// mConfirmLoading is cleared before super.onCreate runs, and the check after it finishes
		// the activity without creating or registering mReceiver.
		if(mUserIdx==0)
			mConfirmLoading = false;
		
		super.onCreate(savedInstanceState);
		
		if(!mConfirmLoading){
			finish();
		}else{
			// Each broadcast reruns doLoadLocal on the thread pool, and doneLoadLocal applies the
			// resulting cursor on the main thread.
			mReceiver = new BroadcastReceiver(){

				@Override
				public void onReceive(Context context, Intent intent) {
					new AsyncTask<Object, Integer,Object>(){

						@Override
						protected Object doInBackground(Object... params) {
							return doLoadLocal();
						}

						@Override
						protected void onPostExecute(Object result) {
							super.onPostExecute(result);
							doneLoadLocal(result);
						}
						
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					
				}
				
			};
			
			// Only these two actions are listened for, and only through LocalBroadcastManager, so
			// broadcasts from other apps never reach this receiver.
			IntentFilter inf = new IntentFilter() ;
			inf.addAction("action-received-topics") ;
			inf.addAction("action-data-deleted") ;
			LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, inf) ;	
		}
	}
	
	@Override
	protected void onPause() {
		
		// Marks every unread row in the topic table as read, whatever school or class filter the
		// list uses.
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		ContentValues cv = new ContentValues();
		cv.put("read_state", 1);
		int result = db.update("topic", cv, "read_state" + "=?", 
				new String[]{ String.valueOf(0) });
		// RESULT_OK is set only when at least one row changed, so the caller hears about it only
		// when something was unread.
		if(result>0)
			setResult(RESULT_OK);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this)
			.unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	protected Object doLoadLocal(){
		//load cursor
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		// The cursor is returned open; doneLoadLocal either keeps it as mCursor or closes it.
		return db.query("topic", null, 
				TheApp.buildTopicQuerySelection(this), 
					TheApp.buildTopicQuerySelectionArgs(this, mSchoolIdx, mClassIdx),
					null, null, "sendtime DESC");

	}
	
	@Override
	protected void doneLoadLocal(Object value) {
		super.doneLoadLocal(value);
		Cursor c = (Cursor) value;
		
		// An empty result is closed; the current cursor stays and only the waiting text shows.
		if(c.moveToFirst()){
			// The previous cursor is closed only now that a non-empty replacement is in hand.
			if(mCursor!=null)mCursor.close();
			mCursor = c;
			if(mLocationIndex!=0){
				// Linear scan for the row whose my_index equals the requested index; for example,
				// if index 42 sits in row 3, the list scrolls to position 3 and the scan stops.
				for (int i = 0; i < mCursor.getCount(); i++) {
					mCursor.moveToPosition(i);
					int idx = mCursor.getInt(mCursor.getColumnIndex("my_index"));
					if(idx==mLocationIndex){
						mRecycler.getLayoutManager().scrollToPosition(i);
						break;
					}
				}
				// Reset so later reloads from broadcasts do not jump back to the same topic.
				mLocationIndex = 0;
			}
			// The old listener still holds the closed cursor, so a new one is made around the
			// current cursor.
			mListener = new TopicOnclickListener(this, mCursor, mUserIdx);
			mRecycler.getAdapter().notifyDataSetChanged();
			setEmptyText(null);
		}else{
			c.close();
			setEmptyText("正在获取精彩瞬间...");
		}
	}
	
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TopicViewHolder(
				LayoutInflater.from(this).inflate(R.layout.topic_list_item, parent, false)
				);
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		
		// Every read below depends on this move, and the static helpers bindDiscuss and bindLikes
		// read my_index from whatever row the cursor is on.
		mCursor.moveToPosition(position);
		// TopicViewHolder tags its root view with itself, so the listener treats a click on the
		// row like a click on one of its buttons and can find the row from mPosition.
		holder.itemView.setOnClickListener(mListener);
		
		String photourl = mCursor.getString(mCursor.getColumnIndex("photourl"));
		int sender_idx = mCursor.getInt(mCursor.getColumnIndex("sender_user_index"));
		
		String theme = mCursor.getString(mCursor.getColumnIndex("theme"));
		TopicViewHolder vh = (TopicViewHolder) holder;
		
		// Saved so the listener can move the shared cursor back to this row when any view in it is
		// clicked.
		vh.mPosition = mCursor.getPosition();
		
		TextView tv = vh.mThemeText;
		tv.setText(theme);
		if(TextUtils.isEmpty(theme)){
			tv.setVisibility(View.GONE);
		}else{
			tv.setVisibility(View.VISIBLE);
		}
		
		//bind sender 
		TextView usrNameView = vh.mUserName;
		ImageView headIcon = vh.mHeadIcon;
		Picasso picasso;
		// Views are recycled, so the icon and name are reset first; otherwise the previous row's
		// sender would remain when no photo or name is found.
		headIcon.setImageResource(R.drawable.ic_user);
		usrNameView.setText(null);
		
		// The person table is consulted first; only when it has no row for the sender are the
		// photo and name copied onto the topic row used.
		if(!bindSender(this, headIcon, usrNameView, sender_idx)){
			//find photurl and user name
			String user_photo = mCursor.getString(mCursor.getColumnIndex("sender_user_photo"));
			String user_name = mCursor.getString(mCursor.getColumnIndex("sender_user_name"));
			
			if(!TextUtils.isEmpty(user_photo)){
				picasso = Picasso.with(this);
				picasso.setIndicatorsEnabled(App.DEBUG);
				
				picasso.load(App.decodeUrl(user_photo))
				.resizeDimen(R.dimen.chat_item_usr_icon_size, R.dimen.chat_item_usr_icon_size)
				.centerCrop()
				.into(headIcon);
			}
			if(!TextUtils.isEmpty(user_name)){
				usrNameView.setText(user_name);
			}
		}
		
		
		
		vh.mSendTimer.setText(mCursor.getString(mCursor.getColumnIndex("sendtime")));
		
		//imgs
		bindImgs(this, vh, photourl, mListener);
		
		//btns
		View likeBtn = vh.mLikeBtn ;
		// The holder tag marks these buttons as row views for the listener and gives it the row
		// position.
		likeBtn.setTag(vh);
		likeBtn.setOnClickListener(mListener) ;
		
		View replayBtn = vh.mReplayBtn;
		replayBtn.setTag(vh);
		replayBtn.setOnClickListener(mListener);
		
		ViewGroup discussContainer = vh.mDiscussContainer;
		// Rebuilds this row's discussion lines from the discuss table each time the row is bound.
		bindDiscuss(this, mCursor, mUserIdx, discussContainer, mListener);
		
		
		bindLikes(this, mCursor, vh.mLikeTV) ;
		
	}
	
	
	
	@Override
	protected Object doLoadRemote(Object[] args) {
		// queryAndSave fills these holders; only the first entry of lastUpdateRecords is read, and
		// a positive value there triggers the requery.
		int[] lastUpdateRecords = new int[10] ;
		JSONObject[] contentHolder = new JSONObject[1] ;
		
		try{
		int result = QueryInfosService.queryAndSave(getApplicationContext(), 
				contentHolder, lastUpdateRecords);
		// A nonzero result, a non-positive first entry, or a JSONException all return null, which
		// doneLoadRemote treats as nothing new.
		if(result==0){
			SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
			return lastUpdateRecords[0]>0?db.query("topic", null, 
					TheApp.buildTopicQuerySelection(this), 
					TheApp.buildTopicQuerySelectionArgs(this, mSchoolIdx, mClassIdx),
					null, null, "sendtime DESC"):null;
		}
		}catch(JSONException e){e.printStackTrace();}
		return null;
	}
	
	@Override
	protected void doneLoadRemote(Object object) {
		super.doneLoadRemote(object);
		
		// A non-null result is a fresh cursor, so it replaces the current one in the same way
		// doneLoadLocal does.
		if(object!=null){
			if(mCursor!=null)mCursor.close();
			mCursor = (Cursor) object;
			mListener = new TopicOnclickListener(this, mCursor, mUserIdx);
			mRecycler.getAdapter().notifyDataSetChanged();
		}else{
			// With no new data, the "nothing received" text shows only if the list is still empty;
			// otherwise any waiting text is cleared.
			if(getItemCount()==0)
				setEmptyText("没有获取到精彩瞬间");
			else
				setEmptyText(null);
		}
	}
	
	
	@Override
	protected boolean loadMoreAvailable() {
		// Returns true unconditionally, so this class never turns loading more off.
		return true;
	}
	
	
	@Override
	protected Object doLoadMore(long startId, boolean isPull){
		JSONObject[] contentHolder = new JSONObject[1] ;
		//querry last time
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		// Looks up the sendtime of the row whose _id is startId, which becomes end_time for the
		// server request with a count of 10.
		Cursor t_cursor = db.query("topic", new String[]{ "sendtime"},
				"_id=?", new String[]{String.valueOf(startId)}, null, null, null);
		// Return values: a fresh cursor on success; 0 when the request succeeded but nothing was
		// inserted or the reply could not be parsed; -1 when the start row is missing, the request
		// returns nonzero, or building the request throws.
		try{
			if(t_cursor.moveToFirst()){
				String endTime = t_cursor.getString(t_cursor.getColumnIndex("sendtime"));
				
				try {
					int result = WebHelper.getCommonInfo(this, contentHolder, 
							"get_notify", 
							"from_time", "",
							"end_time", endTime,
							"count", 10,
							"type", 2);
					
					if(result==0){
						
						try{
							JSONObject content = contentHolder[0].getJSONObject("notifications") ;
							
							JSONArray topics = content.getJSONArray("topic");
							// r is the insert count reported by the helper; zero or less ends the
							// method with 0, which doneLoadMore shows as no more topics.
							int r = BabyOnlineSQLiteOpenHelper.insert(this, Topic.class, topics);
							Log.i(TAG, String.format("load more til %s,gotten %s new items,insert result:%d.", endTime, topics.length(), r));
							if(r<=0)
								return 0;
							
							for (int i = 0; i < topics.length(); i++) {
								JSONObject jo = topics.getJSONObject(i);
								Log.i(TAG, String.format("topic sendtime:%s", jo.getString("sendtime")));
								// Each discuss and support item is stamped with its topic's index
								// as TOPIC_INDEX, because bindDiscuss and bindLikes find them by
								// matching that column to the topic's my_index.
								int index = jo.getInt("index");
								
								//discuss
								JSONArray array = jo.getJSONArray("discuss");
								for (int j = 0; j < array.length(); j++) {
									JSONObject dis = array.getJSONObject(j);
									dis.put(Discuss.TOPIC_INDEX, index);
								}
								BabyOnlineSQLiteOpenHelper.insert(this, Discuss.class, array);
								
								//support
								array = jo.getJSONArray("support");
								for (int j = 0; j < array.length(); j++) {
									JSONObject like = array.getJSONObject(j);
									like.put(Like.TOPIC_INDEX, index);
								}
								BabyOnlineSQLiteOpenHelper.insert(this, Like.class, array);
							}
							// The whole filtered list is requeried, not only the new page, so the
							// cursor grows to include the inserted rows.
							return db.query("topic", null, 
									TheApp.buildTopicQuerySelection(this), 
										TheApp.buildTopicQuerySelectionArgs(this, mSchoolIdx, mClassIdx),
										null, null, "sendtime DESC");
						}catch(JSONException e){
							e.printStackTrace();
						}
						
						return 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
		}finally{
			// Runs on every return path, including the early returns inside the nested try blocks.
			t_cursor.close();
		}
		return -1;
	}
	
	@Override
	protected void doneLoadMore(long startId, Object o) {
		super.doneLoadMore(startId, o);
		// -1 is ignored silently, 0 shows the "no more" toast, and a cursor replaces mCursor and
		// rebuilds the listener.
		if(!Integer.valueOf(-1).equals(o)){
			if(Integer.valueOf(0).equals(o)){
				Toast.makeText(this, "没有更多的精彩瞬间了", Toast.LENGTH_SHORT).show();
			}else if(o instanceof Cursor){//from db
				if(mCursor!=null)mCursor.close();
				mCursor = (Cursor) o;
				mListener = new TopicOnclickListener(this, mCursor, mUserIdx);
				mRecycler.getAdapter().notifyDataSetChanged();
			}
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_topics, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean ret = true;
		
		int id = item.getItemId() ;
		
		if(id==R.id.action_send_topic){
			// Class and school indexes are passed on; a RESULT_OK from this screen is handled in
			// onActivityResult by requerying and opening the new topic's detail.
			Intent i = new Intent(this, SendTopicActivity.class) ;
			i.putExtra("extra-class-idx",
					mClassIdx);
			i.putExtra("extra-school-idx", 
					mSchoolIdx);
			
			startActivityForResult(i, REQUEST_SEND_TOPIC);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else
			ret = super.onOptionsItemSelected(item);
		
		return ret ;
	}
	
	
	/**
	 * bind like user's names
	 * @param c
	 * @param cursor
	 * @param tv
	 */
	public static void bindLikes(Context c, Cursor cursor, TextView tv){
		// Uses the topic cursor's current row, so the caller must have positioned it first.
		int topic_idx = cursor.getInt(cursor.getColumnIndex("my_index"));
		Cursor likeCursor = BabyOnlineSQLiteOpenHelper.getDB().query(Like.TABLE_NAME, null, 
				Like.TOPIC_INDEX + "=?", new String[]{String.valueOf(topic_idx)}, 
				null, null, null);
		TextView likeUserSets = tv;
		if(likeCursor.moveToFirst()){
			likeUserSets.setVisibility(View.VISIBLE);
			StringBuffer sb = new StringBuffer() ;
			ArrayList<int[]> spans = new ArrayList<int[]>();
			int count = 0;
			while(!likeCursor.isAfterLast()){
				// Each like's user name comes from the person table when it has a row for that
				// user, otherwise from the name stored with the like.
				int user_idx = likeCursor.getInt(likeCursor.getColumnIndex(Like.LIKE_USER_INDEX));
				Cursor usrCursor = BabyOnlineSQLiteOpenHelper.getDB().query ("person", new String[]{ "name" }, 
						"my_index" + "=?", 
						new String[]{String.valueOf(user_idx)}, null, null, null) ;
				String usrName;
				if (!usrCursor.moveToFirst()){
					usrName = likeCursor.getString(likeCursor.getColumnIndex(Like.USER_NAME)) ;
				}else
					usrName = usrCursor.getString(usrCursor.getColumnIndex("name"));
				usrCursor.close();
				if(!TextUtils.isEmpty(usrName)){
					// The start offset is recorded after any separator and before the name is
					// appended, so each color span covers exactly one name. For names "Ann" and
					// "Bo", sb is "Ann、Bo", spans are {0,3} and {4,2}, count is 2, and the text
					// becomes "Ann、Bo 2人觉得赞"; a single name gets no count.
					if(sb.length()!=0)
						sb.append('、');
					spans.add(new int[]{sb.length(), usrName.length()});
					sb.append(usrName);
					count++;
				}
				likeCursor.moveToNext();
			}
			
			// If every like lacked a usable name, the line is hidden even though like rows exist.
			if(sb.length()<1)
				likeUserSets.setVisibility(View.GONE);
			else {
				SpannableString span;
				span = new SpannableString(
						String.format("%s %s%s" , sb.toString(), 
								count>1?(count+"人"):"",
								"觉得赞")) ;
				for (int[] spIdx : spans) {
					span.setSpan(new ForegroundColorSpan(
							c.getResources().getColor(R.color.my_dark_green)),
							spIdx[0], spIdx[0]+spIdx[1], 
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); ;
				}
				
				likeUserSets.setText(span); ;
				likeUserSets.setVisibility(View.VISIBLE) ;
			}
		}else{
			likeUserSets.setVisibility(View.GONE) ;
		}
		likeCursor.close() ;
	}
	
	public static void bindDiscuss(Context c, Cursor topic, int user_index, ViewGroup discussContainer, View.OnClickListener listener){
		
		// The container belongs to a recycled row, so lines from any earlier topic are removed
		// first.
		discussContainer.removeAllViews();
		
		int topic_idx = topic.getInt(topic.getColumnIndex("my_index")) ;
		
		// Selects the discuss rows whose TOPIC_INDEX equals this topic's my_index.
		Cursor discussCursor = BabyOnlineSQLiteOpenHelper
				.getDB().query(Discuss.TABLE_NAME, null, 
						Discuss.TOPIC_INDEX + "=?", new String[]{String.valueOf(topic_idx)}, 
						null, null, Discuss.TOPIC_INDEX) ;
		
		
		if(discussCursor.moveToFirst()){
			
			LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
			
			while(!discussCursor.isAfterLast()){
				
				// Each discuss row is turned into one TextView appended to the container by the
				// private overload.
				bindDiscuss(c, topic, discussContainer, discussCursor, user_index, inflater, listener);
				
				discussCursor.moveToNext();
			}
			discussContainer.setVisibility(View.VISIBLE);
		}else{
			discussContainer.setVisibility(View.GONE);
		}
		
		
		discussCursor.close();
	}
	
	public static void bindImgs(Context c, TopicViewHolder holder, String content, View.OnClickListener listener){
		try {
			// content is the topic's photourl JSON array; if parsing fails the exception is logged
			// before any view is touched, so the image views keep their earlier state.
			JSONArray arr = new JSONArray(content);
			
			final ViewGroup img_grid = holder.mTopicImageGrid;
			img_grid.removeAllViews();
			ImageView img = holder.mTopicImage;
			
			// Zero or several URLs use the grid, which stays empty for zero; exactly one URL uses
			// the single large image view.
			if(arr.length()==0||arr.length()>1){
				img.setVisibility(View.GONE);
				img_grid.setVisibility(View.VISIBLE);
			}else{
				img.setVisibility(View.VISIBLE);
				img_grid.setVisibility(View.GONE);
			}
			Picasso picasso;
			if(arr.length()>1){
				for (int i = 0; i < arr.length(); i++) {
					final ImageView view = new ImageView(c);
					GridLayout.LayoutParams p = new GridLayout.LayoutParams();
					p.width = p.height = c.getResources().getDimensionPixelSize(R.dimen.topic_image_thumb_size);
					
					view.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					// 3dp rounded to whole pixels; at density 2.0 this is 6px.
					final int margin = (int) (3 * c.getResources().getDisplayMetrics().density + 0.5f);

					p.bottomMargin = p.topMargin = p.rightMargin = p.leftMargin = margin;
					// Traced for the first six thumbnails: 0 has no left margin, 1 keeps all
					// margins, 2 has no right margin, 3 has no left margin, 4 has no right margin,
					// and 5 keeps all margins.
					if(i%3==0)
						p.leftMargin = 0;
					else{
						if(i%2==0)
							p.rightMargin = 0;
					}
			        
					view.setLayoutParams(p);
					img_grid.addView(view);
					
					String url = arr.getString(i);
					//load
					picasso = Picasso.with(c);
					picasso.setIndicatorsEnabled(App.DEBUG);
					picasso.load(App.decodeUrl(url))
					.resize(p.width, p.height)
					.centerCrop()
					.into(view);
					
					view.setTag(holder);
					view.setOnClickListener(listener);
					// Thumbnails share the single image's id, so the listener opens the gallery
					// for both; for a thumbnail, its index in the grid becomes the gallery's
					// starting index.
					view.setId(R.id.home_item_topic_img);
				}
			}else{
				
				if(arr.length()==1){
					String url = arr.getString(0);
					
					//load
					picasso = Picasso.with(c);
					picasso.setIndicatorsEnabled(App.DEBUG);
					picasso.load(App.decodeUrl(url)).centerInside()
					.resizeDimen(R.dimen.topic_img_width, R.dimen.topic_img_height)
					.into(img);
					
					img.setTag(holder);
					img.setOnClickListener(listener);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true whenever a person row exists, even if its photo and name are empty, and then
	 * the caller does not fall back to the names stored on the topic.
	 */
	public static boolean bindSender(Context c, ImageView headIconView, TextView userNameView, int sender_idx) {
		boolean isOK = false;
		
		Picasso picasso;
		Cursor usrCursor = BabyOnlineSQLiteOpenHelper
				.getDB().query("person", 
						new String[]{"photourl", "name"}, 
						"my_index" + "=?"
						, new String[]{String.valueOf(sender_idx)}, null, null, null);
		isOK = usrCursor.moveToFirst() ;
		if(isOK){
			String photurl = usrCursor.getString(usrCursor.getColumnIndex("photourl")) ;
			String usrName = usrCursor.getString(usrCursor.getColumnIndex("name"));
			if(!TextUtils.isEmpty(photurl)){
				picasso = Picasso.with(c);
				picasso.setIndicatorsEnabled(App.DEBUG);
				picasso.load(App.decodeUrl(photurl))
				.resizeDimen(R.dimen.chat_item_usr_icon_size, R.dimen.chat_item_usr_icon_size)
				.centerCrop()
				.into(headIconView);
			}
			if(!TextUtils.isEmpty(usrName)){
				userNameView.setText(usrName);
			}
		}
		usrCursor.close();
		
		return isOK;
	}
	
	/**
	 * Shared by all rows. It holds the topic cursor and, on each click, moves it to the row named
	 * by the clicked view's tag before reading from it.
	 */
	public static class TopicOnclickListener implements View.OnClickListener{

		private final Activity mContext;
		private final Cursor mCursor ;
		private final int mUserIdx;
		
		public TopicOnclickListener(Activity context, Cursor topicCursor, int userIdx) {
			mContext = context;
			mCursor = topicCursor ;
			mUserIdx = userIdx;
		}
		
		@Override
		public void onClick(final View v) {
			// Views tagged with a TopicViewHolder are row views; anything else is handled only if
			// it is a discussion line, and all other clicks do nothing.
			if(v.getTag()==null||!(v.getTag() instanceof TopicViewHolder)){
				if(v.getId()==R.id.topic_discuss_item){
					TopicDiscussItemTag tag = (TopicDiscussItemTag) v.getTag();
					Cursor discussCursor = BabyOnlineSQLiteOpenHelper.getDB().query(Discuss.TABLE_NAME, 
							null, "_id" + "=?", new String[]{String.valueOf(tag.mDiscussId)} , null, null, null);
					// The reply opens only if the discuss row still exists locally; the cursor is
					// first moved to the discussion line's topic row so replayDiscuss reads that
					// topic's theme and index.
					if(discussCursor.moveToFirst()){
						
						mCursor.moveToPosition(tag.mTopicPosition);
						
						replayDiscuss(tag.mDiscussId);
					}
					discussCursor.close();
				}
				return;
			}
			
			final TopicViewHolder holder = (TopicViewHolder) v.getTag() ;
			
			int viewId = v.getId() ;
			
			// Positions the shared cursor on the clicked row before any branch reads from it.
			mCursor.moveToPosition(holder.mPosition);
			
			if( viewId== R.id.home_item_topic_like) {//like
				// Read here, since the list moves the shared cursor while the task runs.
				final int topic_idx = mCursor.getInt(mCursor.getColumnIndex("my_index")) ;
				// The request runs on the thread pool. On success, a local Like row is built from
				// the server's returned index, the current user, the current time and the topic
				// index, so bindLikes can show the new name without another fetch.
				new AsyncTask<Void,Integer,Integer>(){

					@Override
					protected Integer doInBackground(Void... params) {
						int result = 0;
						try {
							JSONObject[] contentHolder  = new JSONObject[1] ;
							
							result = WebHelper.getCommonInfo(mContext.getApplicationContext(), 
									contentHolder, "user_support_topic",
									"topic_index", topic_idx) ;
							if(result==0){
								try{
									int idx = contentHolder[0].getInt("index") ;
									JSONArray ja = new JSONArray() ;
									JSONObject like = new JSONObject() ;
									like.put( Like.INDEX , idx) ;
									like.put(Like.LIKE_USER_INDEX, mUserIdx) ;
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
									like.put(Like.SEND_DATE_TIME, sdf.format(new Date())) ;
									like.put(Like.TOPIC_INDEX, topic_idx) ;
									ja.put(like) ;
									
									BabyOnlineSQLiteOpenHelper.insert(mContext, Like.class, ja) ;
									return 0 ;
								}catch(Exception e){
									e.printStackTrace() ;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return result ;
					}

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						// Restores the like button and hides the progress view that were swapped
						// just after the task was started.
						holder.mLikeBtn.setVisibility(View.VISIBLE) ;
						holder.mLikeActionProgress.setVisibility(View.INVISIBLE) ;
						// 9078: this user has already liked the topic
						if(result==9078){
							Toast.makeText(mContext, "您已经点过赞了！", Toast.LENGTH_SHORT).show();
						}else{
							if(result==0){
								// Rebuilds the like names from the database, and RESULT_MODIFYED
								// tells the caller that the data changed.
								bindLikes(mContext, mCursor, holder.mLikeTV) ;
								mContext.setResult(RESULT_MODIFYED) ;
							}
							Toast.makeText(mContext, result==0?"点赞成功！":"点赞失败。", Toast.LENGTH_SHORT).show();
						}
					}
					
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
				// Runs right after the task is scheduled, so the button is hidden while the
				// request is in flight.
				holder.mLikeBtn.setVisibility(View.INVISIBLE) ;
				holder.mLikeActionProgress.setVisibility(View.VISIBLE) ;
				
			}else if(viewId==R.id.home_item_topic_replay){
				//reply
				replayDiscuss(-1);
			}else if(viewId==R.id.home_item_topic_img){
				String photourl = mCursor.getString(mCursor.getColumnIndex("photourl"));
				try {
					Intent intent = new Intent(mContext, ImageGalleryActivity.class);
					JSONArray arr = new JSONArray(photourl);
					String url;
					// Each stored URL is passed through App.decodeUrl and parsed into a Uri for
					// the gallery.
					Uri[] uris = new Uri[arr.length()];
					for (int i = 0; i < uris.length; i++) {
						url = arr.getString(i);
						uris[i] = Uri.parse(App.decodeUrl(url));
					}
					intent.putExtra("extra_urls", uris);
					
					ViewGroup parent = (ViewGroup) v.getParent();
					// Only a thumbnail inside the grid sends a starting index; the single large
					// image opens the gallery without that extra.
					if(parent instanceof GridLayout){
						intent.putExtra("EXTRA_CURRENT_SHOW_IDX",
								parent.indexOfChild(v));
					}
					
					mContext.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(viewId==R.id.topic_list_item_root){
				// Opens the detail screen for this row's _id; the result comes back as
				// REQUEST_VIEW_DETAIL.
				Intent i = new Intent(mContext, TopicDetailActivity.class) ;
				i.putExtra("_id", mCursor.getInt(mCursor.getColumnIndex("_id"))) ;
				i.putExtra("extra_user_index", mUserIdx);
				mContext.startActivityForResult(i, REQUEST_VIEW_DETAIL) ;
				mContext.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}
		
		/**
		 * _id is the discuss row being answered, or -1 when replying to the topic itself; theme
		 * and my_index come from the cursor's current row, so callers position it first.
		 */
		private void replayDiscuss(int _id){
			Intent i = new Intent(mContext, ReplayActivity.class);
			String title = mCursor.getString(mCursor.getColumnIndex("theme")) ;
			int topic_idx = mCursor.getInt(mCursor.getColumnIndex("my_index")) ;
			
			i.putExtra("my_index", topic_idx);
			i.putExtra("title", title);
			i.putExtra("extra_user_index", mUserIdx);
			i.putExtra("_id", _id);
			
			mContext.startActivityForResult(i, REQUEST_REPLAY_TOPIC);
			mContext.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch below needs a cursor, so nothing is done before the first load has produced
		// one.
		if(mCursor==null)
			return;
		
		if(REQUEST_REPLAY_TOPIC==requestCode&&resultCode==RESULT_OK){
			
			// Relies on the cursor still sitting on the row that the listener moved it to before
			// starting the child screen.
			int position = mCursor.getPosition();
			//delete, update
			TopicViewHolder vh = (TopicViewHolder) mRecycler.findViewHolderForAdapterPosition(position);
			
			bindDiscuss(this, mCursor, mUserIdx, vh.mDiscussContainer, mListener);
			setResult(RESULT_OK);
		}
		
		if(REQUEST_VIEW_DETAIL==requestCode){
			if(resultCode==RESULT_MODIFYED){
				
				int position = mCursor.getPosition();
				//delete, update
				TopicViewHolder vh = (TopicViewHolder) mRecycler.findViewHolderForAdapterPosition(position);
				
				bindDiscuss(this, mCursor, mUserIdx, vh.mDiscussContainer, mListener);
				bindLikes(this, mCursor, vh.mLikeTV);
				setResult(RESULT_OK);
				
			}else if(resultCode==RESULT_DELETED){
				// The position is taken before the cursor is replaced, and it is then used to
				// remove that row from the list.
				int position = mCursor.getPosition();
				
				SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
				if(mCursor!=null)mCursor.close();
				mCursor = db.query("topic", null, 
						TheApp.buildTopicQuerySelection(this), 
							TheApp.buildTopicQuerySelectionArgs(this, mSchoolIdx, mClassIdx),
							null, null, "sendtime DESC");
				mListener = new TopicOnclickListener(this, mCursor, mUserIdx);
				mRecycler.getAdapter().notifyItemRemoved(position);
			}
		}else if(REQUEST_SEND_TOPIC==requestCode && RESULT_OK==resultCode){
			SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
			if(mCursor!=null)mCursor.close();
			mCursor = db.query("topic", null, 
					TheApp.buildTopicQuerySelection(this), 
						TheApp.buildTopicQuerySelectionArgs(this, mSchoolIdx, mClassIdx),
						null, null, "sendtime DESC");
			
			mListener = new TopicOnclickListener(this, mCursor, mUserIdx);
			mRecycler.getAdapter().notifyDataSetChanged();
			
			int id = data.getIntExtra("_id", 0);
			
			Intent i = new Intent(this, TopicDetailActivity.class) ;
			i.putExtra("_id", id) ;
			i.putExtra("extra_user_index", mUserIdx);
			startActivityForResult(i, REQUEST_VIEW_DETAIL) ;
		}
	}
	
	
	/**
	 * Builds one discussion line. The sender and receiver names come from the person table when it
	 * has a row, otherwise from the names stored with the discuss row; a receiver is looked up
	 * only when receiver_idx is positive.
	 */
	private static void bindDiscuss(Context c, Cursor topic, ViewGroup discussContainer, Cursor discussCursor, int user_index, LayoutInflater inflater, View.OnClickListener listener){
		int sender_idx = discussCursor.getInt(discussCursor.getColumnIndex(Discuss.DISCUSS_SENDUSER_INDEX)) ;
		int receiver_idx = discussCursor.getInt(discussCursor.getColumnIndex(Discuss.RECEIVER_INDEX)) ;
		
		String sender = null ;
		Cursor usrCursor = BabyOnlineSQLiteOpenHelper.getDB().query ("person", 
				new String[]{ "photourl", "name" }, 
				"my_index" + "=?", 
				new String[]{String.valueOf(sender_idx)}, null, null, null) ;
		if (usrCursor.moveToFirst()) {
			sender = usrCursor.getString(usrCursor.getColumnIndex("name"));
			
		}else {
			//fall back to the name stored with the discuss
			sender = discussCursor.getString(discussCursor.getColumnIndex(Discuss.SENDER_NAME)) ;
		}
		usrCursor.close();
		
		String receiver = null ;
		if(receiver_idx>0){
			usrCursor = BabyOnlineSQLiteOpenHelper.getDB().query ("person", 
					new String[]{ "photourl", "name" }, 
					"my_index" + "=?", 
					new String[]{String.valueOf(receiver_idx)}, null, null, null) ;
			if (usrCursor.moveToFirst()) {
				receiver = usrCursor.getString(usrCursor.getColumnIndex("name"));
			}else {
				
				//fall back to the name stored with the discuss
				receiver = discussCursor.getString(discussCursor.getColumnIndex(Discuss.RECEIVER_NAME)) ;
				
			}
			usrCursor.close();
		}
		String content = discussCursor.getString(discussCursor.getColumnIndex(Discuss.DISCUSS_CONTENT));
		
		// The line's id lets the listener recognise discussion clicks, and its tag records the
		// topic row position and the discuss _id.
		final TextView v = new TextView(c);
		v.setId(R.id.topic_discuss_item);
		v.setMinHeight(c.getResources().getDimensionPixelSize(R.dimen.topic_discuss_item_headicon_size));
		
		TopicDiscussItemTag tag = new TopicDiscussItemTag(v, topic.getPosition(), 
				discussCursor.getInt(discussCursor.getColumnIndex("_id")));
		v.setTag(tag);
		
		// Lines sent by the current user get no click listener, so the user cannot open a reply to
		// their own comment.
		if(sender_idx==user_index)
			v.setOnClickListener(null);
		else
			v.setOnClickListener(listener);
		
		// With a receiver the prefix is "sender回复receiver". For sender "Ann", receiver "Bo" and
		// content "hi", the text is "Ann回复Bo : hi", the sender span is [0,3), and begin is 3+2=5,
		// which skips the two-character connector, so the receiver span is [5,7).
		String send;
		if(receiver!=null)
			send = String.format("%s回复%s",sender,receiver);
		else
			send = sender;
		SpannableString span ;
		span = new SpannableString(
				String.format("%s : %s",send, content)) ;    
		if(receiver==null){
			span.setSpan(new ForegroundColorSpan(c.getResources().getColor(R.color.my_dark_green)),
					0, sender.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 		
		}else{
			int begin = 0;			
			span.setSpan(new ForegroundColorSpan(c.getResources().getColor(R.color.my_dark_green)),
					begin, begin+sender.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			begin = sender.length() + 2;
			span.setSpan(new ForegroundColorSpan(c.getResources().getColor(R.color.my_dark_green)),
					begin, begin+receiver.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);					
		}
		v.setText(TheApp.handler(c, v, String.format("%s : %s",send, content), span));
		v.setText(span);
		v.setBackgroundResource(R.drawable.discuss_container_selectors);
		v.setGravity(Gravity.CENTER_VERTICAL);
		
		discussContainer.addView(v) ;
	}
	
	/**
	 * Used only as a view tag on discussion lines. mTopicPosition is the topic cursor row and
	 * mDiscussId is the discuss row _id, both read by the listener.
	 */
	public static class TopicDiscussItemTag extends RecyclerView.ViewHolder{
		public final int mTopicPosition;
		public int mDiscussId;
		public TopicDiscussItemTag(View view, int t_position, int _id) {
			super(view);
			mTopicPosition = t_position;
			mDiscussId = _id;
		}
		
	}
	
	/**
	 * Holds one topic row's views; mPosition is set on each bind and read by the listener to move
	 * the cursor back to the row.
	 */
	public static class TopicViewHolder extends RecyclerView.ViewHolder{
		public final ImageView mHeadIcon;
		public final TextView mThemeText;
		public final ViewGroup mDiscussContainer;
		public final TextView mLikeTV;
		public final View mReplayBtn;
		public final TextView mUserName;
		public final View mLikeBtn;
		public final View mLikeActionProgress;
		public final ViewGroup mTopicImageGrid;
		public final ImageView mTopicImage;
		public final TextView mSendTimer;
		public int mPosition = 0;
		public TopicViewHolder(View convertView) {
			super(convertView);
			// Tagging the root with the holder lets a click on the whole row reach the listener's
			// holder path.
			convertView.setTag(this);
			mHeadIcon = (ImageView) convertView.findViewById(android.R.id.icon);
			mThemeText = (TextView) convertView.findViewById(R.id.home_item_topic_theme);
			mDiscussContainer = (ViewGroup) convertView.findViewById(R.id.home_item_topic_discuss_container);
			mLikeTV = (TextView) convertView.findViewById(R.id.home_topic_like_user_sets);
			mReplayBtn = convertView.findViewById(R.id.home_item_topic_replay);
			mUserName = (TextView) convertView.findViewById(R.id.home_item_topic_user_name);
			mLikeBtn = convertView.findViewById(R.id.home_item_topic_like);
			// The progress view is searched only inside the like container, so the one found
			// belongs to the like action.
			mLikeActionProgress = convertView.findViewById(R.id.home_item_topic_send_like_container)
					.findViewById(android.R.id.progress);
			mTopicImageGrid = (ViewGroup) convertView.findViewById(R.id.topic_img_grid);
			mTopicImage = (ImageView) convertView.findViewById(R.id.home_item_topic_img);
			mSendTimer = (TextView) convertView.findViewById(R.id.home_item_sendtime);
		}
	}
	

}
