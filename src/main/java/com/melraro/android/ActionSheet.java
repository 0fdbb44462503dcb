/*
 * Builds a bottom-anchored dialog fragment from arguments that the Builder packs into a Bundle.
 * onCreateDialog reads the titles and the outside-touch flag back and lays out a vertical panel of
 * buttons, coloured from the theme's ActionSheet attributes. Every button reports to onClick
 * through its tag, which holds the action's index or CANCEL_BUTTON_ID. onClick records in
 * mIsCancel whether an action was chosen before dismissing, and onDismiss passes that flag to the
 * listener. Builder.show hands the listener straight to the fragment instance rather than through
 * the arguments.
 */
package com.melraro.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melraro.android.lnas.babyonline.R;

/**
 * A menu of actions at the bottom of the screen: one button per action and a cancel button
 * below them. Colours come from the activity's theme (ActionSheetStyleIOS7 sets them).
 * Built with createBuilder(...)...show().
 */
public class ActionSheet extends DialogFragment implements View.OnClickListener {

	public interface ActionSheetListener {
		/** index is the position of the tapped action in setOtherButtonTitles. */
		void onOtherButtonClick(ActionSheet actionSheet, int index);

		/** isCancle is false only when the sheet closed because an action was tapped. */
		void onDismiss(ActionSheet actionSheet, boolean isCancle);
	}

	private static final String TAG = "ActionSheet";
	private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";
	private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
	/**
	 * Tag of the cancel button. Action indexes start at 0, so -1 can never collide with them.
	 */
	private static final int CANCEL_BUTTON_ID = -1;

	private ActionSheetListener mListener;
	/**
	 * Starts true, so any dismissal not caused by an action button is reported as a cancel: the
	 * cancel button, the back key or an outside touch. onClick clears it before calling dismiss.
	 */
	private boolean mIsCancel = true;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The whole panel is rebuilt from the arguments each time the dialog is created, so
		// nothing but the listener and mIsCancel is kept on the instance.
		final Context context = getActivity();
		final Bundle args = getArguments();

		// Each colour falls back to a fixed one when the theme leaves the attribute unset. The
		// TypedArray is recycled as soon as the three values are read.
		TypedArray a = context.obtainStyledAttributes(R.styleable.ActionSheet);
		final int background = a.getColor(R.styleable.ActionSheet_actionSheetBackground, Color.LTGRAY);
		final int buttonBackground = a.getColor(R.styleable.ActionSheet_actionSheetButtonBackground, Color.WHITE);
		final int textColor = a.getColor(R.styleable.ActionSheet_actionSheetTextColor, Color.BLACK);
		a.recycle();

		// 8dp converted to pixels for the screen density, e.g. 16px at density 2.0. It is used as
		// the panel padding and as the gap above the cancel button.
		final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				context.getResources().getDisplayMetrics());

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(background);
		panel.setPadding(margin, margin, margin, margin);

		String[] titles = args.getStringArray(ARG_OTHER_BUTTON_TITLES);
		if (titles != null) {
			for (int i = 0; i < titles.length; i++) {
				Button b = createButton(context, titles[i], i, buttonBackground, textColor);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// A 1px gap between action buttons lets the panel background show through as a
				// separator line. The first button has no gap, so it sits directly under the
				// padding.
				lp.topMargin = i == 0 ? 0 : 1;
				panel.addView(b, lp);
			}
		}
		String cancelTitle = args.getString(ARG_CANCEL_BUTTON_TITLE);
		// Without a cancel title no cancel button is added, and the sheet closes only through an
		// action, the back key, or an outside touch when that is enabled.
		if (cancelTitle != null) {
			Button b = createButton(context, cancelTitle, CANCEL_BUTTON_ID, buttonBackground, textColor);
			b.getPaint().setFakeBoldText(true);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.topMargin = margin;
			panel.addView(b, lp);
		}

		Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		dialog.setContentView(panel);
		dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE));
		// The window gets the panel colour as its background, bottom gravity and full width, so
		// the sheet spans the bottom edge of the screen instead of floating in the centre.
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(background));
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	private Button createButton(Context context, String title, int id, int backgroundColor, int textColor) {
		Button b = new Button(context);
		b.setText(title);
		b.setTextColor(textColor);
		b.setBackgroundColor(backgroundColor);
		b.setTag(id);
		b.setOnClickListener(this);
		return b;
	}

	@Override
	public void onClick(View v) {
		// createButton always sets an Integer tag, so this unboxing cast holds for every button of
		// the sheet.
		final int index = (Integer) v.getTag();
		if (index != CANCEL_BUTTON_ID) {
			mIsCancel = false;
			if (mListener != null) {
				mListener.onOtherButtonClick(this, index);
			}
		}
		// Both kinds of button dismiss the sheet; the listener then hears about it through
		// onDismiss below.
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mListener != null) {
			mListener.onDismiss(this, mIsCancel);
		}
	}

	public static class Builder {
		private final Context mContext;
		private final FragmentManager mFragmentManager;
		private String mCancelButtonTitle;
		private String[] mOtherButtonTitles;
		private boolean mCancelableOnTouchOutside;
		private ActionSheetListener mListener;

		public Builder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		/**
		 * The settings travel as fragment arguments, so onCreateDialog can rebuild the panel from
		 * them. Titles that were never set are stored as null, which onCreateDialog treats as
		 * absent.
		 */
		public ActionSheet show() {
			Bundle args = new Bundle();
			args.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
			args.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
			args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
			ActionSheet actionSheet = (ActionSheet) Fragment.instantiate(mContext, ActionSheet.class.getName(), args);
			// The listener is set only on this instance and is not stored in the arguments.
			actionSheet.mListener = mListener;
			actionSheet.show(mFragmentManager, TAG);
			return actionSheet;
		}
	}
}
