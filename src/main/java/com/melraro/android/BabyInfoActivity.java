/*
 * Fills the parent profile screen's extras from the local baby table before the parent's onCreate
 * reads them. It then listens for the local prize broadcast and starts the prize query for the
 * same baby index. The receiver is registered only after the parent's onCreate, so initSummary
 * cannot be called before the screen is set up. It is unregistered in onDestroy.
 */
package com.melraro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.melraro.android.babyonline.KBBIntentService;
import com.melraro.android.babyonline.MdyBabyInfoActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;

/**
 * A baby's profile for the headmaster: the baby profile screen, opened from a class's baby list
 * with only the baby's index. The profile fields that screen reads from its extras are filled from
 * the local baby row first. The baby's prizes are fetched from the server on opening, and the
 * count is shown again when they arrive.
 */
public class BabyInfoActivity extends MdyBabyInfoActivity {

	private BroadcastReceiver mPrizeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initSummary();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// A missing extra reads as index 0.
		int babyIndex = intent.getIntExtra("extra-baby-idx", 0);
		Cursor c = BabyOnlineSQLiteOpenHelper.getDB().query("baby",
				new String[] { "name", "birthdate", "sex", "hobby", "photourl" }, "my_index=?",
				new String[] { String.valueOf(babyIndex) }, null, null, null);
		// When no row matches, the intent keeps only the extras it was started with.
		if (c.moveToFirst()) {
			intent.putExtra("extra-baby-name", c.getString(0));
			intent.putExtra(EXTRA_BIRTH, c.getString(1));
			intent.putExtra(EXTRA_SEX, c.getString(2));
			intent.putExtra(EXTRA_HOBBY, c.getString(3));
			intent.putExtra(EXTRA_BABY_PHOTO, c.getString(4));
		}
		c.close();
		// Runs after the extras are written, so the parent's setup sees the values from the baby
		// row.
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(this).registerReceiver(mPrizeReceiver,
				new IntentFilter("action-received-prize-from-server"));
		// Uses the same index as the local query, so the prizes that arrive belong to the baby
		// shown.
		KBBIntentService.startQueryPrize(this, babyIndex);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPrizeReceiver);
		super.onDestroy();
	}
}
