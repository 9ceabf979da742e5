package com.ixdator.android.eraser;

import android.os.AsyncTask;

/**
 * Runs the watershed on the current marks and shows its result.
 */
class RefreshExtractorTask extends AsyncTask<Void, Void, Boolean> {
	private final EraserActivity activity;

	RefreshExtractorTask(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// The watershed runs here, off the UI thread; the view redraws whatever it returns.
		return activity.runWaterShed();
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		activity.imageView.invalidate();
	}
}
