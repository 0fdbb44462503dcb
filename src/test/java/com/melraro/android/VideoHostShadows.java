/*
 * Gathers Robolectric shadows that let the live video screen run as on a device: a ResultReceiver
 * that keeps the framework's own send, a TextureView whose surface is an in-memory bitmap, and an
 * AudioTrack that records every write. A test installs them through @Config and calls
 * makeAvailable once the view has its size; frames drawn through lockCanvas can then be read back
 * with getBitmap, and audio written is collected in sPlayed.
 */
package com.melraro.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.os.ResultReceiver;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What Robolectric's Android lacks for the live video screen, filled in as a device has it. Use with
 * {@code @Config(shadows = {VideoHostShadows.HandlerResultReceiver.class, VideoHostShadows.BitmapTextureView.class})}
 * and {@code @GraphicsMode(NATIVE)} (the decoded RGB565 pictures are drawn for real).
 */
public class VideoHostShadows {

    /**
     * Robolectric's own ResultReceiver shadow calls onReceiveResult on the sending thread; Android
     * posts it to the receiver's Handler. Without an implementation here the framework's send runs.
     */
    @Implements(ResultReceiver.class)
    public static class HandlerResultReceiver {
    }

    /**
     * Robolectric's TextureView has no surface: here a bitmap of the view's size is its surface, so
     * what is drawn through lockCanvas is what getBitmap reads back.
     */
    @Implements(TextureView.class)
    public static class BitmapTextureView extends ShadowTextureView {

        /**
         * The real TextureView being shadowed, injected by Robolectric; its size and availability
         * drive the surface bitmap.
         */
        @RealObject
        private TextureView mView;
        /**
         * Created on the first lockCanvas and replaced whenever the view's size changes, so
         * earlier drawing survives only while the size stays the same.
         */
        private Bitmap mSurface;

        /** What the window's first draw does on a device: a SurfaceTexture, and the listener told. */
        public static void makeAvailable(TextureView view) {
            // Must be called after layout, since getWidth and getHeight are what the listener
            // receives as the surface size.
            SurfaceTexture texture = new SurfaceTexture(false);
            view.setSurfaceTexture(texture);
            // The listener is read from the private mListener field; a view with no listener set
            // makes the next line throw NullPointerException.
            TextureView.SurfaceTextureListener listener = ReflectionHelpers.getField(view, "mListener");
            listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }

        @Implementation
        protected synchronized Canvas lockCanvas(Rect dirty) {
            // Until makeAvailable has set a texture the view is not available and no canvas is
            // given out.
            if (!mView.isAvailable()) {
                return null;
            }
            // A view measured 0 by 0 would make createBitmap throw, so lockCanvas is only usable
            // on a laid-out view.
            if (mSurface == null || mSurface.getWidth() != mView.getWidth() || mSurface.getHeight() != mView.getHeight()) {
                mSurface = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // The dirty rect is ignored; each call draws onto the whole bitmap.
            return new Canvas(mSurface);
        }

        /**
         * Nothing to post, because drawing already went straight into mSurface.
         */
        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
        }

        /**
         * Synchronized like lockCanvas, so a read cannot interleave with the surface being
         * replaced; drawing onto a canvas already handed out is not under this lock.
         */
        @Implementation
        protected synchronized Bitmap getBitmap(Bitmap bitmap) {
            if (bitmap != null && mSurface != null && mView.isAvailable()) {
                // The surface is scaled to fill the caller's bitmap; with no surface yet or no
                // texture, the bitmap comes back untouched.
                new Canvas(bitmap).drawBitmap(mSurface, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            }
            return bitmap;
        }
    }

    /**
     * Robolectric's AudioTrack plays no 16-bit samples and says none were written; a device plays
     * them all. What is played is kept in {@link #sPlayed}, a write a chunk.
     */
    @Implements(AudioTrack.class)
    public static class PlayingAudioTrack extends ShadowAudioTrack {

        /**
         * Shared across all instances and tests and never cleared here; the synchronized list lets
         * the audio thread add while a test reads, though iterating it still needs the list's
         * lock.
         */
        public static final List<short[]> sPlayed = Collections.synchronizedList(new ArrayList<short[]>());

        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
            // Only the written range is copied, so the caller can reuse its array; returning
            // sizeInShorts reports every sample as taken.
            sPlayed.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
            return sizeInShorts;
        }
    }
}
