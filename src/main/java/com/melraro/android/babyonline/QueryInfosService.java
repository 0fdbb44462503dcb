/*
 * Runs a background service that polls a server on a worker thread, stores the chats, news,
 * topics, discussions and likes it returns in the local SQLite database, and announces new items.
 * Each item goes either by local broadcast to a listening screen or by a system notification.
 * Static helpers start and stop the service, using a repeating alarm that restarts it, and
 * schedule a weekday snapshot alarm. The main thread owns the QueryThread reference:
 * onStartCommand and a connectivity receiver start the loop, and network loss and onDestroy stop
 * it. Each poll logs in again when the stored token is invalid, calls queryAndSave, then reports
 * each type; session, device or user errors clear the token, broadcast an action and stop the
 * service permanently.
 */
package com.melraro.android.babyonline;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melraro.android.ChatHistoryActivity;
import com.melraro.android.SnapshotIntentService;
import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Chat;
import com.melraro.android.babyonline.data.Discuss;
import com.melraro.android.babyonline.data.Like;
import com.melraro.android.babyonline.data.News;
import com.melraro.android.babyonline.data.Topic;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import java.io.IOException;
import java.util.Calendar;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryInfosService extends Service {
	/**
	 * Created while the service is constructed on the main thread, so tasks posted here run on the
	 * main thread, which is what doStartLoop requires.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Posted with a delay by the connectivity receiver; both the receiver and doStartLoop remove
	 * it first, so at most one start is pending.
	 */
	private final Runnable mStartLoopTask = new Runnable() {
		@Override
		public void run() {
			doStartLoop();
		}

	};

	public static final String EXTRA_URL = "extra_query_url";
	public static final String EXTRA_SESSION = "extra_session";
	public static final String EXTRA_PHONE = "extra_phone";
	private static final String TAG = "BabyOnlineBG";
	/**
	 * Bit flags for a byte mask; each is a distinct power of two, so for example TYPE_CHAT |
	 * TYPE_QINGJIA is 0x0C and either bit can be cleared on its own.
	 */
	public static final byte TYPE_NOTIFY = (byte) 0x1;
	public static final byte TYPE_TOPIC = (byte) 0x02;
	public static final byte TYPE_CHAT = (byte) 0x04;
	public static final byte TYPE_QINGJIA = (byte) 0x08;
	public static final byte TYPE_DISCUSS = (byte) 0x10;
	public static final byte TYPE_LIKES = (byte) 0x20;
	/**
	 * Default sleep between polls, 20 seconds; also restored when setQueryIntervalMillis gets zero
	 * or a negative value.
	 */
	private static final int QUERY_TIME_INTERVAL_MILLS = 20000;

	/**
	 * Non-null only while a poll thread is meant to run; doStartLoop and doStopLoop, both checked
	 * to be on the main thread, create and clear it.
	 */
	private QueryThread mQueryThread;
	/**
	 * Filled from the start intent's extras in onStartCommand, then copied into notification
	 * intents and used to pick which topics and discussions deserve a notice.
	 */
	private int mUserIndex;
	private int mSchoolIndex;
	private int mClassIndex;

	/**
	 * These three IOException subclasses carry no message; they only let run() tell apart the
	 * server's invalid-device, invalid-session and invalid-user replies and end the thread for
	 * each.
	 */
	public static class InvalidDeviceException extends IOException {

		public InvalidDeviceException() {
			super();
		}

	}

	public static class LoginedByOtherDeviceException extends IOException {

		public LoginedByOtherDeviceException() {
			super();
		}

	}

	public static class InvalidUserException extends IOException {

		public InvalidUserException() {
			super();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Interrupting cuts the thread's current sleep short: run() catches the interruption, polls at
	 * once, and the next sleep uses the new interval.
	 */
	public void setQueryIntervalMillis(long millis) throws RemoteException {
		if (millis > 0) {
			this.mQueryTimeIntervalMillis = (int) millis;
		} else {
			this.mQueryTimeIntervalMillis = QUERY_TIME_INTERVAL_MILLS;
		}

		if (mQueryThread != null) {
			mQueryThread.interrupt();
		}
	}

	/**
	 * Schedules the daily snapshot (SnapshotIntentService) for the next weekday 9 o'clock.
	 * 
	 * @param context
	 */
	public static void startSnapshotTask(Context context) {
		// temp starts as today at 09:00:00. After nine, Friday adds 3 days and Saturday 2, landing
		// on Monday, and any other day adds 1; before nine, Sunday adds 1 and Saturday 2, and
		// weekdays keep today. Example: Friday 15:00 gives Monday 09:00, Wednesday 08:00 gives
		// Wednesday 09:00, Sunday 10:00 gives Monday 09:00.
		Calendar now = Calendar.getInstance();
		Calendar temp = Calendar.getInstance();
		temp.set(Calendar.HOUR_OF_DAY, 9);
		temp.set(Calendar.MINUTE, 0);
		temp.set(Calendar.SECOND, 0);
		if (now.after(temp)) {
			if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
					|| now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
				if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					temp.add(Calendar.DAY_OF_WEEK, 2);
				} else if (now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
					temp.add(Calendar.DAY_OF_WEEK, 3);
				}
			} else {
				temp.add(Calendar.DAY_OF_WEEK, 1);
			}
		} else {
			if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
					|| now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					temp.add(Calendar.DAY_OF_WEEK, 1);
				} else if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					temp.add(Calendar.DAY_OF_WEEK, 2);
				}
			}
		}
		// The same PendingIntent as SnapshotIntentService's retry alarm, so one replaces the other.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// An RTC alarm does not wake the device; it is delivered at the first wake after the
		// chosen time.
		am.set(AlarmManager.RTC, temp.getTimeInMillis(), snapshotIntent(context));
	}

	/**
	 * Request code 0, no flags and an identical intent each time, so every call yields a
	 * PendingIntent that matches the others, which is what lets stopSnapshotTask cancel the alarm.
	 */
	private static PendingIntent snapshotIntent(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, SnapshotIntentService.class), 0);
	}

	public static void stopSnapshotTask(Context context) {
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(snapshotIntent(context));
	}

	public static void startRepeatedly(Context context) {
		Intent intent = new Intent(context, QueryInfosService.class);

		try {
			// Any failure here, including a null user info or a missing key, is logged and the
			// service still starts; onStartCommand then reads 0 for each extra that was not put.
			JSONObject userInfo = App.sUserInfo;
			intent.putExtra("extra_user_index", userInfo.getInt("index"));
			if ("master".equals("user")) {
				JSONObject jObj = App.getBabyFromBabies(context, null);
				intent.putExtra("extra-class-idx",
						jObj.getInt("class_index"));
				intent.putExtra("extra-school-idx",
						jObj.getInt("school_index"));
			} else if ("master".equals("teacher")) {
				intent.putExtra("extra-class-idx",
						userInfo.getInt("class_index"));
				intent.putExtra("extra-school-idx",
						userInfo.getInt("school_index"));
			} else if ("master".equals("master")) {
				intent.putExtra("extra-class-idx", 0);
				intent.putExtra("extra-school-idx",
						userInfo.getInt("school_index"));
			}
		} catch (Exception e) {
			App.logException(e);
		}

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// PendingIntent matching ignores extras, so this one matches the one made in
		// stopPermanently, which lets cancel work. FLAG_UPDATE_CURRENT gives an existing
		// PendingIntent this user's extras.
		PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// First firing 400 seconds from now, then every 400 seconds (1000 * 400 ms);
		// ELAPSED_REALTIME does not wake the device. Each firing calls startService again, so
		// onStartCommand re-reads the extras and starts the loop if it is not running.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000 * 400,
				1000 * 400, pi);
		// the service runs from now on; the alarm restarts it should it be stopped
		context.startService(intent);
	}

	/**
	 * The alarm is cancelled before the stop so it cannot bring the service back. run() calls this
	 * from the worker thread; the system then runs onDestroy on the main thread.
	 */
	public static void stopPermanently(Context context) {
		Intent intent = new Intent(context, QueryInfosService.class);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
		am.cancel(pi);
		context.stopService(intent);
	}

	/**
	 * Registered in onCreate and unregistered and nulled in onDestroy.
	 */
	BroadcastReceiver mReceiver;

	@Override
	public void onCreate() {
		super.onCreate();

		// Every creation reschedules the snapshot alarm and onDestroy cancels it, so that alarm is
		// only set while the service exists.
		startSnapshotTask(this);

		// restart the query loop shortly after the network comes back, stop it when lost
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo ni = cm.getActiveNetworkInfo();
					boolean connected = ni != null && ni.isConnected();

					// Removing first means a burst of connectivity changes leaves one pending
					// start, and a loss cancels a start that was still waiting.
					mHandler.removeCallbacks(mStartLoopTask);

					if (!connected) {
						doStopLoop();
					} else {
						// Waits 10 seconds (1000 * 10 ms) after the network returns before polling
						// starts again.
						mHandler.postDelayed(mStartLoopTask, 1000 * 10);
					}
				}
			}

		};
		registerReceiver(mReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

	}

	@Override
	public void onDestroy() {
		// Stops the snapshot alarm and the poll thread before the receiver goes, so nothing the
		// receiver posts can restart work on a dead service.
		stopSnapshotTask(this);
		doStopLoop();

		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		super.onDestroy();
	}

	/**
	 * Read by the worker thread at the start of each iteration, so a change applies from the next
	 * sleep onward.
	 */
	private int mQueryTimeIntervalMillis = QUERY_TIME_INTERVAL_MILLS;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Absent extras read as 0; reportDiscuss treats user index 0 as no user.
		mUserIndex = intent.getIntExtra("extra_user_index", 0);
		mSchoolIndex = intent.getIntExtra("extra-school-idx", 0);
		mClassIndex = intent.getIntExtra("extra-class-idx", 0);
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			connected = true;
		}

		// When offline nothing starts here; the connectivity receiver starts the loop 10 seconds
		// after the network comes back.
		if (connected) {
			doStartLoop();
		}

		// START_STICKY is 1 and START_REDELIVER_INTENT is 3, so the result equals
		// START_REDELIVER_INTENT: after the process is killed the last start intent is delivered
		// again, keeping the index extras available.
		return START_REDELIVER_INTENT | START_STICKY;
	}

	/**
	 * 停止查询任务
	 */
	private void doStopLoop() {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			// must be called on the main thread
			Assert.assertTrue(false);
		}
		if (mQueryThread != null) {
			// The flag is cleared before the interrupt so that a sleep cut short falls through to
			// the mShouldContinue check and no new poll begins; a poll already running finishes
			// its pass. Dropping the reference lets doStartLoop create a fresh thread while the
			// old one winds down.
			mQueryThread.mShouldContinue = false;
			mQueryThread.interrupt();
			mQueryThread = null;
		}
	}

	/**
	 * 开始查询任务
	 */
	private void doStartLoop() {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			// must be called on the main thread
			Assert.assertTrue(false);
		}
		// Creating a thread only when none is referenced keeps repeated calls from onStartCommand
		// and the receiver from starting a second poller.
		mHandler.removeCallbacks(mStartLoopTask);
		if (mQueryThread == null) {
			mQueryThread = new QueryThread(this);
			mQueryThread.start();
		}

	}

	/**
	 * Inner class, so each pass reads the service's interval and its user, school and class
	 * indexes directly.
	 */
	public class QueryThread extends Thread {
		/**
		 * Filled by App.getToken: slot 0 is used as the user name for a fresh login, slot 1 is
		 * stored through App.updateToken after a successful query.
		 */
		private final String[] mToken = new String[2];
		/**
		 * Cleared by doStopLoop on the main thread; run() checks it before each sleep and again
		 * before each poll.
		 */
		private boolean mShouldContinue = true;
		private final Context mContext;

		public QueryThread(Context c) {
			super("QueryInfoThread");
			// Holds the application context, which loop() uses for system services and
			// preferences.
			this.mContext = c.getApplicationContext();
		}

		private void report_message_state(JSONArray chats) throws JSONException {
			// Copied through its JSON text so that nulling entries does not touch the caller's
			// array, which deliverChats and reportChat still use.
			JSONArray toHandle = new JSONArray(chats.toString());
			for (int i = 0; i < toHandle.length(); i++) {
				// only chats with status 0 are reported
				if (toHandle.getJSONObject(i).getInt("status") != 0) {
					toHandle.put(i, null);
				}
			}

			StringBuffer sb = new StringBuffer();
			boolean first = true;
			for (int i = 0; i < toHandle.length(); i++) {
				if (!toHandle.isNull(i)) {
					if (!first) {
						sb.append(',');
					} else {
						first = false;
					}

					sb.append(toHandle.getJSONObject(i).getInt("index"));
				}
			}
			// Example: statuses 0, 1, 0 with indexes 5, 6, 7 give "5,7", sent as report_chat_state
			// with state 1. When no chat has status 0 no request is made.
			if (sb.length() > 0) {
				WebHelper.setCommonInfo(getApplicationContext(),
						"report_chat_state", "index", sb.toString(), "state",
						1);
			}

		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		private void deliverChats(JSONArray chats, JSONArray qingjia)
				throws JSONException {
			// Moves chats whose content parses as JSON with a type other than "chat" into qingjia.
			// Content that is not JSON, or has no "type", throws a JSONException caught below and
			// stays an ordinary chat.
			for (int i = 0; i < chats.length(); i++) {
				JSONObject chat = chats.getJSONObject(i);
				String content = chat.getString("content");
				//try to decode
				try {
					JSONObject o = new JSONObject(content);
					String type = o.getString("type");
					if (!type.equals("chat")) {
						// JSONArray.remove exists from KitKat (API 19), and i-- then re-examines
						// the item that shifted into this slot. Older versions null the slot
						// instead, which is why notifyChats skips nulls there. Example: three
						// chats whose middle one has another type leave two chats and one qingjia
						// entry.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							chats.remove(i);
							i--;
						} else {
							chats.put(i, null);
						}
						qingjia.put(chat);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		public void run() {
			// lower our priority than default
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			// Sleeps before polling, so the first request comes one interval after the thread
			// starts; a JSONException inside a pass is handled in loop() and the loop keeps going.
			while (mShouldContinue) {
				try {
					long interval = mQueryTimeIntervalMillis;

					if (interval < 1) {
						// Falls back to 10 seconds (1000 * 10 ms) when the interval is below 1.
						interval = 1000 * 10;
					}

					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (mShouldContinue) {
						loop();
					}

				} catch (LoginedByOtherDeviceException e) {
					e.printStackTrace();
					App.logException(e);
					// Clearing the token and broadcasting lets any listening screen react;
					// stopPermanently cancels the restart alarm, and break ends this thread. The
					// two handlers below follow the same steps with their own action.
					App.updateToken(QueryInfosService.this, null);

					Intent intent = new Intent(
							"action-logined-by-other-device");
					LocalBroadcastManager.getInstance(QueryInfosService.this)
							.sendBroadcast(intent);

					QueryInfosService.stopPermanently(QueryInfosService.this);

					break;
				} catch (InvalidDeviceException e) {
					e.printStackTrace();
					App.logException(e);
					App.updateToken(QueryInfosService.this, null);

					Intent intent = new Intent("action-invalid-device");
					LocalBroadcastManager.getInstance(QueryInfosService.this)
							.sendBroadcast(intent);

					QueryInfosService.stopPermanently(QueryInfosService.this);

					break;
				} catch (InvalidUserException e) {
					e.printStackTrace();
					App.logException(e);
					App.updateToken(QueryInfosService.this, null);

					Intent intent = new Intent("action-invalid-user");
					LocalBroadcastManager.getInstance(QueryInfosService.this)
							.sendBroadcast(intent);

					QueryInfosService.stopPermanently(QueryInfosService.this);

					break;
				}
			}
		}

		private void loop() throws LoginedByOtherDeviceException,
				InvalidDeviceException, InvalidUserException {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// One polling pass; when offline it does nothing and the next attempt comes after the
			// next sleep.
			if (ni != null && ni.isConnected()) {
				try {
					JSONObject[] content = new JSONObject[1];
					int[] newCounts = new int[5];

					byte types = 0;

					SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					// getToken fills mToken and reports whether the stored token is valid; when it
					// is not, the stored user name and the saved password, empty by default, are
					// used to log in again.
					boolean valid = App.getToken(mContext, mToken);

					if (!valid) {
						String pwd = pref.getString("com.PASSWORD", "");

						String user = mToken[0];
						int r = LoginActivity.doLogin(
								QueryInfosService.this.getApplicationContext(),
								content, user, pwd);

						// A nonzero login result other than invalid user just skips this pass, so
						// the login is retried on the next one.
						if (r != 0) {
							if (r == WebHelper.ERROR_INVALID_USER) {
								throw new InvalidUserException();
							}
							return;
						}

						// The login reply becomes the in-memory user info and is saved under
						// extra_user_info, the key notifyChats reads for the chat-history screen.
						App.sUserInfo = content[0];
						PreferenceManager
								.getDefaultSharedPreferences(mContext).edit()
								.putString("extra_user_info",
										App.sUserInfo.toString()).commit();
						// Read again so that mToken[1] holds the token from this fresh login
						// before the query.
						App.getToken(mContext, mToken);
					}

					// content is reused: after this call content[0] holds the get_notify reply
					// instead of the login reply.
					int ret = queryAndSave(mContext, content, newCounts);
					if (ret == WebHelper.ERROR_INVALID_SESSION) {
						throw new LoginedByOtherDeviceException();
					} else if (ret == WebHelper.ERROR_INVALID_DEVICE) {
						throw new InvalidDeviceException();
					} else if (ret == WebHelper.ERROR_INVALID_USER) {
						throw new InvalidUserException();
					}

					if (ret == 0) {
						App.updateToken(getApplicationContext(), mToken[1]);

						JSONObject jobj = content[0];

						JSONArray JObjects = jobj.getJSONArray("chat");
						int chatCount = JObjects.length();

						// Every chat is confirmed to the server before non-chat items are split
						// off. Example: 3 chats with 1 moved leaves chatCount 2 with CHAT and
						// QINGJIA set; if all 3 move, CHAT is cleared and reportChat is skipped.
						if (chatCount > 0) {
							types |= TYPE_CHAT;

							// 确认一下到达用户
							report_message_state(JObjects);

							{
								JSONArray qingjia = new JSONArray();
								deliverChats(JObjects, qingjia);

								chatCount = chatCount - qingjia.length();

								if (chatCount == 0) {
									types &= ~TYPE_CHAT;
								}

								if (qingjia.length() != 0) {
									types |= TYPE_QINGJIA;
								}
							}

							if ((types & TYPE_CHAT) == TYPE_CHAT) {
								// Receives the array after deliverChats changed it, so moved items
								// are gone, or null below KitKat.
								reportChat(JObjects);
							}
						}

						// News, topics and discussions are reported only when queryAndSave counted
						// new rows for them (newCounts[2], [0] and [3]), whereas chats are
						// reported by array length.
						JObjects = jobj.getJSONArray("notify");
						if (newCounts[2] > 0) {
							types |= TYPE_NOTIFY;
							reportNotify(JObjects);
						}

						JObjects = jobj.getJSONArray("topic");
						if (newCounts[0] > 0) {
							types |= TYPE_TOPIC;
							reportTopics(JObjects);
						}

						JObjects = jobj.getJSONArray("discuss");
						if (newCounts[3] > 0) {
							types |= TYPE_DISCUSS;
							reportDiscuss(JObjects);
						}

						// A reply without a "deletion" key throws here and is caught below, so
						// deletions are only applied when the key is present.
						JSONArray deletion = jobj.getJSONArray("deletion");
						if (deletion != null && deletion.length() > 0) {
							handleDeletion(deletion);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Static, so it needs only a context; returns the network error code when offline, the
	 * server's code when that is nonzero, and otherwise 0 after saving. All five arrays must be
	 * present, or a JSONException is thrown before anything is inserted.
	 */
	public static int queryAndSave(Context context, JSONObject[] content,
			int[] newcount) throws JSONException {
		int ret = WebHelper.ERROR_NET_WORK;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			ret = WebHelper.ERROR_NET_WORK;
			return ret;
		}

		ret = WebHelper.queryCommonRecord(context, content, "get_notify");
		if (ret != 0) {
			return ret;
		}
		JSONObject jobj = content[0];

		JSONArray JObjects;
		JObjects = jobj.getJSONArray("chat");
		JSONArray notifys = jobj.getJSONArray("notify");
		JSONArray topics = jobj.getJSONArray("topic");
		JSONArray discuss = jobj.getJSONArray("discuss");
		JSONArray support = jobj.getJSONArray("support");

		// counts: [0] topics, [1] chats, [2] news, [3] discuss, [4] likes
		newcount[1] = BabyOnlineSQLiteOpenHelper.insert(context,
				Chat.class, JObjects);
		newcount[2] = BabyOnlineSQLiteOpenHelper.insert(context,
				News.class, notifys);
		newcount[0] = BabyOnlineSQLiteOpenHelper.insert(context, Topic.class,
				topics);
		// Discussions and likes nested under each topic are stamped with that topic's index before
		// insertion so they can later be found and deleted per topic; their insert counts are not
		// kept.
		for (int i = 0; i < topics.length(); i++) {
			JSONObject topic = topics.getJSONObject(i);
			int myIndex = topic.getInt("index");
			JSONArray array = topic.getJSONArray("discuss");
			for (int j = 0; j < array.length(); j++) {
				JSONObject dis = array.getJSONObject(j);
				dis.put(Discuss.TOPIC_INDEX, myIndex);
			}
			BabyOnlineSQLiteOpenHelper.insert(context, Discuss.class, array);

			array = topic.getJSONArray("support");
			for (int j = 0; j < array.length(); j++) {
				JSONObject like = array.getJSONObject(j);
				like.put(Like.TOPIC_INDEX, myIndex);
			}
			BabyOnlineSQLiteOpenHelper.insert(context, Like.class, array);
		}
		newcount[3] = BabyOnlineSQLiteOpenHelper.insert(context,
				Discuss.class, discuss);
		newcount[4] = BabyOnlineSQLiteOpenHelper.insert(context, Like.class,
				support);

		return ret;
	}

	private void reportTopics(JSONArray topics) {
		// filterTopics gives the position of the topic to open, or -1, meaning nothing to report.
		int i = filterTopics(topics);
		if (i < 0) {
			return;
		}

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		Intent intent = new Intent("action-received-topics");
		// sendBroadcast returns true when some registered receiver matched, so a notification
		// appears only when no screen is listening and the topic preference, on by default, allows
		// it.
		boolean handled = LocalBroadcastManager.getInstance(
				getApplicationContext()).sendBroadcast(intent);

		if (!handled
				&& pref.getBoolean(getString(R.string.key_topic_notify), true)) {
			NotificationManager nm = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Uri alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			try {
				Intent ai = new Intent(this, TopicsActivity.class);
				ai.putExtra("extra-school-idx", mSchoolIndex);
				ai.putExtra("extra-class-idx", mClassIndex);
				ai.putExtra("extra_user_index", mUserIndex);
				ai.putExtra("displayed-location-index", topics
						.getJSONObject(i).getInt("index"));
				ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 0 with FLAG_ONE_SHOT, and notification id 0 is shared by all the
				// notify paths here, so each new notice replaces the previous one.
				PendingIntent pi = PendingIntent.getActivity(this, 0, ai,
						PendingIntent.FLAG_ONE_SHOT);

				nm.notify(
						0,
						new NotificationCompat.Builder(this)
								.setSmallIcon(R.drawable.ic_stat_new_topic)
								.setContentTitle(
										getString(com.melraro.android.mymodule.app2.R.string.app_name))
								.setContentText("接收到了新的精彩瞬间")
								.setSound(alarmSound).setAutoCancel(true)
								.setContentIntent(pi).build());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	private int filterTopics(JSONArray topics) {
		int ret = -1;
		// do/while(false) serves as a block that break can leave early.
		do {
			if (topics.length() < 1) {
				break;
			}

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			String key = getString(R.string.key_topic_receive_range);
			// The range preference is stored as a string, default "1". 0 selects position 0, 1 the
			// first topic in this school, 2 the first in this class; any other value, or an empty
			// array, gives -1. Example: school index 4 and topic schools 3, 4, 4 with range 1 give
			// 1.
			int value = Integer.parseInt(pref.getString(key, "1"));

			if (value == 0) {
				ret = 0;
				break;
			}

			for (int i = 0; i < topics.length(); i++) {
				try {
					JSONObject tpc = topics.getJSONObject(i);
					int school_index = tpc.getInt("school_index");
					int class_index = tpc.getInt("class_index");
					if (value == 1) {
						if (school_index == mSchoolIndex) {
							ret = i;
							break;
						}
					} else if (value == 2) {
						if (class_index == mClassIndex) {
							ret = i;
							break;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} while (false);

		return ret;
	}

	private void reportNotify(JSONArray notifications) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		Intent intent = new Intent("action-received-notification");
		boolean ret = LocalBroadcastManager.getInstance(
				getApplicationContext()).sendBroadcast(intent);

		// Same rule as for topics: only notify when no receiver took the broadcast and the
		// notification preference allows it.
		if (!ret
				&& pref.getBoolean(getString(R.string.key_notification_notify),
						true)) {
			try {
				notifyNotifications(notifications);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void reportChat(JSONArray chats) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		Intent intent = new Intent("action-received-message");
		// The chats travel as JSON text so a listening screen can show them without reading the
		// database.
		intent.putExtra("extra-received-message", chats.toString());
		boolean ret = LocalBroadcastManager.getInstance(
				getApplicationContext()).sendBroadcast(intent);
		if (!ret
				&& pref.getBoolean(getString(R.string.key_chat_notify), true)) {
			try {
				notifyChats(chats);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void handleDeletion(JSONArray deletion) throws JSONException {
		// Deleting a topic also deletes the discussions and likes stored with its index; unknown
		// types delete nothing but still send the broadcast, which goes out once per entry.
		for (int i = 0; i < deletion.length(); i++) {
			JSONObject delete = deletion.getJSONObject(i);
			String type = delete.getString("type");

			if ("topic".equals(type)) {
				int index = delete.getInt("delete_index");
				SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
				db.delete("topic", "my_index=?",
						new String[] { String.valueOf(index) });

				db.delete(Discuss.TABLE_NAME, Discuss.TOPIC_INDEX + "=?",
						new String[] { String.valueOf(index) });

				db.delete(Like.TABLE_NAME, Like.TOPIC_INDEX + "=?",
						new String[] { String.valueOf(index) });
			} else if ("discuss".equals(type)) {
				int index = delete.getInt("delete_index");
				SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
				db.delete(Discuss.TABLE_NAME, Discuss.INDEX + "=?",
						new String[] { String.valueOf(index) });
			} else if ("support".equals(type)) {
				int index = delete.getInt("delete_index");
				SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
				db.delete(Like.TABLE_NAME, Like.INDEX + "=?",
						new String[] { String.valueOf(index) });
			}
			Intent intent = new Intent("action-data-deleted");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/**
	 * Picks the first discussion that deserves a notice and stops there. A reply addressed to this
	 * user (nonzero index) counts only if its topic exists locally and the reply preference is on,
	 * and is otherwise skipped without the owner check. Any other discussion counts when this user
	 * sent its topic and the discussion preference is on.
	 */
	private void reportDiscuss(JSONArray array) {
		JSONObject jobj = null;
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject discuss = array.getJSONObject(i);
				// 如果这个条评论，我需要直接通知
				int receiver = discuss.getInt("discuss_receiver_index");

				if (receiver == mUserIndex && mUserIndex != 0) {
					if (pref.getBoolean(
							getString(R.string.key_discuss_replayed_notify),
							true)) {
						int topic_index = discuss.getInt("topic_index");
						Cursor cursor = BabyOnlineSQLiteOpenHelper
								.getDB()
								.query("topic",
										new String[] { "sender_user_index" },
										"my_index=?",
										new String[] { String
												.valueOf(topic_index) }, null,
										null, null);
						if (cursor.moveToFirst()) {
							jobj = discuss;
							cursor.close();
							break;
						}
						cursor.close();
					}
					continue;
				}

				int topic_index = discuss.getInt("topic_index");
				Cursor cursor = BabyOnlineSQLiteOpenHelper
						.getDB()
						.query("topic",
								new String[] { "sender_user_index" },
								"my_index=?",
								new String[] { String.valueOf(topic_index) },
								null, null, null);

				if (cursor.moveToFirst()) {
					int sender_user = cursor.getInt(cursor
							.getColumnIndex("sender_user_index"));
					if (sender_user == mUserIndex
							&& pref.getBoolean(
									getString(R.string.key_discuss_notify),
									true)) {
						jobj = discuss;
						cursor.close();
						break;
					}
				}
				cursor.close();
			}

			if (jobj != null) {
				Intent intent = new Intent("action-received-discuss");
				boolean ret = LocalBroadcastManager.getInstance(
						getApplicationContext()).sendBroadcast(intent);
				if (!ret) {

					NotificationManager nm = (NotificationManager) this
							.getSystemService(Context.NOTIFICATION_SERVICE);

					Uri alarmSound = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Intent ai = new Intent(this, TopicsActivity.class);
					ai.putExtra("extra-school-idx", mSchoolIndex);
					ai.putExtra("extra-class-idx", mClassIndex);
					ai.putExtra("extra_user_index", mUserIndex);
					ai.putExtra("displayed-location-index",
							jobj.getInt(Discuss.TOPIC_INDEX));
					ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent pi = PendingIntent.getActivity(this, 0, ai,
							PendingIntent.FLAG_ONE_SHOT);

					NotificationCompat.Builder builder = new NotificationCompat.Builder(
							this)
							.setSmallIcon(R.drawable.ic_stat_new_topic)
							.setContentTitle(getString(com.melraro.android.mymodule.app2.R.string.app_name))
							.setSound(alarmSound).setAutoCancel(true)
							.setContentIntent(pi);

					// The same receiver test picks the text. Example: user 7 and a discussion with
					// receiver 7 give the reply text with the sender's name; otherwise the text
					// for a comment on the user's own topic is used.
					if (jobj.getInt("discuss_receiver_index") == mUserIndex
							&& mUserIndex != 0) {
						String fmt = "%s回复了您的评论";
						builder.setContentText(String.format(fmt,
								jobj.getString(Discuss.SENDER_NAME)));
					} else {
						String fmt = "您分享的精彩瞬间收到了新的评论";
						builder.setContentText(fmt);

					}
					nm.notify(0, builder.build());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			App.logException(e);
		}
	}

	/**
	 * Lets in-process clients that bind get this service instance directly.
	 */
	class MyBinder extends Binder {

		public QueryInfosService getService() {
			return QueryInfosService.this;
		}

	}

	Binder mBinder = new MyBinder();

	/**
	 * Runs LoginActivity.queryAndSaveOther on the caller's thread; JSON errors and interruptions
	 * are only printed.
	 */
	protected void queryOnceFromBackgroundBegin() {
		try {
			LoginActivity.queryAndSaveOther(getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void saveAskForLeave(JSONArray objects)
	{
		
	}
	protected void notifyAskForLeave(JSONArray objects)
	{
		
	}
	
	private void notifyChats(JSONArray objects) throws JSONException {
		boolean onlyOne = true;
		int index=0;
		int chatCount = 0;
		// On KitKat and later moved chats were removed, so the count is the array length and the
		// scan stops at the second distinct sender. Example: senders 5, 5, 9 give onlyOne false
		// and a count of 3.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			chatCount = objects.length();
			for (int i = 0; i < objects.length(); i++) {
				JSONObject chat = objects.getJSONObject(i);
				if (chat == null)
					continue;
				int sender = chat
						.getInt("sender_user_index");
				if (index == 0) {
					index = sender;
				} else if (sender != index) {
					onlyOne = false;
					break;
				}

			}
		} else {
			// removed entries are null below KitKat, so only non-null ones are counted
			for (int i = 0; i < objects.length(); i++) {
				// optJSONObject returns null for the nulled slots, so only real chats are counted
				// and compared.
				JSONObject chat = objects.optJSONObject(i);
				if (chat == null) {
					continue;
				}

				int sender = chat
						.getInt("sender_user_index");
				if (index == 0) {
					index = sender;
				} else if (sender != index) {
					onlyOne = false;
				}

				chatCount++;
			}
		}

		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Intent ai;
		// The first non-null chat supplies the title's sender name and, for a single sender, the
		// chat to open.
		JSONObject chat0 = objects.optJSONObject(0);
		for (int i = 1; chat0 == null && i < objects.length(); i++) {
			chat0 = objects.optJSONObject(i);
		}
		if (!onlyOne) {
			ai = new Intent(this, ChatHistoryActivity.class);
			ai.putExtra("extra_user_info", PreferenceManager.getDefaultSharedPreferences(this).getString("extra_user_info", null));
		} else {
			// A group_index other than -1 opens that group's chat; otherwise the chat with the
			// sender opens, and extra_group_chat records which one it is.
			int groupIndex = chat0.getInt("group_index");
			ai = new Intent(this, ChatActivity.class);
			ai.putExtra("sender_id", 
					groupIndex != -1 ?
							groupIndex
							:chat0.getInt("sender_user_index"));
			ai.putExtra("extra_group_chat", groupIndex!=-1);
		}
		ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(this, 0, ai,
				PendingIntent.FLAG_ONE_SHOT);

		nm.notify(
				0,
				new NotificationCompat.Builder(this)
						.setSmallIcon(android.R.drawable.stat_notify_chat)
						.setContentTitle(
								chat0.getString("sender_user_name")
										+ (onlyOne ? "" : "等人"))
						.setContentText("发来了" + chatCount + "条消息")
						.setSound(alarmSound).setAutoCancel(true)
						.setContentIntent(pi).build());
	}

	private void notifyNotifications(JSONArray objects) throws JSONException {
		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Only the first item is shown; a missing url or title throws, and reportNotify catches
		// it.
		JSONObject notification = objects.getJSONObject(0);
		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Intent ai;
		String url = notification.getString("url");
		// A non-empty url is decoded by App.decodeUrl and opened in WebViewActivity with the
		// item's title; otherwise MainActivity opens.
		if (!TextUtils.isEmpty(url)) {
			url = App.decodeUrl(url);
			ai = new Intent(this, WebViewActivity.class);
			ai.putExtra("extra-title",
					notification.getString("title"));
			ai.putExtra("extra-web-url", url);
		} else {
			ai = new Intent(this, MainActivity.class);
		}

		ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pi = PendingIntent.getActivity(this, 0, ai,
				PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_stat_news)
				.setContentTitle(getString(com.melraro.android.mymodule.app2.R.string.app_name))
				.setContentText("接收到了新的资讯").setSound(alarmSound)
				.setAutoCancel(true).setContentIntent(pi);

		nm.notify(0, builder.build());

	}
}
