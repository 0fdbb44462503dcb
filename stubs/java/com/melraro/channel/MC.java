// Stand-in for the camera SDK's platform connection (libTSChannel), written from the app's callers only.
// The platform and its devices are the in-process StandInCamera objects.
package com.melraro.channel;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The connection to the video platform at host:port, signed in with an id and the MD5 of its
 * password. create() connects (not without a network); startLoop() watches the connection and
 * broadcasts "action_channel_broken" when the platform drops it.
 */
public class MC extends TSChannel {

    public static final int STATUS_CONNECTED = 0;
    public static final int STATUS_CONNECTING = 3001;
    public static final int ERROR_BAD_ARGUMENT = -3002;
    /** create() found no network to reach the platform by */
    public static final int ERROR_NO_NETWORK = -3004;

    private final Context mContext;
    private final String mHost;
    private final String mId;
    private final byte[] mPassword;
    private volatile int mStatus = STATUS_CONNECTING;
    private Thread mLoop;

    public MC(Context context, String host, int port, String id, byte[] passwordMd5, String epId, String clientType, boolean fixAddress) {
        mContext = context.getApplicationContext();
        mHost = host;
        mId = id;
        mPassword = passwordMd5;
    }

    public int create() {
        if (mHost == null || mHost.length() == 0 || mId == null || mPassword == null) {
            return ERROR_BAD_ARGUMENT;
        }
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return ERROR_NO_NETWORK;
        }
        StandInCamera.sPlatformSessions.add(this);
        mStatus = STATUS_CONNECTED;
        return 0;
    }

    public int getConnectStatus() {
        return mStatus;
    }

    /** The platform dropped this connection (see StandInCamera.dropConnections). */
    void broken() {
        mStatus = STATUS_CONNECTING;
    }

    public synchronized void startLoop() {
        if (mLoop != null) {
            return;
        }
        mLoop = new Thread("MC-loop") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    if (mStatus != STATUS_CONNECTED) {
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("action_channel_broken"));
                        return;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mLoop.start();
    }

    public synchronized void stopLoop() {
        if (mLoop != null) {
            mLoop.interrupt();
            mLoop = null;
        }
    }

    public void delete() {
        stopLoop();
        StandInCamera.sPlatformSessions.remove(this);
        mStatus = STATUS_CONNECTING;
    }

    @Override
    public boolean isPlatform() {
        return true;
    }

    @Override
    public int request(byte msgType, String puid, String xml, String[] response) throws IOException {
        if (mStatus != STATUS_CONNECTED) {
            return ERROR_DEVICE_OFFLINE;
        }
        String answer = StandInCamera.handle(mHost, msgType, puid, xml);
        if (answer == null) {
            return ERROR_DEVICE_OFFLINE;
        }
        if (response != null) {
            response[0] = answer;
        }
        return 0;
    }
}
