/*
 * Lists the snapshot (.jpg) or recording (.mp4) files from a folder under App.sRoot, and an
 * action-bar spinner switches between the two kinds. The spinner position is stored in the
 * activity's private preferences and read back in onCreate, when the menu is built and when the
 * share intent is built. MyFileAdapter collects the non-empty files with the chosen suffix and
 * draws each row with a thumbnail, a name split into camera and time, and a divider that marks
 * checked rows. Multi-choice mode can share the checked files or delete them from disk and from
 * the adapter, and tapping a row opens the file in an outside viewer.
 */
package com.melraro.android.babyonline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

import com.melraro.android.lnas.babyonline.R;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class LocalFileActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final String KEY_CAMERA = "key_camera";
	/**
	 * Used only to check that the text after the first dash of a file name is a timestamp in this
	 * pattern; the parsed date itself is thrown away.
	 */
	public static final SimpleDateFormat FORMATER = new SimpleDateFormat("yy-MM-dd HH.mm.ss",Locale.CHINA);
	/**
	 * Stores the spinner position: 0 means snapshots (.jpg) and any other value means recordings
	 * (.mp4).
	 */
	private static final String KEY_LAST_SELECTION = "key_last_selection";
	private ListView mListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_file);
		
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		getListView().setSelector(com.melraro.android.mymodule.app2.R.drawable.my_list_selector);
		getListView().setDividerHeight(0);
		
		// Stored values above 1 fall back to 0, so for example a stored 2 opens the snapshot list.
		int lastSelection = getPreferences(MODE_PRIVATE).getInt(KEY_LAST_SELECTION, 0);
		if(lastSelection>1){
			lastSelection = 0;
		}
		initListAdapter(lastSelection == 0);
		
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(
				new AbsListView.MultiChoiceModeListener() {
					 ShareActionProvider mProvider = null;
					@Override
					public boolean onPrepareActionMode(ActionMode mode,
							Menu menu) {
						// Returning false tells the framework that the action menu needed no
						// update.
						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {

					}

					@TargetApi(14)
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						mode.getMenuInflater().inflate(
								R.menu.local_files_fragment_item_cab, menu);
						// getActionProvider exists only from API 14, so on older devices mProvider
						// stays null and no share intent is ever built.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							MenuItem item = menu.findItem(R.id.menu_item_share);
							mProvider = (ShareActionProvider) item
									.getActionProvider();
						}
						return true;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode,
							MenuItem item) {
						boolean result = false;
						switch (item.getItemId()) {
						case R.id.action_delete_items:
							deleteSelectedItems();
							mode.finish();
							result = true;
							break;
						}
						return result;
					}

					@TargetApi(14)
					@Override
					public void onItemCheckedStateChanged(ActionMode mode,
							int position, long id, boolean checked) {
						// The action mode title shows how many rows are checked, for example "3".
						mode.setTitle(String.valueOf(getListView()
								.getCheckedItemCount()));
						
						MyFileAdapter adapter = (MyFileAdapter) getListView().getAdapter();
						// Redraws the rows so getView can switch each divider between its checked
						// and unchecked background.
						adapter.notifyDataSetChanged();
						
						if (mProvider != null) {
							
							Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

							// The MIME type comes from the stored preference rather than the
							// adapter: 0 gives the type for "jpg", and any other value gives the
							// type for "mp4".
							int lastSelection = getPreferences(MODE_PRIVATE).getInt(KEY_LAST_SELECTION, 0);
							shareIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
									lastSelection == 0 ? "jpg" : "mp4"));
							
							SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
							ArrayList<Uri> sendList = new ArrayList<Uri>();
							// getCheckedItemPositions can keep positions whose value is false
							// after they are unchecked, so only entries with valueAt true are
							// shared.
							for (int index = checkedItemPositions.size()-1; index >-1; index--) {
								if(checkedItemPositions.valueAt(index)){
									String itemAtPosition = (String) getListView().getItemAtPosition(checkedItemPositions.keyAt(index));
									Uri fromFile = Uri.fromFile(new File(itemAtPosition));
									sendList.add(fromFile);
								}
							}
							shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendList);
							// The share intent is rebuilt after every check change, so the
							// provider always holds the current selection.
							mProvider.setShareIntent(shareIntent);
						}
					}
				});
		
		// The home button is handled in onOptionsItemSelected, where it finishes the activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	private ListView getListView() {
		return mListView;
	}
	
	protected void deleteSelectedItems() {
		SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
		MyFileAdapter adapter = (MyFileAdapter) getListView().getAdapter();
		String path;
		// walk from the highest position down so earlier removals don't shift later ones
		for (int index = checkedItemPositions.size()-1; index > -1; index--) {
			if(checkedItemPositions.valueAt(index)){
				path = (String) getListView().getItemAtPosition(checkedItemPositions.keyAt(index));
				// A row with an empty path is still removed from the list; only the disk delete is
				// skipped.
				if(!TextUtils.isEmpty(path)){
					new File(path).delete();
				}
				// keyAt gives the list position of the entry, and that position is also the index
				// into the adapter's list.
				adapter.removeAt(checkedItemPositions.keyAt(index));
			}
		}
		// The adapter is refreshed once, after all removals are done.
		adapter.notifyDataSetChanged();
	}

	private void initListAdapter(boolean snapshot) {
		// The folder is App.sRoot plus one of two subfolder names chosen by the snapshot flag, and
		// the suffix filters its files. A missing folder gives an empty list, so the empty view is
		// shown.
		MyFileAdapter fileAdapter = new MyFileAdapter(App.sRoot + "/" + (snapshot ? "抓拍" : "录像") , snapshot ? ".jpg" : ".mp4");
		setListAdapter(fileAdapter);
		TextView empty = (TextView) findViewById(android.R.id.empty);
		getListView().setEmptyView(empty);
		// The empty-list message also depends on which kind of file is shown.
		empty.setText(snapshot?"您尚未抓拍":"您尚未录像");
		
		setListAdapter(fileAdapter);
	}

	private void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing the menu first keeps a rebuilt menu from holding a second copy of the items.
		menu.clear();
		getMenuInflater().inflate(R.menu.local_file, menu);
		
		Spinner spinner = (Spinner) (menu.findItem(R.id.action_swith_local_file).getActionView());
		spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,getResources().getStringArray(R.array.local_file_type)){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				return view;
			}
			
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				return view;
			}
			
		});
		
		int lastSelection = getPreferences(MODE_PRIVATE).getInt(KEY_LAST_SELECTION, 0);
		if(lastSelection>1){
			lastSelection = 0;
		}
		// The same clamp as in onCreate keeps the spinner in step with the list that is already
		// shown.
		spinner.setSelection(lastSelection);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				initListAdapter(position==0);
				// The choice is saved so that onCreate and the share intent use it later; commit
				// writes it at once.
				getPreferences(MODE_PRIVATE).edit().putInt(KEY_LAST_SELECTION, position).commit();
			}
		});
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String path = (String) parent.getItemAtPosition(position);
		
		if(path.endsWith(".jpg")){
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri data = Uri.fromFile(new File(path));
				intent.setDataAndType(data, "image/*");
				startActivityForResult(intent, 0);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}else if(path.endsWith(".mp4")){
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri data = Uri.fromFile(new File(path));
				intent.setDataAndType(data, "video/*");
				startActivityForResult(intent, 0);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result =true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void finish() {
		super.finish();
		// Sets the exit animation for every call to finish, including the home button.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	/**
	 * Holds the absolute paths of the listed files, in the order listFiles returns them; the
	 * position in this list is also the row id.
	 */
	public class MyFileAdapter extends BaseAdapter {

		File mRoot = null;
		List<String> mSubFiles;
		int mImgHeight;
		DocumentBuilder mBuilder = null;
		public MyFileAdapter(String path,final String suffix) {
			mRoot = new File(path);
			// listFiles returns null if the folder is missing or cannot be read, and the null
			// check below then leaves mSubFiles empty.
			File[] subFiles = mRoot.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					// Empty or unreadable files are left out before the suffix is even checked.
					if(isEmptyFile(dir.getAbsolutePath()+"/"+filename))
						return false;
					return filename.endsWith(suffix);
				}
			});
			mSubFiles = new ArrayList<String>();
			if (subFiles != null) {
				for (File file : subFiles) {
					mSubFiles.add(file.getPath());
				}
				
				// The thumbnail height is set only when the folder listing succeeded, which is the
				// only case in which rows exist.
				mImgHeight = LocalFileActivity.this.getResources().getDimensionPixelSize(R.dimen.camera_item_image_thumb_height);
				try {
					mBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public int getCount() {
			return mSubFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mSubFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LocalFileActivity.this.getLayoutInflater().inflate(R.layout.local_file_item, parent, false);
			}
			String pathString = (String) getItem(position);
			initViewByFile(pathString, convertView);
			View divider = convertView.findViewById(R.id.item_divider);
			// Checked state is read from the ListView, so a redraw after notifyDataSetChanged
			// picks up any change.
			if (getListView().isItemChecked(position)) {
				divider.setBackgroundResource(R.drawable.file_list_item_divider_bg_checked);
			}else{
				divider.setBackgroundResource(R.drawable.file_list_item_divider_bg);
			}
			return convertView;
		}
		
		// A file that cannot be opened or read counts as empty
		private boolean isEmptyFile(String path) {
			FileReader reader = null;
			boolean isEmpty = true;
			try {
				try {
					reader = new FileReader(path);
					// One character is enough to decide: read returns -1 only at end of file.
					int read = reader.read();
					if(read != -1){
						isEmpty = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
			} finally{
				if(reader != null)
					try {	
						reader.close();
					} catch (Exception e2) {
					}
			}
			return isEmpty;
		}
		
		private void initViewByFile(String path,View convertView){
			ImageView imageView = (ImageView)convertView.findViewById(R.id.item_thumb);
				if(path.endsWith(".jpg")){
					// Image thumbnails are handled by App.showThumbnail, and the path stored as
					// the ImageView tag identifies the image it was asked to show.
					App.showThumbnail(imageView, path, mImgHeight);
					imageView.setTag(path);
				}else{
					// cancel the thumbnail task still bound to this recycled view
					@SuppressWarnings("unchecked")
					AsyncTask<Object, Integer, Object> task = (AsyncTask<Object, Integer, Object>) convertView.getTag();
					if(task!=null){
						task.cancel(true);
					}
					
					// The video frame is decoded on a background thread, and the bitmap is set on
					// the UI thread in onPostExecute.
					task = new AsyncTask<Object, Integer, Object>(){
						ImageView mImageView;
						String mPath;
						
						@Override
						protected Object doInBackground(Object... params) {
							mImageView = (ImageView) params[0];
							mPath = (String) params[1];
							return ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Video.Thumbnails.MINI_KIND);
						}
						
						@Override
						protected void onPostExecute(Object result) {
							super.onPostExecute(result);
							Bitmap bmp = (Bitmap) result;
							// A null bitmap, for example when the video cannot be decoded, leaves
							// the image unchanged.
							if(bmp != null){
								mImageView.setImageBitmap(bmp);
							}
						}
					}.execute(imageView,path);
					
					// The task is kept as the row's tag so the next reuse of this view can cancel
					// it.
					convertView.setTag(task);
				}
				// Removes the folder part and the last four characters, which are the suffix; both
				// ".jpg" and ".mp4" are four characters long. For example,
				// ".../cam1-<timestamp>.mp4" gives "cam1-<timestamp>".
				String fileName = path.substring(path.lastIndexOf('/')+1,path.length()-4);
				TextView name = (TextView) convertView.findViewById(android.R.id.text1);
				TextView time = (TextView) convertView.findViewById(android.R.id.text2);
				Calendar calendar = Calendar.getInstance();
				boolean wellFormated = false;
				String cam_name = null ;
				String date_time =null;
				
				// file names look like "<camera>-<yy-MM-dd HH.mm.ss>"
				int idx = fileName.indexOf('-');
				if(idx == -1){
					wellFormated= false;
				}else{
					// The split is at the first dash, so a camera name that contains a dash ends
					// up partly in date_time, and parsing that text will most likely fail.
					cam_name = fileName.substring(0, idx);
					date_time = fileName.substring(idx+1);
					try {
						// parse throws if the start of date_time does not match FORMATER, and the
						// row then shows the whole file name with no time line.
						FORMATER.parse(date_time);
						wellFormated =true;
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
				if(wellFormated){
					name.setText(cam_name);
					time.setText(date_time);
					time.setVisibility(View.VISIBLE);
				}else{
					time.setVisibility(View.GONE);
					name.setText(fileName);
				}
		}

		public void removeAt(int i) {
			// Only the in-memory list changes; the caller must call notifyDataSetChanged
			// afterwards.
			mSubFiles.remove(i);
		}
		

	}
}
