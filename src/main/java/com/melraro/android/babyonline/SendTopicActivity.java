/*
 * Screen for composing a post from text and up to MAX_PICTURE_COUNT pictures, then uploading it.
 * Pictures come from share intents, the image picker, the camera or the gallery editor, and all go
 * through append or a full initImageGrid rebuild. mPaths and the children of mImgGrid stay
 * index-aligned, and both end with the add-picture placeholder. Sending runs in an AsyncTask that
 * compresses and uploads each picture, caches it locally, posts the topic, stores the reply in the
 * local database and returns the new row id to the caller. The class and school indexes come from
 * intent extras or from the logged-in user info.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Topic;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.imagepicker.ImagePickerActivity;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.common.DisplayFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendTopicActivity extends Activity implements View.OnClickListener {
	/**
	 * The count excludes the add-picture placeholder, so mPaths can hold up to MAX_PICTURE_COUNT +
	 * 1 entries.
	 */
	public static final int MAX_PICTURE_COUNT = 12; 
	private static final int REQUEST_VIEW_OR_MODIFY = 5121;
	private static final int REQUEST_LOGIN = 5122 ;
	private static final int REQUEST_PICK_PICTURE = 5123;
	private static final int REQUEST_TAKE_PICTURE = 5124;
	/**
	 * Picture URIs in display order. The last entry is always the android.resource URI of the
	 * add-picture drawable, so real pictures are indexes 0 to size-2.
	 */
	protected ArrayList<Uri> mPaths;
	protected ViewGroup mImgGrid;
	/**
	 * Output file URI for the pending camera capture. It is saved in the instance state so the
	 * capture result can still be matched after the activity is recreated.
	 */
	protected Uri mRequestUri;
	protected int mClassIndex = 0;
	protected int mSchoolIndex;
	/**
	 * Kept so onDestroy can cancel an upload that is still running.
	 */
	protected AsyncTask<Void, Integer, Integer> mSendTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The network is checked before setContentView. Without a connection the activity finishes
		// before any view or field is set up.
		final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
         
        }else{
        	Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
        	finish();
        	return ;
        }
		
		mClassIndex = getIntent().getIntExtra("extra-class-idx", 0);
		mSchoolIndex = getIntent().getIntExtra("extra-school-idx", 0);
		setContentView( R.layout.activity_send_topic );
		// doCreate must run before the share handling below, because append needs mPaths and
		// mImgGrid.
		doCreate(savedInstanceState);
        
		
		Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A shared text fills the edit field. A single shared image or several shared images are
        // appended to the grid behind the placeholder.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(sharedText)) {
                	EditText editText = (EditText) findViewById(android.R.id.edit);
                    editText.setText(sharedText);
                }
            } else if (type.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    append(imageUri);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for(Uri img : imageUris) {
                    append(img);
                }
            }
        }
        
        
        // App.getToken fills the two-slot array. An empty second slot means no login, and
        // LoginActivity's result is handled under REQUEST_LOGIN in onActivityResult.
        String[] tokenout = new String[2];
		App.getToken(getApplicationContext() , tokenout);
		if( TextUtils.isEmpty(tokenout[1]) ){
			Intent i = new Intent(this, LoginActivity.class);
			startActivityForResult(i, REQUEST_LOGIN);
		}else{
			// A school index of 0 from the intent means it must come from the user info. If it is
			// still 0 afterwards, a non-cancelable dialog closes the screen.
			if(mSchoolIndex == 0){
				this.initWithValidToken();
				if(mSchoolIndex == 0){
					new AlertDialog.Builder(this).setTitle(com.melraro.android.mymodule.app2.R.string.app_name)
					.setMessage("学校索引不合法").setCancelable(false)
					.setPositiveButton("确定", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SendTopicActivity.this.finish();
						}}).show();
				}
			}
		}
		
		
		TextView text = (TextView) findViewById(R.id.sendtopic_swith_visibility);
		// mRange may have been restored from saved state in doCreate. It is forced back to 0 when
		// there is no school index, and it indexes sItems for the label.
		if(SendTopicActivity.this.mSchoolIndex == 0){
			mRange = 0;
		}
		text.setText(sItems[mRange]);
	}
	
	/**
	 * Reads the indexes from App.sUserInfo. A null user info or a missing key is logged and leaves
	 * the fields unchanged, so callers test mSchoolIndex for 0 afterwards.
	 */
	public void initWithValidToken(){
		JSONObject userInfo = App.sUserInfo;
		try{
			if( userInfo == null ){
				throw new JSONException("user info is null !!!"); 
			}
			
			// Only the last comparison is between equal strings, so only school_index is read from
			// the user info here.
			if( "master".equals("user") ){
				JSONObject baby = App.getBabyFromBabies(this, null);
				mClassIndex = baby.getInt("class_index");
				mSchoolIndex = baby.getInt("school_index");
				
			}else if("master".equals("teacher")){
				mClassIndex = userInfo.getInt("class_index");
				mSchoolIndex = userInfo.getInt("school_index");
				
			}else if("master".equals("master")) {
				mSchoolIndex = userInfo.getInt("school_index");
			}

		}catch(JSONException ex){
			ex.printStackTrace();
			App.logException(ex);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves mRequestUri, the full mPaths array including the placeholder, and mRange. doCreate
		// reads all three back.
		outState.putParcelable("request_url", mRequestUri);
		Uri[] uris = new Uri[mPaths.size()];
		mPaths.toArray(uris);
		outState.putParcelableArray("paths", uris);
		outState.putInt("range", mRange);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_topic, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result;
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
            result = true;
		}else {
			// After starting the send, the call falls through to super, whose return value becomes
			// the result.
			if (id == R.id.action_send) {
				doSend();
			}
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	protected void doCreate(Bundle savedInstanceState) {

		getActionBar().setDisplayHomeAsUpEnabled(true);
		mPaths = new ArrayList<Uri>();
		mImgGrid = (ViewGroup) findViewById(R.id.topic_img_grid);
		
		// A fresh start gets only the placeholder. A restore copies the saved list, which already
		// ends with the placeholder.
		if (savedInstanceState == null) {
			mPaths.add(Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.ic_add_picture));
		}else {
			Parcelable[] uris = savedInstanceState.getParcelableArray("paths");
			if(uris != null){
				for(Parcelable uri : uris ){
					mPaths.add((Uri)uri);
				}
			}
			mRange = savedInstanceState.getInt("range");
			mRequestUri = savedInstanceState.getParcelable("request_url");
		}
		
		initImageGrid();
	}
	
	/**
	 * Nothing is sent when the text is empty and mPaths holds only the placeholder (size below 2).
	 */
	protected void doSend() {
		EditText editText = (EditText) findViewById(android.R.id.edit);
		
		String theme = editText.getText().toString();
		if(TextUtils.isEmpty(theme) && mPaths.size() < 2){
			// 无内容
		}else{
			mSendTask = new AsyncTask<Void, Integer, Integer>() {

				ProgressDialog mDlg = null;
				int mID = 0;
				@Override
				protected Integer doInBackground(Void... params) {
					final EditText editText = (EditText) findViewById(android.R.id.edit);
					String theme = editText.getText().toString();
					// The text is Base64-encoded with the platform default charset before it is
					// posted.
					theme = Base64.encodeToString( theme.getBytes() , Base64.DEFAULT);
					
					// LinkedHashMap keeps the upload order, so imgs lists the URLs in the same
					// order as the pictures.
					Map<InputStream ,String> urls = new LinkedHashMap<InputStream ,String>();
					// One stream for each real picture. The placeholder is excluded by the -1.
					InputStream[] is = new InputStream[mPaths.size() - 1];
					int error = -1;
					try {
						for( int i = 0 ; i < mPaths.size()-1 ; i++ ){
							Uri uri = mPaths.get(i);
							// Each picture is decoded with a 1280x720 sampling bound and
							// compressed toward a 500*1024 byte limit. Running out of memory here
							// yields result 1.
							Bitmap bmp = App.decodeSampledBitmapFromUri(SendTopicActivity.this , uri ,1280,720);
							is[i] = App.compressBmp(bmp,500 * 1024);
						}
						
						// App.uploadFile fills urls with one stream to URL pair for each uploaded
						// file.
						App.uploadFile(getApplicationContext() , is ,urls );
						
						// prepare images
						
						JSONObject[] content = new JSONObject[1];
						JSONArray imgs = new JSONArray();
						// Each URL goes into the images array. The same bytes are also written to
						// the local file derived from the decoded URL, so the picture need not be
						// downloaded again.
						for(Map.Entry<InputStream, String> entry : urls.entrySet() ){
							String url = entry.getValue();
							JSONObject img = new JSONObject();
							img.put("fileurl", url);
							imgs.put(img);
							
							InputStream ins = entry.getKey();
							url = App.decodeUrl(url);
							File f = App.url2local(SendTopicActivity.this, url);
							// The upload has already read the stream, so it is reset before the
							// local copy is written.
							ins.reset();
							App.is2File(SendTopicActivity.this, ins, f.getPath());
						}
						
						// If any picture got no URL, the post is skipped and 9001 is returned.
						// With no pictures, both counts are 0 and the post goes ahead.
						if( is.length > 0  &&  imgs.length() != is.length ){
							error = 9001 ;
						}else{
							error = WebHelper.getCommonInfo(getApplicationContext(), content, 
									"send_topic" , 
									"theme", theme,
									"range", mRange,
									"class_index" ,mClassIndex,
									"school_index", mSchoolIndex,
									"receiver_user_index" , 0,
									"images",imgs);
							// On success, the first returned topic is marked read and the whole
							// array is inserted into the Topic table. Its _id is kept for the
							// result intent.
							if( error == 0 ){
								JSONObject topic = content[0];
								JSONArray topics = topic.getJSONArray("topic");
								JSONObject ntf = topics.getJSONObject(0);
								ntf.put("read_state",1);
								BabyOnlineSQLiteOpenHelper.insert(SendTopicActivity.this, Topic.class,topics);
								mID = ntf.getInt("_id");
								
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						App.logException(e);
						error = -1;
					} catch (IOException e) {
						e.printStackTrace();
						error = -1;
					} catch (InterruptedException e){
						e.printStackTrace();
						error = -1 ;
					} catch (OutOfMemoryError e){
						error = 1 ;
						App.logException(e);
					} finally{
						// This finally block runs on success too, so every stream that was created
						// is closed.
						if( is != null )
							for(InputStream ins :is ){
								// streams after a failed compression are still unset
								if( ins == null )
									continue;
								try {
									ins.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
					}
					return error;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					mDlg = ProgressDialog.show(SendTopicActivity.this, getString(com.melraro.android.mymodule.app2.R.string.app_name), "请稍候...", false, false);
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					mDlg.dismiss();
					// Only result 0 finishes the screen, returning RESULT_OK with the new _id.
					// Other results leave the text and pictures in place for another try.
					if( result == 1){
						Toast.makeText(SendTopicActivity.this, "您选择的图片太大了.", Toast.LENGTH_SHORT).show();
					}else if( result == 0){
						Toast.makeText(SendTopicActivity.this, "发送精彩瞬间成功.", Toast.LENGTH_SHORT).show();
						Intent data = new Intent();
						data.putExtra("_id", mID);
						setResult(RESULT_OK, data );
						SendTopicActivity.this.finish();
					}else{
						Toast.makeText(SendTopicActivity.this, 
								DisplayFilter.translate(SendTopicActivity.this, 
										"发送精彩瞬间未成功，系统信息:%s", result.intValue()),
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					mDlg.dismiss();
				}
			};
			mSendTask.execute();
		}
	}
	
	private void pickPicture(){
		try {
	        Intent intent = new Intent(this, ImagePickerActivity.class);
	        // Asks the picker to list the newest images first.
	        intent.putExtra("EXTRA_ORDER_BY", MediaStore.MediaColumns.DATE_ADDED + " DESC");
	        startActivityForResult(intent, REQUEST_PICK_PICTURE);
	    } catch ( Exception ex ) {
	        ex.printStackTrace();
	        Toast.makeText(this, "选取照片失败。", Toast.LENGTH_SHORT).show();
	    }
	}
	
	private void takePicture(){
		Intent takePhoto = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
		try{
			final String state = Environment.getExternalStorageState();
			
			// The field is cleared first, so a failed file setup never reuses the file from an
			// earlier capture.
			mRequestUri = null;
			if( Environment.MEDIA_MOUNTED.equals(state)){
				final File path = new File(App.sRoot + "/Preview");
				path.mkdirs();
				// The file is named by the current time in milliseconds under App.sRoot/Preview.
				// If it cannot be created, a file in the external storage root is tried.
				File file = new File(path,System.currentTimeMillis() + ".jpg");
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if(!file.exists()){
					file = new File(Environment.getExternalStorageDirectory() + "/" + System.currentTimeMillis() + ".jpg");
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if( file.exists() ){
					mRequestUri = Uri.fromFile(file);
				}
			}
			// Without an output file the camera still starts, but its result is ignored in
			// onActivityResult.
			if( mRequestUri != null )
				takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, mRequestUri);
			startActivityForResult(takePhoto, REQUEST_TAKE_PICTURE );
		}catch(ActivityNotFoundException ex){
			Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Lives only for one scan of a captured photo. It is disconnected once the scan of that path
	 * completes.
	 */
	private MediaScannerConnection mScanner;
	@Override
	public void onActivityResult(int requestCode , int resultCode , Intent data){
		if( requestCode == REQUEST_PICK_PICTURE){
            if (data != null && resultCode == Activity.RESULT_OK) {
                // The user picked 1 or more images
                ArrayList<Uri> uris = data.getParcelableArrayListExtra("EXTRA_IMAGE_URLS");
                for ( Uri uri : uris ) {
                	// The limit is checked before each append. At 12 pictures plus the
                	// placeholder, size is 13 and the remaining picks are dropped.
                	if( mPaths.size() > MAX_PICTURE_COUNT ){
                		Toast.makeText(this, "您最多只能选择12张图片", Toast.LENGTH_SHORT).show();
                		break;
                	}
                	append(uri);
                }
            }
		}else if( requestCode == REQUEST_TAKE_PICTURE){
			// Without an output file (see takePicture) there is no picture file to add.
			if( resultCode == Activity.RESULT_OK && mRequestUri != null){
				
				if( mPaths.size() > MAX_PICTURE_COUNT ){
            		Toast.makeText(this, "您最多只能选择12张图片", Toast.LENGTH_SHORT).show();
				}else{
					append(mRequestUri);
					final String path = mRequestUri.getPath();
					// The new photo file is handed to the media scanner. The connection is kept in
					// a field because the callbacks need it to scan and disconnect.
					mScanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
						
						@Override
						public void onScanCompleted(String scannedPath, Uri uri) {
							if( scannedPath.equals(path)){
								SendTopicActivity.this.mScanner.disconnect();
							}
						}
						
						@Override
						public void onMediaScannerConnected() {
							SendTopicActivity.this.mScanner.scanFile(path, null);
						}
					});
					mScanner.connect();
				}
			}
		}else if( REQUEST_VIEW_OR_MODIFY == requestCode ){
			// The gallery returns the edited list without the placeholder. The list is rebuilt,
			// capped at 12 pictures, then the placeholder is appended and the whole grid is
			// redrawn.
			if( RESULT_OK == resultCode ){
				Parcelable[] urls = data.getParcelableArrayExtra("extra_urls");
				mPaths.clear();
				for( Parcelable uri : urls ){
					if( mPaths.size() >= MAX_PICTURE_COUNT ){
						Toast.makeText(this, "您最多只能选择12张图片", Toast.LENGTH_SHORT).show();
						break;
					}
					mPaths.add((Uri) uri);
				}
				mPaths.add(Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.ic_add_picture));
				initImageGrid();	
			}
		}else if( requestCode == REQUEST_LOGIN){
			// The login result gets the same school-index check as onCreate. A failed login shows
			// a dialog that finishes the screen.
			if(resultCode== RESULT_OK ){
				initWithValidToken();
				if(mSchoolIndex == 0){
					new AlertDialog.Builder(this).setTitle(com.melraro.android.mymodule.app2.R.string.app_name)
					.setMessage("学校索引不合法").setCancelable(false)
					.setPositiveButton("确定", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SendTopicActivity.this.finish();
							}}).show();
				}
			}else{
				new AlertDialog.Builder(this)
				.setMessage("未登录成功，无法发送精彩瞬间")
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SendTopicActivity.this.finish();
					}
				}).setTitle(com.melraro.android.mymodule.app2.R.string.app_name).setCancelable(false).show();
			}
		}
	}
	
	/**
	 * Rebuilds every grid child from mPaths. The last child becomes the add button with id
	 * send_topic_add_item, and the rest become grid_item thumbnails.
	 */
	protected void initImageGrid(){
		ViewGroup parent = mImgGrid;
		parent.removeAllViews();
		
		int length =  mPaths.size();
		for( int i = 0 ; i < length ; i++ ){
			ImageView view = new ImageView(this);
			// The padding is 2dp rounded to pixels. For example, density 3 gives (int)(6 + .5) = 6
			// px.
			view.setPadding(
					(int)(getResources().getDisplayMetrics().density * 2 + .5f),
					(int)(getResources().getDisplayMetrics().density * 2 + .5f),
					(int)(getResources().getDisplayMetrics().density * 2 + .5f),
					(int)(getResources().getDisplayMetrics().density * 2 + .5f));
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.cookbook_image_thumb_size),
					getResources().getDimensionPixelSize(R.dimen.cookbook_image_thumb_size));
			view.setLayoutParams( params );
			if( i == length -1 ){
				view.setOnClickListener(this);
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				view.setImageURI(mPaths.get(i));
				view.setId(R.id.send_topic_add_item);
			}else{
				App.setFixedImg(view,mPaths.get(i).getPath(), getResources().getDimensionPixelSize(R.dimen.cookbook_image_thumb_size));
				view.setOnClickListener(this);
				view.setId(R.id.grid_item);
			}
			parent.addView(view);
		}
	}

	/**
	 * Adds a picture unless its URI is already listed, and returns whether it was added. The view
	 * and the URI are both inserted just before the placeholder, so grid and list stay aligned.
	 */
	private boolean append(Uri uri ){
		boolean makeMenuChange = false;
		if(!mPaths.contains(uri)){
			makeMenuChange = true;
			ViewGroup parent = mImgGrid;
			ImageView view = new ImageView(this);
			int dim = getResources().getDimensionPixelSize(R.dimen.cookbook_image_thumb_size);
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.bottomMargin = params.topMargin = params.rightMargin = params.leftMargin = getResources().getDimensionPixelSize(R.dimen.cookbook_image_thumb_margin);
			// count is the number of pictures before this one. For example, count 0 or 3 drops the
			// left margin, count 2 or 4 drops the right margin, and count 1 keeps all margins.
			int count = parent.getChildCount() -1; // 没加之前有一个添加图片的项目
			if( count % 3 == 0 )
				params.leftMargin = 0;
			else if( count % 2 == 0 )
				params.rightMargin = 0;
			view.setLayoutParams(params);
			view.setId(R.id.grid_item);
			view.setOnClickListener(this);
			Picasso.with(this).load(uri).resize(dim, dim).centerCrop().into(view);
			parent.addView(view, mPaths.size() - 1);
			mPaths.add(mPaths.size() - 1, uri);
		}
		return makeMenuChange;
	}
	
	/**
	 * The first item takes a photo and any other item opens the image picker.
	 */
	private void popupPickMenu(View view){
		new AlertDialog.Builder(this).setItems(
				new String[]{ getString(com.melraro.android.mymodule.app2.R.string.take_picture),
						getString(R.string.pick_picture) },
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if( which == 0 ){
									takePicture();
								}else{
									pickPicture();
								}
							}}).show();
	}
	
	@Override
	public void finish(){
		super.finish();
		// This runs on every finish, including the early one in onCreate, so each exit slides out
		// to the right.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the background upload and then calls onCancelled, which closes
		// the progress dialog.
		if( mSendTask != null ){
			mSendTask.cancel(true);
			mSendTask = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.grid_item:{
			Intent intent = new Intent(this, ImageGalleryActivity.class);
			// The gallery gets only the real pictures. The tapped view's child index equals its
			// mPaths index, because pictures come before the placeholder.
			Uri[] urls = new Uri[mPaths.size() - 1];
			for( int i = 0 ; i < urls.length ; i++ ){
				urls[i] = mPaths.get(i);
			}
			intent.putExtra("extra_urls", urls );
			ViewGroup parent = (ViewGroup) v.getParent();
			intent.putExtra("EXTRA_CURRENT_SHOW_IDX", parent.indexOfChild(v));
			intent.putExtra("EXTRA_ALLOW_MODIFY", true);
			startActivityForResult(intent, REQUEST_VIEW_OR_MODIFY);
			break;
		}
		case R.id.send_topic_add_item:{
			popupPickMenu(v);
			break;
		}}
	}
	
	/**
	 * Index into sItems for the visibility sent as range. It is saved and restored with the
	 * instance state.
	 */
	int mRange = 0;
	final String[] sItems;
	{
		String[] items;
		// The comparison is always true, so only the two-item list is used.
		if( "master".equals("master") ){
			items = new String[]{"所有人可见","本学校可见"};
		}else
			items = new String[]{"所有人可见","本学校可见","本班级可见"};
		sItems = items;
	}
	
	public void onSwitchVisibility(View view){
		// Without a class index the visibility cannot be changed and mRange stays as it is.
		if( mClassIndex == 0)
			return ;
		new AlertDialog.Builder(this).setItems(sItems, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mRange = which;
				TextView textView = (TextView)view;
				textView.setText(sItems[which]);
			}
			
		}).show();
	}
}
