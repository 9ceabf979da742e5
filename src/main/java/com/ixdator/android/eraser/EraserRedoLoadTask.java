/*
 * Restores an eraser state read from its file and moves that state's id from the redo list to the
 * top of the undo list.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;

/**
 * Redo on a cache miss.
 */
class EraserRedoLoadTask extends EraserUndoLoadTask {
	EraserRedoLoadTask(EraserActivity activity, String stateId) {
		super(activity, stateId);
	}

	@Override
	void restore(Bitmap state) {
		draw(activity.eraserCanvas, state);
		activity.eraserUndoIds.add(0, stateId);
		activity.eraserRedoIds.remove(stateId);
		EraserActivity.refreshEraserHistoryButtons(activity);
	}
}
