/*
 * Shows one picked image full screen on a black background, taking its Uri and an optional
 * placeholder bitmap from the arguments the picker supplies. The ImageView is built in code, and
 * loading is posted until after layout so the fetcher can be sized to the view. If the host
 * activity implements OnImageViewFragmentTapped, a tap anywhere on the frame is reported back, and
 * the picker responds by popping this fragment.
 */
package com.melraro.android.imagepicker;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.giljulio.imagepicker.utils.ImageInternalFetcher;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImageViewFragment extends Fragment {
    public static final String KEY_IMAGE_URI = "key-image-uri";
    public static final String KEY_IMAGE_THUMBNAIL = "key-image-thumbnail";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ImageView image = new ImageView(container.getContext());
        // Arguments must be set, as Fragment.instantiate does in the picker; otherwise
        // getArguments returns null here.
        final Uri imageUri = getArguments().getParcelable(KEY_IMAGE_URI);

        if (imageUri != null) {
            // Load once the view has been laid out so its size is known
            image.post(new Runnable() {
                @Override
                public void run() {
                    // The placeholder is absent when the picker could not copy a thumbnail.
                    Bitmap bmp = getArguments().getParcelable(KEY_IMAGE_THUMBNAIL);

                    // Each preview builds its own fetcher, sized to the view's laid-out width and
                    // height.
                    ImageInternalFetcher imageFetcher = new ImageInternalFetcher(getActivity(), image.getWidth(), image.getHeight());
                    imageFetcher.setLoadingImage(bmp);
                    imageFetcher.setImageFadeIn(false);
                    imageFetcher.loadImage(imageUri, image);
                }
            });
        }

        FrameLayout frameLayout = new FrameLayout(container.getContext());
        frameLayout.setBackgroundColor(Color.BLACK);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        frameLayout.addView(image, layoutParams);

        // The check happens once, at view creation; the click handler reads getActivity again
        // because the fragment may be detached by tap time, and then it gets null.
        if (getActivity() instanceof OnImageViewFragmentTapped) {
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnImageViewFragmentTapped activity = (OnImageViewFragmentTapped) getActivity();
                    if (activity != null) {
                        activity.onFragmentTapped(ImageViewFragment.this);
                    }
                }
            });
        }

        return frameLayout;
    }
}
