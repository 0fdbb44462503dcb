// Stand-in for the image fetcher of the giljulio image-picker library (com.giljulio.imagepicker),
// which no registry serves. Written from the project's callers only: it decodes a local image,
// sampled down to the requested size, off the main thread and shows it in an ImageView, with an
// optional placeholder, an optional fade-in and a small in-memory cache.
package com.giljulio.imagepicker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ImageInternalFetcher {
    private static final int FADE_IN_TIME = 200;

    private final Context mContext;
    private final int mWidth;
    private final int mHeight;
    private Bitmap mLoadingBitmap;
    private boolean mFadeIn = true;
    private LruCache<String, Bitmap> mCache;

    /** Thumbnails of at most size x size pixels. */
    public ImageInternalFetcher(Context context, int size) {
        this(context, size, size);
    }

    /** Images of at most width x height pixels; a size of 0 or less means the screen's. */
    public ImageInternalFetcher(Context context, int width, int height) {
        mContext = context.getApplicationContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mWidth = width > 0 ? width : dm.widthPixels;
        mHeight = height > 0 ? height : dm.heightPixels;
        mCache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /** Shown in the view while its image loads. */
    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeIn = fadeIn;
    }

    /**
     * Loads uri (a plain file path, a file: or a content: Uri) into view. A later call for the same
     * view wins: an earlier load still running does not overwrite it.
     */
    public void loadImage(final Uri uri, final ImageView view) {
        if (uri == null || view == null) {
            return;
        }
        final String key = uri.toString();
        Bitmap cached = mCache == null ? null : mCache.get(key);
        if (cached != null) {
            view.setTag(key);
            view.setImageBitmap(cached);
            return;
        }
        Object old = view.getTag();
        if (old instanceof LoadTask) {
            ((LoadTask) old).cancel(true);
        }
        if (mLoadingBitmap != null) {
            view.setImageBitmap(mLoadingBitmap);
        } else {
            view.setImageDrawable(null);
        }
        LoadTask task = new LoadTask(uri, view);
        view.setTag(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Drops the cached images; later loads decode again. */
    public void closeCache() {
        if (mCache != null) {
            mCache.evictAll();
        }
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            decodeStream(uri, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            while (opts.outWidth / (sample * 2) >= mWidth && opts.outHeight / (sample * 2) >= mHeight) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return decodeStream(uri, opts);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    private Bitmap decodeStream(Uri uri, BitmapFactory.Options opts) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return BitmapFactory.decodeFile(uri.getPath(), opts);
        }
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final Uri mUri;
        private final ImageView mView;

        LoadTask(Uri uri, ImageView view) {
            mUri = uri;
            mView = view;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return isCancelled() ? null : decode(mUri);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mView.getTag() != this) {
                return;
            }
            mView.setTag(mUri.toString());
            if (bitmap == null) {
                return;
            }
            if (mCache != null) {
                mCache.put(mUri.toString(), bitmap);
            }
            if (mFadeIn) {
                Drawable start = mLoadingBitmap != null
                        ? new BitmapDrawable(mView.getResources(), mLoadingBitmap)
                        : new ColorDrawable(0);
                TransitionDrawable td = new TransitionDrawable(new Drawable[]{start,
                        new BitmapDrawable(mView.getResources(), bitmap)});
                mView.setImageDrawable(td);
                td.startTransition(FADE_IN_TIME);
            } else {
                mView.setImageBitmap(bitmap);
            }
        }
    }
}
