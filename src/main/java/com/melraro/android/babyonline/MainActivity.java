package com.melraro.android.babyonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.ColorPageActivity;
import com.melraro.android.CamerasActivity;
import com.melraro.android.ContactsActivity;
import com.melraro.android.CookbookActivity;
import com.melraro.android.GradeActivity;
import com.melraro.android.LectureRoomActivity;
import com.melraro.android.MasterCamerasActivity;
import com.melraro.android.MasterChatHistoryActivity;
import com.melraro.android.MessageActivity;
import com.melraro.android.NotificationsActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.update.CheckUpdateIntentService;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The launcher. Without a session it opens the login screen; with one it starts the background
 * jobs and shows the home screen, one entry a screen.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

	static final int REQUEST_LOGIN = 0x1140;

	static final String[] ENTRIES = {"通知公告", "精彩瞬间", "每周食谱", "全园监控", "班级监控", "班级管理", "通讯录",
			"聊天记录", "园所消息", "专家讲堂", "意见反馈", "我的信息", "修改密码", "请假", "彩页"};

	/** The update check's answer: a version below the least one must update, a newer one is offered. */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newest = intent.getStringExtra(CheckUpdateIntentService.EXTRA_NEWEST_VERSION);
			String least = intent.getStringExtra(CheckUpdateIntentService.EXTRA_REQUEST_VERSION);
			String url = intent.getStringExtra(CheckUpdateIntentService.EXTRA_DOWNLOAD_URL);
			if (CheckUpdateIntentService.helperNeedForceUpdate(context, least)) {
				CheckUpdateIntentService.helperforceUpdateApp(MainActivity.this, newest, url);
			} else {
				CheckUpdateIntentService.helpNotify(context, newest, least,
						intent.getStringExtra(CheckUpdateIntentService.EXTRA_UPDATE_LOG), url);
			}
		}
	};

	/** The sync found the session taken over or refused: the user is told why and logs in again. */
	private final BroadcastReceiver mSessionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Toast.makeText(context, "action-logined-by-other-device".equals(action) ? "账号已在其他设备登录，请重新登录"
					: "action-invalid-device".equals(action) ? "本设备已失效，请重新登录" : "账号无效，请重新登录",
					Toast.LENGTH_LONG).show();
			App.sUserInfo = null;
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(App.EXTRA_USER_INFO, null).commit();
			startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), REQUEST_LOGIN);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver,
				new IntentFilter(CheckUpdateIntentService.ACTION_CHECK_UPDATE));
		IntentFilter session = new IntentFilter("action-logined-by-other-device");
		session.addAction("action-invalid-device");
		session.addAction("action-invalid-user");
		LocalBroadcastManager.getInstance(this).registerReceiver(mSessionReceiver, session);
		if (App.sUserInfo == null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(App.EXTRA_AUTO_LOGIN, true);
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra(App.EXTRA_BUNDLE, bundle);
			startActivityForResult(intent, REQUEST_LOGIN);
		} else {
			showHome();
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSessionReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == RESULT_OK && App.sUserInfo != null) {
				showHome();
			} else {
				finish();
			}
		}
	}

	private void showHome() {
		setTitle(App.sUserInfo.optString("schoolname", getTitle().toString()));
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ENTRIES));
		list.setOnItemClickListener(this);
		setContentView(list);

		QueryInfosService.startRepeatedly(this);
		QueryInfosService.startSnapshotTask(this);
		CheckUpdateIntentService.startCheckUpdate(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject user = App.sUserInfo;
		int userIdx = user.optInt("index");
		int schoolIdx = user.optInt("school_index");
		int classIdx = user.optInt("class_index");
		Intent intent;
		switch (position) {
			case 0:
				intent = new Intent(this, NotificationsActivity.class);
				break;
			case 1:
				intent = new Intent(this, TopicsActivity.class);
				break;
			case 2:
				intent = new Intent(this, CookbookActivity.class);
				break;
			case 3:
				intent = new Intent(this, MasterCamerasActivity.class).putExtra("label", ENTRIES[position]);
				break;
			case 4:
				intent = new Intent(this, CamerasActivity.class);
				break;
			case 5:
				intent = new Intent(this, GradeActivity.class);
				break;
			case 6:
				intent = new Intent(this, ContactsActivity.class)
						.putExtra(ContactsActivity.EXTRA_CLASS_INDEX, classIdx)
						.putExtra(ContactsActivity.EXTRA_SCHOOL_NAME, user.optString("schoolname"))
						.putExtra(ContactsActivity.EXTRA_CLASS_NAME, user.optString("classname"))
						.putExtra(ContactsActivity.EXTRA_USER_INDEX, userIdx)
						.putExtra(ContactsActivity.EXTRA_USER_NAME, user.optString("name"));
				break;
			case 7:
				intent = new Intent(this, MasterChatHistoryActivity.class);
				break;
			case 8:
				intent = new Intent(this, MessageActivity.class);
				break;
			case 9:
				intent = new Intent(this, LectureRoomActivity.class);
				break;
			case 10:
				intent = new Intent(this, SendAdviseActivity.class);
				break;
			case 11:
				intent = new Intent(this, MdyMyInfoActivity.class)
						.putExtra("extra-school-name", user.optString("schoolname"))
						.putExtra("extra-class-name", user.optString("classname"));
				break;
			case 12:
				intent = new Intent(this, MdyPwdActivity.class)
						.putExtra("key_phone", App.getSharedPreferences(this).getString("com.Lo.EMAIL", null));
				break;
			case 13:
				intent = new Intent(this, QingjiaActivity.class);
				break;
			default:
				intent = new Intent(this, ColorPageActivity.class);
				break;
		}
		intent.putExtra("extra_user_index", userIdx)
				.putExtra("extra-school-idx", schoolIdx)
				.putExtra("extra-class-idx", classIdx)
				.putExtra(App.EXTRA_USER_INFO, user.toString());
		startActivity(intent);
	}

	/**
	 * Shows the baby's attendance of today in the given view: the last punch of today, else a
	 * leave covering today, else that there is no record yet. Reads the local attendence and leave
	 * tables only.
	 */
	public static void initAttendance(int babyIndex, TextView view) {
		Calendar c = Calendar.getInstance();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		c.add(Calendar.DAY_OF_YEAR, 1);
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		String baby = String.valueOf(babyIndex);

		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		Cursor cursor = db.query("attendence", new String[] { "direct", "punchedtime" },
				"baby_index=? AND punchedtime>=? AND punchedtime<?", new String[] { baby, today, tomorrow },
				null, null, "punchedtime DESC", "1");
		if (cursor.moveToFirst()) {
			// punchedtime is "yyyy-MM-dd HH:mm:ss"; only the time is shown.
			String time = cursor.getString(1);
			String[] parts = time.split(" ");
			view.setText(String.format("今日考勤：%s %s", cursor.getInt(0) == 0 ? "入园" : "离园",
					parts.length < 2 ? time : parts[1]));
			cursor.close();
			return;
		}
		cursor.close();

		cursor = db.query("leave", new String[] { "reason" },
				"baby_index=? AND begtime<? AND endtime>=?", new String[] { baby, tomorrow, today },
				null, null, "begtime DESC", "1");
		if (cursor.moveToFirst()) {
			view.setText(String.format("今日请假 (%s)", cursor.getString(0)));
		} else {
			view.setText("今日暂无考勤记录");
		}
		cursor.close();
	}
}
