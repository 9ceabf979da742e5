package com.ixdator.android.eraser;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

/**
 * Readies the extractor for its next use: no original, no marks and a history of one blank state.
 * It runs after the tasks queued before it, so a pending watershed still finds the original.
 */
class FinishExtractTask extends AsyncTask<Void, Void, Void> {
	private final EraserActivity activity;

	FinishExtractTask(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Empty: only the ordering of onPostExecute behind the tasks queued before it matters.
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		activity.extractorOriginal = null;
		activity.extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
		// Moved into one list so a single loop deletes every extractor state.
		activity.extractorRedoIds.addAll(activity.extractorUndoIds);
		for (String stateId : activity.extractorRedoIds) {
			new DeleteStateTask(activity, stateId).execute();
		}
		activity.extractorUndoIds.clear();
		activity.extractorRedoIds.clear();
		// After the clear, so the pushed first state is blank.
		ExtractorSaveTask.pushBlankState(activity);
		EraserActivity.refreshExtractorHistoryButtons(activity);
	}
}
