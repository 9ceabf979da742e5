package com.ixdator.android.eraser;

import android.graphics.Bitmap;

/**
 * Extractor redo on a cache miss; the watershed then runs on the restored marks.
 */
class ExtractorRedoLoadTask extends EraserUndoLoadTask {
	ExtractorRedoLoadTask(EraserActivity activity, String stateId) {
		super(activity, stateId);
	}

	@Override
	void restore(Bitmap state) {
		draw(activity.extractorCanvas, state);
		activity.extractorUndoIds.add(0, stateId);
		activity.extractorRedoIds.remove(stateId);
		EraserActivity.refreshExtractorHistoryButtons(activity);
		// Queued from here, so the watershed sees the restored marks and the updated lists.
		new RefreshExtractorTask(activity).execute();
	}
}
