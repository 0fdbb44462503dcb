/*
 * A TextureView that keeps a Surface wrapping its current SurfaceTexture and sizes itself to the
 * video's aspect ratio. The constructor reads the scale mode and an initial video size from XML
 * attributes. setSurfaceTextureListener installs a wrapper that builds the Surface before
 * forwarding each callback, so getSurface stays null unless that method has been called and a
 * texture has become available. setVideoSize and onLayout recompute a drawing size at least as
 * wide as the view and refresh an attached PhotoViewAttacher. onMeasure derives the free side from
 * the fixed one according to the scale mode.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.melraro.android.mymodule.app2.R;

import uk.co.senab.photoview.gestures.PhotoViewAttacher;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TSTextureView extends TextureView implements TSRenderView
{
	private static final String TAG     = "TSSurfaceView";
	private static final boolean DEBUG = true;

	private Surface mSurface;
	private SurfaceTextureListener mListener;
	private PhotoViewAttacher mAttacher;
	private byte mScaleMode;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mDrawingWidth;
    private int mDrawingHeight;
    
	public TSTextureView(Context context) {
		this(context, null);
	}

	public TSTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TSTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray ar = null;
        try {
            // If the attributes cannot be read, the scale mode falls back to fix-height and the
            // video size stays 0, so onMeasure uses default measuring until setVideoSize is
            // called.
            ar = context.obtainStyledAttributes(attrs, R.styleable.TSRenderView);
            mScaleMode = (byte) ar.getInteger(R.styleable.TSRenderView_scaleMode, VAHelper.SCALE_MODE_FIX_HEIGHT);

            mVideoWidth = ar.getInteger(R.styleable.TSRenderView_video_width, 0);
            mVideoHeight = ar.getInteger(R.styleable.TSRenderView_video_height, 0);
        } catch(NoClassDefFoundError e) {
            mScaleMode = VAHelper.SCALE_MODE_FIX_HEIGHT;
            e.printStackTrace();
        } catch (Exception e) { // NotFoundException
			e.printStackTrace();
			mScaleMode = VAHelper.SCALE_MODE_FIX_HEIGHT;
		} finally {
			// Recycled in finally so the TypedArray is returned on both the success and the
			// failure paths.
			if(ar != null) ar.recycle();
		}
		
	}



	@Override
	public void setSurfaceTextureListener(SurfaceTextureListener listener) {
		mListener = listener;
		// The wrapper keeps mSurface up to date even when the given listener is null; in that case
		// onSurfaceTextureDestroyed returns false, which under the TextureView contract leaves
		// releasing the texture to someone else.
		super.setSurfaceTextureListener(new SurfaceTextureListener() {
			
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				if (mListener != null){
					mListener.onSurfaceTextureUpdated(surface);
				}
			}
			
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				if (mListener != null){
					return mListener.onSurfaceTextureDestroyed(surface);
				}
				return false;
			}
			
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				if (mListener != null){
					mListener.onSurfaceTextureSizeChanged(surface, width, height);
				}
			}
			
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				// The Surface is created before the listener is notified, so the listener's
				// onSurfaceTextureAvailable already gets the new one from getSurface(); the one of
				// the previous texture is released.
				if (mSurface != null) mSurface.release();
				mSurface = new Surface(surface);
				if (mListener != null){
					mListener.onSurfaceTextureAvailable(surface,width,height);
				}
			}
		});
	}

	@Override
	public SurfaceTextureListener getSurfaceTextureListener() {
		// Returns the caller's listener, not the wrapper registered with the superclass.
		return mListener;
	}

	@Override
	public void setVideoSize(int width, int height) {
		// Only a real change does any work, so repeated calls with the same size post no further
		// attacher updates.
		if(mVideoWidth != width || mVideoHeight != height) {
			mVideoWidth = width;
			mVideoHeight = height;
			// A 704x288 or 720x288 size is stored as 704x576 or 720x576, and every later aspect
			// calculation uses the doubled height.
			if ((mVideoWidth == 704 || mVideoWidth == 720) && mVideoHeight == 288) {
				mVideoHeight = 576;
			}
			initDrawingSize();
			if (mAttacher != null) {
			    // Deferred with post to run after the current call; mAttacher is checked again
			    // because setAttacher(null) may run before the Runnable does.
			    post(new Runnable() {
			        @Override
			        public void run() {
			            if (mAttacher != null)
			                mAttacher.update();
                    }
            });
			}
		}
	}

    protected void initDrawingSize() {
        // Skipping a zero height avoids dividing by zero; the previous drawing size is kept.
        if(mVideoHeight == 0) return;
        mDrawingHeight = getHeight();
        // Before the first layout getHeight is 0, and onLayout computes it again later. Example: a
        // view of 800x480 and a 704x576 video give 480*704/576+0.5 = 587.2, so width 587, which is
        // raised to the view width of 800.
        mDrawingWidth = (int) (1.0f * mDrawingHeight * getVideoWidth() / getVideoHeight() +0.5);
        if(mDrawingWidth < getWidth())
            mDrawingWidth = getWidth();
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        initDrawingSize();
    }

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public int getDrawingWidth() {
		return mDrawingWidth;
	}

	public int getDrawingHeight() {
		return mDrawingHeight;
	}
	@Override
	public void setScaleMode(byte scaleMode) {
		mScaleMode = scaleMode;
	}

	@Override
	public byte getScaleMode() {
		return mScaleMode;
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centres the pivot so that scaling or rotation through the view properties happens around
        // the middle of the view.
        ViewCompat.setPivotX(this, w/2);
        ViewCompat.setPivotY(this, h/2);
    }

    @Override
    public Surface getSurface() {
        return mSurface;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);        
        
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        
        // Without a known video size, or in fill-window mode, the view takes whatever size the
        // parent offers.
        if(mVideoHeight == 0 || mVideoWidth == 0 || mScaleMode == VAHelper.SCALE_MODE_FILL_WINDOW) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if(mScaleMode == VAHelper.SCALE_MODE_FIX_HEIGHT && heightSpecMode == MeasureSpec.EXACTLY && h!=0){
            // 保持高
            float v = (float)mVideoWidth / mVideoHeight;
            // Example: an exact height of 360 and a 640x480 video give 360*1.3333+0.5 = 480.5, so
            // the width is 480.
            w = (int) (h * v + 0.5f);
        }
        else if(mScaleMode == VAHelper.SCALE_MODE_FIX_WIDTH && widthSpecMode == MeasureSpec.EXACTLY && w != 0) {
            // 保持宽
            float v = (float)mVideoHeight / mVideoWidth;
            // Example: an exact width of 720 and a 704x576 video give 720*0.8182+0.5 = 589.6, so
            // the height is 589.
            h = (int) (w * v + 0.5f);           
        } else {
            // A fixed side whose spec is not EXACTLY, or that measured 0, cannot anchor the ratio,
            // so default measuring is used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        setMeasuredDimension(w, h);
    }

    public void setAttacher(PhotoViewAttacher attacher) {
        // Stored so that setVideoSize can refresh the attacher on a video size change; pass null
        // to stop those refreshes.
        mAttacher = attacher;
    }

}
