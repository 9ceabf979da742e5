package com.ixdator.android.eraser;

import android.graphics.Bitmap;

/**
 * EraserSaveTask for the extractor's marker states.
 */
class ExtractorSaveTask extends EraserSaveTask {
	ExtractorSaveTask(EraserActivity activity, Bitmap bitmap, String stateId) {
		super(activity, bitmap, stateId);
	}

	@Override
	protected void onPostExecute(Void result) {
		trimHistory(activity.extractorUndoIds, activity.extractorRedoIds);
		EraserActivity.refreshExtractorHistoryButtons(activity);
	}

	// Pushes the current, blank marker bitmap as the extractor's first state
	static void pushBlankState(EraserActivity activity) {
		// A copy, so later marks on extractorBitmap don't change the stored state or the PNG being
		// written.
		Bitmap blank = activity.extractorBitmap.copy(Bitmap.Config.ARGB_8888, true);
		String stateId = BitmapFiles.newStateId();
		// Cached and listed at once, so undo can reach it before the write ends.
		activity.bitmapCache.put(stateId, blank);
		activity.extractorUndoIds.add(0, stateId);
		new ExtractorSaveTask(activity, blank, stateId).execute();
	}
}
