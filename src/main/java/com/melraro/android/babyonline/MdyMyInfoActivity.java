/*
 * Adapts the parent profile form for the user's own info. The summary shows the school and class
 * names from the intent extras. On first creation the second profile row is relabelled, filled
 * from the sex column of mCursor, and its button is shown. Clicks on the two row buttons go to
 * onMdySex and onMdyName, and all other clicks go to the parent.
 */
package com.melraro.android.babyonline;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.lnas.babyonline.R;

public class MdyMyInfoActivity extends AddOrMdyFamilyInfoActivity {



	@Override
	protected void initSummary() {
		TextView summary = (TextView) findViewById(android.R.id.summary);
		if("user".equals("master")){
			summary.setVisibility(View.GONE);
		}else{
			summary.setVisibility(View.VISIBLE);
			// Written as "school class"; a missing extra appears as the text "null".
			summary.setText(String.format("%s %s",getIntent().getStringExtra("extra-school-name"),getIntent().getStringExtra("extra-class-name")));
			summary.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	@Override
	protected void doInit(Bundle savedInstanceState) {
		super.doInit(savedInstanceState);
		
		// The row is set up only on first creation, not when the activity is restored from a saved
		// state.
		if (savedInstanceState == null) {
			ViewGroup group = (ViewGroup) findViewById(R.id.mdy_baby_info_profile_container);
			// This depends on the layout order: child 1 of the container is a group with the label
			// at 0, the value at 1 and the button at 2.
			ViewGroup profile_second = (ViewGroup) group.getChildAt(1);
			TextView textView = (TextView) profile_second.getChildAt(1);
			
			TextView labelView = (TextView) profile_second.getChildAt(0);
			labelView.setText("性别");
			if(mCursor != null){
				textView.setText(mCursor.getString(mCursor.getColumnIndex("sex")));
			}else{
				textView.setText(null);
			}
			profile_second.getChildAt(2).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.mdy_baby_info_profile_second_btn){
			onMdySex(view);
		}else if(view.getId() == R.id.mdy_baby_info_profile_first_btn){
			onMdyName(view);
		}else{
			super.onClick(view);
		}
    }
	
	
}
