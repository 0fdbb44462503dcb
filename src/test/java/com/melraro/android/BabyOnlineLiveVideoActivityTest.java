package com.melraro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.LocalFileActivity;
import com.melraro.android.babyonline.LoginFlowTest;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.channel.StandInCamera;
import com.melraro.va.TSTextureView;
import com.melraro.va.libs.TSAudioDecoder;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Live video of a school camera, opened as the camera lists open it (play button of a seeded
 * camera), on the stand-in camera. The app plays with its software decoder: Robolectric's
 * MediaCodec decodes nothing, as a device whose hardware decoder failed, and the app's answer to
 * that is its "key_decoder_crashed" setting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {VideoHostShadows.HandlerResultReceiver.class, VideoHostShadows.BitmapTextureView.class})
public class BabyOnlineLiveVideoActivityTest {

    // Kept so tearDown can close whatever activity the test built; it stays null when a test
    // builds none, and tearDown then skips it.
    private ActivityController<BabyOnlineLiveVideoActivity> mController;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // The snapshot and recording tests look for their files beneath this root, so it must be
        // set before the activity is built.
        App.sRoot = app.getExternalFilesDir(null) + "/iCareBaby";
        // commit writes synchronously, so the flag is already stored when setup reads the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_decoder_crashed", true).commit();
        // Wi-Fi by default; withoutANetworkTheScreenSaysSo replaces it with no network at all.
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // Steps the activity through the rest of its lifecycle in framework order, so no
            // screen from this test is still playing when the next one starts.
            mController.pause().stop().destroy();
        }
        // The microphone source is static in ShadowAudioRecord; clearing it keeps the push-to-talk
        // sine source from feeding later tests.
        ShadowAudioRecord.clearSource();
    }

    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type stands for no network, which makes the active network info null; any
        // other type becomes a connected network of that type, such as TYPE_WIFI.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The extras the camera lists put for a seeded camera of the school (seed.json: school, cameras). */
    static Intent cameraIntent(String name, int index, String puid, int idx) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), BabyOnlineLiveVideoActivity.class);
        it.putExtra("key_camera", name);
        it.putExtra("extra_puid", puid);
        it.putExtra("extra_res_idx", idx);
        it.putExtra("camera-index", index);
        it.putExtra("extra_user_index", 101);
        it.putExtra("icvs2_host", "127.0.0.1");
        it.putExtra("icvs2_port", 9590);
        it.putExtra("icvs2_ep", "ep-school1");
        it.putExtra("icvs2_id", "school1");
        it.putExtra("icvs2_password", "camera");
        it.putExtra("realtime_discuss_url", "http://kindergarten.example:9580/node/");
        // Put explicitly as null, so the key is present but carries no address.
        it.putExtra("key-fixed-address", (String) null);
        return it;
    }

    /** Opens the screen and waits until the camera's picture is shown. */
    private BabyOnlineLiveVideoActivity play(Intent intent) throws Exception {
        // setup runs the activity from create to resume, but the shadowed render view is only made
        // available by hand on the next line, so nothing is drawn before that.
        mController = Robolectric.buildActivity(BabyOnlineLiveVideoActivity.class, intent).setup();
        final BabyOnlineLiveVideoActivity screen = mController.get();
        VideoHostShadows.BitmapTextureView.makeAvailable(render(screen));
        // The screen hides its progress view once playing starts, and every test takes that as the
        // first picture being shown.
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(android.R.id.progress).getVisibility() == View.GONE;
            }
        });
        return screen;
    }

    private static TextureView render(BabyOnlineLiveVideoActivity screen) {
        return (TextureView) screen.findViewById(R.id.live_video_render);
    }

    // Waits in real time rather than looper time, because decoding runs on other threads that move
    // with the wall clock. Every 20 ms the main looper runs whatever those threads posted, so 500
    // ms gives about 25 rounds.
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void playsTheCamerasMovingPicture() throws Exception {
        BabyOnlineLiveVideoActivity screen = play(cameraIntent("户外操场", 802, "CAM-0802", 0));
        assertEquals("户外操场", screen.getTitle().toString());
        // Two bitmaps taken half a second apart differ only if new frames were decoded and drawn
        // in between.
        Bitmap first = render(screen).getBitmap();
        idle(500);
        Bitmap later = render(screen).getBitmap();
        assertFalse(first.sameAs(later));
        assertTrue(StandInCamera.get("CAM-0802").mCommands.contains("C_IV_StartStream 0"));
        assertTrue(screen.findViewById(R.id.live_video_bar_take_picture).isEnabled());
    }

    @Test
    public void soundOnAndOff() throws Exception {
        BabyOnlineLiveVideoActivity screen = play(cameraIntent("户外操场", 802, "CAM-0802", 0));
        final ImageButton sound = (ImageButton) screen.findViewById(R.id.live_video_bar_enable_audio);
        final ShadowAudioManager audio = shadowOf((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE));
        // The first click turns the sound on. The focus request and the button's pressed look are
        // set asynchronously, so the wait below polls for both together.
        sound.performClick();
        // the camera's microphone plays: the player holds the audio focus of music
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return audio.getLastAudioFocusRequest() != null && stateOf(sound, android.R.attr.state_pressed);
            }
        });
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
        assertTrue(StandInCamera.get("CAM-0802").mCommands.contains("C_IA_StartStream 0"));
        // The second click turns the sound off. The pressed look clears at once, and an abandoned
        // focus listener shows that the focus was given back.
        sound.performClick();
        assertFalse(stateOf(sound, android.R.attr.state_pressed));
        assertTrue(audio.getLastAbandonedAudioFocusListener() != null);
    }

    // The sound button shows on and off through its drawable state, so this scans that state array
    // for the attribute; an empty array gives false.
    private static boolean stateOf(View view, int state) {
        for (int s : view.getDrawableState()) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pushToTalkSendsTheVoiceToTheCamera() throws Exception {
        // Each read fills the buffer with a 300 Hz sine wave of amplitude 6000 sampled at 8000 Hz.
        // Because n keeps counting samples across reads, the wave runs on without a jump between
        // buffers.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    data[offset + i] = (short) (6000 * Math.sin(2 * Math.PI * 300 * n / 8000.0));
                }
                try {
                    Thread.sleep(size / 8);                     // a microphone gives 8 samples a millisecond
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, so the recording thread can still see that it
                    // was asked to stop.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        BabyOnlineLiveVideoActivity screen = play(cameraIntent("户外操场", 802, "CAM-0802", 0));
        // mReceived collects the frames the camera gets; it is cleared so that only this talk
        // burst is counted.
        final List<byte[]> heard = StandInCamera.get("CAM-0802").mReceived;
        heard.clear();
        View talk = screen.findViewById(R.id.live_video_btn_press_talk);
        final TextView status = (TextView) screen.findViewById(R.id.press_talk_status_text);
        // A press at (5, 5) starts talking. idleFor then advances the main looper by 300 ms, so
        // callbacks the press scheduled for later still run.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // More than five frames shows that voice is flowing, not just the opening empty
                // frame.
                return heard.size() > 5;
            }
        });
        assertEquals("正在说话", status.getText().toString());
        // Releasing 500 ms after the press ends the talk, and the status text goes back to the
        // press_talk string at once.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(screen.getString(R.string.press_talk), status.getText().toString());
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The burst has ended once the newest frame is empty.
                return heard.get(heard.size() - 1).length == 0;
            }
        });
        // a talk burst: an empty frame marks its start and its end, the voice comes as 480 samples a frame
        int empty = 0;
        byte[] voice = null;
        // Counts the empty frames and keeps the last non-empty one as a sample of the voice.
        for (byte[] frame : heard) {
            if (frame.length == 0) {
                empty++;
            } else {
                voice = frame;
            }
        }
        // Exactly two empty frames: one opening the burst and one closing it.
        assertEquals(2, empty);
        short[] pcm = new short[2048];
        int[] len = {pcm.length};
        TSAudioDecoder decoder = new TSAudioDecoder();
        decoder.create();
        // The first 12 bytes of a voice frame are skipped before decoding. len starts at the
        // buffer's 2048 samples; after the call, decode must return 0 and len[0] must hold 480.
        assertEquals(0, decoder.decode(voice, 12, voice.length - 12, pcm, 0, len));
        assertEquals(480, len[0]);
    }

    @Test
    public void ptzKeysTurnTheCamera() throws Exception {
        BabyOnlineLiveVideoActivity screen = play(cameraIntent("户外操场", 802, "CAM-0802", 0));
        ((ViewPager) screen.findViewById(R.id.live_video_bottom_panel_container)).setCurrentItem(1);
        View left = screen.findViewById(R.id.ptz_left);
        final List<String> commands = StandInCamera.get("CAM-0802").mCommands;
        // The description changes on the press itself, before anything is sent back from the
        // camera.
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("摄像头正在向左转动", ((TextView) screen.findViewById(R.id.ptz_description)).getText().toString());
        left.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 5, 5, 0));
        // The stop command reaches the camera asynchronously after the release at 300 ms, so the
        // test waits for it.
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return commands.contains("C_PTZ_Stop 0");
            }
        });
        // The turn must be logged before the last stop, so the camera ends the test standing
        // still.
        assertTrue(commands.indexOf("C_PTZ_StartTurnLeft 0") < commands.lastIndexOf("C_PTZ_Stop 0"));
    }

    @Test
    public void snapshotSavesTheShownPictureUnderSnapshots() throws Exception {
        BabyOnlineLiveVideoActivity screen = play(cameraIntent("户外操场", 802, "CAM-0802", 0));
        // Counting before the click and waiting for the count to grow picks up the new file,
        // whatever files the folder already holds.
        final File dir = new File(App.sRoot, App.SNAPSHOT);
        final int before = count(dir);
        screen.findViewById(R.id.live_video_bar_take_picture).performClick();
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(dir) > before;
            }
        });
        // newest takes the most recently modified file; with >=, a tie goes to the file listed
        // later.
        File shot = newest(dir);
        assertNamedForLocalFiles("户外操场", shot.getName(), ".jpg");
        Bitmap picture = decode(shot);
        assertEquals(352, picture.getWidth());
        assertEquals(288, picture.getHeight());
        // The shown picture is scaled to the snapshot's size so that the pixel positions line up;
        // one pixel near each of two opposite corners is compared.
        Bitmap shown = Bitmap.createScaledBitmap(render(screen).getBitmap(), 352, 288, true);
        // the colour bars, which do not move
        assertSimilar(shown.getPixel(20, 20), picture.getPixel(20, 20));
        assertSimilar(shown.getPixel(330, 270), picture.getPixel(330, 270));
    }

    private static void assertSimilar(int expected, int actual) {
        // Each of red, green and blue may differ by at most 23 levels, which leaves room for JPEG
        // and scaling losses; the failure message shows both colours in hex.
        assertTrue(Integer.toHexString(expected) + " " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static int count(File dir) {
        String[] names = dir.list();
        // list returns null while the folder does not exist yet, and that counts as zero files.
        return names == null ? 0 : names.length;
    }

    private static File newest(File dir) {
        File newest = null;
        // listFiles would return null for a missing folder; the tests call newest only after count
        // has grown, so the folder exists by then.
        for (File f : dir.listFiles()) {
            if (newest == null || f.lastModified() >= newest.lastModified()) {
                newest = f;
            }
        }
        return newest;
    }

    /** LocalFileActivity shows "<camera>-<yy-MM-dd HH.mm.ss>" as the camera and the time. */
    private static void assertNamedForLocalFiles(String camera, String name, String suffix) throws Exception {
        // A snapshot of this camera, for example, is named like 户外操场-<time>.jpg.
        assertTrue(name, name.startsWith(camera + "-") && name.endsWith(suffix));
        // Strips the camera name, its dash and the suffix, then parses the rest; if it does not
        // match FORMATER, parse throws and the test fails.
        LocalFileActivity.FORMATER.parse(name.substring(camera.length() + 1, name.length() - suffix.length()));
    }

    @Test
    public void recordingLeavesAPlayableMp4UnderRecordings() throws Exception {
        BabyOnlineLiveVideoActivity screen = play(cameraIntent("户外操场", 802, "CAM-0802", 0));
        File dir = new File(App.sRoot, App.RECORD);
        int before = count(dir);
        View record = screen.findViewById(R.id.live_video_bar_record);
        // The first click starts recording and shows the duration; 1.5 s of real time later the
        // second click stops it.
        record.performClick();
        TextView duration = (TextView) screen.findViewById(R.id.text_record_duration);
        assertEquals(View.VISIBLE, duration.getVisibility());
        idle(1500);
        record.performClick();
        assertEquals(View.GONE, duration.getVisibility());
        // The file must exist as soon as the stop click returns, with no waiting.
        assertEquals(before + 1, count(dir));
        File movie = newest(dir);
        assertNamedForLocalFiles("户外操场", movie.getName(), ".mp4");
        SeekableByteChannel in = NIOUtils.readableChannel(movie);
        try {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
            DemuxerTrack track = demuxer.getVideoTrack();
            // About 1.5 s of stream must give at least five video frames.
            assertTrue(track.getMeta().getTotalFrames() >= 5);
            // FrameGrab opens its own channel on the file and decodes the first frame at the
            // stream's 352 by 288.
            Picture first = FrameGrab.createFrameGrab(NIOUtils.readableChannel(movie)).getNativeFrame();
            assertEquals(352, first.getCroppedWidth());
            assertEquals(288, first.getCroppedHeight());
        } finally {
            in.close();
        }
    }

    @Test
    public void switchingTheQualityRestartsTheVideoAtTheChosenStream() throws Exception {
        final BabyOnlineLiveVideoActivity screen = play(cameraIntent("户外操场", 802, "CAM-0802", 0));
        TextView quality = (TextView) screen.findViewById(R.id.live_video_bar_current_stream_type);
        // Playback starts on the first stream's label; picking stream_1 in the popup changes the
        // label at once.
        assertEquals("高清", quality.getText().toString());
        quality.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.stream_1).performClick();
        assertEquals("标清", quality.getText().toString());
        // Advancing the looper lets the restart that was posted after the choice begin; the wait
        // then holds until the decoder reports 320 pixels wide and playback has resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final TSTextureView view = (TSTextureView) render(screen);
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getVideoWidth() == 320 && screen.findViewById(android.R.id.progress).getVisibility() == View.GONE;
            }
        });
        assertEquals(240, view.getVideoHeight());
    }

    @Test
    public void fullscreenAndBack() throws Exception {
        BabyOnlineLiveVideoActivity screen = play(cameraIntent("户外操场", 802, "CAM-0802", 0));
        View bar = screen.findViewById(R.id.live_video_bar);
        // The menu item only requests landscape, because Robolectric never turns the screen by
        // itself, so the test sets the qualifiers and sends the configuration change on its own.
        shadowOf(screen).clickMenuItem(R.id.action_full_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange();
        // The bar view obtained before the change is checked afterwards, so it is expected to be
        // moved into the render container rather than rebuilt.
        assertEquals(R.id.live_video_render_container, ((View) bar.getParent()).getId());
        View quit = screen.findViewById(R.id.live_video_bar_quit_fullscreen);
        assertEquals(View.VISIBLE, quit.getVisibility());
        quit.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        mController.configurationChange();
        // Back in portrait, the same bar returns under the root, and the quit button hides again.
        assertEquals(R.id.live_video_root, ((View) bar.getParent()).getId());
        assertEquals(View.GONE, quit.getVisibility());
    }

    @Test
    public void theEndOfTheOpeningTimeEndsTheScreen() throws Exception {
        // key-available-millis gives the screen a 60 s opening time, counted in looper time.
        BabyOnlineLiveVideoActivity screen = play(cameraIntent("户外操场", 802, "CAM-0802", 0).putExtra("key-available-millis", 60000L));
        // At 59 s the screen is still open; one more second closes it and shows the end-of-time
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        assertEquals("该时间段已结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingKeepsTheLastPictureAsTheCamerasThumbnail() throws Exception {
        // A second camera with resource index 1, whose thumbnail is CAM-0803-1.jpg in the app's
        // private files.
        BabyOnlineLiveVideoActivity screen = play(cameraIntent("小一班午睡室", 804, "CAM-0803", 1));
        File thumb = screen.getFileStreamPath("CAM-0803-1.jpg");
        // Deleted first, so a file found afterwards must have been written when the screen was
        // left.
        thumb.delete();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        Bitmap picture = decode(thumb);
        // The thumbnail keeps the render view's width, so it is a copy of the view rather than of
        // the stream.
        assertEquals(render(screen).getWidth(), picture.getWidth());
        // A preference keyed by the thumbnail's file name is written along with the file.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getString("CAM-0803-1.jpg", null) != null);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void withoutANetworkTheScreenSaysSo() throws Exception {
        // play is not used here, because the screen never starts playing; the test waits for the
        // toast instead.
        setNetwork(-1);
        mController = Robolectric.buildActivity(BabyOnlineLiveVideoActivity.class, cameraIntent("户外操场", 802, "CAM-0802", 0)).setup();
        VideoHostShadows.BitmapTextureView.makeAvailable(render(mController.get()));
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("网络连接不可用", ShadowToast.getTextOfLatestToast());
        // Even without a network, the progress view is hidden again once the toast is shown.
        assertEquals(View.GONE, mController.get().findViewById(android.R.id.progress).getVisibility());
    }

    // What VAHelper rests on: frames larger than its receive buffer, the end of a stream, a broken channel.

    @Test
    public void framesLargerThanTheReceiveBufferAreStillShown() throws Exception {
        StandInCamera camera = StandInCamera.get("CAM-0805");
        // Per the note above, a large mFiller makes CAM-0805's frames larger than the receive
        // buffer. The camera object is shared through StandInCamera.get, so finally resets mFiller
        // for later tests.
        camera.mFiller = 1000000;
        try {
            BabyOnlineLiveVideoActivity screen = play(cameraIntent("中一班教室", 805, "CAM-0805", 0));
            Bitmap first = render(screen).getBitmap();
            idle(500);
            assertFalse(first.sameAs(render(screen).getBitmap()));
        } finally {
            camera.mFiller = 0;
        }
    }

    @Test
    @Config(shadows = VideoHostShadows.PlayingAudioTrack.class)
    public void soundWithinTheVideoStreamPlaysWhileThePictureMoves() throws Exception {
        StandInCamera camera = StandInCamera.get("CAM-0805");
        // Sound inside the video stream is switched on for CAM-0805 only for this test, and
        // finally switches it off again.
        camera.mSoundInVideo = true;
        try {
            // The PlayingAudioTrack shadow collects every written sound buffer into sPlayed;
            // clearing it leaves only this test's writes.
            final List<short[]> played = VideoHostShadows.PlayingAudioTrack.sPlayed;
            played.clear();
            BabyOnlineLiveVideoActivity screen = play(cameraIntent("中一班教室", 805, "CAM-0805", 0));
            LoginFlowTest.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return played.size() > 0;
                }
            });
            Bitmap first = render(screen).getBitmap();
            idle(1000);
            assertFalse(first.sameAs(render(screen).getBitmap()));
            // each write is one of the camera's 60 ms sound frames
            synchronized (played) {
                for (short[] sound : played) {
                    assertEquals(480, sound.length);
                }
            }
        } finally {
            camera.mSoundInVideo = false;
        }
    }

    @Test
    public void whenTheCameraEndsItsStreamThePictureComesBack() throws Exception {
        final BabyOnlineLiveVideoActivity screen = play(cameraIntent("食堂", 806, "CAM-0806", 0));
        final List<String> commands = StandInCamera.get("CAM-0806").mCommands;
        // Counts the earlier start commands first, so a restart shows up as a higher count.
        final int starts = Collections.frequency(commands, "C_IV_StartStream 0");
        // endStreams ends the camera's streams; the screen must ask for the video again and keep
        // the picture moving.
        StandInCamera.get("CAM-0806").endStreams();
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Collections.frequency(commands, "C_IV_StartStream 0") > starts;
            }
        });
        Bitmap first = render(screen).getBitmap();
        idle(500);
        assertFalse(first.sameAs(render(screen).getBitmap()));
    }

    @Test
    public void whenThePlatformDropsTheConnectionTheScreenCloses() throws Exception {
        final BabyOnlineLiveVideoActivity screen = play(cameraIntent("户外操场", 802, "CAM-0802", 0));
        // dropConnections cuts the platform connections; the wait holds until the screen finishes
        // by itself.
        StandInCamera.dropConnections();
        LoginFlowTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }
}
