/*
 * Shows the prize list for one baby by hosting PrizeListFragment with the baby index as an
 * argument, and titles the screen with that baby's name from the local database. An index of 0,
 * the default, leaves the title unchanged.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.fragment.PrizeListFragment;

public class PrizeActivity extends Activity {

	public static final String EXTRA_BABY_INDEX = "extra-baby-index";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int babyIdx = getIntent().getIntExtra(EXTRA_BABY_INDEX, 0);
		
		FragmentManager fm = getFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		Bundle args = new Bundle();
		// Passed under a key that is spelled differently from EXTRA_BABY_INDEX.
		args.putInt("extra-baby-idx", babyIdx);
		// After a configuration change the fragment manager restores the list itself.
		if (savedInstanceState == null)
			trans.add(android.R.id.content, Fragment.instantiate(this, PrizeListFragment.class.getName(), args)).commit();
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		if(babyIdx != 0) {
			// use the baby's name as the title
			SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
			// Looks up the baby row whose my_index equals the index; with no match, name stays
			// null and the default title remains.
			Cursor c = db.query("baby", new String []{"name"}, "my_index=?", new String []{String.valueOf(babyIdx)}, null, null, null);
			String name = null;
			if(c.moveToFirst()) {
				name = c.getString(c.getColumnIndex("name"));
			}
			c.close();
	
			if(name != null) {
				setTitle(name);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled here; every other item goes to the superclass.
		boolean handle = false;
		if(item.getItemId() == android.R.id.home) {
			finish();
			handle = true;
		}
		if(!handle) {
			handle = super.onOptionsItemSelected(item);
		}
		return handle;
	}
	
}
