/*
 * Picks, per stream, how video is pulled from the device named by puid: a direct local-network
 * connection, a NAT address and port from the Intent, or the fixed address. start() runs init()
 * first, which reads a preference file kept per device to choose the starting mode. initPullMode()
 * then tests the modes from highest to lowest, lowering mDTCFlag after each failure, writes the
 * chosen address, port, timeout and pull flag into mParam, and broadcasts the resulting mode
 * locally for LiveVideoActivity to show.
 */
package com.melraro.va.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melraro.channel.BCC;
import com.melraro.va.StreamParam;

public class RendThread extends Thread {

	/**
	 * Mode values are stepped down by one on failure: 3 (same LAN) to 2 (UPnP) to 1, where 1 means
	 * neither worked.
	 */
	protected static final int FLAG_USE_UPNP = 0x2;

	protected static final int FLAG_ONE_LAN = 0x3;

	protected static final String KEY_DTCFLAG = "dtc-flag";

	protected static final String KEY_EXPIRETIME = "expire-time";

	/**
	 * Values match the activity's extra keys, so its Intent can be passed straight in.
	 */
	public static final String KEY_FIXED_ADDRESS = "key-fixed-address";

	public static final String KEY_NAT_IP = "key-nat-ip";

	public static final String KEY_NAT_PORT = "key-nat-port";

	public static final String ACTION_REND_MODE_CHANGED = "action-rend-mode-changed";

	public static final String EXTRA_REND_MODE = "extra-mode";

	protected final SharedPreferences mPullModePref;

	protected int mDTCFlag = FLAG_ONE_LAN;

	protected StreamParam mParam;

	protected final Context mContext;

	protected int mStreamId;

	private final String mPuid;

	private final String mFixedAddress;

	private final String mNatIP;

	private final int mNatPort;


	public RendThread(Context context, String streamId, String puid, Intent intent) {
		super(streamId);
		mContext = context;

		mPuid = puid;
		mFixedAddress = intent.getStringExtra(KEY_FIXED_ADDRESS);
		mNatIP = intent.getStringExtra(KEY_NAT_IP);
		mNatPort = intent.getIntExtra(KEY_NAT_PORT, 0);

		// The file is named by puid, so each device keeps its own mode and expiry.
		mPullModePref = context.getSharedPreferences(puid, Context.MODE_PRIVATE);
	}

	protected void init() {
		mParam = new StreamParam();
		mParam.setString("fixed-address", mFixedAddress);

		// A missing or past expiry resets the mode to same-LAN; a missing one (0) also stores that
		// mode. Only an unexpired entry keeps the stored flag.
		long expiretime = mPullModePref.getLong(KEY_EXPIRETIME, 0);
		if (expiretime < System.currentTimeMillis()) {
			if (expiretime == 0) {
				mPullModePref.edit().putInt(KEY_DTCFLAG, FLAG_ONE_LAN).commit();
			}
			mDTCFlag = FLAG_ONE_LAN;
		} else {
			mDTCFlag = mPullModePref.getInt(KEY_DTCFLAG, FLAG_ONE_LAN);
		}
	}

	@Override
	public synchronized void start() {
		// init runs before the thread starts, so mParam exists before run begins.
		init();
		super.start();
	}

	protected void initPullMode() {
		boolean usePullMode = false;
		String[] ip = new String[1];
		int[] port = new int[1];
		// Only stream type 0, or no type set, tries the pull modes; any other type falls back to
		// the fixed address with mDTCFlag unchanged.
		if (mParam.getInteger("stream-type", 0) == 0) {
			if (mDTCFlag == FLAG_ONE_LAN) {
				// One-element arrays let the call hand back the address and port used below.
				usePullMode = BCC.inOneLan(mPuid, ip, port);
				if (!usePullMode) {
					// Dropping to UPnP lets the next block try it within this same call.
					--mDTCFlag;
				} else {
					Intent intent = new Intent(ACTION_REND_MODE_CHANGED);
					intent.putExtra(EXTRA_REND_MODE, mDTCFlag);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					mParam.setLong("dtc-connect-timeout", 1000);
				}
			}

			if (mDTCFlag == FLAG_USE_UPNP) {
				ip[0] = mNatIP;
				port[0] = mNatPort;
				usePullMode = !TextUtils.isEmpty(ip[0]) && isValidUPnPIp(ip[0]) && port[0] != 0;

				if (usePullMode) {
					Intent intent = new Intent(ACTION_REND_MODE_CHANGED);
					intent.putExtra(EXTRA_REND_MODE, mDTCFlag);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					mParam.setLong("dtc-connect-timeout", 4000);
				} else {
					--mDTCFlag;
				}
			}
		}

		if (usePullMode) {
			mParam.setString("fixed-address", ip[0]);
			mParam.setInteger("fixed-port", port[0]);
		} else {
			mParam.setString("fixed-address", mFixedAddress);
			mParam.setInteger("fixed-port", 0);

			// The broadcast mode here is 1 when both tests failed, or 3 when the stream type
			// skipped them.
			Intent intent = new Intent(ACTION_REND_MODE_CHANGED);
			intent.putExtra(EXTRA_REND_MODE, mDTCFlag);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
		mParam.setBoolean("start-stream-pull-mode", usePullMode);
	}

	private static boolean isValidUPnPIp(String ip) {
		return (!"0.0.0.0".equals(ip) && !ip.startsWith("192.168."));
	}

}
