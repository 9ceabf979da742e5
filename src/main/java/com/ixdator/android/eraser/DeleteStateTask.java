package com.ixdator.android.eraser;

import android.os.AsyncTask;

/**
 * Drops a history state: from the cache and its file.
 */
class DeleteStateTask extends AsyncTask<Void, Void, Void> {
	private final EraserActivity activity;
	private final String stateId;

	DeleteStateTask(EraserActivity activity, String stateId) {
		this.activity = activity;
		this.stateId = stateId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// LruCache locks internally, so it may be called from this background thread. A missing
		// file is ignored.
		activity.bitmapCache.remove(stateId);
		BitmapFiles.stateFile(activity, stateId).delete();
		return null;
	}
}
