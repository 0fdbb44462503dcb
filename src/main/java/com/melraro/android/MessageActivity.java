/*
 * Lists school messages from the local school_message table and lets the user send a new one.
 * onCreate builds the list adapter and starts a background task that shows local rows, pulls
 * messages from the server when a network is connected, and then shows local rows again. onSend
 * posts the Base64-encoded editor text on a plain thread, shows a toast with the result, and
 * reloads the same way. Message content is shown decoded from Base64 when decoding succeeds, and
 * as raw text otherwise.
 */
package com.melraro.android;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.alipay.helper.Base64;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Message;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import org.json.JSONObject;

public class MessageActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Created with a null cursor. Rows arrive through changeCursor in doneLoadLocal.
	 */
	CursorAdapter mAdapter;
	private Cursor mCursor;

	private int mMessageIndex;
	
	private LayoutInflater inflater=null;
	private 	ListView mListView;
	private       EditText mEditor;
	
	/**
	 * Non-null while the initial load runs. onDestroy cancels it through this reference.
	 */
	private AsyncTask mTask2;
	/**
	 * Clicks on the editor are routed here and do nothing.
	 */
	@Override
    public void onClick(View v) {
    }
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		inflater= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The editor sits inside the included send bar, so it is looked up through that bar's
		// view.
		mEditor = (EditText) findViewById(R.id.home_replay_send_bar_ref).findViewById(R.id.chat_et_message);
		  mListView = (ListView) findViewById(R.id.message_list);
		  mEditor.setHint("请输入短信内容");
		  // The face button of the shared send bar is hidden on this screen.
		  findViewById(R.id.home_replay_send_bar_ref).findViewById(R.id.image_face).setVisibility(View.GONE);
		 mEditor.setOnClickListener(this);
          

			mAdapter = new CursorAdapter(this, mCursor, false) {
	            @Override
	            public View newView(Context context, Cursor cursor, ViewGroup parent) {
	                return inflater.inflate(R.layout.lecture_discuss_list_item, null);
	            }

	            @Override
	            public void bindView(View view, Context context, Cursor cursor) {
	                TextView mText1 = (TextView) view.findViewById(android.R.id.text1);
	                TextView mText2 = (TextView) view.findViewById(android.R.id.text2);
	                TextView mText3 = (TextView) view.findViewById(R.id.send_time);

                    // Every row shows the current user's name from App.sUserInfo, not a value from
                    // the row. It falls back to an empty string when the name cannot be read.
                    String name = "";
                    try {
                        name = App.sUserInfo.getString("name");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
	                mText1.setText(name);

                    // A null content column is turned into an empty string before decoding.
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    if (content == null) {
                        content = "";
                    }
                    System.out.println(content);
                    // When Base64 decoding throws, the stored text is shown as it is.
                    try {
                        mText2.setText(Base64.decodeToStr(content));
                    } catch (Exception e) {
                        mText2.setText(content);
                    }


	                mText3.setText(cursor.getString(cursor.getColumnIndex("sendtime")));
	            }
	        };
	            mListView.setAdapter(mAdapter);
	            
	            // The load runs in two stages: cached messages are published first, then the
	            // server is queried when a network is available.
	            mTask2 = new AsyncTask<Object, Object, Object>() {

	             
	                protected Object doInBackground(Object... args) {
                        // This counts the thread's own running time, not wall-clock time, and the
                        // padding below is based on it.
                        long timestamp = SystemClock.currentThreadTimeMillis();
	                    Object o = doLoadLocal();
	                    // Hands the local cursor to onProgressUpdate on the UI thread, so cached
	                    // rows show before any network work.
	                    publishProgress(o);

                        //test network
                        boolean available = false;
                        ConnectivityManager connectManager = (ConnectivityManager) getSystemService(
                                CONNECTIVITY_SERVICE);
                        NetworkInfo netWorkinfo = connectManager.getActiveNetworkInfo();
                        // A null NetworkInfo means there is no active network, and it is treated
                        // as offline.
                        if (netWorkinfo != null) {
                            available = netWorkinfo.isConnected();
                        }
                        if (available) {
	                          o = doLoadRemote(args);
                            long ts = SystemClock.currentThreadTimeMillis() - timestamp;
                            // Pads the stage to about one second of counted time. For example,
                            // after 250 ms it sleeps 750 ms.
                            if (ts < 1000) {
                                try {
                                    Thread.sleep(1000 - ts);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            o = null;
                        }
	                    return o;
	                }

	                @Override
	                protected void onProgressUpdate(Object... values) {
	                    super.onProgressUpdate(values);
	                    doneLoadLocal(values[0]);
	                }

	                @Override
	                protected void onPostExecute(Object o) {
	                    // The value is ignored. doneLoadRemote queries the local table again after
	                    // the server rows were inserted.
	                    doneLoadRemote(o);
	                    mTask2 = null;
	                }

	                @Override
	                protected void onCancelled() {
	                    super.onCancelled();
	                    mTask2 = null;
	                }

	            };
	            mTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }



    /**
     * Returns every school_message row in table order. An empty result is closed and returned as
     * null, which doneLoadLocal treats as "keep the current list".
     */
    protected Object doLoadLocal() {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

        String sql = String.format("select * from (%s)",
                "school_message");

        Cursor c = db.rawQuery(sql, null);
        System.out.println("--------------c.length="+c.getCount());
        if (!c.moveToFirst()) {
            c.close();
            c = null;
        }
        return c;
    }
	 protected void doneLoadLocal(Object value) {
        mCursor = (Cursor) value;
        // A null value keeps the current cursor, so the list never goes blank on reload. The
        // cursor replaced is closed.
        if (mCursor != null) {
            ((CursorAdapter) (mListView.getAdapter())).changeCursor(mCursor);
        }
    }
	 /**
	  * query_message_school fills contents[0]. Only result code 0 inserts the response's "message"
	  * array as Message rows. Exceptions are printed and swallowed, and the method always returns
	  * null.
	  */
	 protected Object doLoadRemote(Object[] args) {
		 JSONObject[] contents = new  JSONObject[1];
		 try {
			 int res = WebHelper.query_message_school(this, contents);
			 if(res==0)
			 {
				 //更新本地数据库，拉取消息
				 BabyOnlineSQLiteOpenHelper.insert(this, Message.class, contents[0].getJSONArray("message"));
			 }
		       
		} catch (Exception e) {
			e.printStackTrace();
		}
	     return null;
	 }
	 /**
	  * Ignores the fetch result and re-queries the local table, which now holds any newly inserted
	  * rows.
	  */
	 protected void doneLoadRemote(Object value) {
		 doneLoadLocal(doLoadLocal());
	 }

	    @Override
	    protected void onDestroy() {
	        // The running load stops and the list's cursor is closed with the screen.
	        if (mTask2 != null) {
	            mTask2.cancel(true);
	        }
	        mAdapter.changeCursor(null);
	        super.onDestroy();
	    }

	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	    }

	    @Override
	    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	        super.onRestoreInstanceState(savedInstanceState);
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {

	        // The home button finishes the screen, and the call still falls through to the
	        // superclass for the return value.
	        if (item.getItemId() == android.R.id.home) {
	            finish();
	        }

	        return super.onOptionsItemSelected(item);
	    }
	    /**设置动画*/
	    @Override
	    public void finish() {
	        super.finish();
	        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	    }
	    /**
	     * Empty text is not sent. The post runs on a plain Thread, so every change to views is
	     * passed back through runOnUiThread.
	     */
	    public void onSend(View v) {
	    	  if(!mEditor.getText().toString().equals(""))
	    	  {
	  	    	
	  	        new Thread()
	  	        {
	  	        	public void run()
	  	        	{
	  		    	 try
	  				 {
	  				    int res=-1;
	  					JSONObject[] contents = new  JSONObject[1];
	  					// The editor text is read on the background thread, Base64-encoded, and
	  					// sent with a one-slot array for the response.
	  					res = WebHelper.send_message_school(MessageActivity.this,Base64.encodeToStr(mEditor.getText().toString()), contents);
	  					// Result code 0 shows a success toast and clears the editor. Any other
	  					// code shows a failure toast and keeps the text for another try.
	  					if(res==0)
	  					{

	  						runOnUiThread(new Runnable() {
	  							public void run() {
	  								Toast.makeText(MessageActivity.this,  "发送成功", Toast.LENGTH_SHORT).show();
	  								 mEditor.setText("");
	  							
	  								
	  							}
	  						});
	  					}
	  					else
	  					{
	  						runOnUiThread(new Runnable() {
	  							public void run() {
	  								Toast.makeText(MessageActivity.this,  "发送失败", Toast.LENGTH_SHORT).show();
                                    
	  								
	  							}
	  						});
	  					}
	  					// The reload runs after both outcomes. The server merge happens on this
	  					// thread, while the local query and changeCursor run on the UI thread,
	  					// which owns the list.
	  					doLoadRemote(null);
	  					runOnUiThread(new Runnable() {
	  						public void run() {
	  								doneLoadLocal(doLoadLocal());
	  							
	  						}
	  					});
	  				 
	  				 }catch(Exception e)
	  				 {
	  					 // An exception thrown during the post or fetch skips the remaining steps,
	  					 // including the reload.
	  					 e.printStackTrace();
	  				 }
	  	        	}
	  	        }.start();
	    	  }
	     }
	
 
}
