/*
 * Stand-in for the CropImage activity of the simple-crop-image library
 * (eu.janmuller.android.simplecropimage), which no package registry serves. Written from this
 * app's callers only: it takes the picture at "image-path", crops its centre to the
 * "aspectX":"aspectY" ratio (scaled down to at most 1024 pixels a side when "scale" is set), shows
 * the result with 取消 / 确定, and on 确定 writes it as JPEG to the file of the "output_path" Uri and
 * returns RESULT_OK with that Uri under "output_path". A picture that cannot be read ends with
 * RESULT_CANCELED.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {
	private static final String IMAGE_PATH = "image-path";
	private static final String OUTPUT_PATH = "output_path";
	private static final String SCALE = "scale";
	private static final String ASPECT_X = "aspectX";
	private static final String ASPECT_Y = "aspectY";
	private static final int MAX_SIDE = 1024;

	private Bitmap mCropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra(IMAGE_PATH);
		if (path != null) {
			mCropped = crop(path, intent.getIntExtra(ASPECT_X, 0), intent.getIntExtra(ASPECT_Y, 0),
					intent.getBooleanExtra(SCALE, false));
		}
		if (mCropped == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageBitmap(mCropped);
		root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	/**
	 * Reads the picture upright (EXIF orientation applied) and cuts the largest centred region of
	 * the asked ratio out of it.
	 */
	private static Bitmap crop(String path, int aspectX, int aspectY, boolean scale) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIDE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap src = BitmapFactory.decodeFile(path, opts);
		if (src == null) {
			return null;
		}

		Matrix matrix = new Matrix();
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!matrix.isIdentity()) {
			src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		}

		int w = src.getWidth();
		int h = src.getHeight();
		int cw = w;
		int ch = h;
		if (aspectX > 0 && aspectY > 0) {
			if ((long) w * aspectY > (long) h * aspectX) {
				cw = (int) ((long) h * aspectX / aspectY);
			} else {
				ch = (int) ((long) w * aspectY / aspectX);
			}
		}
		// The crop rectangle here is always the largest centred region of the asked ratio, with
		// nothing for the user to adjust; the library's CropImage shows a highlighted crop
		// rectangle that the user can move and resize before saving.
		Bitmap out = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, Math.max(cw, 1), Math.max(ch, 1));
		if (scale && Math.max(cw, ch) > MAX_SIDE) {
			float f = (float) MAX_SIDE / Math.max(cw, ch);
			out = Bitmap.createScaledBitmap(out, Math.max(1, Math.round(cw * f)), Math.max(1, Math.round(ch * f)), true);
		}
		return out;
	}

	private void save() {
		Uri output = getIntent().getParcelableExtra(OUTPUT_PATH);
		File target = output != null ? new File(output.getPath()) : new File(getIntent().getStringExtra(IMAGE_PATH));
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(target);
			mCropped.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			Intent data = new Intent();
			data.putExtra(OUTPUT_PATH, Uri.fromFile(target));
			setResult(RESULT_OK, data);
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		finish();
	}
}
