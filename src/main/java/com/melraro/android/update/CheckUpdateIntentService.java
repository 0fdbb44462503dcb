/*
 * Checks a server for a newer app version, caches the result in default shared preferences, and
 * offers, downloads and installs the update APK. Work starts with startCheckUpdate: onHandleIntent
 * runs the check on the worker thread and sends a local broadcast with the version, required
 * version, log and URL. The static helpers let an activity or notification act on that broadcast
 * or on the cached values. ACTION_START_DOWNLOAD hands the file to the system DownloadManager,
 * whose completion broadcast is caught by the receiver registered in onCreate, which launches the
 * installer. helperDoUpdate instead downloads in-process with an AsyncTask and a progress dialog.
 */
package com.melraro.android.update;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CheckUpdateIntentService extends IntentService {
	/**
	 * Action of both the service's check request and the local broadcast it sends when a newer
	 * version is found.
	 */
	public static final String ACTION_CHECK_UPDATE = "com.melraro.android.update.ACTION_CHECK_UPDATE";
	public static final String EXTRA_REQUEST_VERSION = "com.melraro.android.update.extra.REQUEST_VERSION";
	public static final String EXTRA_NEWEST_VERSION = "com.melraro.android.update.extra.NEWEST_VERSION";
	public static final String EXTRA_UPDATE_LOG = "com.melraro.android.update.extra.UPDATE_LOG";
	public static final String EXTRA_DOWNLOAD_URL= "com.melraro.android.update.extra.DOWNLOAD_URL";
	/**
	 * If this extra is absent or empty, onHandleIntent checks updates for the app's own package
	 * name.
	 */
	public static final String EXTRA_APP_ID= "extra_app_id";
	public static final String ACTION_START_DOWNLOAD = "com.melraro.android.update.ACTION_START_DOWNLOAD";
	private static final String ACTION_CANCEL_NOTIFY = "com.melraro.android.update.ACTION_CANCEL_NOTIFY";
	/**
	 * Shared-preference keys written by handleActionCheckUpdate and read by the static helpers;
	 * the update log is stored under EXTRA_UPDATE_LOG, not a KEY_ constant.
	 */
	public static final String KEY_CACHED_VERSION = "cached_version";
	public static final String KEY_CACHED_REQUEST_VERSION = "cached_request_version";
	public static final String KEY_CACHED_URL = "cached_url";
	/**
	 * Single notification slot: helpNotify posts to it, and both ACTION_START_DOWNLOAD and
	 * ACTION_CANCEL_NOTIFY clear it.
	 */
	private static final int NOTIFY_ID = 4870;


	public static void startCheckUpdate(Context context,String appId){
		Intent serviceIntent = new Intent(context,CheckUpdateIntentService.class);
		serviceIntent.setAction(CheckUpdateIntentService.ACTION_CHECK_UPDATE);
		serviceIntent.putExtra(EXTRA_APP_ID, appId);
		context.startService(serviceIntent);
	}
	
	public static void startCheckUpdate(Context context){
		Intent serviceIntent = new Intent(context,CheckUpdateIntentService.class);
		serviceIntent.setAction(CheckUpdateIntentService.ACTION_CHECK_UPDATE);
		context.startService(serviceIntent);
	}
	
	public CheckUpdateIntentService() {
		super("CheckUpdateIntentService");
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only hears DownloadManager
	 * broadcasts while this service instance exists.
	 */
	private BroadcastReceiver mDownloadReceiver ;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mDownloadReceiver = new BroadcastReceiver(){
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(DownloadManager.ACTION_VIEW_DOWNLOADS)
					||intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
					
					//download finished
					DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
					// With no id extra the query filters on -1 and the cursor is empty, so nothing
					// is installed.
					long downloadId  = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1 );
					
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					Cursor c= dm.query(query);
					// An empty cursor, or any status other than failed or successful, skips to the
					// log line.
					if( c.moveToFirst()){
						int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
						switch( status )
						{
						case DownloadManager.STATUS_FAILED:
							Toast.makeText(CheckUpdateIntentService.this, "下载文件失败", Toast.LENGTH_SHORT).show();
							Intent it = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// NEW_TASK is required because the activity is started from a service
							// context, not an activity.
							startActivity(it);
							break;
							
						case DownloadManager.STATUS_SUCCESSFUL:
							
							// Newer platforms give a content Uri for the file; older ones fall
							// back to the local file URI stored in the download row.
							if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
								Uri apk = dm.getUriForDownloadedFile(downloadId);
								installAPK(CheckUpdateIntentService.this, apk);
							}
							else
							{
								String apkPath  = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
								installAPK(CheckUpdateIntentService.this, Uri.parse(apkPath));
							}
							
							break;
						}
					}
					
					Log.w("Main", intent.getAction()+" received!");
				}
				else if( intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)){
					Log.w("Main", "ACTION_NOTIFICATION_CLICKED received!");
				}
			}
		};
		
		IntentFilter inf =new IntentFilter(DownloadManager.ACTION_VIEW_DOWNLOADS);
		inf.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		inf.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		registerReceiver(mDownloadReceiver,inf);
	}
	
	/**
	 * Opens the system package installer on the APK via an ACTION_VIEW intent typed as an Android
	 * package archive; NEW_TASK lets a service or application context start it.
	 */
	private static void installAPK(Context c , Uri apk){
		Intent intents = new Intent();   
		intents.setAction(Intent.ACTION_VIEW);   
		intents.addCategory(Intent.CATEGORY_DEFAULT);   
		intents.setDataAndType(apk, "application/vnd.android.package-archive");   
		intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		c.startActivity(intents);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(mDownloadReceiver);
		super.onDestroy();
	}
	
	/**
	 * Download and cancel actions are handled here on the main thread and never call super, so
	 * they skip the worker queue and onHandleIntent; every other action is passed to super for
	 * queuing.
	 */
	@Override
	public void onStart(Intent intent,int startId){
		String action = intent.getAction();
		if( ACTION_START_DOWNLOAD.equals(action )){
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Removes the update notification as soon as the user chooses to download.
			nm.cancel(NOTIFY_ID);
			String url =  intent.getStringExtra(EXTRA_DOWNLOAD_URL);
			String lastVersion = intent.getStringExtra(EXTRA_NEWEST_VERSION);
			Uri resource = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(resource);
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
			request.setMimeType("application/vnd.android.package-archive");
			if( Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB)
			{
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			}
			else
			{
				request.setShowRunningNotification(true);
			}
			request.setVisibleInDownloadsUi(true);
			request.setTitle(getResources().getString(R.string.app_name));
			// File name is app name, underscore, version: app name "Foo" and version "2.1" give
			// "Foo_2.1.apk".
			String name = String.format("%s_%s.apk", getString(R.string.app_name),lastVersion);
			
			File f = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
			if (!f.exists()) {
				f.mkdirs();
			}
			
			// Saves into the public Downloads folder created just above.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
			
			DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
			long id = -1;
			try {
				id = downloadManager.enqueue(request);
			}catch(Exception ex){
				ex.printStackTrace();
				
			}finally{
				// Runs whether enqueue succeeded or threw; id stays -1 only when enqueue failed,
				// and then the URL is handed to any app that can view it, usually a browser.
				if( id==-1){
					//下载无法执行，使用默认的浏览器沙盘
					try{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}catch(Exception ex)
					{
						ex.printStackTrace();
						Toast.makeText(this, "下载失败",Toast.LENGTH_SHORT).show();;
					}
				}
			}
		}
		else	if( ACTION_CANCEL_NOTIFY .equals( action ))
		{
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(NOTIFY_ID);
		}
		else
		{
			super.onStart(intent, startId);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String appId = intent.getStringExtra(EXTRA_APP_ID);
			// Exceptions from the network check or the package lookup are printed and dropped, so
			// a failed check leaves the cached values untouched.
			if (ACTION_CHECK_UPDATE.equals(action)) {
				try{
					if(TextUtils.isEmpty(appId))
					{
						appId = getPackageName();
					}
					handleActionCheckUpdate(appId);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}



	/**
	 * WebHelper fills the arrays as out-parameters: versionCode holds newest version, minimum
	 * required version and update log; downloadUrl holds the APK URL. Only a 0 result with a
	 * non-empty newest version is acted on. A broadcast is sent when the server's newest version
	 * differs from the cached one, or when the installed version is below the required version,
	 * and the installed version is lower than the newest. For example, cached "2.0" and server
	 * "2.0" with no forced update sends nothing, so each new version is announced once.
	 */
	private void handleActionCheckUpdate(String appId) throws IOException, SAXException, ParserConfigurationException, PackageManager.NameNotFoundException {
		String[] versionCode = {null,null,null};
		String[] downloadUrl = {null};
		
		int result = WebHelper.startCheckUpdateService(appId, versionCode, downloadUrl);
		if( result==0 )
		{
			if( !TextUtils.isEmpty(versionCode[0]))
			{
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				String cachedVersion = pref.getString(KEY_CACHED_VERSION, null);

				boolean needForceUpdate = helperNeedForceUpdate(this, versionCode[1]);
				if( needForceUpdate || cachedVersion == null|| !cachedVersion.equals(versionCode[0])){
					PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),0);
					String cversion = info.versionName;
					if( compareVersion(cversion, versionCode[0])<0){
						Intent intent = new Intent(ACTION_CHECK_UPDATE);
						intent.putExtra(EXTRA_NEWEST_VERSION,versionCode[0] );
						intent.putExtra(EXTRA_REQUEST_VERSION,versionCode[1] );
						intent.putExtra(EXTRA_UPDATE_LOG,versionCode[2]);
						intent.putExtra(EXTRA_DOWNLOAD_URL, downloadUrl[0]);
						intent.putExtra(EXTRA_APP_ID, appId);
						LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
					}
				}
				// Cache is rewritten after every successful check, even when no broadcast was
				// sent, so the helpers always see the latest server data.
				pref.edit()
					.putString(KEY_CACHED_VERSION, versionCode[0])
					.putString(KEY_CACHED_REQUEST_VERSION, versionCode[1])
					.putString(KEY_CACHED_URL, downloadUrl[0])
					.putString(EXTRA_UPDATE_LOG, versionCode[2])
					.commit();
			}
		}
	}
	
	/**
	 * Posts the update notification; log must be non-null because it is split into lines. Tapping
	 * the body or the download action starts ACTION_START_DOWNLOAD in this service.
	 */
	public static void helpNotify(Context c,String newestVer,String requestVer,String log,String downloadUrl){
		NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Intent intent = new Intent(c, CheckUpdateIntentService.class);
		intent.setAction(CheckUpdateIntentService.ACTION_START_DOWNLOAD);
		intent.putExtra(CheckUpdateIntentService.EXTRA_NEWEST_VERSION, newestVer);
		intent.putExtra(CheckUpdateIntentService.EXTRA_DOWNLOAD_URL, downloadUrl);
		// Both pending intents use request code 0 but differ in action, so they stay distinct;
		// FLAG_ONE_SHOT lets each fire only once.
		PendingIntent download_action = PendingIntent.getService(c, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		final Intent cancelIntent = new Intent(c, CheckUpdateIntentService.class);
		cancelIntent.setAction(CheckUpdateIntentService.ACTION_CANCEL_NOTIFY);
		PendingIntent cancel_action = PendingIntent.getService(c , 0 ,cancelIntent , PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(c)
		.setSmallIcon(R.drawable.ic_stat_new_version)
		.addAction(R.drawable.ic_stat_accept, "下载并更新", download_action)
		.setContentTitle(c.getString(R.string.app_name))
		.setContentText(String.format("[%s]检测到新版本:%s",c.getString(R.string.app_name),newestVer))
		.setSound(alarmSound)
		.setAutoCancel(false)
		.setContentIntent(download_action)
		;		

		boolean forceUpdate = helperNeedForceUpdate(c, requestVer);
		// The dismiss action is offered only when the installed version still meets the required
		// version.
		if( !forceUpdate )
		{
			builder.addAction(R.drawable.ic_stat_cancel, "暂不更新", cancel_action);
		}

		String[] logs = log.split("\n");
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle( String.format("[%s]检测到新版本:%s",c.getString(R.string.app_name),newestVer) );
		boolean hasLine = false;
		// Blank lines, such as those produced by "\r\n" gaps or trailing newlines, are skipped;
		// the inbox style is used only if at least one line remains.
		for(int i=0;i<logs.length;i++){
			if( !TextUtils.isEmpty(logs[i])){
				hasLine=true;
				inboxStyle.addLine(logs[i]);
			}
		}
		if( hasLine)
		{
			builder.setStyle(inboxStyle);
		}
		nm.notify(NOTIFY_ID, builder.build());		
	}
	
	// Compares version names part by part, parts of digits by their value (1.9 < 1.10).
	private static int compareVersion(String a, String b){
		// Missing parts count as "0" and non-digit parts compare as strings: "1.0" equals "1", and
		// "1.2b" is greater than "1.2a". BigInteger avoids overflow on long digit runs.
		String[] as = a.split("\\."), bs = b.split("\\.");
		for( int i=0; i<Math.max(as.length, bs.length); i++){
			String x = i<as.length? as[i]:"0", y = i<bs.length? bs[i]:"0";
			int r = x.matches("\\d+") && y.matches("\\d+")? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
			if( r!=0 ){
				return r;
			}
		}
		return 0;
	}

	/**
	 * Returns true only when a required version is given and the installed versionName is lower;
	 * an empty or null requirement never forces.
	 */
	public static boolean helperNeedForceUpdate(Context c,String requestVer){
		boolean forceUpdate=false;
		if(!TextUtils.isEmpty(requestVer) ){
			try {
				PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
				String cversion = info.versionName;
				if( compareVersion(cversion, requestVer)<0){
					forceUpdate = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}			
		}
		return forceUpdate;
	}
	
	/**
	 * Shows a dialog the user cannot dismiss; accepting starts the service download and swaps in
	 * the updating layout, refusing finishes the activity. Does nothing if newestVer is empty.
	 */
	public static void helperforceUpdateApp(final Activity activity,final String newestVer,final String url){
		if( !TextUtils.isEmpty(newestVer))
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if( which== DialogInterface.BUTTON_POSITIVE ){
						Intent intent = new Intent(activity, CheckUpdateIntentService.class);
						intent .setAction(CheckUpdateIntentService.ACTION_START_DOWNLOAD);
						intent .putExtra(CheckUpdateIntentService.EXTRA_NEWEST_VERSION, newestVer);
						intent .putExtra(CheckUpdateIntentService.EXTRA_DOWNLOAD_URL, url);
						activity.startService(intent);
						activity.setContentView(R.layout.activity_main_updating);
					}
					else
					{
						activity.finish();
					}
				}
			};
			new AlertDialog.Builder(activity)
			.setTitle("更新提示")
			.setMessage("程序版本过低，必须要升级到最新版本"+newestVer+"才可以继续使用，是否立即更新？")
			.setPositiveButton("立即更新", listener)
			.setNegativeButton("退出程序", listener)
			.setCancelable(false)
			.show()
			;
		}
	}

	/**
	 * Shows the cached update log with a download button that calls helperDoUpdate;
	 * onCancelListener may be null, in which case the negative button just closes the dialog.
	 */
	public static void helperTipAndUpdate(final Activity activity, DialogInterface.OnClickListener onCancelListener){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		String log  = pref.getString(CheckUpdateIntentService.EXTRA_UPDATE_LOG, null);
		new AlertDialog.Builder(activity)
		.setTitle(activity.getString(R.string.update_available_desc))
		.setMessage(String.format("更新日志:\n%s", log))
		.setPositiveButton("下载并升级", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				helperDoUpdate(activity);
			}
		})
		.setNegativeButton(activity.getString(R.string.cancel_update),onCancelListener )
		.show()
		;
	}
	
	public static void helperTipAndUpdate(final Activity activity){
		helperTipAndUpdate(activity, null);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void helperDoUpdate(final Activity activity){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		String newestVer  = pref.getString(CheckUpdateIntentService.KEY_CACHED_VERSION, null);
		String downladUrl  = pref.getString(CheckUpdateIntentService.KEY_CACHED_URL, null);
		View dlgView = LayoutInflater.from(activity).inflate(R.layout.download_dlg_view, null, false);
		TextView desc = (TextView) dlgView.findViewById(android.R.id.text1);
		TextView size = (TextView) dlgView.findViewById(android.R.id.text2);
		AlertDialog dlg = new AlertDialog.Builder(activity)
		.setView(dlgView)
		.setCancelable(false)
		.show();
		AsyncTask<Object, Integer, Integer> task = new AsyncTask<Object, Integer, Integer>(){
			String mErrorDetail;
			File mDstApk;
			int mState = 0;
			// Stays -1 until connected; getContentLength also reports -1 when the server gives no
			// length, which turns off progress.
			int mTotalLength = -1;
			@Override
			protected Integer doInBackground(Object... params) {
				InputStream input = null;  
				OutputStream output = null;  
				HttpURLConnection connection = null;
				try {
					URL url = new URL(downladUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.connect();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK){  
						return connection.getResponseCode();
					}  
					mTotalLength  = connection.getContentLength();
					input = connection.getInputStream();
					// Tries the public Downloads folder first, then a folder named after the app
					// at the storage root.
					File f = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
					String name = String.format("%s_%s.apk", activity.getString(R.string.app_name),newestVer);
					f.mkdirs();
					if( !f.exists()){
						f =new File( Environment.getExternalStorageDirectory() , activity.getString (R.string.app_name));
						f.mkdirs();					
					}
					if( !f.exists()){
						return -1;
					}
					File fileTmp = new File(f, name);
					mDstApk = fileTmp;
					output = new FileOutputStream(fileTmp);
					byte[] data = new byte[4096];  
					int progress = 0;
					long lastProgressTime = SystemClock.uptimeMillis();
					int count=0;
					
					while ((count = input.read(data))!=-1) {  
						if (isCancelled()){
							return 0;
						}
						progress+=count;
						// Progress is published only when the total length is known, so
						// onProgressUpdate never divides by zero or a negative length.
						if( mTotalLength >0 ){
							
							// report progress at most once per second
							if(SystemClock.uptimeMillis() - lastProgressTime>=1000){
								publishProgress(progress);				
								lastProgressTime = SystemClock.uptimeMillis();
							}							
						}
						output.write(data, 0, count);       
					}  
					// A cancelled task also returns 0, but AsyncTask then calls onCancelled
					// instead of onPostExecute, so no install is started.
					return 0;
				} catch (MalformedURLException e) {
					e.printStackTrace();
					mErrorDetail = ""+e.getMessage();
					return -2;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					mErrorDetail = ""+e.getMessage();
					return -2;
				} catch (IOException e) {
					e.printStackTrace();
					mErrorDetail = "网络异常";
					return -2;
				}finally{
					// Streams are closed before disconnecting; close errors are ignored so the
					// return value set above is kept.
					try {
						if (output != null)  
							output.close();  
						if (input != null)  
							input.close();  
					}  
					catch (IOException e) { }  

					if (connection != null)  
						connection.disconnect();
				}
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Example: 1,048,576 of 4,194,304 bytes gives 25, shown as "25%" and
				// "1024KB/4096KB".
				int percent= values[0]*100/mTotalLength;
				desc.setText(String.format("%02d%%", percent));
				size.setVisibility(View.VISIBLE);
				size.setText(String.format("%dKB/%dKB", values[0]/1024,mTotalLength/1024));
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				dlg.dismiss();
				if( result==0){
					installAPK(activity, Uri.fromFile(mDstApk));
				}
				else if(result==-1)
				{
					Toast.makeText(activity, "下载文件未成功，请插入SD卡后重试", Toast.LENGTH_SHORT ).show();
				}
				else if( result==-2 ){
					new AlertDialog.Builder(activity)
					.setMessage(String.format("下载文件未成功（%s）", mErrorDetail))
					.show();
				}
			}
		};
		// Newer platforms run AsyncTasks serially by default, so the thread pool is chosen to keep
		// the download from waiting behind other tasks.
		if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}
	}

	/**
	 * Checks the cached required version without any network call; if the installed version is too
	 * old it shows the forced-update dialog. The result tells the caller that the dialog has taken
	 * over.
	 */
	public static boolean helperCheckCached(Activity c){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		String cachedReqVersion = pref.getString(KEY_CACHED_REQUEST_VERSION, null);
		boolean forceUpdate = helperNeedForceUpdate(c, cachedReqVersion);
		if(forceUpdate)
		{
			helperforceUpdateApp(c, pref.getString(KEY_CACHED_VERSION, null), pref.getString(KEY_CACHED_URL, null));
		}
		return forceUpdate;
	}
	
	/**
	 * True only when a newest version is cached and the installed versionName compares lower.
	 */
	public static boolean helperNewVersionAvailable(Activity c){
		boolean ret = false;
		String ver = PreferenceManager.getDefaultSharedPreferences(c).getString(CheckUpdateIntentService.KEY_CACHED_VERSION, null);
		if( !TextUtils.isEmpty(ver))
		{
			try {
				PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
				String cversion = info.versionName;
				if( compareVersion(cversion, ver)<0){
					ret = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public static String helperGetDownloadUrl(Context context,String defaultValue ){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(CheckUpdateIntentService.KEY_CACHED_URL, defaultValue);
	}
}
