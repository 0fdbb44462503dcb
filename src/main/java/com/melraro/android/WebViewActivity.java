/*
 * Displays a web page whose title and URL come from the EXTRA_TITLE and EXTRA_WEB_URL intent
 * extras, in a full-screen WebView with JavaScript and zoom enabled. Progress is shown through the
 * window progress bar before Lollipop and through an overlaid horizontal ProgressBar from Lollipop
 * on. A load error replaces the page with a text view showing the error description, and closing
 * the screen plays a slide animation.
 */
package com.melraro.android;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melraro.android.lnas.babyonline.R;

public class WebViewActivity extends Activity {

    /**
     * WebView 提供一个显示网页的可视区域
     */
    private WebView mWebView;

    /**
     * Only created from Lollipop on; it stays null on older releases, where the window's own
     * progress bar is used instead.
     */
    private ProgressBar mProgress;

    public static final String EXTRA_TITLE = "extra-title";
    public static final String EXTRA_WEB_URL = "extra-web-url";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, so it comes first.
        if(Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP){
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
        }
        mWebView =new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true); //支持JS
        mWebView.getSettings().setBuiltInZoomControls(true);// 设置使用够放大(capture screen control)
        mWebView.getSettings().setSupportZoom(true); //设置处理可以支持缩放
        setContentView(mWebView);

        if(Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP){
            setProgressBarVisibility(true);
        }
        else{
            // Horizontal style with max 100 matches the 0 to 100 values the chrome client reports.
            mProgress=new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            mProgress.setMax(100);
            // Added on top of the WebView rather than replacing it.
            addContentView(mProgress, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        ActionBar actionBar= getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        String title= getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(title);
        String url= getIntent().getStringExtra(EXTRA_WEB_URL);
        mWebView.loadUrl(url);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    if(Build.VERSION.SDK_INT< android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // 网页加载完成
                        setProgressBarVisibility(false);
                    }
                    else{
                        mProgress.setVisibility(View.GONE);
                    }
                } else {
                    // 加载中
                    if(Build.VERSION.SDK_INT< android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // The window progress scale runs to 10000, so the percentage is multiplied
                        // by 100: 45 becomes 4500.
                        setProgress(newProgress * 100);
                    }
                    else{
                        mProgress.setProgress(newProgress);//设置进度值
                    }
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view,int errorCode,  String description, String failingUrl) {
                LayoutInflater inflater=LayoutInflater.from(getApplicationContext());
                // Inflated without a parent; the layout's root has to be a TextView for this cast.
                TextView textView =(TextView) inflater.inflate(R.layout.fragment_news_detail, null);
                textView.setText(String.format("加载失败\n%s", description));
                // The error text replaces the WebView as the whole content.
                setContentView(textView);

            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       boolean ret = true;
        // The up button closes the screen through finish, which also applies the slide transition.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every close, including the up button.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

}
