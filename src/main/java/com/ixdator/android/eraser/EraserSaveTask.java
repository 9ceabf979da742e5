package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes a pushed eraser state to its file. The new state ends the redo list and the undo list
 * keeps at most historySize states.
 */
class EraserSaveTask extends AsyncTask<Void, Void, Void> {
	final EraserActivity activity;
	private final Bitmap bitmap;
	private final String stateId;

	/**
	 * bitmap is written off the UI thread, so it must not be drawn on meanwhile; pushBlankState
	 * passes a copy.
	 */
	EraserSaveTask(EraserActivity activity, Bitmap bitmap, String stateId) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.stateId = stateId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			BitmapFiles.writeBitmap(bitmap, BitmapFiles.stateFile(activity, stateId));
		}
		catch (IOException e) {
			// The state stays in the cache only
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		trimHistory(activity.eraserUndoIds, activity.eraserRedoIds);
		EraserActivity.refreshEraserHistoryButtons(activity);
	}

	final void trimHistory(ArrayList<String> undoIds, ArrayList<String> redoIds) {
		for (String stateId : redoIds) {
			new DeleteStateTask(activity, stateId).execute();
		}
		redoIds.clear();
		// Index 0 is the newest state, so the oldest go: historySize 3 and 5 ids leave the three
		// newest.
		while (undoIds.size() > activity.historySize) {
			new DeleteStateTask(activity, undoIds.remove(undoIds.size() - 1)).execute();
		}
	}
}
