package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.melraro.android.babyonline.fragment.ImageGalleryFragment;

/**
 * Full-screen gallery. The caller's extras ("extra_urls", "extra-names", "extra-descriptions",
 * "EXTRA_CURRENT_SHOW_IDX", "EXTRA_ALLOW_MODIFY") are handed to ImageGalleryFragment as its
 * arguments; the fragment sets this activity's result when pictures are removed.
 */
public class ImageGalleryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored activity gets its fragment back from the fragment manager.
		if(savedInstanceState == null){
			Bundle args = getIntent().getExtras();
			if(args == null)
				args = new Bundle();
			getFragmentManager().beginTransaction()
				.add(android.R.id.content, Fragment.instantiate(this, ImageGalleryFragment.class.getName(), args))
				.commit();
		}
	}
}
