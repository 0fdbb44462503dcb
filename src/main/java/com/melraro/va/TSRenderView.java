/*
 * The contract between the player and the view it draws into. The player passes the video size and
 * scale mode and takes the Surface, and the view reshapes itself from them. requestLayout,
 * getWidth and getLayoutParams have View's own signatures, so a View subclass already satisfies
 * them.
 */
package com.melraro.va;

import android.view.Surface;
import android.view.ViewGroup;

/**
 * A view that shows one video stream: MediaCodec renders to its Surface, the software decoder
 * draws on it, and it measures itself by the video size and the scale mode.
 */
public interface TSRenderView {

    /** Sets the size of the video shown, which the view keeps its aspect by. */
    void setVideoSize(int width, int height);

    /** {@link VAHelper#SCALE_MODE_FIX_WIDTH}, {@link VAHelper#SCALE_MODE_FIX_HEIGHT} or {@link VAHelper#SCALE_MODE_FILL_WINDOW}. */
    void setScaleMode(byte scaleMode);

    byte getScaleMode();

    /** The surface MediaCodec renders to, or null while there is none. */
    Surface getSurface();

    // implemented by the View
    void requestLayout();

    int getWidth();

    ViewGroup.LayoutParams getLayoutParams();
}
