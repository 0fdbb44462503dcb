/*
 * Shows a single full-screen color page image, with an up button that closes the activity using a
 * slide animation.
 */
package com.melraro.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.melraro.android.lnas.babyonline.R;

public class ColorPageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_page);

        // Picasso shows the low-resolution drawable as a placeholder until the full color_page
        // drawable has been decoded into the view with id android.R.id.icon.
        Picasso.with(this).load(R.drawable.color_page).placeholder(R.drawable.color_page_low).into((ImageView)findViewById(android.R.id.icon));

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Every close, including the up button, slides the screen out to the right.
        super.finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }



}
