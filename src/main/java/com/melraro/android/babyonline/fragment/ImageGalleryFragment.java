/*
 * Shows a swipeable, zoomable gallery of image Uris passed in the arguments and can delete images
 * from it. onCreate reads the Uris, names, descriptions, start index and edit flag; onCreateView
 * creates the ViewPager; onActivityCreated attaches an adapter that inflates one page per Uri. The
 * Uri is each page's key, so the page view's tag, the adapter's item object and the delete
 * button's tag are all the same Uri instance. Deleting rebuilds mURLs, hands the remaining Uris
 * back as the activity result and refreshes the pager. A confirmed single tap finishes the
 * activity.
 */
package com.melraro.android.babyonline.fragment;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.melraro.android.HackyViewPager;
import com.melraro.android.babyonline.App;
import com.melraro.android.lnas.babyonline.R;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageGalleryFragment extends Fragment {

    public static final String EXTRA_URLS = "extra_urls";
    public static final String EXTRA_DESCRIPTIONS = "extra-descriptions";
    public static final String EXTRA_NAMES = "extra-names";
    public static final String EXTRA_CURRENT_SHOW_IDX = "EXTRA_CURRENT_SHOW_IDX";
    public static final String EXTRA_ALLOW_MODIFY = "EXTRA_ALLOW_MODIFY";

    private Uri[] mURLs;
    private String[] mDescriptions;
    private String[] mNames;
    private int mCurrentShowIdx;
    private boolean mAllowMdy;
    private ViewPager mVP;
    private View[] mViews;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Built from the container's context, so a null container would fail here; the
        // LayoutTransition animates pages being added and removed.
        mVP = new HackyViewPager(container.getContext());
        mVP.setLayoutTransition(new LayoutTransition());
        return mVP;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParcelableArray returns a Parcelable[] that cannot be cast to Uri[], so the elements
        // are copied into a new Uri[]; a missing or empty array leaves mURLs empty.
        Parcelable[] array = getArguments().getParcelableArray(EXTRA_URLS);
        if (array == null || array.length == 0) {
            mURLs = new Uri[0];
        } else {
            mURLs = new Uri[array.length];
            System.arraycopy(array, 0, mURLs, 0, array.length);
        }
        // mNames and mDescriptions may be null; when names are present, descriptions are read at
        // the same positions.
        mNames = getArguments().getStringArray(EXTRA_NAMES);
        mDescriptions = getArguments().getStringArray(EXTRA_DESCRIPTIONS);
        // With no start index given, the pager opens on the first page (0).
        mCurrentShowIdx = getArguments().getInt(EXTRA_CURRENT_SHOW_IDX);
        mAllowMdy = getArguments().getBoolean(EXTRA_ALLOW_MODIFY, false);
    }

    @Override
    public void onDestroy() {
        if (mViews != null) {
            Picasso p;
            // Only pages still in mViews are released, since destroyItem has already released the
            // rest and cleared their slots.
            for (View v : mViews) {
                if (v == null) continue;
                ImageView img = (ImageView) v.findViewById(R.id.gallery_item_img);
                p = Picasso.with(getActivity());
                p.cancelRequest(img);
                // The PhotoViewAttacher was stored as the ImageView's tag in instantiateItem.
                PhotoViewAttacher pva = (PhotoViewAttacher) img.getTag();
                pva.cleanup();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no images, no adapter or tap handler is installed and mViews stays null.
        if (mURLs.length == 0) {
            return;
        }
        // One slot per live page, taken in instantiateItem and set back to null in destroyItem, so
        // onDestroy only cleans up pages that are still live. Positions shift after a delete, so a
        // page's slot is found by its Uri, not by its position.
        mViews = new View[mURLs.length];
        PagerAdapter adapter = new PagerAdapter() {

            // Matches by identity against the current mURLs. After deleting b from [a, b, c], c
            // reports 1 and b reports POSITION_NONE, so the pager destroys b's page.
            @Override
            public int getItemPosition(Object object) {

                for (int i = 0; i < mURLs.length; ++i) {
                    if (mURLs[i] == object) {
                        return i ;
                    }
                }

                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                return mURLs.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // The object is the Uri returned by instantiateItem, which is also set as the page
                // view's tag.
                return view.getTag() == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Activity activity = getActivity();
                View v = LayoutInflater.from(activity).inflate(R.layout.topic_image_thumb_ref, container, false);
                // Takes the first free slot in mViews.
                int slot = 0;
                while (mViews[slot] != null) slot++;
                mViews[slot] = v;
                final Uri uri = mURLs[position];

                if (mNames == null || mNames.length == 0) {
                    View descCon = v.findViewById(R.id.image_gallery_description_container);
                    descCon.setVisibility(View.GONE);
                } else {
                    ViewGroup descCon = (ViewGroup) v.findViewById(R.id.image_gallery_description_container);
                    descCon.setVisibility(View.VISIBLE);
                    TextView nameTxt = (TextView) descCon.findViewById(R.id.image_gallery_description_name);
                    TextView descTxt = (TextView) descCon.findViewById(R.id.image_gallery_description_desc);

                    // Indexes names and descriptions by the page's position in the current mURLs.
                    nameTxt.setText(mNames[position]);
                    descTxt.setText(mDescriptions[position]);
                }

                if (mAllowMdy) {
                    View deleteBtn = v.findViewById(R.id.gallery_item_delete);
                    // The button carries this page's Uri so the click handler can find its current
                    // position through getItemPosition.
                    deleteBtn.setTag(uri);
                    deleteBtn.setVisibility(View.VISIBLE);
                    deleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getCount();
                            // Builds a copy of mURLs without the tapped Uri. For example, tapping
                            // b in [a, b, c] gives pos 1 and a new array [a, c].
                            Uri[] newUrls = new Uri[mURLs.length - 1];
                            ArrayList<Uri> newUrlList = new ArrayList<>();
                            Object o = v.getTag();
                            int pos = getItemPosition(o);
                            for (int i = 0; i < mURLs.length; i++) {
                                if(i != pos) {
                                    newUrlList.add(mURLs[i]);
                                }
                            }
                            newUrlList.toArray(newUrls);
                            mURLs = newUrls;

                            Intent data = new Intent();
                            // The result carries the remaining Uris, so the caller sees every
                            // deletion made so far.
                            data.putExtra(EXTRA_URLS, newUrls);
                            activity.setResult(Activity.RESULT_OK, data);

                            // Deleting the last image closes the screen; otherwise
                            // notifyDataSetChanged makes the pager ask getItemPosition about each
                            // live page.
                            if (newUrls.length == 0) {
                                activity.finish();
                            } else {
                                notifyDataSetChanged();
                            }
                        }
                    });
                }

                final ImageView img = (ImageView) v.findViewById(R.id.gallery_item_img);
                // The attacher adds pinch zoom to the image and is kept as its tag so it can be
                // updated and cleaned up later.
                img.setTag(new PhotoViewAttacher(img));
                container.addView(v);
                // The tag is set after the view is added and must equal the returned Uri for
                // isViewFromObject to match.
                v.setTag(uri);
                // Posting delays reading the size until the view is attached and laid out, so the
                // resize target matches the page area.
                img.post(new Runnable() {
                    @Override
                    public void run() {
                        Picasso p = Picasso.with(activity);
                        p.setIndicatorsEnabled(App.DEBUG);
                        int width = img.getWidth();
                        int height = img.getHeight();
                        // onlyScaleDown keeps small images at their natural size, and centerInside
                        // fits larger ones within the view without cropping.
                        p.load(uri).resize(width, height).onlyScaleDown().centerInside().into(img, new Callback() {
                            @Override
                            public void onSuccess() {
                                PhotoViewAttacher pva = (PhotoViewAttacher) img.getTag();
                                // The attacher is refreshed once the bitmap is set so zoom works
                                // on the loaded image; a failed load is ignored.
                                pva.update();
                            }

                            @Override
                            public void onError() {

                            }
                        });
                    }
                });
                return uri;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                int slot = 0;
                while (mViews[slot] == null || mViews[slot].getTag() != object) slot++;
                View v = mViews[slot];
                container.removeView(v);
                ImageView img = (ImageView) v.findViewById(R.id.gallery_item_img);
                Picasso p = Picasso.with(container.getContext());
                p.cancelRequest(img);
                PhotoViewAttacher pva = (PhotoViewAttacher) img.getTag();
                pva.cleanup();
                mViews[slot] = null;
            }


        };
        mVP.setAdapter(adapter);
        // Set after the adapter so the start index refers to loaded pages.
        mVP.setCurrentItem(mCurrentShowIdx);

        mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap (not part of a double tap) closes the gallery.
                getActivity().finish();
                return true;
            }
        };
        mGestureDetector = new GestureDetector(getActivity(), mSimpleOnGestureListener);
        mVP.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

    }

    /**
     * Fields used only by the tap handling set up in onActivityCreated.
     */
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener;
    private GestureDetector mGestureDetector;

}
