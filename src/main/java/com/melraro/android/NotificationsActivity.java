/*
 * Shows a class's notifications and school news as two tabs, each a NotifyListFragment placed in
 * fragment_content. Both "extra-class-idx" and "extra_user_index" must be non-zero; otherwise the
 * problem is logged and the screen finishes without a layout. The two CheckableImageView tabs
 * share one listener that loads the matching list, and the checked tab's view id is saved so
 * recreation restores the same tab. onSchoolInfos opens a web page whose address is built from
 * WebHelper.sURL and the user index.
 */
package com.melraro.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.fragment.NotifyListFragment;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.va.app.view.CheckableImageView;

public class NotificationsActivity extends Activity {

    /**
     * Holds the view id of whichever tab was checked when state was saved.
     */
    private static final String KEY_CURRENT_IDX = "key-current-idx";
    private CheckableImageView mClassNews,mSchoolNews;
    /**
     * Request code used when opening the school introduction page.
     */
    private static final int REQUEST_SCHOOL_INFOS = 100;
    private static final int REQUEST_SEND_NEWS = 101;
    /**
     * CheckableImageView选中后，另一个就不选中
     */
    private CheckableImageView.OnCheckedChangeListener mImageViewOnCheckedChangedListener;
    /**
     * Passed to every list fragment as "extra-class-idx".
     */
    int mClassIdx;
    /**
     * Sent as u_id in the school introduction page address.
     */
    int mUserIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        mClassIdx = getIntent().getIntExtra("extra-class-idx", 0);
        mUserIndex = getIntent().getIntExtra("extra_user_index", 0);
        
        // The class index is checked before the user index. Either failure is reported through
        // App.logException, and onCreate then ends with no layout set.
        if(mClassIdx==0)
        {
        	 try{ 
              throw new InvalidIndexException("ClassIndex is invalid!!!") ; 
          } catch (InvalidIndexException ex) { 
              ex.printStackTrace(); 
              App.logException(ex);
              finish(); 
          } 
        }
        else if(mUserIndex==0)
        {
        	try{ 
                throw new InvalidIndexException("mUserIndex is invalid!!!") ; 
            } catch (InvalidIndexException ex) { 
                ex.printStackTrace(); 
                App.logException(ex);
                finish(); 
            } 
        }
        else
        {
	        setContentView(R.layout.activity_notifications);
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	        mImageViewOnCheckedChangedListener = new CheckableImageView.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(TextView view, boolean checked) {
	            	
	                Bundle args = new Bundle();
	                args.putInt("extra-class-idx", mClassIdx);
	                // Each check builds a new fragment that replaces the current one, with a news
	                // type chosen by the tapped view's id.
	                if (view.getId() == R.id.class_news) {
	                    args.putInt("extra-news-type", NotifyListFragment.TYPE_NOTIFICATIONS);
	                    getFragmentManager().beginTransaction().replace(R.id.fragment_content,
	                            Fragment.instantiate(NotificationsActivity.this, NotifyListFragment.class.getName(), args)).commit();
	                    mSchoolNews.reset(false);
	                } else if (view.getId() == R.id.school_news) {
	                    args.putInt("extra-news-type", NotifyListFragment.TYPE_NEWS);
	                    getFragmentManager().beginTransaction().replace(R.id.fragment_content,
	                            Fragment.instantiate(NotificationsActivity.this, NotifyListFragment.class.getName(), args)).commit();
	                    mClassNews.reset(false);
	                }
	            }
	        };
	
	        mClassNews= (CheckableImageView) findViewById(R.id.class_news);
	        mClassNews.setOnCheckedChangeListener(mImageViewOnCheckedChangedListener);
	
	        mSchoolNews = (CheckableImageView) findViewById(R.id.school_news);
	        mSchoolNews.setOnCheckedChangeListener(mImageViewOnCheckedChangedListener);
	
	
	        // A saved id that still maps to a view is checked, and the default is skipped. A
	        // missing key reads as 0, which matches no view, so the class tab is checked instead.
	        if (savedInstanceState != null) {
	            int idx = savedInstanceState.getInt(KEY_CURRENT_IDX);
	            CheckableImageView cv = (CheckableImageView) findViewById(idx);
	            if (cv != null) {
	                cv.setChecked(true);
	                return;
	            }
	        }
	
	        mClassNews.setChecked(true);
        
        }
    }

    /**在 Acticity 销毁回收资源前调用，保存 CheckableImageView 的状态，主要保存了选中的状态 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the class tab's id when it is checked, and otherwise the school tab's id.
        outState.putInt(KEY_CURRENT_IDX, mClassNews.isChecked() ? mClassNews.getId() : mSchoolNews.getId());
    }

    /**Activity在 onstart时恢复好界面的状态后会调用 onRestoreInstanceState恢复用户自定义的数据  */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the page address by cutting sURL just before its first "service" and appending the
     * page path. For example, "prefix/service/api" with user 7 becomes
     * "prefix/extra/school_introduction.php?u_id=7".
     */
    public void onSchoolInfos(View v) {
        Intent data = new Intent(this, WebViewActivity.class);
        String url = WebHelper.sURL;
        // A null base URL, or one without "service", is only logged, and no page opens.
        if (url == null) {
            App.log("onEvaluation, url is null..");
        } else {
            int last = url.indexOf("service");
            if (last == -1) {
                App.log("onEvaluation, find first service error...." + url);
            } else {
                String pre = url.substring(0, last);
                url = pre + "extra/school_introduction.php?u_id=" + mUserIndex;
                App.log("school info url:"+url);
                data.putExtra("extra-web-url", url);
                data.putExtra("extra-title", "关于我园");
                startActivityForResult(data, REQUEST_SCHOOL_INFOS);
                // The slide-in animation is applied right after the start, so it is used for the
                // opening transition.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button finishes the screen, and the superclass still supplies the return value.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation is applied right after finish, so it is used for every closing
        // transition.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
