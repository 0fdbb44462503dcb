/*
 * Hosts a NewsDetailFragment in the content view and hands it the starting intent's extras as its
 * arguments. Both the up arrow and the back key leave through finish, which plays a slide-out
 * animation.
 */
package com.melraro.android;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.melraro.android.babyonline.fragment.NewsDetailFragment;

/**
 * Shows the text passed in NewsDetailFragment.EXTRA_NEWS_CONTENT through a NewsDetailFragment.
 */
public class NewsDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow is handled in onOptionsItemSelected, where it calls finish.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // After a restart the fragment manager has put the fragment back already.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content,
                    Fragment.instantiate(this, NewsDetailFragment.class.getName(), getIntent().getExtras())).commit();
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
        // Called after super.finish, so this slide pair replaces the default exit transition.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
