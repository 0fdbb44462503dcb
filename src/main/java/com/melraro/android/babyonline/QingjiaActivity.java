/*
 * Shows the activity_qingjia layout with an options menu from R.menu.qingjia. The settings item is
 * consumed without any action, and other items go to the superclass.
 */
package com.melraro.android.babyonline;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.melraro.android.lnas.babyonline.R;

public class QingjiaActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qingjia);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qingjia, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == com.giljulio.imagepicker.R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
