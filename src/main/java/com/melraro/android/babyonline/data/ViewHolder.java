package com.melraro.android.babyonline.data;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of one chat row, kept as the row's tag (see App.bindChat). */
public class ViewHolder {
	public int mPosition;
	public TextView mContentText;
	public TextView mUserName;
	public ImageView mHeadIcon;
	public View mNewMessage;
}
