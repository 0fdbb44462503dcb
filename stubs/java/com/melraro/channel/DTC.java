// Stand-in for the camera SDK's data transport channel (libTSChannel), written from the app's callers only.
// It carries the frames of one StandInCamera stream, found by the token the start request gave.
package com.melraro.channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/** The data channel of one stream: receives the device's frames and sends the app's. */
public class DTC {

    public static final int OK = 0;
    public static final int AGAIN = 4001;
    public static final int BUFFER_TOO_SMALL = 4002;
    public static final int END_OF_STREAM = 4003;
    public static final int ERROR_BAD_TOKEN = -4004;
    public static final int ERROR_CLOSED = -4011;

    /** What one frame is; bytes 0-11 of every frame are the storage header. */
    public static class FrameInfo {
        /** 1 video, 2 audio */
        public int mFrameType;
        /** the whole frame's length in bytes, headers included */
        public int mFrameLen;
        public int mVideoWidth;
        public int mVideoHeight;
        public int mKeyFrame;
        public long mTimestampMillis;
        public int mFrameNO;
    }

    private StandInCamera.Session mSession;
    private StandInCamera.Sent mPending;

    public int create(String ip, int port, String token, String localIp, String natIp, String password) {
        mSession = StandInCamera.findSession(token);
        return mSession == null ? ERROR_BAD_TOKEN : OK;
    }

    /** 0 connected; the device starts sending then. */
    public int getConnectStatus() {
        if (mSession == null) {
            return ERROR_CLOSED;
        }
        mSession.connect();
        return OK;
    }

    public int recvFrame(ByteBuffer buf, FrameInfo info) throws InterruptedException, IOException {
        if (mSession == null) {
            return ERROR_CLOSED;
        }
        if (mPending == null) {
            mPending = mSession.mOut.poll(20, TimeUnit.MILLISECONDS);
            if (mPending == null) {
                return mSession.isEnded() ? END_OF_STREAM : AGAIN;
            }
        }
        StandInCamera.Sent s = mPending;
        if (buf.remaining() < s.data.length) {
            info.mFrameLen = s.data.length;
            return BUFFER_TOO_SMALL;
        }
        mPending = null;
        buf.put(s.data);
        info.mFrameType = s.type;
        info.mFrameLen = s.data.length;
        info.mVideoWidth = s.width;
        info.mVideoHeight = s.height;
        info.mKeyFrame = s.key ? 1 : 0;
        info.mTimestampMillis = s.millis;
        info.mFrameNO = s.frameNo;
        return OK;
    }

    /** Sends the bytes from position to limit as one frame. */
    public int sendFrame(ByteBuffer buf, FrameInfo info) throws InterruptedException {
        if (mSession == null) {
            return ERROR_CLOSED;
        }
        byte[] data = new byte[buf.remaining()];
        buf.duplicate().get(data);
        mSession.received(data);
        return OK;
    }

    /** Tells the device a talk burst begins or ends. */
    public int sendEmptyFrame() throws InterruptedException {
        if (mSession == null) {
            return ERROR_CLOSED;
        }
        mSession.received(new byte[0]);
        return OK;
    }

    /** Pumps the channel when there is nothing to send: waits a little for the device. */
    public int run() throws InterruptedException {
        if (mSession == null) {
            return ERROR_CLOSED;
        }
        return mSession.isEnded() ? END_OF_STREAM : AGAIN;
    }

    public void close() throws InterruptedException {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }
}
