/*
 * Shows an about screen whose layout depends on TheApp.isThirdPartyVersion(), fills a version
 * label with "V" plus the package versionName, and closes when the action bar home button is
 * tapped. A click handler counts taps on the version view and, on the sixth, streams the app's
 * database file into a copy named db.db under getFilesDir(), replacing any earlier copy.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.melraro.android.lnas.babyonline.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AboutActivity extends Activity {
    private static final String TAG = "ABOUT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TheApp.isThirdPartyVersion()? R.layout.activity_about_third_party:R.layout.activity_about );
        getActionBar().setDisplayHomeAsUpEnabled(true);
        try{
            PackageManager pkManager = getPackageManager();
            // Flag 0 asks for no extra package data; if the lookup throws, the label keeps
            // whatever text the layout gives it.
            PackageInfo pkInfo = pkManager.getPackageInfo(getPackageName(), 0);
            TextView txt =(TextView)findViewById(com.melraro.android.update.R.id.about_version);
            // For example, a versionName of "1.2" is shown as "V1.2".
            txt.setText("V"+ pkInfo.versionName);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()== android.R.id.home){   // app icon 事件响应
            // Finishing pops this screen, so the user returns to whatever activity lies below it
            // in the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The tap counter is shared across onVersion calls and lives only as long as this activity
     * instance, so a recreated activity starts again at 0.
     */
    int mFlg = 0;

    // Every sixth tap copies the app database to the app's private files folder.
    public void onVersion(View view) {
        // The post-increment compares the old value: taps one to five see 0 to 4, and the sixth
        // sees 5, copies, and resets the count.
        if(mFlg++ == 5){
            mFlg = 0;
            InputStream is = null;
            OutputStream os = null;
            try {
                // Opening a FileOutputStream truncates an existing db.db, so each copy replaces
                // the last one.
                os = new FileOutputStream(new File(getFilesDir(), "db.db"));
                is = new FileInputStream(getDatabasePath("BabyOnlineSQLiteOpenHelper.db"));
                // For example, a 2500-byte file reads as 1024, 1024 and 452 bytes, then -1 ends
                // the loop.
                byte[] bytes = new byte[1024];

                while (true) {
                    int len = is.read(bytes);
                    if (len != -1) {
                        // Only len bytes are written, because the last read may fill just part of
                        // the buffer.
                        os.write(bytes, 0, len);
                    } else {
                        Log.i(TAG, "db copyed successed!!!");
                        os.flush();
                        break;
                    }
                }
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }finally{
                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output close.
                if(is != null){
                    try {
                        is.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
                if(os != null){
                    try{
                        os.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
