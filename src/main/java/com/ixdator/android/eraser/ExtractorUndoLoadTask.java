package com.ixdator.android.eraser;

import android.graphics.Bitmap;

/**
 * Extractor undo on a cache miss; the watershed then runs on the restored marks.
 */
class ExtractorUndoLoadTask extends EraserUndoLoadTask {
	ExtractorUndoLoadTask(EraserActivity activity, String stateId) {
		super(activity, stateId);
	}

	@Override
	void restore(Bitmap state) {
		draw(activity.extractorCanvas, state);
		activity.extractorRedoIds.add(0, activity.extractorUndoIds.remove(0));
		EraserActivity.refreshExtractorHistoryButtons(activity);
		// The marks changed, so the watershed result is recomputed after this task.
		new RefreshExtractorTask(activity).execute();
	}
}
