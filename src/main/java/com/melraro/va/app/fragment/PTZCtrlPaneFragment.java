/*
 * Sends pan and tilt commands for one camera resource. The host first calls setChannel with the
 * channel and resource, and setDescription with the text view that shows progress. A key press
 * sends a start-turn command for its direction and a release or cancel sends a stop. All sends run
 * on one shared background thread in the order they were made. A nonzero result is translated by
 * DisplayFilter and shown on the UI thread; success leaves the "turning" text in place.
 */
package com.melraro.va.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.common.DisplayFilter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Four direction keys that turn the camera: pressing one sends C_PTZ_StartTurn<direction>,
 * releasing it sends C_PTZ_Stop. The description tells what happens.
 */
public class PTZCtrlPaneFragment extends Fragment implements View.OnTouchListener {

	/** one thread for all keys, so a release never overtakes its press */
	private static final ExecutorService sCommands = Executors.newSingleThreadExecutor();

	private volatile TSChannel mChannel;
	private volatile MCHelper.ResInfo mResInfo;
	private TextView mDescription;

	public void setChannel(TSChannel channel, MCHelper.ResInfo resInfo) {
		mChannel = channel;
		mResInfo = resInfo;
	}

	/**
	 * Dereferences description at once, so it must not be null; showDescription only guards the
	 * case where this was never called.
	 */
	public void setDescription(TextView description) {
		mDescription = description;
		mDescription.setText(R.string.ptz_description);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ptz_ctrl_pane, container, false);
		view.findViewById(R.id.ptz_up).setOnTouchListener(this);
		view.findViewById(R.id.ptz_down).setOnTouchListener(this);
		view.findViewById(R.id.ptz_left).setOnTouchListener(this);
		view.findViewById(R.id.ptz_right).setOnTouchListener(this);
		return view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only down, up and cancel send anything, so moves within the key send no further
		// commands.
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			int id = v.getId();
			// Any key that is not up, down or left counts as right.
			String direction = id == R.id.ptz_up ? "Up" : id == R.id.ptz_down ? "Down" : id == R.id.ptz_left ? "Left" : "Right";
			// Assumes the touched key is a TextView, because its label goes into the status text.
			sendCommand("C_PTZ_StartTurn" + direction, getString(R.string.ptz_turning, ((TextView) v).getText()));
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			sendCommand("C_PTZ_Stop", getString(R.string.ptz_description));
		}
		// the key keeps its own pressed look
		return false;
	}

	private void sendCommand(final String cmd, final String doing) {
		// Copied once, so the null check and the queued command use the same pair even if
		// setChannel replaces them before the command runs.
		final TSChannel channel = mChannel;
		final MCHelper.ResInfo resInfo = mResInfo;
		if (channel == null || resInfo == null) {
			showDescription(getString(R.string.ptz_not_ready));
			return;
		}
		showDescription(doing);
		// This call returns at once, and the blocking turnPTZ call runs on the shared single
		// thread.
		sCommands.execute(new Runnable() {
			@Override
			public void run() {
				final int result = MCHelper.turnPTZ(channel, resInfo.getPuid(), resInfo.getIdx(), cmd);
				// Checks that the fragment still has an activity before posting the error to the
				// UI thread.
				if (result != 0 && getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDescription(DisplayFilter.translate(result));
						}
					});
				}
			}
		});
	}

	private void showDescription(CharSequence text) {
		if (mDescription != null) {
			mDescription.setText(text);
		}
	}
}
