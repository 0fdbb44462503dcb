// Stand-in for a TextureView variant of PhotoView's PhotoViewAttacher, written from the app's callers only.
// PhotoView 1.2.4's own uk.co.senab.photoview.PhotoViewAttacher needs an ImageView (it drives its
// image matrix and drawable); a TextureView is zoomed through setTransform instead. The drag and pinch
// detection is PhotoView's own (VersionedGestureDetector of this package).
package uk.co.senab.photoview.gestures;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

/** Pinch-zoom, drag and tap on a TextureView's picture. */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener {

    public interface OnMatrixChangedListener {
        /** rect: where the picture now lies, in view coordinates */
        void onMatrixChanged(RectF rect);
    }

    public interface OnPhotoTapListener {
        /** x, y: the tapped point as a fraction of the picture's width and height */
        void onPhotoTap(View view, float x, float y);
    }

    private TextureView mView;
    private final GestureDetector mGestures;
    private final android.view.GestureDetector mTaps;
    private final Matrix mMatrix = new Matrix();
    private float mMaxScale = 3.0f;
    private OnMatrixChangedListener mMatrixListener;
    private OnPhotoTapListener mTapListener;

    public PhotoViewAttacher(TextureView view) {
        mView = view;
        mGestures = VersionedGestureDetector.newInstance(view.getContext(), this);
        mTaps = new android.view.GestureDetector(view.getContext(), new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (mTapListener != null && rect.contains(e.getX(), e.getY())) {
                    mTapListener.onPhotoTap(mView, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                }
                return true;
            }
        });
        view.setOnTouchListener(this);
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mTapListener = listener;
    }

    public void setMaximumScale(float maxScale) {
        mMaxScale = maxScale;
    }

    /** The picture changed (e.g. its size): back to the whole picture in the view. */
    public void update() {
        if (mView != null) {
            mMatrix.reset();
            apply();
        }
    }

    public void cleanup() {
        if (mView != null) {
            mView.setOnTouchListener(null);
            mView = null;
        }
        mMatrixListener = null;
        mTapListener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mTaps.onTouchEvent(event);
        mGestures.onTouchEvent(event);
        return true;
    }

    @Override
    public void onDrag(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        apply();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = currentScale();
        float target = Math.max(1.0f, Math.min(mMaxScale, scale * scaleFactor));
        mMatrix.postScale(target / scale, target / scale, focusX, focusY);
        apply();
    }

    private float currentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF getDisplayRect() {
        RectF rect = new RectF(0, 0, mView.getWidth(), mView.getHeight());
        mMatrix.mapRect(rect);
        return rect;
    }

    /** Keeps the picture covering the view, then shows it. */
    private void apply() {
        RectF rect = getDisplayRect();
        float dx = 0;
        float dy = 0;
        if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < mView.getWidth()) {
            dx = mView.getWidth() - rect.right;
        }
        if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < mView.getHeight()) {
            dy = mView.getHeight() - rect.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        mView.setTransform(mMatrix);
        mView.invalidate();
        if (mMatrixListener != null) {
            mMatrixListener.onMatrixChanged(getDisplayRect());
        }
    }
}
