package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

/**
 * Undo on a cache miss: the state below the top is read from its file, then restored as onClick
 * does on a hit.
 */
class EraserUndoLoadTask extends AsyncTask<Void, Void, Bitmap> {
	final EraserActivity activity;
	final String stateId;

	EraserUndoLoadTask(EraserActivity activity, String stateId) {
		this.activity = activity;
		this.stateId = stateId;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return BitmapFiles.decodeBitmap(BitmapFiles.stateFile(activity, stateId));
	}

	@Override
	protected void onPostExecute(Bitmap state) {
		// Cached, so the next undo or redo to this state is a hit.
		activity.bitmapCache.put(stateId, state);
		restore(state);
		activity.imageView.invalidate();
	}

	void restore(Bitmap state) {
		draw(activity.eraserCanvas, state);
		// Index 0 is the current state; it moves to the front of the redo list.
		activity.eraserRedoIds.add(0, activity.eraserUndoIds.remove(0));
		EraserActivity.refreshEraserHistoryButtons(activity);
	}

	static void draw(Canvas canvas, Bitmap state) {
		// Cleared first: drawBitmap blends over what is there, so erased pixels in the state would
		// keep the current ones.
		canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(state, 0, 0, null);
	}
}
