/*
 * Runs one audio/video session per VABundle: a start method fills a bundle and lists it, then the
 * caller calls nextStep in a loop, which moves the bundle from requesting a stream, through
 * creating and connecting the data channel, to the streaming state. In that state each call
 * receives one frame (doRead), sends one captured audio frame (doWrite), or does both. H.264 video
 * goes either straight into a MediaCodec, whose output a consumer thread paces and renders, or to
 * a software decoder thread through mFrameQueue; audio goes to a playback thread through
 * mAudioFrameQueue. Byte buffers circle between mFrameCache and the queues so receiving, capture
 * and playback reuse allocations. Recording, snapshots, scale changes and progress callbacks work
 * on the same bundle, and stop interrupts and joins its threads before releasing the codec,
 * channel and queues.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.melraro.channel.DTC;
import com.melraro.channel.MC;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.log.Log;
import com.melraro.va.libs.H264Decoder;
import com.melraro.va.libs.TSAudioDecoder;
import com.melraro.va.libs.TSAudioEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class VAHelper {

    /**
     * Keys of VABundle.mThreads: consumers use 0 (video) and 1 (audio), producers 2 and 3. So each
     * bundle holds at most one thread of each kind, and a thread's presence under its key is what
     * lets it keep running.
     */
    private static final int THREAD_TYPE_PRODUCER_VIDIEO = 2;
    private static final int THREAD_TYPE_PRODUCER_AUDIO = 3;
    /**
     * Used both to create decoders with MediaCodec.createDecoderByType and as KEY_MIME when
     * initCodec configures them, so all hardware decoding here is H.264.
     */
    private static final String MIME_TYPE = "video/avc";    //an advanced video codec

    private static final int THREAD_TYPE_CONSUMER_VIDEO = 0;
    private static final int THREAD_TYPE_CONSUMER_AUDIO = 1;
    private static final String TAG = "VAHelper";
    private static final boolean VERBOSE = true;
    private static final boolean RECORD_VIDEO_ONLY = VERBOSE && true;
    /**
     * Every frame buffer starts with a 12-byte header. Audio payload begins right after it; video
     * payload starts 28 bytes further, at offset 40. The audio producer builds this header itself
     * as int + int + 2 bytes + short = 4 + 4 + 2 + 2 = 12 bytes.
     */
    private static final int FRAME_STORAGE_HEAD_LENGTH = 12;
    /**
     * 100 * 1000 µs = 100 ms; the default target for how far the live video consumer may lag
     * behind the newest queued frame, passed into fixSleepTime.
     */
    private static final int DEFAULT_DELAY_VALUE = 100 * 1000;
    /**
     * Every bundle between start and stop. It is always locked on the list itself, and stopRecord
     * walks it to detach a recorder from every bundle that shares it.
     */
    private static ArrayList<VABundle> sRendingBundles = new ArrayList<>();
    /**
     * Values compared with VABundle.mAudioEncFlag; only the AMR value changes behaviour, making
     * each capture frame 1440 samples instead of 480.
     */
    private static final int AUDIO_FRAMEALG_ADPCM = 1;
    /**
     * Codes sent through the bundle's ResultReceiver; ERROR_VIDEO_SIZE_CHANGED and ERROR_SUCCESS
     * are also returned directly from doRead.
     */
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_START_RECORDING = 1;
    public static final int ERROR_START_AUDIO_TRACK = 2;

    public static final int ERROR_VIDEO_SIZE_CHANGED = 3;
    public static final int ERROR_LOST_AUDIO_FOCUS = 4;
    public static final int ERRRO_TAKE_PICTURE_DONE = 5;
    public static final int ERROR_AUDIO_ENERGY_ZERO = 6;
    public static final int ERROR_AUDIO_ENERGY_NOT_ZERO = 7;
    public static final int ERROR_GAIN_AUDIO_FOCUS = 8;
    public static final int ERROR_VIDEO_DISPLAYED = 9;

    /**
     * Key of the picture path in the Bundle sent with ERRRO_TAKE_PICTURE_DONE.
     */
    public static final String EXTRA_PICTURE_PATH = "extra-picture-path";

    /**
     * Passed to TSRenderView.setScaleMode; a new VABundle starts at SCALE_MODE_FIX_HEIGHT.
     */
    public static final byte SCALE_MODE_FIX_WIDTH = 0;
    public static final byte SCALE_MODE_FIX_HEIGHT = 1;
    public static final byte SCALE_MODE_FILL_WINDOW = 2;

    /**
     * 1,000,000 / 30 = 33,333 µs with integer division. The consumers use it as the wait timeout
     * for codec output and for the software frame queue, so they recheck their stop condition
     * about 30 times a second.
     */
    public static final long LEAST_FRAME_INTERVAL = 1000L * 1000 / 30;

    /**
     * Chooses in nextStep between a plain stream and a transcoded one; the transcode request is
     * only made when the channel reports isPlatform.
     */
    public static final byte STREAM_TYPE_REALTIME = 0;
    public static final byte STREAM_TYPE_TRANSCODE = 1;

    /**
     * Set to true in the success bundle when the audio consumer runs for a RES_IV stream.
     */
    public static final String EXTRA_IS_ASSOCIATED_AUDIO = "extra-is-associated-audio";

    /**
     * With RES_IV the render object goes to mRender1 and video decoding is enabled; with RES_IA it
     * goes to mRender2 and is used as the AudioTrack.
     */
    public static final String RES_IV = "IV";
    public static final String RES_IA = "IA";
    public static final String RES_OA = "OA";
    /**
     * Decoded audio goes into a short array of ENC_DATA_LEN * 2 = 2048 samples.
     */
    private static final int ENC_DATA_LEN = 1024;
    /**
     * Default-preferences flag; while it is true, bundles skip MediaCodec and decode in software,
     * and checkHWEnable reports false.
     */
    static final String KEY_DECODER_CRASHED = "key_decoder_crashed";
    private static final int AUDIO_FRAMEALG_AMR = 5;
    /**
     * Values of VABundle.mState in order. STEP_KEY_REND_BEGIN, STEP_KEY_FRAME_GOTTEN and STEP_EOS
     * all equal 4, so 4 is the single streaming state and nextStep never moves beyond it.
     */
    public static final int STEP_BEGIN = 0;
    public static final int STEP_TOKEN_GOTTEN = 1;
    public static final int STEP_DTC_CREATED = 2;
    public static final int STEP_DTC_ESTABLISHED = 3;
    public static final int STEP_KEY_REND_BEGIN = 4;
    public static final int STEP_KEY_FRAME_GOTTEN = 4;
    public static final int STEP_EOS = 4;

    /**
     * 开始一路分屏预览或回放
     * @param context
     * @param surface : 分屏显示的 surface
     * @param puid : 资源拥有者puid
     * @param resType : 资源类型
     * @param resIdx : 资源代号，对于视频资源，假设从0开始，且不要随意调换视频的前后顺序，每一路视频号为此资源通道号,对于回放的资源，可随意填写，建议填-1
     * @param mc :已经创建好的控制通道
     * @param param : 需要设置参数
     * @return VABundle :对于每一路分屏设置一个VABundle 句柄，此句柄可用于后续分屏进行操作，如解码，录制，抓拍等
     */
    public static VABundle start(final Context context, Object surface, String puid, String resType, int resIdx, TSChannel mc, StreamParam param) {
        // Builds the per-split bundle; nothing is sent on the channel yet, that begins with the
        // first nextStep call. Only RES_IV puts the render object in mRender1 and only RES_IA puts
        // it in mRender2, so any other type leaves both empty.
        final VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();
        if (resType.equals(RES_IV)) {
            bundle.mRender1 = surface;
        } else if (resType.equals(RES_IA)) {
            bundle.mRender2 = surface;
        }
        bundle.mChannel = mc;
        bundle.mPuid = puid;
        bundle.mResType = resType;
        bundle.mResIdx = resIdx;
        // Set before the parameters are applied; setBundleParams never touches mHWDecode, so the
        // crash flag checked below always has the last word.
        bundle.mHWDecode = true;
        if (param != null) {
            setBundleParams(bundle, param);
        }
        SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(context);
        if (dsp.getBoolean(KEY_DECODER_CRASHED, false)) {
            bundle.mHWDecode = false;
        }

        // Only for a SurfaceView: each size change rebuilds the drawing matrix while no MediaCodec
        // is in use, so software-decoded frames keep filling the view width. E.g. a
        // 1280-pixel-wide surface and a 640-pixel video give c = 2.0 on both axes.
        if (surface instanceof SurfaceView) {
            final SurfaceView sv = (SurfaceView) surface;
            bundle.mSurfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Locked on the bundle because decodeAndSnapAndDisplay reads mMatrix under the
                    // same lock while drawing.
                    synchronized (bundle) {
                        if (bundle.mMediaCodec == null) {
                            Matrix matrix = new Matrix();
                            float c = width * 1.0f / bundle.mVideoWidth;
                            matrix.preScale(c, c);
                            bundle.mMatrix = matrix;
                        }
                    }

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            };
            // Kept in mSurfaceCallback so stop can remove exactly this callback from the holder.
            sv.getHolder().addCallback(bundle.mSurfaceCallback);
        }

        // Once listed here the bundle is visible to stopRecord's scan; stop removes it again.
        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
        }
        return bundle;
    }

    /**
     * 回放文件流的处理
     * @param context
     * @param surface
     * @param sfi
     * @param mc
     * @param param
     * @return
     */
    public static VABundle start(final Context context, Object surface, StoredFileInfo sfi, TSChannel mc, StreamParam param) {
        // Playback of a stored file: puid, resource type and index stay unset, and the non-null
        // mSfi makes nextStep request the file instead of a live stream. mHWDecode keeps its field
        // default of true unless the crash flag is set.
        final VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();

        bundle.mRender1 = surface;
        bundle.mChannel = mc;
        SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(context);
        if (dsp.getBoolean(KEY_DECODER_CRASHED, false)) {
            bundle.mHWDecode = false;
        }
        // A non-null mSfi also makes doRead allocate video-sized buffers, and makes the video
        // consumer pace by frame timestamps and update mSfi.mProgress.
        bundle.mSfi = sfi;
        if (param != null) {
            setBundleParams(bundle, param);
        }

        if (surface instanceof SurfaceView) {
            final SurfaceView sv = (SurfaceView) surface;
            bundle.mSurfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    synchronized (bundle) {
                        if (bundle.mMediaCodec == null) {
                            Matrix matrix = new Matrix();
                            float c = width * 1.0f / bundle.mVideoWidth;
                            matrix.preScale(c, c);
                            bundle.mMatrix = matrix;
                        }
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            };
            sv.getHolder().addCallback(bundle.mSurfaceCallback);
        }

        // Only this variant pushes the scale mode into the view at start; with
        // SCALE_MODE_FIX_WIDTH (0) the view keeps the mode it already has. Objects that aren't a
        // TSRenderView are left untouched.
        if (bundle.mScaleMode != SCALE_MODE_FIX_WIDTH && surface instanceof TSRenderView) {
            TSRenderView renderView = (TSRenderView) surface;
            renderView.setScaleMode(bundle.mScaleMode);
        }

        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
            return bundle;
        }
    }

    /**
     * 开始对讲，主是对音频为主，主要操作 AudioRecord 和 AudioTrack
     * @param context
     * @param puid
     * @param resType
     * @param resIdx
     * @param mc
     * @param param
     * @return
     */
    public static VABundle startTalk(Context context, String puid, String resType, int resIdx, TSChannel mc, StreamParam param) {
        // mTalk = 2 makes nextStep open the stream with MCHelper.startTalk, then both send
        // captured audio and receive frames on each call. No render objects are set, so the audio
        // consumer builds its own AudioTrack.
        VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();
        bundle.mChannel = mc;
        bundle.mPuid = puid;
        bundle.mResType = resType;
        bundle.mResIdx = resIdx;
        bundle.mTalk = 2;
        if (param != null) {
            setBundleParams(bundle, param);
        }

        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
            return bundle;
        }
    }

    /**
     * 这个好像是对音频的流程为主体跟 startTalk 类型
     * @param context
     * @param puid
     * @param resType
     * @param resIdx
     * @param mc
     * @param param
     * @return
     */
    public static VABundle startCall(Context context, String puid, String resType, int resIdx, TSChannel mc, StreamParam param) {
        // mTalk = 1 makes nextStep use MCHelper.startCall and then only send captured audio
        // through doWrite; no frames are received for this bundle.
        VABundle bundle = new VABundle();
        bundle.mContext = context.getApplicationContext();
        bundle.mChannel = mc;
        bundle.mPuid = puid;
        bundle.mResType = resType;
        bundle.mResIdx = resIdx;

        bundle.mTalk = 1;
        if (param != null) {
            setBundleParams(bundle, param);
        }

        synchronized (sRendingBundles) {
            sRendingBundles.add(bundle);
            return bundle;
        }

    }

    /**
     * Copies stream options onto the bundle with the defaults given here, except the connect
     * timeout, which keeps the bundle's current value (10 000 ms unless changed). Byte casts keep
     * the low 8 bits, so a "stream-id" of 300 becomes 44. A fixed address, port or token, when
     * given, replaces what the server returns in nextStep.
     */
    public static void setBundleParams(VABundle bundle, StreamParam param) {
        bundle.mRTFixTimeUs = param.getInteger("video-fixed-time", 0);
        // The key is spelled "scall-mode"; callers must use that exact spelling.
        bundle.mScaleMode = (byte) param.getInteger("scall-mode", SCALE_MODE_FIX_HEIGHT);
        bundle.mStreamType = (byte) param.getInteger("stream-type", STREAM_TYPE_REALTIME);
        bundle.mStreamId = (byte) param.getInteger("stream-id", 0);
        bundle.mFixedIP = param.getString("fixed-address");
        bundle.mFixedPort = param.getInteger("fixed-port", 0);
        bundle.mVideoDelayTimeUS = param.getInteger("video-delay", DEFAULT_DELAY_VALUE);
        bundle.mStartStreamPullMode = param.getBoolean("start-stream-pull-mode", false);

        bundle.mDTCConnectTimeOutMills = param.getLong("dtc-connect-timeout", bundle.mDTCConnectTimeOutMills);
        bundle.mPushBlankBuffersOnStop = param.getBoolean("push-blank-buffers-on-stop", false);
        bundle.mPrivatePassword = param.getString("private-password");

        bundle.mFixedToken = param.getString("fixed-token");
        // May be null; every send through mRR in this class checks for null first.
        bundle.mRR = ((ResultReceiver) param.getParcelable("result-receiver"));
    }

    /**
     * 对于某一路需要录像，可调用此类进行录像，录像保存的格式为 mp4 格式
     * 注意，关闭流的时候会强制关闭录像
     * @param bundle
     * @param file : 输出的本地录像路径
     * @return
     */
    public static int startRecord(VABundle bundle, String file) {
        // Opens the MP4 file. Only on a 0 result is the recorder attached and a key frame
        // requested, so recording can begin on one; any other result is returned with the bundle
        // unchanged. Frames are then written from doRead under the bundle lock.
        Mp4Recorder mp4 = new Mp4Recorder();
        int result = mp4.open(file);

        if (result == 0) {
            bundle.mMp4 = mp4;
            mp4.setOwner(bundle);
            TSChannel mc = bundle.mChannel;
            if (mc != null) {
                requestIFrame(mc, new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), bundle.mStreamId);
            }
        }

        return result;
    }


    /**
     * 设置播放进度变化的回调，主要用于回放
     * @param bundle
     * @param listener
     */
    public static void setOnProgressChangedListener(VABundle bundle, OnProgressChangedListener listener) {
        // Read by the video consumer on every displayed frame and passed to doCallback, so it can
        // be set or cleared at any time.
        bundle.mProgressChangedListener = listener;
    }

    /**
     * 是否可以硬解码
     * @param context
     * @return
     */
    public static boolean checkHWEnable(Context context) {
        // Below JELLY_BEAN the MediaCodec paths here are never used, matching their @TargetApi
        // level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }

        SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(context);
        return !dsp.getBoolean(KEY_DECODER_CRASHED, false);
    }


    /**
     * 停止某一路的录像
     * @param bundle
     */
    public static void stopRecord(VABundle bundle) {
        // Locks the bundle and then the shared list; code holding the list lock must not wait for
        // a bundle lock, or the two can deadlock.
        synchronized (bundle) {
            Mp4Recorder mp4 = bundle.mMp4;
            if (mp4 != null) {
                bundle.mMp4 = null;
                // The same recorder may hang on several bundles; each reference is cleared so no
                // bundle keeps writing into it.
                synchronized (sRendingBundles) {
                    for (VABundle bdl : sRendingBundles) {
                        if (bdl.mMp4 == mp4) {
                            bdl.mMp4 = null;
                        }
                    }
                }

                // Only the owning bundle closes the file, and the owner link is cleared so a
                // second call does nothing.
                if (mp4.getOwner() == bundle) {
                    mp4.close();
                    mp4.setOwner(null);
                }
            }
        }
    }

    /**
     * 抓拍，抓拍的图片会存为jpg文件
     * @param bundle
     * @param path : 抓拍出来的文件路径
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void postSnap(VABundle bundle, String path) {
        // Only one snapshot can be pending per bundle; a new request while mSnapPath is set is
        // dropped with a warning.
        if (!TextUtils.isEmpty(bundle.mSnapPath)) {
            Log.w(TAG, String.format("old snapshot path is not null:%s", bundle.mSnapPath));
            return;
        }

        if (bundle.mRender1 == null) {
            return;
        }

        // Fast path for a TextureView once the video size is known: the view is read straight into
        // a bitmap of the video size, saved as JPEG and reported, without waiting for a frame.
        if (bundle.mRender1 instanceof TextureView && bundle.mVideoWidth > 0 && bundle.mVideoHeight > 0) {
            TextureView tv = (TextureView) bundle.mRender1;
            Bitmap bitmap = Bitmap.createBitmap(bundle.mVideoWidth, bundle.mVideoHeight, Bitmap.Config.ARGB_8888);
            try {
                tv.getBitmap(bitmap);
                saveBitmapInFile(bundle, path, bitmap);
                bitmap.recycle();
                ResultReceiver rr = bundle.mRR;
                if (rr != null) {
                    Bundle bd = new Bundle();
                    bd.putString(EXTRA_PICTURE_PATH, path);
                    rr.send(ERRRO_TAKE_PICTURE_DONE, bd);
                }
                return;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        // Deferred path: the picture is taken when the next key frame arrives, by hwSnapshot while
        // MediaCodec decodes or by decodeAndSnapAndDisplay in software mode, so a key frame is
        // requested to make that happen soon.
        bundle.mSnapPath = path;
        TSChannel mc = bundle.mChannel;
        if (mc != null) {
            requestIFrame(mc, new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), bundle.mStreamId);
        }
    }


    /**
     * 对于某一路是否使能能收音
     * @param bundle
     * @param flag : 1代表收，2代表播放
     */
    public static void enableAudio(VABundle bundle, int flag) {
        // As used by the rest of this class, values 1 and above 2 let captured audio be sent, and
        // values 2 and above let received audio be played. So 1 sends only, 2 plays only, 3 does
        // both and 0 does neither.
        bundle.mAudioEnableFlag = flag;
    }

    /**
     * A worker keeps running only while it is still registered in mThreads; stop and the video
     * size change remove it, which is how they tell it to end.
     */
    private static boolean shouldConsumerContinue(VABundle bundle) {
        synchronized (bundle) {
            return bundle.mThreads.indexOfValue(Thread.currentThread()) != -1;
        }
    }

    /**
     * 停止某一路
     * @param bundle
     * @throws InterruptedException
     */
    public static void stop(VABundle bundle) throws InterruptedException {

        Log.i(TAG, String.format("stop stream : %s", bundle.mResType));
        // Threads are copied and the map cleared under the lock, then interrupted and joined
        // outside it; joining while holding the lock would block workers that call
        // shouldConsumerContinue.
        ArrayList<Thread> threads = new ArrayList<>();


        synchronized (bundle) {
            for (int i = 0; i < bundle.mThreads.size(); ++i) {
                threads.add(bundle.mThreads.valueAt(i));
            }
            bundle.mThreads.clear();
        }

        for (Thread thread : threads) {
            if (null != thread) {
                thread.interrupt();
                // The join is retried when the calling thread is interrupted, so stop never
                // returns while a worker still runs.
                while (true) {
                    try {
                        thread.join();
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The codec is released only after the video consumer has been joined, since that thread
        // dequeues output from it.
        if (null != bundle.mMediaCodec) {
            releaseCodec((MediaCodec) bundle.mMediaCodec);
            bundle.mMediaCodec = null;
        }

        if (null != bundle.mDTC) {
            bundle.mDTC.close();
            bundle.mDTC = null;
        }

        // The queues are dropped only after every worker has ended, since workers take from and
        // offer into them.
        if (null != bundle.mFrameCache) {
            bundle.mFrameCache.clear();
            bundle.mFrameCache = null;
        }

        if (null != bundle.mFrameQueue) {
            bundle.mFrameQueue.clear();
            bundle.mFrameQueue = null;
        }

        if (null != bundle.mAudioFrameQueue) {
            bundle.mAudioFrameQueue.clear();
            bundle.mAudioFrameQueue = null;
        }

        // From here the bundle returns to idle values, so getState reports STEP_BEGIN again;
        // mVideoDelayTimeUS becomes 0 and mHWDecode is left as it was.
        bundle.mPuid = null;
        bundle.mResType = null;
        bundle.mFrameInfo = null;
        bundle.mContext = null;

        // Removes the exact callback that start added to the SurfaceView.
        if (bundle.mRender1 instanceof SurfaceView) {
            SurfaceView sv = ((SurfaceView) bundle.mRender1);
            sv.getHolder().removeCallback(bundle.mSurfaceCallback);
            bundle.mSurfaceCallback = null;
        }
        bundle.mRender1 = null;
        bundle.mRender2 = null;


        bundle.mState = 0;
        bundle.mIP = null;
        bundle.mToken = null;

        bundle.mCurrentFrameNO = -1;
        bundle.mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        bundle.mEndFlagReceived = false;

        bundle.mTalk = 0;
        bundle.mAudioEnableFlag = 2;
        bundle.mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;
        bundle.mVideoWidth = bundle.mVideoHeight = 0;
        bundle.mMatrix = null;
        bundle.mDecoder = null;
        bundle.mLastQueuedTimeUs = 0;
        bundle.mRTFixTimeUs = 0L;                 //for real time stream fix time differ
        bundle.mLastProgressChange = -1;
        bundle.mTimeStampOffset = -1L;
        bundle.mProgressChangedListener = null;
        bundle.mVideoDelayTimeUS = 0;
        // A bundle that was already stopped is not in the list, so a second stop only logs here.
        synchronized (sRendingBundles) {
            if (!sRendingBundles.remove(bundle)) {
                Log.println(String.format("bundle not successfully removed!"));
            }
        }
        // Runs after the bundle has left the list, so the scan inside stopRecord won't find this
        // bundle, but it still holds mMp4 and closes the file if it owns it.
        stopRecord(bundle);
    }

    /**
     *
     * @param bundle
     * @throws InterruptedException
     * @throws ParserConfigurationException
     * @throws org.xml.sax.SAXException
     * @throws IOException
     * @throws TimeoutException
     *
     * @see TimeoutException
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int nextStep(VABundle bundle) throws InterruptedException, ParserConfigurationException, SAXException, IOException, TimeoutException {
        // Each call does one step and returns, and the caller calls again until it wants to stop.
        // The state only advances on a 0 result, so any other code leaves the bundle where it was
        // and the same step runs again on the next call; snapFromServer shows the expected loop,
        // where 4001 means wait and retry.
        int result = 0;
        switch (bundle.mState) {
            // Asks the server for a stream and gets back the address, port and token of the data
            // connection. The request depends on the mode: a stored file, a live view (mTalk 0), a
            // call (1) or a talk (2).
            case STEP_BEGIN:
                MCHelper.StreamInfo si = new MCHelper.StreamInfo();
                si.mInPrivatePassword = bundle.mPrivatePassword;
                if (bundle.mSfi != null) {
                    // Cloud files take two tokens from one requestTokenPair call: Token1 goes with
                    // the file request and Token2 is kept for the data connection. Pull mode is
                    // forced off for them.
                    if (bundle.mSfi.mInCloud) {
                        bundle.mStartStreamPullMode = false;
                        Bundle bd = new Bundle();
                        result = MCHelper.requestTokenPair(bundle.mChannel, bd);
                        if (result == 0) {
                            si.mIP = bd.getString("IP");
                            si.mPort = bd.getInt("Port");
                            si.mToken = bd.getString("Token1");
                            result = MCHelper.voidFile(bundle.mChannel, bundle.mSfi, si, false);
                            if (result == 0) {
                                si.mToken = bd.getString("Token2");
                            }
                        }
                    } else {
                        result = MCHelper.voidFile(bundle.mChannel, bundle.mSfi, si, bundle.mStartStreamPullMode);
                    }
                    if (result == 0) {
                        // A new file request restarts progress at 0.
                        bundle.mSfi.mProgress = 0;
                    }
                } else if (bundle.mTalk == 0) {
                    int streamId = bundle.mStreamId;
                    byte streamType = bundle.mStreamType;
                    // Realtime streams, and every channel that is not a platform, use startStream;
                    // transcoding is only asked of a platform. Any other stream type makes
                    // Assert.assertTrue(false) throw AssertionFailedError.
                    if (streamType == STREAM_TYPE_REALTIME || !bundle.mChannel.isPlatform()) {
                        result = MCHelper.startStream(bundle.mChannel, new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), si, bundle.mStartStreamPullMode, streamId);
                    } else if (streamType == STREAM_TYPE_TRANSCODE) {
                        result = MCHelper.startTranscodeStream(bundle.mChannel, new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), si, streamId);
                    } else {
                        Assert.assertTrue(false);
                    }

                } else if (bundle.mTalk == 1) {
                    result = MCHelper.startCall(bundle.mChannel, new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), si, bundle.mStartStreamPullMode);
                } else {
                    result = MCHelper.startTalk(bundle.mChannel, new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), si, bundle.mStartStreamPullMode);
                }
                // Fixed values from the parameters win over the server's, each one separately.
                if (result == 0) {
                    bundle.mIP = bundle.mFixedIP == null ? si.mIP : bundle.mFixedIP;
                    bundle.mPort = bundle.mFixedPort == 0 ? si.mPort : bundle.mFixedPort;
                    bundle.mToken = bundle.mFixedToken == null ? si.mToken : bundle.mFixedToken;
                    // Even with a fixed token, a server reply lacking IP or port throws here,
                    // after the bundle fields were already set but before the state moves on.
                    if ((bundle.mFixedToken != null) && (si.mIP == null || si.mPort == 0)) {
                        throw new NullPointerException("IP and port should be valid here!");
                    }
                    ++bundle.mState;
                    // Marks when the state was entered; STEP_DTC_CREATED measures its connect
                    // timeout from this.
                    bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                    Log.i(TAG, "state changed, TOKEN_GOTTEN");
                }
                break;

            // A failed create leaves the state at STEP_TOKEN_GOTTEN, so the next call builds a
            // fresh DTC with the same address and token.
            case STEP_TOKEN_GOTTEN:
                DTC dtc = new DTC();
                result = dtc.create(bundle.mIP, bundle.mPort, bundle.mToken, "", "", "");
                if (result == 0) {
                    ++bundle.mState;
                    bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                    bundle.mDTC = dtc;
                    Log.i(TAG, "state changed, DTC CREATE");
                }
                break;

            // Polls the connection. 0 means connected, and the streaming resources are set up;
            // 4001 means still pending, until mDTCConnectTimeOutMills has passed since the state
            // began. E.g. entered at 5 000 ms elapsed with the default 10 000 ms, a poll at 15 001
            // ms throws TimeoutException. Other codes are just returned.
            case STEP_DTC_CREATED:
                dtc = bundle.mDTC;
                result = dtc.getConnectStatus();
                if (result == 0) {
                    ++bundle.mState;
                    bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                    Log.i(TAG, "state changed, DTC ESTABLISHED");
                    bundle.mDTC = dtc;
                    // The pool and the frame queues hold at most 20 items each; when full, put
                    // blocks and offer drops.
                    bundle.mFrameCache = new ArrayBlockingQueue<>(20);
                    bundle.mFrameInfo = new DTC.FrameInfo();
                    // Only video streams and file playback get a hardware decoder, and only when
                    // isMediaCodecAvailable allows it; otherwise mMediaCodec stays null and video
                    // goes through the software consumer.
                    if (bundle.mSfi != null || RES_IV.equals(bundle.mResType)) {
                        if (isMediaCodecAvailable(bundle) && bundle.mMediaCodec == null) {
                            bundle.mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
                        }
                    }
                    bundle.mFrameQueue = new ArrayBlockingQueue<>(20);
                    bundle.mAudioFrameQueue = new ArrayBlockingQueue<>(20);

                    if (bundle.mTalk != 0) {
                        // Talk and call need a send queue (capacity 10) and a frame info for
                        // outgoing frames; doWrite relies on both.
                        bundle.mSendQueue = new ArrayBlockingQueue<>(10);
                        bundle.mSendFrameInfo = new DTC.FrameInfo();
                        bundle.mSendFrameInfo.mFrameType = 2;           // audio
                    }
                } else if (result == 4001) {
                    long realtime = SystemClock.elapsedRealtime();
                    if (realtime - bundle.mLastStatusTimeStampMills > bundle.mDTCConnectTimeOutMills) {
                        throw new TimeoutException("data channel connect timeout!");
                    }
                }
                break;

            // States 3 and 4 share the streaming work. The audio capture thread is started once
            // while still in state 3, and the null check keeps a second call from creating
            // another.
            case STEP_DTC_ESTABLISHED:
            case STEP_KEY_FRAME_GOTTEN:
                if (bundle.mState == STEP_DTC_ESTABLISHED) {
                    if (bundle.mTalk != 0) {
                        Thread thread = bundle.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO);
                        if (thread == null) {
                            createProducer(bundle, THREAD_TYPE_PRODUCER_AUDIO);
                            thread = bundle.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO);
                            thread.start();
                        }
                    }
                }
                // While paused, no frames are received and no audio is sent; only dtc.run() is
                // called, and its result is returned.
                if (bundle.mPaused) {
                    dtc = bundle.mDTC;
                    result = dtc.run();
                } else {
                    // mTalk chooses the data direction: 0 receive only, 1 send only, 2 send then
                    // receive.
                    if (bundle.mTalk == 0) {
                        result = doRead(bundle);
                    } else if (bundle.mTalk == 1) {
                        result = doWrite(bundle);
                    } else {
                        result = doReadWrite(bundle);
                    }
                }
                break;

            default:
                break;

        }
        return result;
    }


    /**
     * 截取某一时间刻出来的图片
     * @param context
     * @param mc :控制通道
     * @param pic :图片本地路径
     * @param ri ： 需要抓拍的资源名
     * @return
     * @throws InterruptedException
     * @throws ParserConfigurationException
     * @throws TimeoutException
     * @throws SAXException
     * @throws IOException
     */
    public static int snapFromServer(Context context, MC mc, String pic, MCHelper.ResInfo ri) throws InterruptedException, ParserConfigurationException, TimeoutException, SAXException, IOException {
        // Waits for the control channel: 3001 is treated as still connecting and polled every 100
        // ms. With limit 150 and a post-decrement check, the loop sleeps at most 151 times, about
        // 15 s, before giving up.
        int limit = 150;
        int result;
        while (true) {
            result = mc.getConnectStatus();
            if (result == 3001) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt during the wait deletes the channel and ends the snapshot with
                    // InterruptedException.
                    Log.println("user canceled!");
                    mc.delete();
                    throw new InterruptedException();
                }
            }

            if (result != 3001) {
                break;
            }

            if (limit-- <= 0) {
                break;
            }
        }

        // If the wait ran out and the status is still not 0, the result becomes -3010; any nonzero
        // status is returned without starting a stream.
        if (limit <= 0) {
            if (result != 0) {
                result = -3010;
            }
        }

        if (result != 0) {
            return result;
        }

        VABundle bundle = null;
        try {
            // The channel's loop is started here and always stopped in the finally block, together
            // with the temporary bundle.
            mc.startLoop();

            // A temporary RES_IV bundle with no surface and software decoding; with mSnapPath set,
            // decodeAndSnapAndDisplay writes the first decoded frame to the file and clears the
            // path.
            bundle = start(context, null, ri.getPuid(), RES_IV, ri.getIdx(), mc, null);
            bundle.mHWDecode = false;
            bundle.mSnapPath = pic;
            File f = new File(pic);
            // Completion is detected by the file appearing on disk. 4001 waits 40 ms and retries;
            // any other nonzero code ends the snapshot with that code.
            while (!f.exists()) {
                result = nextStep(bundle);
                if (result == 4001) {
                    Thread.sleep(40);
                } else if (result != 0) {
                    return result;
                }
            }
            // the picture is there; a last 4001 (no frame yet) from nextStep is no failure
            result = 0;
        } finally {
            if (bundle != null) {
                VAHelper.stop(bundle);
            }

            mc.stopLoop();
        }

        return result;
    }

    public static void pause(VABundle bundle) {
        // Checked only by nextStep in the streaming states, so it takes effect on the next call.
        bundle.mPaused = true;
    }

    public static void resume(VABundle bundle) {
        bundle.mPaused = false;
    }

    public static void setSpeed(VABundle bundle, float speed) {
        // Divides the video consumer's sleep between frames, e.g. 2.0 turns a 32 ms sleep into 16
        // ms; 0.0 and 1.0 leave timing unchanged. Received audio is played only at exactly 1.0; at
        // any other speed its frames are dropped.
        bundle.mSpeed = speed;
    }

    public static float getSpeed(VABundle bundle) {
        return bundle.mSpeed;
    }

    private static int doReadWrite(VABundle bundle) throws InterruptedException, IOException {
        // Sends first. Receiving only happens if the send gave 0 or 4001, so a send error is
        // returned without reading.
        int result;
        result = doWrite(bundle);
        if (result == 0 || result == 4001) {
            result = doRead(bundle);
        }

        return result;
    }

    /**
     * 从数据通道接收一帧，并交给对应的解码线程
     * @param bundle
     * @return
     * @throws InterruptedException
     * @throws IOException
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int doRead(VABundle bundle) throws InterruptedException, IOException {

        // Reuses a pooled buffer when one exists. Otherwise it allocates 720 * 640 * 2 = 921,600
        // bytes for video or playback, and 2,048 bytes for audio-only streams, and sets
        // little-endian order on each new buffer; out of memory returns -5007.
        DTC dtc = bundle.mDTC;
        ByteBuffer bf = bundle.mFrameCache.poll();
        if (null == bf) {
            try {
                if (bundle.mSfi != null || RES_IV.equals(bundle.mResType)) {
                    bf = ByteBuffer.allocate(720 * 640 * 2);
                } else {
                    bf = ByteBuffer.allocate(1024 * 2);
                }
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
                Log.println(error);
                return -5007;
            }

            bf.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            bf.clear();
        }

        int result = 0;
        while (true) {
            // Interrupting the thread that runs nextStep ends the receive with
            // InterruptedException.
            if (Thread.interrupted()) {                               //means cancel the recvding steps.
                throw new InterruptedException();
            }

            result = dtc.recvFrame(bf, bundle.mFrameInfo);
            // The buffer is replaced by one twice the reported frame length and the receive is
            // tried again, e.g. a 1,000,000-byte frame gets a 2,000,000-byte buffer.
            if (result == 4002) {                                     // buffer too small
                Log.w(TAG, String.format("the buffer size : %d is too small! need:%d", bf.capacity(), bundle.mFrameInfo.mFrameLen));
                try {
                    bf = ByteBuffer.allocate(bundle.mFrameInfo.mFrameLen * 2);
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                    Log.println(error);
                    return -5007;
                }
                bf.order(ByteOrder.LITTLE_ENDIAN);
            }

            if (result != 4002) {
                break;
            }
        }

        try {
            if (result == 0) {

                switch (bundle.mFrameInfo.mFrameType) {
                    case 2:                                                     // audio
                        // Checked before anything else so the consumer is started once, on the
                        // first audible frame.
                        boolean isFirstAudioConsumer = bundle.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO) == null;
                        // When there is no video render object, the first audio frame moves the
                        // bundle into the streaming state 4.
                        if (bundle.mState == STEP_DTC_ESTABLISHED && bundle.mRender1 == null) {
                            bundle.mState++;
                            bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                        }

                        boolean energyZero;
                        bf.flip();
                        // After the flip, the byte at absolute index 24 is read; zero is taken as
                        // a frame without audio energy.
                        if (bf.get(24) == 0) {
                            energyZero = true;
                        } else {
                            energyZero = false;
                        }

                        // The receiver hears only of changes: silent, silent, audible sends
                        // ERROR_AUDIO_ENERGY_ZERO once and then ERROR_AUDIO_ENERGY_NOT_ZERO once.
                        // Since the field starts false, a stream that starts audible sends
                        // nothing.
                        if (bundle.mPreviewEnergyZero != energyZero) {
                            ResultReceiver rr = bundle.mRR;
                            if (rr != null) {
                                rr.send(energyZero ? ERROR_AUDIO_ENERGY_ZERO : ERROR_AUDIO_ENERGY_NOT_ZERO, null);
                            }
                            bundle.mPreviewEnergyZero = energyZero;
                        }

                        if (energyZero) {
                            // the silent frame is recycled instead of queued
                            result = 4001;
                            return result;
                        }

                        if (isFirstAudioConsumer) {
                            createConsumer(bundle, THREAD_TYPE_CONSUMER_AUDIO);
                            Thread thread = bundle.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO);
                            thread.start();
                            Log.i(TAG, "audio consumer started!");
                        }
                        break;
                    case 1:                                                     // video
                        boolean videoSizeChanged = false;

                        // The first video frame in state 3 sets the video size; later frames are
                        // compared with it.
                        if (bundle.mState == STEP_DTC_ESTABLISHED) {
                            bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
                            bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;
                        } else {
                            if (bundle.mVideoWidth != bundle.mFrameInfo.mVideoWidth || bundle.mVideoHeight != bundle.mFrameInfo.mVideoHeight) {
                                Log.i(TAG, "video size changed!!!");
                                MediaCodec codec = (MediaCodec) VAHelper.getMediaCodec(bundle);
                                // Without a hardware codec, the change is returned as
                                // ERROR_VIDEO_SIZE_CHANGED (3). result is still 0, so the finally
                                // block handles this frame as usual.
                                if (codec == null) {
                                    return ERROR_VIDEO_SIZE_CHANGED;
                                }
                                // With a codec, a size change on a non-key frame is not applied:
                                // the frame's buffer goes back to the pool, a key frame is
                                // requested, and the next frame runs this check again.
                                if (bundle.mFrameInfo.mKeyFrame == 0) {
                                    TSChannel mc = bundle.mChannel;
                                    if (mc != null) {
                                        requestIFrame(mc, new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), bundle.mStreamId);
                                    }
                                    return ERROR_SUCCESS;
                                }
                                // From a key frame of the new size, the video consumer is
                                // unregistered under the lock so its loop ends, then interrupted
                                // and joined. Only after that is the codec replaced, since that
                                // thread still uses it.
                                bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
                                bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;

                                SparseArray<Thread> consumers = bundle.mThreads;
                                if (consumers != null) {
                                    Thread thread;
                                    synchronized (bundle) {
                                        thread = consumers.get(THREAD_TYPE_CONSUMER_VIDEO);
                                        consumers.remove(THREAD_TYPE_CONSUMER_VIDEO);
                                    }
                                    if (thread != null) {
                                        thread.interrupt();
                                        try {
                                            thread.join();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                releaseCodec(codec);
                                bundle.mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
                                videoSizeChanged = true;
                            }
                        }

                        // Non-key frames before the first key frame are skipped with a warning;
                        // once the state is 4 every frame passes.
                        boolean isFirstConsumerThread = bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO) == null;
                        if (bundle.mFrameInfo.mKeyFrame == 1 || bundle.mState == STEP_KEY_REND_BEGIN) {
                            if (bundle.mState == STEP_DTC_ESTABLISHED) {
                                bundle.mState++;
                                bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                            }
                            // Video render objects must implement TSRenderView, as this cast
                            // shows; a null mRender1 is allowed.
                            TSRenderView view = (TSRenderView) VAHelper.getSurface(bundle);

                            // The flip makes the received bytes readable from 0 up to the frame
                            // end.
                            bf.flip();
                            // A consumer is built for the first decodable frame and again after a
                            // size change; the new size goes to the view, and requestLayout is
                            // posted to the main thread.
                            if (isFirstConsumerThread || videoSizeChanged) {
                                createConsumer(bundle, THREAD_TYPE_CONSUMER_VIDEO);
                                if (view != null) {
                                    view.setVideoSize(bundle.mVideoWidth, bundle.mVideoHeight);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            view.requestLayout();
                                        }
                                    });
                                }
                                MediaCodec codec = (MediaCodec) VAHelper.getMediaCodec(bundle);
                                if (null != codec) {
                                    // Position 40 (12-byte header + 28) is where the H.264 data
                                    // starts, so initCodec scans SPS and PPS from there.
                                    bf.position(FRAME_STORAGE_HEAD_LENGTH + 28);
                                    try {
                                        initCodec(bundle, bf);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // If configuring fails, the codec is dropped and initCodec
                                        // runs again with mMediaCodec null, which only builds the
                                        // drawing matrix. The consumer started below then takes
                                        // the software path, because it checks mMediaCodec when it
                                        // starts.
                                        releaseCodec(codec);
                                        bundle.mMediaCodec = null;
                                        bf.position(0);
                                        try {
                                            initCodec(bundle, bf);
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                } else if (isFirstConsumerThread) {
                                    try {
                                        initCodec(bundle, bf);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Thread thread = bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
                                thread.start();
                                Log.i(TAG, "video consumer started!");
                                // Waits until the new consumer has made its decoder and notified.
                                // The loop copes with spurious wakeups, and a notify sent before
                                // this wait is not lost, because mDecoder is already set by then.
                                synchronized (bundle) {
                                    while (bundle.mDecoder == null) {
                                        bundle.wait();
                                    }
                                }
                            }

                            // Feeds the frame to the codec. Each try waits up to 20 ms (20 * 1000
                            // µs) for an input buffer, and tries repeat until one comes or the
                            // thread is interrupted; in that case the frame is dropped and 4001
                            // returned.
                            if (null != VAHelper.getMediaCodec(bundle)) {
                                MediaCodec codec = (MediaCodec) VAHelper.getMediaCodec(bundle);
                                bf.position(FRAME_STORAGE_HEAD_LENGTH + 28);
                                while (true) {
                                    int index = codec.dequeueInputBuffer(20 * 1000);
                                    if (index >= 0 || Thread.currentThread().isInterrupted()) {
                                        if (index < 0) {
                                            bf.position(0);
                                            return 4001;
                                        }
                                        // Timestamps go from milliseconds to microseconds, e.g.
                                        // 1,500 ms becomes 1,500,000 µs. The value also tells the
                                        // consumer how far its output lags behind the newest
                                        // input.
                                        bundle.mLastQueuedTimeUs = bundle.mFrameInfo.mTimestampMillis * 1000;
                                        ByteBuffer buffer = codec.getInputBuffers()[index];
                                        buffer.clear();
                                        if (bf.remaining() > buffer.remaining()) {
                                            Log.w(TAG, String.format("frame is larger than buffer! %d>%d", bf.remaining(), buffer.remaining()));
                                            // A frame larger than the input buffer is replaced by
                                            // an empty input with the same timestamp.
                                            codec.queueInputBuffer(index, 0, 0, bundle.mFrameInfo.mTimestampMillis * 1000, 0);
                                        } else {
                                            buffer.put(bf);
                                            codec.queueInputBuffer(index, 0, buffer.position(), bundle.mFrameInfo.mTimestampMillis * 1000, 0);
                                        }
                                        // Position goes back to 0 because the finally block and
                                        // hwSnapshot take the payload length as remaining() minus
                                        // the 40-byte header.
                                        bf.position(0);
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            Log.w(TAG, "video key frame has not gotten yet!!");
                        }
                        break;
                }
            } else if (result == 4003) {                                        // end of stream
                Log.w(TAG, "DTC recvd end, block util video thread play done.");
                // The end flag ends the video consumer's loop; the join makes this call return
                // only after that thread has quit, and 4003 is then returned.
                bundle.mEndFlagReceived = true;
                if (bundle.mThreads != null) {
                    Thread thread = bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
                    if (thread == null) {
                        Log.w(TAG, "the video thread is null !!!");
                    } else {
                        thread.join();
                    }
                }
            } else if (result != 4001) {
                Log.w(TAG, String.format("DTC recv result : %d", result));
            }
        } finally {
            if (result == 0) {
                // Frame numbers count across audio and video together. A gap is logged unless this
                // is the first frame or the number restarts at 0, e.g. 41 then 43 warns, while 41
                // then 0 doesn't.
                if (bundle.mCurrentFrameNO != -1 && bundle.mFrameInfo.mFrameNO != bundle.mCurrentFrameNO + 1 && bundle.mFrameInfo.mFrameNO != 0) {
                    Log.w(TAG, String.format("frame (%d) is not continues(%d-%d), maybe lost frame(s),last frame KEY FLAG is %d",
                            bundle.mFrameInfo.mFrameType, bundle.mCurrentFrameNO, bundle.mFrameInfo.mFrameNO, bundle.mFrameInfo.mKeyFrame));
                }

                bundle.mCurrentFrameNO = bundle.mFrameInfo.mFrameNO;
                switch (bundle.mFrameInfo.mFrameType) {
                    case 1:                                                     // video
                        synchronized (bundle) {
                            // Writes mFrameLen bytes from index 0 of the buffer's array, under the
                            // bundle lock so stopRecord can't close the file in between.
                            Mp4Recorder mp4 = bundle.mMp4;
                            if (mp4 != null) {
                                mp4.pumpVideoFrame(bf.array(), 0, bundle.mFrameInfo.mFrameLen);
                            }
                        }

                        // Software path: the frame points into the buffer's own array, so the
                        // buffer is not pooled here; the video consumer wraps the array again
                        // after decoding and returns it. put blocks while 20 frames wait, which
                        // slows receiving to the decoder's pace.
                        if (bundle.mMediaCodec == null) {
                            if (bundle.mFrameInfo.mKeyFrame == 1 || bundle.mState == STEP_KEY_REND_BEGIN) {
                                Frame frame = new Frame(Frame.TYPE_VIDEO, bf.array(), FRAME_STORAGE_HEAD_LENGTH + 28, bf.remaining() - FRAME_STORAGE_HEAD_LENGTH - 28, (byte) (bundle.mFrameInfo.mKeyFrame), bundle.mFrameInfo.mTimestampMillis);
                                frame.width = bundle.mVideoWidth;
                                frame.height = bundle.mVideoHeight;
                                bundle.mFrameQueue.put(frame);                          //blocks while the queue is full
                                break;
                            }
                        } else if (bundle.mSnapPath != null && bundle.mMediaCodec != null && bundle.mFrameInfo.mKeyFrame == 1) {
                            VAHelper.hwSnapshot(bf, bundle);
                        }

                        // offer drops the buffer when the pool already holds 20.
                        bundle.mFrameCache.offer(bf);
                        break;

                    case 2:                                                     // audio
                        // Audio payload starts right after the 12-byte header; the buffer returns
                        // to the pool after the audio consumer has handled the frame.
                        Frame frame = new Frame(Frame.TYPE_AUDIO, bf.array(), FRAME_STORAGE_HEAD_LENGTH, bf.remaining() - FRAME_STORAGE_HEAD_LENGTH, (byte) (bundle.mFrameInfo.mKeyFrame), bundle.mFrameInfo.mTimestampMillis);
                        // with no audio consumer left (e.g. no audio focus) a full queue drops the
                        // frame rather than stop the video
                        if (!bundle.mAudioFrameQueue.offer(frame)) {
                            bundle.mFrameCache.offer(bf);
                        }
                        break;
                }

            } else {
                bundle.mFrameCache.offer(bf);
            }
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void initCodec(VABundle bundle, ByteBuffer bf) throws IOException {
        // With a codec, configures it for the first key frame's size and for the view's surface,
        // if any. SPS (NAL type 7) and PPS (NAL type 8) found in the frame become csd-0 and csd-1,
        // and a parameter set not found is left out. Any failure comes back as IOException, which
        // doRead answers by falling back to software.
        if (bundle.mMediaCodec != null) {
            Surface surface = null;
            try {
                TSRenderView view = (TSRenderView) VAHelper.getSurface(bundle);
                if (view != null) {
                    surface = view.getSurface();
                }
                int width = bundle.mVideoWidth;
                int height = bundle.mVideoHeight;
                boolean blankFrame = bundle.mPushBlankBuffersOnStop;
                MediaFormat mediaFormat = new MediaFormat();
                mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
                mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
                // Set from the "push-blank-buffers-on-stop" parameter.
                mediaFormat.setInteger("push-blank-buffers-on-shutdown", blankFrame ? 1 : 0);
                byte[] dataOut = new byte[128];
                int[] len = new int[1];
                len[0] = 128;
                int getXPSRt = VAHelper.getXPS(bf.array(), bf.position(), bf.remaining(), dataOut, len, 7);      // SPS
                if (getXPSRt == 0) {
                    // clear() after put rewinds to position 0 with the limit at the full length,
                    // so the codec reads the whole parameter set.
                    ByteBuffer csd0 = ByteBuffer.allocate(len[0]);
                    csd0.put(dataOut, 0, len[0]);
                    csd0.clear();
                    mediaFormat.setByteBuffer("csd-0", csd0);

                }

                // getXPS wrote the SPS length into len[0], so the 128-byte limit is restored
                // before looking for the PPS.
                len[0] = 128;
                getXPSRt = VAHelper.getXPS(bf.array(), bf.position(), bf.remaining(), dataOut, len, 8);          // PPS
                if (getXPSRt == 0) {
                    ByteBuffer csd1 = ByteBuffer.allocate(len[0]);
                    csd1.put(dataOut, 0, len[0]);
                    csd1.clear();
                    mediaFormat.setByteBuffer("csd-1", csd1);
                }
                mediaFormat.setString(MediaFormat.KEY_MIME, MIME_TYPE);
                Log.w(TAG, String.format("config mediacodec:%s", mediaFormat.toString()));
                MediaCodec codec = (MediaCodec) bundle.mMediaCodec;
                codec.configure(mediaFormat, surface, null, 0);
                codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                codec.start();
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }
        } else {
            // Software path: scale = view width / video width, e.g. 1080 / 720 = 1.5 on both axes;
            // without a view the identity matrix is kept.
            Matrix matrix = new Matrix();
            TSRenderView view = (TSRenderView) VAHelper.getSurface(bundle);
            if (view != null) {
                float c = view.getWidth() * 1.0f / bundle.mVideoWidth;
                matrix.preScale(c, c);
            }
            bundle.mMatrix = matrix;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static void releaseCodec(MediaCodec codec) {
        // stop must come before release; both stop and the size change rely on this pair.
        codec.stop();
        codec.release();
    }

    private static int doWrite(VABundle bundle) throws InterruptedException {
        int result;
        DTC dtc = bundle.mDTC;
        // A requested empty frame takes the place of one audio send and clears the request.
        if (bundle.mPostEmptyPackage) {
            bundle.mPostEmptyPackage = false;
            result = dtc.sendEmptyFrame();
        } else {
            // peek leaves the buffer queued, so a failed send is tried again on the next call; the
            // frame number still rises on every attempt.
            ByteBuffer bf = bundle.mSendQueue.peek();
            if (bf != null) {
                bundle.mSendFrameInfo.mFrameNO++;

                // Audio is sent only for flags 1 and above 2; otherwise it is discarded as if sent
                // and its buffer pooled, e.g. flag 2 plays received audio but sends nothing.
                if (bundle.mSendFrameInfo.mFrameType == 2 && bundle.mAudioEnableFlag != 1 && bundle.mAudioEnableFlag <= 2) {
                    result = 0;
                } else {
                    result = dtc.sendFrame(bf, bundle.mSendFrameInfo);
                }
                if (result == 0) {
                    bundle.mSendQueue.poll();
                    // Sent buffers join the shared pool, from which doRead and the capture thread
                    // take theirs.
                    bundle.mFrameCache.offer(bf);
                }
            } else {
                // With nothing to send, dtc.run() is called and its result returned.
                result = dtc.run();
            }


        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void hwSnapshot(ByteBuffer buffer, VABundle bundle) {
        // Takes the pending picture. For a TSTextureView the view's current picture is copied on
        // the main thread while this thread waits; otherwise, or if the bitmap can't be allocated,
        // the key frame is decoded with the software decoder. On success the picture is saved and
        // reported, and mSnapPath is cleared.
        final String path = bundle.mSnapPath;
        if (path == null || bundle.mRender1 == null) {
            return;
        }

        Bitmap bitmap = null;
        if (bundle.mRender1 instanceof TSTextureView) {
            final TSTextureView tv = (TSTextureView) bundle.mRender1;
            try {
                bitmap = Bitmap.createBitmap(bundle.mVideoWidth, bundle.mVideoHeight, Bitmap.Config.ARGB_8888);
                final Bitmap fbitmap = bitmap;
                final boolean[] copied = new boolean[1];                      //set with the notify, which may come before the wait
                // TextureView.getBitmap runs on the main thread, and this thread blocks until it
                // has finished.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tv.getBitmap(fbitmap);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                        synchronized (fbitmap) {
                            copied[0] = true;
                            fbitmap.notify();
                        }
                    }
                });

                synchronized (fbitmap) {
                    try {
                        while (!copied[0]) {
                            fbitmap.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupted wait abandons the snapshot.
                        bundle.mSnapPath = null;
                        return;
                    }
                }
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
        }

        if (bitmap == null) {
            H264DecoderLite decoder = (H264DecoderLite) bundle.mDecoder;
            // The software decoder exists only once the video consumer has started; without it the
            // snapshot stays pending for a later key frame.
            if (decoder == null) {
                return;
            }
            Frame frame = new Frame(Frame.TYPE_VIDEO, buffer.array(), FRAME_STORAGE_HEAD_LENGTH + 28, buffer.remaining() - FRAME_STORAGE_HEAD_LENGTH - 28, (byte) (bundle.mFrameInfo.mKeyFrame), bundle.mFrameInfo.mTimestampMillis);
            frame.width = bundle.mVideoWidth;
            frame.height = bundle.mVideoHeight;

            Log.i(TAG, String.format("hwSnapshot decode frame start "));
            // RGB_565 output needs two bytes per pixel, e.g. 1280 x 720 x 2 = 1,843,200 bytes.
            byte[] mImageBufferReuse = new byte[frame.width * frame.height * 2];
            int[] mSize = new int[2];
            mSize[0] = 0;
            mSize[1] = 0;
            int decodeFrame = decoder.decodeFrame(frame, mImageBufferReuse, mSize);
            // On a decode error mSnapPath stays set, so the next key frame tries again.
            if (decodeFrame != 0) {
                Log.w(TAG, String.format("decode frame result %d !", decodeFrame));
                return;
            }
            ByteBuffer bfPixels = null;
            try {
                bitmap = Bitmap.createBitmap(mSize[0], mSize[1], Bitmap.Config.RGB_565);
                bfPixels = ByteBuffer.wrap(mImageBufferReuse, 0, mSize[0] * mSize[1] * 2);
                bitmap.copyPixelsFromBuffer(bfPixels);
            } catch (RuntimeException re) {
                re.printStackTrace();
                bundle.mSnapPath = null;
                Log.println(re);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    Log.w(TAG, String.format("bitmap size:%d, bufferSize:%d", bitmap.getByteCount(), bfPixels.remaining()));
                }
                return;
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
        }

        if (bitmap != null) {
            saveBitmapInFile(bundle, path, bitmap);

            bitmap.recycle();
            ResultReceiver rr = bundle.mRR;
            if (rr != null) {
                Bundle bd = new Bundle();
                bd.putString(EXTRA_PICTURE_PATH, path);
                rr.send(ERRRO_TAKE_PICTURE_DONE, bd);
            }
            bundle.mSnapPath = null;
        }

    }

    /**
     * Writes the bitmap as JPEG at quality 90 and has the media scanner index it. The scanner
     * connects asynchronously, scans this path once connected, and disconnects after its own file
     * is done; while one is still active, no new scan is started.
     */
    private static void saveBitmapInFile(final VABundle bundle, final String pic, Bitmap bitmap) {
        // 保存图片为JPEG
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(pic);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                if (bundle.mScanner == null) {
                    bundle.mScanner = new MediaScannerConnection(bundle.mContext, new MediaScannerConnection.MediaScannerConnectionClient() {
                        @Override
                        public void onMediaScannerConnected() {

                            bundle.mScanner.scanFile(pic, null);
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (path.equals(pic)) {
                                bundle.mScanner.disconnect();
                                bundle.mScanner = null;
                            }
                        }
                    });
                    bundle.mScanner.connect();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Stores the mode, and pushes it to the view only if it differs; the relayout is posted to the
     * main thread. The stored mode stays on the bundle even when no view is set.
     */
    public static void postNewScallMode(final VABundle bundle, byte scallMode) {
        bundle.mScaleMode = scallMode;
        TSRenderView surface = (TSRenderView) VAHelper.getSurface(bundle);
        if (surface != null) {
            if (surface.getScaleMode() != scallMode) {
                surface.setScaleMode(bundle.mScaleMode);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        TSRenderView surface = (TSRenderView) VAHelper.getSurface(bundle);
                        if (surface != null) {                                          //null once stop() has run
                            surface.requestLayout();
                        }
                    }
                });
            }
        }
    }

    public static byte getState(VABundle bundle) {
        // 0 to 4, following the STEP_ constants.
        return bundle.mState;
    }

    /**
     * Builds the worker but does not start it. The caller starts it after this method has put it
     * in mThreads, so shouldConsumerContinue is true from its first check.
     */
    private static void createConsumer(final VABundle bundle, int type) {
        Thread thread = null;
        if (type == THREAD_TYPE_CONSUMER_VIDEO) {
            thread = new Thread("VIDEO_CONSUMER") {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                    try {
                        // The software path draws into this bitmap; if it can't be allocated,
                        // decodeAndSnapAndDisplay skips every frame.
                        bundle.mBitmap = Bitmap.createBitmap(bundle.mVideoWidth, bundle.mVideoHeight, Bitmap.Config.RGB_565);
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        Log.println(error);
                    }

                    // mDecoder is set and announced under the bundle lock, which releases doRead's
                    // wait.
                    synchronized (bundle) {
                        H264DecoderLite decoder = new H264DecoderLite();
                        decoder.create(bundle.mVideoWidth, bundle.mVideoHeight);
                        bundle.mDecoder = decoder;
                        bundle.notify();
                    }

                    boolean firstVideoFrame = true;
                    // Chosen once at start: output from MediaCodec, or frames from mFrameQueue.
                    if (bundle.mMediaCodec != null) {
                        long lastFrameStampUs = 0;
                        long lastRendStamp = 0;
                        int outIndex;
                        MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
                        MediaCodec codec = (MediaCodec) VAHelper.getMediaCodec(bundle);
                        codec.getOutputBuffers();
                        // Runs while this thread is still registered and no end flag has arrived.
                        while (bundle.mThreads != null && bundle.mThreads.indexOfValue(this) != -1 && !bundle.mEndFlagReceived) {
                            // Each wait lasts at most mLeastFrameIntervalUs, 33,333 µs by default.
                            outIndex = codec.dequeueOutputBuffer(bufInfo, bundle.mLeastFrameIntervalUs);
                            switch (outIndex) {
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                                    break;
                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                                    break;
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    break;
                                default:
                                    // Pacing: the first frame shows at once. For playback, the
                                    // sleep is the timestamp gap minus the time since the last
                                    // render, taken from SystemClock.currentThreadTimeMillis,
                                    // which counts this thread's running time. For live streams,
                                    // it is the gap minus mRTFixTimeUs, scaled by fixSleepTime.
                                    long interval = 0L;
                                    if (lastFrameStampUs == 0) {
                                        lastFrameStampUs = bufInfo.presentationTimeUs;
                                    } else {
                                        long sleepSpan = (SystemClock.currentThreadTimeMillis() - lastRendStamp) * 1000;
                                        long timeSpan = bufInfo.presentationTimeUs - lastFrameStampUs;

                                        // How far the newest queued input is ahead of this output;
                                        // a negative lag is logged and counted as 0.
                                        long timeIntervalInCache = bundle.mLastQueuedTimeUs - bufInfo.presentationTimeUs;
                                        if (timeIntervalInCache < 0) {
                                            Log.e(TAG, String.format("see timestamp error!!! i'll fix the interval."));
                                            timeIntervalInCache = 0;
                                        }

                                        lastFrameStampUs = bufInfo.presentationTimeUs;

                                        interval = timeSpan - sleepSpan;
                                        if (bundle.mSfi == null) {
                                            interval = timeSpan - bundle.mRTFixTimeUs;
                                        }

                                        // Capped at 500 ms. Worked: a gap of 40,000 µs,
                                        // mRTFixTimeUs 0, a delay of 100,000 µs and a lag of
                                        // 300,000 µs give 40,000 × e^-0.2 ≈ 32,749 µs, i.e. a 32
                                        // ms sleep, or 16 ms at speed 2.0.
                                        if (interval > 0) {
                                            if (interval > 500000) {
                                                interval = 500000;
                                            }
                                            interval = (bundle.mSfi != null ? interval : fixSleepTime(interval, timeIntervalInCache, bundle.mVideoDelayTimeUS));
                                            interval /= 1000;
                                            try {
                                                if (bundle.mSpeed != 1.0f && bundle.mSpeed != 0.0f) {
                                                    interval = (long) (interval / bundle.mSpeed + 0.5f);
                                                }
                                                Thread.sleep(interval);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    OnProgressChangedListener listener = bundle.mProgressChangedListener;
                                    // Timestamp in whole seconds. mSfi.mProgress is only updated
                                    // after doCallback has set mTimeStampOffset, so without a
                                    // listener it does not move.
                                    long current = bufInfo.presentationTimeUs / 1000000;
                                    if (listener != null)
                                        doCallback(listener, current, bundle);
                                    if (bundle.mTimeStampOffset != -1L && bundle.mSfi != null) {
                                        bundle.mSfi.mProgress = (int) (current - bundle.mTimeStampOffset);
                                    }

                                    lastRendStamp = SystemClock.currentThreadTimeMillis();
                                    // true renders the buffer to the configured surface.
                                    codec.releaseOutputBuffer(outIndex, true);

                                    // ERROR_VIDEO_DISPLAYED is sent once per consumer, after its
                                    // first rendered frame.
                                    if (firstVideoFrame) {
                                        firstVideoFrame = false;
                                        ResultReceiver rr = bundle.mRR;
                                        if (rr != null) {
                                            rr.send(ERROR_VIDEO_DISPLAYED, null);
                                        }
                                    }
                                    break;
                            }
                        }
                    } else {
                        while (bundle.mThreads != null && bundle.mThreads.indexOfValue(this) != -1 && !bundle.mEndFlagReceived) {
                            try {
                                // The timed poll lets the loop notice removal or the end flag
                                // within one frame interval.
                                Frame frame = bundle.mFrameQueue.poll(bundle.mLeastFrameIntervalUs, TimeUnit.MICROSECONDS);
                                if (frame == null) {
                                    continue;
                                }
                                long startTime = SystemClock.uptimeMillis();
                                H264DecoderLite decoder = (H264DecoderLite) bundle.mDecoder;
                                decoder.decodeAndSnapAndDisplay(frame, bundle);
                                if (firstVideoFrame) {
                                    firstVideoFrame = false;
                                    ResultReceiver rr = bundle.mRR;
                                    if (rr != null) {
                                        rr.send(ERROR_VIDEO_DISPLAYED, null);
                                    }
                                }

                                // frame.data is the receive buffer's array, so wrapping it returns
                                // that buffer to the pool.
                                ByteBuffer bf = ByteBuffer.wrap(frame.data);
                                bf.order(ByteOrder.LITTLE_ENDIAN);
                                bundle.mFrameCache.offer(bf);
                                // Frame timestamps are in milliseconds; dividing by 1000 gives
                                // whole seconds.
                                long current = frame.timeStamp / 1000;//second
                                OnProgressChangedListener listener = bundle.mProgressChangedListener;
                                if (listener != null)
                                    doCallback(listener, current, bundle);

                                if (bundle.mTimeStampOffset != -1L && bundle.mSfi != null) {
                                    bundle.mSfi.mProgress = (int) (current - bundle.mTimeStampOffset);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (bundle.mEndFlagReceived) {
                        Log.i(TAG, String.format("see end flag, i(%s)'ll quite gently", this.getName()));
                    }
                    // Runs after either loop ends, whether by the end flag or by removal from
                    // mThreads.
                    if (bundle.mBitmap != null) {
                        bundle.mBitmap.recycle();
                        bundle.mBitmap = null;
                    }

                    bundle.mDecoder.close();
                    Log.i(TAG, String.format("thread : %s quit.", this.getName()));
                }
            };
        } else {
            thread = new Thread("AUDIO_CONSUMER") {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void run() {

                    final Thread thread = Thread.currentThread();

                    AudioManager am = (AudioManager) bundle.mContext.getSystemService(Context.AUDIO_SERVICE);
                    // Gain restores full volume and restarts a paused track after flushing its old
                    // data; loss pauses a playing track; a duckable transient loss halves the
                    // volume. Gain and loss are also reported through mRR.
                    OnAudioFocusChangeListener l = new OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int focusChange) {
                            if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {              //获得焦点
                                AudioTrack audioTrack = VAHelper.getAudioTrack(bundle);
                                if (audioTrack != null) {
                                    audioTrack.setStereoVolume(1.0f, 1.0f);
                                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                                        audioTrack.flush();
                                        audioTrack.play();
                                    }
                                }

                                ResultReceiver rr = bundle.mRR;
                                if (rr != null) {
                                    rr.send(ERROR_GAIN_AUDIO_FOCUS, null);
                                }

                            } else if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {  //失去焦点
                                AudioTrack audioTrack = VAHelper.getAudioTrack(bundle);
                                if (audioTrack != null) {                                                                      //焦点被其他App拿走了，暂停播放
                                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                        audioTrack.pause();
                                    }
                                }

                                ResultReceiver rr = bundle.mRR;
                                if (rr != null) {
                                    rr.send(ERROR_LOST_AUDIO_FOCUS, null);
                                }

                            } else if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK == focusChange) {    //可以降低音量
                                AudioTrack audioTrack = VAHelper.getAudioTrack(bundle);
                                if (audioTrack != null) {
                                    audioTrack.setStereoVolume(0.5f, 0.5f);
                                }
                            }
                        }
                    };

                    // Playback only runs with audio focus granted; otherwise
                    // ERROR_START_AUDIO_TRACK is sent and the thread ends.
                    int ret = am.requestAudioFocus(l, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    try {
                        if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            int[] lenOut;
                            AudioTrack at = null;
                            TSAudioDecoder decoder = null;

                            Object aes[] = new Object[10];
                            try {
                                AudioTrack audioTrack;
                                // With no track given, an 8 kHz mono 16-bit stream track is made
                                // with the minimum buffer size; only such a track is released when
                                // the thread ends.
                                if (bundle.mRender2 == null) {
                                    int Fr = 8000;                      // 8K的采样率
                                    int CC = AudioFormat.CHANNEL_OUT_MONO;
                                    int BFormat = AudioFormat.ENCODING_PCM_16BIT;
                                    int bfSize = AudioTrack.getMinBufferSize(Fr, CC, BFormat);
                                    if (bfSize == AudioTrack.ERROR || bfSize == AudioTrack.ERROR_BAD_VALUE) {
                                        Log.e(TAG, "bufSize unsuport:" + bfSize);
                                    }

                                    at = new AudioTrack(AudioManager.STREAM_MUSIC, Fr, CC, BFormat, bfSize, AudioTrack.MODE_STREAM);
                                    bundle.mRender2 = at;
                                    audioTrack = at;
                                } else {
                                    audioTrack = VAHelper.getAudioTrack(bundle);
                                }

                                audioTrack.play();

                                // Reports that playback started; for a RES_IV stream the extra
                                // marks it as audio belonging to a video.
                                ResultReceiver rr = bundle.mRR;
                                if (rr != null) {
                                    if (RES_IV.equals(bundle.mResType)) {
                                        Bundle bd = new Bundle();
                                        bd.putBoolean(EXTRA_IS_ASSOCIATED_AUDIO, true);
                                        rr.send(ERROR_SUCCESS, bd);
                                    } else {
                                        rr.send(ERROR_SUCCESS, null);
                                    }
                                }

                                decoder = new TSAudioDecoder();
                                decoder.create();

                                short[] mBufferReuse = new short[ENC_DATA_LEN * 2];
                                // take blocks until a frame arrives. stop's interrupt makes it
                                // throw, which lands in the outer catch after the inner finally
                                // has closed the decoder; focus is abandoned last.
                                while (VAHelper.shouldConsumerContinue(bundle)) {
                                    // 获得语音数据
                                    Frame frame = bundle.mAudioFrameQueue.take();
                                    // At any speed but 1.0, or without play permission, the frame
                                    // is still taken and dropped, so the queue never backs up.
                                    if (bundle.mSpeed == 1.0f && bundle.mAudioEnableFlag >= 2) {
                                        lenOut = new int[1];
                                        lenOut[0] = mBufferReuse.length;
                                        int nRet = decoder.decode(frame.data, frame.offset, frame.length, mBufferReuse, 0, lenOut);

                                        if (nRet == 0 && bundle.mAudioEnableFlag >= 2) {
                                            nRet = audioTrack.write(mBufferReuse, 0, lenOut[0]);
                                            // A failed write ends playback for good.
                                            if (nRet == AudioTrack.ERROR_BAD_VALUE
                                                    || nRet == AudioTrack.ERROR_INVALID_OPERATION) {
                                                break;
                                            }
                                        } else {
                                            Log.e(TAG, "decoder decode error! code:" + nRet);
                                        }
                                    }

                                    ByteBuffer bf = ByteBuffer.wrap(frame.data);
                                    bf.order(ByteOrder.LITTLE_ENDIAN);
                                    bundle.mFrameCache.offer(bf);
                                }
                            } catch (IllegalArgumentException e) {
                                ResultReceiver rr = bundle.mRR;
                                if (rr != null) {
                                    rr.send(ERROR_START_AUDIO_TRACK, null);
                                }
                            } finally {
                                if (decoder != null) {
                                    decoder.close();
                                }

                                for (Object obj : aes) {
                                    if (obj != null) {
                                        AudioEffect aet = (AudioEffect) obj;
                                        aet.release();
                                    }
                                }

                                if (at != null)
                                    at.release();
                            }
                        } else {
                            ResultReceiver rr = bundle.mRR;
                            if (rr != null) {
                                rr.send(ERROR_START_AUDIO_TRACK, null);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        am.abandonAudioFocus(l);
                        // Cleared so getAudioTrack returns null to a late focus change.
                        bundle.mRender2 = null;
                        Log.i(TAG, String.format("thread : %s quit.", this.getName()));
                    }
                }
            };
        }

        synchronized (bundle) {
            bundle.mThreads.put(type, thread);
        }
    }


    /**
     * Turns a frame time in seconds into progress. The first call sets mTimeStampOffset so that
     * progress starts at base; after that progress = current − offset. E.g. mBeginUTCSecond 1000,
     * mOffset 30 and a first current of 5 give offset −1025, so current 5 reports 1030 and current
     * 6 reports 1031. Live streams use base 0 and total −1.
     */
    private static void doCallback(OnProgressChangedListener listener, long current, VABundle bundle) {
        long base = 0;
        StoredFileInfo sfi = bundle.mSfi;
        if (sfi != null) {
            base = sfi.mBeginUTCSecond + sfi.mOffset;
        }
        if (bundle.mLastProgressChange == -1) {
            bundle.mTimeStampOffset = current - base;
        }
        long progress = (current - bundle.mTimeStampOffset);
        if (bundle.mLastProgressChange == -1) {
            bundle.mLastProgressChange = progress;
        }

        // The listener is called only when progress moves to another whole second, and never for
        // the first frame, which only sets the baseline.
        if (progress != bundle.mLastProgressChange) {
            bundle.mLastProgressChange = progress;
            long total = -1L;
            if (sfi != null) {
                total = sfi.mEndUTCSecond - sfi.mBeginUTCSecond;
            }
            listener.onProgressChanged(base, progress, total, false);
        }
    }

    /**
     * Only the audio type gets a working thread. Like createConsumer, this only registers the
     * thread and leaves starting it to the caller.
     */
    private static void createProducer(VABundle bundle, int type) {
        Thread thread;
        if (type == THREAD_TYPE_PRODUCER_AUDIO) {
            thread = new Thread("AUDIO_PRODUCER") {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void run() {
                    int Fr = 8000;                      // 8K的采样率
                    int CC = AudioFormat.CHANNEL_IN_MONO;
                    int BFormat = AudioFormat.ENCODING_PCM_16BIT;

                    int minBufSize = AudioRecord.getMinBufferSize(Fr, CC, BFormat);

                    Object aes[] = new Object[10];

                    // 480 samples at 8,000 Hz are 60 ms of audio per frame; the AMR setting uses
                    // 1,440 samples, 180 ms.
                    int buffLen = bundle.mAudioEncFlag == AUDIO_FRAMEALG_AMR ? 1440 : 480;
                    int audioSource;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    } else {
                        audioSource = MediaRecorder.AudioSource.DEFAULT;
                    }
                    // Twice the minimum buffer, but at least two bytes per sample of one frame:
                    // e.g. a minimum of 640 and 480 samples give max(1,280, 960) = 1,280 bytes.
                    int bufferSize = minBufSize * 2;
                    if (bufferSize < buffLen * 2) {
                        bufferSize = buffLen * 2;
                    }
                    // 实例化AudioRecord
                    AudioRecord ar = null;
                    try {
                        try {
                            AudioEffect aet;
                            ar = new AudioRecord(audioSource, Fr, CC, BFormat, bufferSize);
                            // 开始录
                            ar.startRecording();
                            int aeIndex = 0;
                            // Echo cancellation and noise suppression are attached to the
                            // recorder's session when the device offers them.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                if (AcousticEchoCanceler.isAvailable()) {
                                    aet = AcousticEchoCanceler.create(ar.getAudioSessionId());
                                    if (aet != null) {
                                        aet.setEnabled(true);
                                        aes[aeIndex++] = aet;
                                    }
                                }

                                if (NoiseSuppressor.isAvailable()) {
                                    NoiseSuppressor nc = NoiseSuppressor.create(ar.getAudioSessionId());
                                    if (nc != null) {
                                        nc.setEnabled(true);
                                        aes[aeIndex++] = nc;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ResultReceiver rr = bundle.mRR;
                            if (rr != null) {
                                rr.send(ERROR_START_RECORDING, null);
                            }
                            return;
                        }

                        TSAudioEncoder encoder = new TSAudioEncoder();
                        encoder.create();

                        // 定义一个存放PCM数据的已分配了空间的变量
                        int errorCode;
                        short[] pcm = new short[buffLen];
                        int[] nEncodeLen = {0};
                        long timeMillis = 0L;

                        int nReadLen;
                        int offset;
                        ResultReceiver rr = bundle.mRR;
                        if (rr != null) {
                            rr.send(ERROR_SUCCESS, null);
                        }

                        // 开始对讲
                        captureLoop:
                        while (VAHelper.shouldConsumerContinue(bundle)) {
                            // 把语音源的数据放进 pcm
                            nReadLen = 0;
                            // Fills the whole frame before encoding, since read may return fewer
                            // samples than asked; a negative read ends capture entirely.
                            do {
                                if (nReadLen == buffLen) {
                                    break;
                                }

                                if (VAHelper.shouldConsumerContinue(bundle)) {
                                    offset = ar.read(pcm, nReadLen, buffLen - nReadLen);
                                    if (offset < 0)  //read error, stop capturing
                                    {
                                        break captureLoop;
                                    }
                                } else {
                                    break;
                                }

                                nReadLen += offset;
                            } while (true);

                            VAHelper.save2file(pcm);

                            // Capture keeps running while sending is disabled, so those frames are
                            // read and discarded.
                            if ((bundle.mAudioEnableFlag == 1 || bundle.mAudioEnableFlag > 2)) {

                                timeMillis = SystemClock.elapsedRealtime();
                                // Buffers come from the shared pool and may be large receive
                                // buffers; a fresh one is 2,048 bytes.
                                ByteBuffer bf = bundle.mFrameCache.poll();
                                if (null == bf) {
                                    try {
                                        bf = ByteBuffer.allocate(2048);
                                    } catch (OutOfMemoryError error) {
                                        error.printStackTrace();
                                        Log.println(error);
                                        break;
                                    }
                                    bf.order(ByteOrder.LITTLE_ENDIAN);
                                } else {
                                    bf.clear();
                                }

                                bf.position(VAHelper.FRAME_STORAGE_HEAD_LENGTH);
                                nEncodeLen[0] = bf.remaining();
                                // nEncodeLen goes in as the room after the header and comes back
                                // as the encoded length.
                                errorCode = encoder.encode(pcm, 0, pcm.length, bf.array(), VAHelper.FRAME_STORAGE_HEAD_LENGTH, nEncodeLen);
                                if (errorCode != 0) {
                                    Log.e(TAG, "encoder error ,error code = " + errorCode);
                                    // A failed encode skips this frame; capture continues.
                                    continue;
                                }
                                // The limit ends the buffer after header and payload, e.g. 12 + 32
                                // = 44 for 32 encoded bytes.
                                bf.limit(bf.position() + nEncodeLen[0]);
                                bf.position(0);
                                // Header in little-endian order: wall-clock seconds, elapsed
                                // milliseconds cut to an int, the bytes 1 and 0, and a zero short.
                                // Position is then reset so the whole frame is read from 0.
                                bf.putInt((int) (System.currentTimeMillis() / 1000));
                                bf.putInt((int) timeMillis);
                                bf.put(new byte[]{1, 0});
                                bf.putShort((short) 0);
                                bf.position(0);

                                if (bundle.mAudioEnableFlag == 1 || bundle.mAudioEnableFlag > 2) {
                                    // offer drops the frame when 10 are already waiting, so
                                    // capture never blocks on a slow channel.
                                    bundle.mSendQueue.offer(bf);
                                }
                            }
                        }

                        encoder.close();
                    } finally {
                        if (ar != null) {
                            ar.stop();
                            ar.release();
                        }
                    }
                    Log.i(TAG, String.format("thread : %s quit.", this.getName()));
                }
            };
        } else {
            thread = new Thread("VIDEO_PRODUCER");
        }

        synchronized (bundle) {
            bundle.mThreads.put(type, thread);
        }
    }


    // no-op hook for captured PCM data
    private static void save2file(short[] pcm){
    }

    /**
     * Called from the video consumer thread through doCallback; fromUser is always false here, and
     * total is −1 for live streams.
     */
    public static interface OnProgressChangedListener {

        public void onProgressChanged(long baseTime, long progress, long total, boolean fromUser);
    }

    /**
     * All state of one session, shared between the thread calling nextStep, the worker threads and
     * the main thread. The bundle object itself is the lock for mThreads, mMatrix, mMp4 and
     * mDecoder.
     */
    public static class VABundle {
        private Context mContext;
        private Object mRender1;                                            //TextureView or SurfaceView
        private Object mRender2;                                            //AudioTrack的实列
        private String mPuid;
        private String mResType;
        private int mResIdx;
        private StoredFileInfo mSfi;                                        // for history playback setting
        private TSChannel mChannel;
        /**
         * Advanced only by nextStep and doRead, from 0 up to 4; stop sets it back to 0.
         */
        private byte mState;
        private String mIP;
        private int mPort;
        private String mToken;
        private boolean mHWDecode = true;                                   //indicate if can use hw decode
        private DTC mDTC;
        /**
         * Idle buffers of every kind return here and are taken again by receiving and capture;
         * offer drops a buffer when 20 are already waiting.
         */
        private ArrayBlockingQueue<ByteBuffer> mFrameCache;                 //buffer cache for video recv
        private ArrayBlockingQueue<Frame> mFrameQueue;                      //frame que for consumer para
        private ArrayBlockingQueue<Frame> mAudioFrameQueue;                 //audio frame que for the audio consumer
        private DTC.FrameInfo mFrameInfo;
        private ArrayBlockingQueue<ByteBuffer> mSendQueue;                  //buffer cache for audio data
        private DTC.FrameInfo mSendFrameInfo;                               //audio frame info
        /**
         * Held as Object and cast at each use; null selects the software path for display and
         * snapshots.
         */
        private Object mMediaCodec;
        /**
         * Registration here lets a worker keep running; removal tells it to stop.
         */
        private final SparseArray<Thread> mThreads = new SparseArray<>();
        private volatile long mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        /**
         * Written by doRead for each frame fed to the codec and read by the video consumer to
         * measure lag, hence volatile.
         */
        private volatile long mLastQueuedTimeUs = 0;
        /**
         * −1 until the first frame, so the first frame never counts as a gap.
         */
        private int mCurrentFrameNO = -1;
        private int mVideoWidth;
        private int mVideoHeight;
        /**
         * Used to draw software-decoded frames; guarded by the bundle lock.
         */
        private Matrix mMatrix;
        private H264DecoderLite mDecoder;
        private Bitmap mBitmap;
        private byte mScaleMode = SCALE_MODE_FIX_HEIGHT;
        /**
         * Pending snapshot file, where null means none; postSnap refuses a new one while this is
         * set.
         */
        private String mSnapPath;
        private boolean mEndFlagReceived;               ///当前视频是否解码完成(主线程和子线程监听都会用)
        /**
         * 0 for viewing, 1 for a call, 2 for a talk.
         */
        private byte mTalk;
        private byte mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;
        /**
         * volatile because the capture and playback threads read it while the caller changes it.
         */
        private volatile int mAudioEnableFlag = 2;
        private SurfaceHolder.Callback mSurfaceCallback;
        private Mp4Recorder mMp4;
        private MediaScannerConnection mScanner;
        private volatile long mRTFixTimeUs = 0;                 //for real time stream fix time differ
        /**
         * −1 marks that doCallback has not yet set its baseline.
         */
        private long mLastProgressChange = -1;
        private long mTimeStampOffset = -1L;
        private OnProgressChangedListener mProgressChangedListener;


        @Override
        public String toString() {
            return "VABundle{" +
                    "mContext=" + mContext +
                    ", mRender1=" + mRender1 +
                    ", mRender2=" + mRender2 +
                    ", mPuid='" + mPuid + '\'' +
                    ", mResType='" + mResType + '\'' +
                    ", mResIdx=" + mResIdx +
                    ", mSfi=" + mSfi +
                    ", mChannel=" + mChannel +
                    ", mState=" + mState +
                    ", mIP='" + mIP + '\'' +
                    ", mPort=" + mPort +
                    ", mToken='" + mToken + '\'' +
                    ", mHWDecode=" + mHWDecode +
                    ", mDTC=" + mDTC +
                    ", mFrameCache=" + mFrameCache +
                    ", mFrameQueue=" + mFrameQueue +
                    ", mFrameInfo=" + mFrameInfo +
                    ", mSendQueue=" + mSendQueue +
                    ", mSendFrameInfo=" + mSendFrameInfo +
                    ", mMediaCodec=" + mMediaCodec +
                    ", mThreads=" + mThreads +
                    ", mLeastFrameIntervalUs=" + mLeastFrameIntervalUs +
                    ", mLastQueuedTimeUs=" + mLastQueuedTimeUs +
                    ", mCurrentFrameNO=" + mCurrentFrameNO +
                    ", mVideoWidth=" + mVideoWidth +
                    ", mVideoHeight=" + mVideoHeight +
                    ", mDecoder=" + mDecoder +
                    ", mMatrix=" + mMatrix +
                    ", mBitmap=" + mBitmap +
                    ", mScaleMode=" + mScaleMode +
                    ", mSnapPath='" + mSnapPath + '\'' +
                    ", mEndFlagReceived=" + mEndFlagReceived +
                    ", mTalk=" + mTalk +
                    ", mAudioEncFlag=" + mAudioEncFlag +
                    ", mAudioEnableFlag=" + mAudioEnableFlag +
                    ", mSurfaceCallback=" + mSurfaceCallback +
                    ", mMp4=" + mMp4 +
                    ", mRTFixTimeUs=" + mRTFixTimeUs +
                    ", mLastProgressChange=" + mLastProgressChange +
                    ", mTimeStampOffset=" + mTimeStampOffset +
                    ", mProgressChangedListener=" + mProgressChangedListener +
                    ", mRR=" + mRR +
                    ", mStreamId=" + mStreamId +
                    ", mFixedIP='" + mFixedIP + '\'' +
                    ", mFixedPort=" + mFixedPort +
                    ", mVideoDelayTimeUS=" + mVideoDelayTimeUS +
                    ", mPaused=" + mPaused +
                    ", mSpeed=" + mSpeed +
                    ", mStartStreamPullMode=" + mStartStreamPullMode +
                    ", mDTCConnectTimeOutMills=" + mDTCConnectTimeOutMills +
                    ", mLastStatusTimeStampMills=" + mLastStatusTimeStampMills +
                    ", mStreamType=" + mStreamType +
                    '}';
        }

        /**
         * One-shot request, cleared by doWrite when it sends the empty frame.
         */
        private boolean mPostEmptyPackage;
        private ResultReceiver mRR;
        private int mStreamId = 0;
        private String mFixedIP;
        private int mFixedPort = 0;
        private String mFixedToken;
        private long mVideoDelayTimeUS = 100 * 1000;
        protected boolean mPaused = false;
        protected float mSpeed = 1.0f;
        private boolean mStartStreamPullMode;
        /**
         * Used only while connecting, in STEP_DTC_CREATED.
         */
        public long mDTCConnectTimeOutMills = 10 * 1000;
        /**
         * Time of the last state change, in elapsed milliseconds.
         */
        private long mLastStatusTimeStampMills;
        private byte mStreamType;
        private boolean mPushBlankBuffersOnStop;
        private String mPrivatePassword;
        /**
         * Last energy state reported to mRR.
         */
        private boolean mPreviewEnergyZero = false;

        /**
         * Returns 0 and fills outData[0] and outData[1] once state 4 is reached; before that it
         * returns 1 and leaves outData alone. outData needs room for two values.
         */
        public int getVideoSize(int[] outData) {
            int result = 1;
            if (mState >= STEP_KEY_FRAME_GOTTEN) {
                result = 0;
                outData[0] = mVideoWidth;
                outData[1] = mVideoHeight;
            }

            return result;
        }

    }

    /**
     * True for flags 2 and above, the same test the audio consumer uses before playing.
     */
    public static boolean isAudioEnabled(VABundle bundle) {
        return bundle.mAudioEnableFlag >= 2;
    }


    public static void postEmptyPackage(VABundle bundle) {
        // Only honoured in call and talk modes, where doWrite runs; the empty frame goes out
        // instead of the next queued audio.
        bundle.mPostEmptyPackage = true;
    }

    private static Object getSurface(VABundle bundle) {
        return bundle.mRender1;
    }

    /**
     * The cast throws ClassCastException if the RES_IA render object isn't an AudioTrack.
     */
    private static AudioTrack getAudioTrack(VABundle bundle) {
        return (AudioTrack) bundle.mRender2;
    }

    /**
     * Returns mHWDecode when the MediaCodec class can be loaded, and false otherwise.
     */
    public static boolean isMediaCodecAvailable(VABundle bundle) {
        boolean result = false;
        try {
            Class<?> clazz = Class.forName("android.media.MediaCodec");
            result = bundle.mHWDecode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends the key-frame command without waiting for a reply. Errors are only printed, so callers
     * never learn whether it went out.
     */
    private static void requestIFrame(TSChannel channel, MCHelper.ResInfo ri, int stream) {
        try {
            Element root = MCHelper.generateCommonCTLRoot(channel, "C_IV_StartKeyFrame", ri, stream);
            MCHelper.requestNoResp(root, MCHelper.MSG_TYPE_COMMON, ri.getPuid(), channel);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    public static Object getMediaCodec(VABundle bundle) {
        return bundle.mMediaCodec;
    }

    /**
     * Scales a sleep by e^((delay − lag) / 1 s): equal values keep it, a smaller lag stretches it,
     * and a larger lag shortens it. E.g. 40,000 µs with a 100 ms delay and no lag becomes 40,000 ×
     * e^0.1 ≈ 44,207 µs; with a lag of 1.1 s it becomes ≈ 14,715 µs.
     */
    private static final long fixSleepTime(long sleepTime, long totalTimestampDiffer, long delaySleepTime) {
        double diff;
        diff = (delaySleepTime - totalTimestampDiffer)/1000000.0;
        diff = Math.exp(diff);
        return (long) (sleepTime * diff + 0.5);
    }

    /**
     * Finds the first 00 00 01 start code whose next byte has low nibble framType. It copies that
     * unit up to the next 00 00 00 into dataOut, after one leading zero byte so the copy begins 00
     * 00 00 01; e.g. pos0 40 and pos1 60 copy 20 bytes and set len[0] to 21. Returns −1 when no
     * start is found, −2 when no end is found, −3 when len[0] is too small; the scan runs from
     * offset while i < length − 4.
     */
    private static int getXPS(byte[] data, int offset, int length, byte[] dataOut, int[] len, int framType) {
        int pos0, pos1;
        pos0 = pos1 = -1;
        int i = offset;
        while (i < length - 4) {
            if (data[i] == 0 && data[i + 1] == 0 && 1 == data[i + 2]) {                 //find the start position
                if (framType == (data[i + 3] & 0X0F)) {
                    pos0 = i;
                    break;
                }
            }

            ++i;
        }

        if (-1 != pos0) {
            for (i = pos0 + 4; i < length - 4; ++i) {
                if (data[i] == 0 && data[i + 1] == 0 && 0 == data[i + 2]) {             //find the end position
                    pos1 = i;
                    break;
                }
            }

            if (-1 == pos1) {
                return -2;
            }

            if (pos1 - pos0 + 1 > len[0]) {
                return -3;
            }

            dataOut[0] = (byte) 0;
            System.arraycopy(data, pos0, dataOut, 1, pos1 - pos0);
            len[0] = pos1 - pos0 + 1;                                               //plus 1 more byte
        } else {
            return -1;
        }

        return 0;
    }

    /**
     * Software H.264 decoder producing RGB565 pixels, used by the video consumer and by
     * hwSnapshot; it keeps one output buffer per decoder instead of allocating for every frame.
     */
    static class H264DecoderLite extends H264Decoder {

        private byte[] mImageBufferReuse;
        private int[] mSize;

        /**
         * The reuse buffer holds width × height × 2 bytes for the size at creation, e.g. 640 × 480
         * gives 614,400 bytes.
         */
        private void create(int width, int height) {
            CreateParam param = null;
            param = new CreateParam();

            decoder_create(param);
            mImageBufferReuse = new byte[width * height * 2];           //reuse buffer ,for speed
            mSize = new int[2];
        }

        private void close() {
            decoder_close();
        }

        /**
         * First recreates the decoder when the frame is larger than its current maximum, returning
         * −1 if that fails. On success, size receives the width and height left in the decode
         * parameters by decoder_decode.
         */
        protected int decodeFrame(Frame frame, byte[] bf, int[] size) {
            int result;
            if (frame.width > mCreateParam.mMaxWidth || frame.height > mCreateParam.mMaxHeight) {
                result = reCreate(frame.width, frame.height);
                if (result != 0) {
                    return -1;
                }
            }

            DecodeParam decodeParam = createReusableParam();
            decodeParam.buffer = frame.data;
            decodeParam.offset = frame.offset;
            decodeParam.length = frame.length;
            decodeParam.imgRGB = bf;
            decodeParam.out_offset = 0;
            decodeParam.out_length = bf.length;
            decodeParam.width = frame.width;
            decodeParam.height = frame.height;

            result = decoder_decode(decodeParam);
            if (result == 0) {
                size[0] = decodeParam.width;
                size[1] = decodeParam.height;
            }

            return result;
        }



        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        protected void decodeAndSnapAndDisplay(Frame frame, VABundle bundle) {
            Bitmap bitmap;
            bitmap = bundle.mBitmap;
            if (bitmap != null) {
                int decodeFrame = decodeFrame(frame, mImageBufferReuse, mSize);
                if (decodeFrame != 0) {
                    Log.w(TAG, String.format("decode frame result %d !", decodeFrame));
                    return;
                }

                ByteBuffer bfPixels = null;
                try {
                    // Copies width × height × 2 bytes; fewer bytes than the bitmap needs make the
                    // copy throw, and the frame is skipped.
                    bfPixels = ByteBuffer.wrap(mImageBufferReuse, 0, mSize[0] * mSize[1] * 2);         //将获取的图片数据转换成Bitmap图片
                    bitmap.copyPixelsFromBuffer(bfPixels);
                } catch (RuntimeException re) {
                    re.printStackTrace();
                    Log.println(re);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        Log.w(TAG, String.format("bitmap size:%d, bufferSize:%d", bitmap.getByteCount(), bfPixels.remaining()));
                    }
                    return;
                }

                TSRenderView view = (TSRenderView) VAHelper.getSurface(bundle);
                if (view != null) {
                    // Held while drawing so the surface callback can't swap mMatrix mid-frame.
                    synchronized (bundle) {
                        Matrix matrix = bundle.mMatrix;
                        if (view instanceof SurfaceView) {
                            SurfaceHolder holder = ((SurfaceView) view).getHolder();
                            Canvas canvas = holder.lockCanvas();
                            if (canvas != null) {                                       //null while there is no surface
                                canvas.drawBitmap(bundle.mBitmap, matrix, null);
                                holder.unlockCanvasAndPost(canvas);
                            }
                        } else {
                            TextureView tv = (TextureView) view;
                            Canvas canvas = tv.lockCanvas();
                            if (canvas != null) {                                       //null while there is no surface
                                canvas.drawBitmap(bundle.mBitmap, matrix, null);
                                tv.unlockCanvasAndPost(canvas);
                            }
                        }
                    }
                }

                final String pic = bundle.mSnapPath;                                                          //如果有抓拍有需要,将字节写入文件
                if (pic != null) {
                    // Cleared before writing, so postSnap can queue another picture while this one
                    // is saved; snapFromServer waits for this file to appear.
                    bundle.mSnapPath = null;
                    // 保存图片为JPEG
                    FileOutputStream fos = null;
                    try {
                        try {
                            fos = new FileOutputStream(pic);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            if (bundle.mScanner == null) {
                                bundle.mScanner = new MediaScannerConnection(bundle.mContext, new MediaScannerConnection.MediaScannerConnectionClient() {
                                    @Override
                                    public void onMediaScannerConnected() {
                                        bundle.mScanner.scanFile(pic, null);
                                    }

                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        if (path.equals(pic)) {
                                            bundle.mScanner.disconnect();
                                            bundle.mScanner = null;
                                        }
                                    }
                                });
                                bundle.mScanner.connect();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        }

    }

}
