/*
 * Shows a news text passed in the arguments in a single TextView; tapping the text pops the
 * fragment back stack.
 */
package com.melraro.android.babyonline.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.lnas.babyonline.R;

public class NewsDetailFragment extends Fragment {

    public static final String EXTRA_NEWS_CONTENT = "extra-news-content";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout's root is itself a TextView.
        TextView view = (TextView) inflater.inflate(R.layout.fragment_news_detail, container, false);

        // Without arguments the text stays as the layout defines it.
        if (getArguments() != null) {
            view.setText(getArguments().getString(EXTRA_NEWS_CONTENT));
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops synchronously, so the fragment is removed before the click handler returns.
                getFragmentManager().popBackStackImmediate();
            }
        });
        return view;
    }
}
