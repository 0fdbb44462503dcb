package com.melraro.android.babyonline;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.Log;
import android.widget.TextView;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Topic;
import com.melraro.android.lnas.babyonline.BuildConfig;
import com.melraro.android.lnas.babyonline.R;

import java.io.File;
import java.util.UUID;

/**
 * The application: opens the database, restores the saved session and server address, and
 * holds the small statics the screens share.
 */
public class TheApp extends Application {

	private static final String KEY_PRIVACY_TOKEN = "key-privacy-token";
	private static final String KEY_ACTIVE_ADD_BABY_FAMILY = "key-active-add-baby-family";

	@Override
	public void onCreate() {
		super.onCreate();
		App.sPrinter = new App.LogPrinterEx(Log.INFO, "BabyOnline");
		BabyOnlineSQLiteOpenHelper.initDB(this);
		App.initWebHelper(this);
		// the daily snapshot (SnapshotIntentService) saves into this folder and runs only when it is there
		new File(App.sRoot, App.PREVIEW).mkdirs();
	}

	/** A random id made once per installation, sent as the device id at login. */
	public static synchronized String generatePrivacyToken(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String token = pref.getString(KEY_PRIVACY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			pref.edit().putString(KEY_PRIVACY_TOKEN, token).apply();
		}
		return token;
	}

	/** Builds of other brands than the maker's own show the plain about page. */
	public static boolean isThirdPartyVersion() {
		return !BuildConfig.APPLICATION_ID.startsWith("com.melraro.android.icarebaby");
	}

	public static SQLiteDatabase lockDataBase() {
		return BabyOnlineSQLiteOpenHelper.getDB();
	}

	/** The text of a chat, discussion or comment, ready for its view. */
	public static CharSequence handler(Context context, TextView view, String text, SpannableString span) {
		return span != null ? span : new SpannableString(text == null ? "" : text);
	}

	public static CharSequence handler(Context context, TextView view, String text) {
		return handler(context, view, text, null);
	}

	/**
	 * The topics a user receives, by the setting key_topic_receive_range: "0" every topic, "1"
	 * (default) the school's, "2" the class's.
	 */
	public static String buildTopicQuerySelection(Context context) {
		switch (topicReceiveRange(context)) {
			case 0:
				return Topic.IGNORED + " = 0";
			case 2:
				return Topic.IGNORED + " = 0 AND " + Topic.CLASS_INDEX + " = ?";
			default:
				return Topic.IGNORED + " = 0 AND " + Topic.SCHOOL_INDEX + " = ?";
		}
	}

	public static String[] buildTopicQuerySelectionArgs(Context context, int schoolIdx, int classIdx) {
		switch (topicReceiveRange(context)) {
			case 0:
				return null;
			case 2:
				return new String[]{String.valueOf(classIdx)};
			default:
				return new String[]{String.valueOf(schoolIdx)};
		}
	}

	private static int topicReceiveRange(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(context.getString(R.string.key_topic_receive_range), "1"));
	}

	/** Whether the reminder to add the baby's other family members is still due. */
	public static boolean shouldActiveAddBabyFamily(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ACTIVE_ADD_BABY_FAMILY, true);
	}

	public static void setShouldActiveAddBabyFamily(Context context, boolean active) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ACTIVE_ADD_BABY_FAMILY, active).apply();
	}
}
