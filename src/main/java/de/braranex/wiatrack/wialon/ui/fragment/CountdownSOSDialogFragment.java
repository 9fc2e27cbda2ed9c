/*
 * Shows a red dialog that counts down DELAY_SECONDS before an SOS is sent, and lets the user
 * cancel the countdown or stop the sending afterwards. onCreate starts a CountdownTask, which
 * sleeps one second per step off the UI thread and publishes progress. On the UI thread each step
 * decrements the remaining seconds and updates the text. When the loop ends, markAsDone stops a
 * running service, rewires the cancel button to the sender and starts sending. mSending records
 * which phase is active, so the cancel button, the back key and a rebuilt dialog act on the right
 * one.
 */
package de.braranex.wiatrack.wialon.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.braranex.wiatrack.wialon.R;
import de.braranex.wiatrack.wialon.WiatrackApplication;
import de.braranex.wiatrack.wialon.util.SOSSender;

public class CountdownSOSDialogFragment extends DialogFragment {
	private static final int DELAY_SECONDS = 15;
	private static final int PADDING = 10;
	private static final int TEXTSIZE = 20;
	private static final int REDCOLOR = Color.parseColor("#cb0505");

	/**
	 * This field is static, so each newInstance call replaces the sender used by every existing
	 * instance of this fragment.
	 */
	private static SOSSender mSender = null;

	private CountdownTask mTask = null;
	private TextView mDialogView;
	private WiatrackApplication mApp = null;
	private AlertDialog mDialog;
	boolean mSending = false;


	public static CountdownSOSDialogFragment newInstance(SOSSender sender) {
		CountdownSOSDialogFragment f = new CountdownSOSDialogFragment();

		mSender = sender;

		return (f);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (WiatrackApplication) getActivity().getApplication();
		// The task is started here rather than in onCreateDialog. setRetainInstance(true) keeps
		// onCreate from running again on a configuration change, so the countdown is not
		// restarted.
		mTask = new CountdownTask(this);
		mTask.execute();
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		initDialogView(builder);
		builder.setCancelable(true).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (mSending) {
					mSender.stopSending();
				} else {
					mTask.cancel(true);
				}
				mDialog.dismiss();
			}
		});


		// A dialog rebuilt during sending shows the sending text. Otherwise it shows the full
		// delay, 15, until the next tick overwrites it.
		if (mSending) {
			mDialogView.setText(getResources().getString(R.string.sendingsos));
		} else {
			updateProgress(DELAY_SECONDS);
		}
		mDialog = builder.create();
		mDialog.show();
		return mDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The back key cancels as the cancel button does: the countdown, or the sending once it
		// has begun.
		if (mSending) {
			mSender.stopSending();
		} else {
			mTask.cancel(true);
		}
		super.onCancel(dialog);
	}

	private void initDialogView(AlertDialog.Builder builder) {
		mDialogView = new TextView(getActivity());

		mDialogView.setBackgroundColor(REDCOLOR);
		mDialogView.setPadding(PADDING,PADDING,PADDING,PADDING);
		mDialogView.setTextSize(TEXTSIZE);
		builder.setView(mDialogView);
	}

	public void updateProgress(int seconds) {
		String message = String.format(mApp.getString(R.string.sendingsosin), seconds + "");
		mDialogView.setText(message);
	}

	public void markAsDone() {
		if (mApp.isServiceRunning())
			mApp.stopService();
		// Replaces the negative button so that, after the countdown, cancel stops the sender
		// instead of cancelling the already finished task.
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mSender.stopSending();
				mDialog.dismiss();
			}
		});

		mDialogView.setText(getResources().getString(R.string.sendingsos));
		// mSending is set before startSending, so the cancel button and back key already target
		// the sender.
		mSending = true;
		mSender.startSending();
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null); // work around onDestroyView bug with
			// retained dialogs
		}
		super.onDestroyView();
	}

	static class CountdownTask extends
			AsyncTask<Void, Void, Void> {
		CountdownSOSDialogFragment fragment = null;
		int secondsLeft = DELAY_SECONDS;

		public CountdownTask(CountdownSOSDialogFragment fragment) {
			attach(fragment);
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = DELAY_SECONDS; i > 0; i--) {
				SystemClock.sleep(1000);
				publishProgress();
			}
			return (null);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// fragment is null only after detach, which this class calls from onCancelled.
			if (fragment == null) {
				Log.w("CountdownTask",
						"onProgressUpdate() skipped -- no activity");
			} else {
				// Example: after the first one-second sleep secondsLeft goes from 15 to 14. After
				// the fifteenth it reaches 0, and onPostExecute follows.
				secondsLeft--;
				fragment.updateProgress(secondsLeft);
			}
		}

		@Override
		protected void onPostExecute(Void param) {
			if (fragment == null) {
				Log.w("CountdownTask", "onPostExecute() skipped -- no activity");
			} else {
				fragment.markAsDone();
			}
		}

		void detach() {
			fragment = null;
		}

		void attach(CountdownSOSDialogFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected void onCancelled() {
			// Clearing the fragment makes any later progress or completion callback skip its UI
			// work and only log.
			detach();
			super.onCancelled();
		}
	}
}
