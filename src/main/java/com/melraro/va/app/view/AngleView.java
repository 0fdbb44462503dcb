/*
 * A horizontal indicator: setCurrentProgress clamps its input and redraws only when the value
 * changes. onDraw paints a translucent bar a quarter of the view's height thick, inset by half the
 * height at each end, and a white circle whose diameter is the full height.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows which part of a zoomed video is in view: a track with a mark from -50 (left edge) over
 * 0 (centre) to 50 (right edge).
 */
public class AngleView extends View {

	public static final int MAX_PROGRESS = 50;

	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mProgress;

	public AngleView(Context context) {
		this(context, null);
	}

	public AngleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTrackPaint.setColor(Color.argb(0x80, 0xff, 0xff, 0xff));
		mMarkPaint.setColor(Color.WHITE);
	}

	/** progress: -50..50; values beyond are held at the ends. */
	public void setCurrentProgress(int progress) {
		// Clamping means 80 becomes 50 and -70 becomes -50.
		progress = Math.max(-MAX_PROGRESS, Math.min(MAX_PROGRESS, progress));
		if (progress != mProgress) {
			mProgress = progress;
			invalidate();
		}
	}

	public int getCurrentProgress() {
		return mProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float h = getHeight();
		float w = getWidth();
		float radius = h / 2;
		canvas.drawRect(radius, h / 2 - h / 8, w - radius, h / 2 + h / 8, mTrackPaint);
		// Maps -50..50 linearly onto the bar. With w = 200 and h = 20 the radius is 10, so
		// progress 0 gives x = 10 + 180 × 50 / 100 = 100, -50 gives 10 and 50 gives 190.
		float x = radius + (w - 2 * radius) * (mProgress + MAX_PROGRESS) / (2 * MAX_PROGRESS);
		canvas.drawCircle(x, h / 2, radius, mMarkPaint);
	}
}
