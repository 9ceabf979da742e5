/*
 * Works in two phases. doInBackground reads the picture, and also the top eraser and extractor
 * states from their files when the undo lists already hold ids. onPostExecute, on the main thread,
 * builds eraserBitmap, extractorBitmap and repairBitmap with their canvases at the picture's size,
 * then draws the top states onto them or pushes first ones. The tools, the history buttons, Back
 * and Done are set up last, once every bitmap exists.
 */
package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the picture named by the intent's data and sets up the bitmaps of every tool. A first
 * start stores the first states; after recreation the top states are drawn from their files.
 */
class LoadStateTask extends AsyncTask<Void, Void, Bitmap[]> {
	private final EraserActivity activity;

	LoadStateTask(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Bitmap[] doInBackground(Void... params) {
		// Slot 0 is the picture, slot 1 the top eraser state and slot 2 the top extractor state.
		Bitmap[] bitmaps = new Bitmap[3];
		try (InputStream in = activity.getContentResolver().openInputStream(activity.getIntent().getData())) {
			bitmaps[0] = BitmapFiles.decodeBitmap(in);
		}
		catch (IOException e) {
			// A stream that fails to open or close returns null, which onPostExecute treats as an
			// unreadable picture.
			return null;
		}
		if (activity.eraserUndoIds.size() > 0) {
			bitmaps[1] = BitmapFiles.decodeBitmap(BitmapFiles.stateFile(activity, activity.eraserUndoIds.get(0)));
		}
		if (activity.extractorUndoIds.size() > 0) {
			bitmaps[2] = BitmapFiles.decodeBitmap(BitmapFiles.stateFile(activity, activity.extractorUndoIds.get(0)));
		}
		return bitmaps;
	}

	@Override
	protected void onPostExecute(Bitmap[] bitmaps) {
		// A picture that can't be read ends the screen with no result
		if (bitmaps == null || bitmaps[0] == null) {
			activity.finish();
			return;
		}
		Bitmap picture = bitmaps[0];
		int width = picture.getWidth();
		int height = picture.getHeight();
		activity.originalBitmap = picture;
		// eraserBitmap is a mutable copy, so erasing leaves originalBitmap as the unerased
		// picture.
		activity.eraserBitmap = picture.copy(Bitmap.Config.ARGB_8888, true);
		activity.eraserCanvas = new Canvas(activity.eraserBitmap);
		activity.extractorBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		activity.extractorCanvas = new Canvas(activity.extractorBitmap);
		activity.repairBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		activity.repairCanvas = new Canvas(activity.repairBitmap);
		activity.imageRight = width;
		activity.imageBottom = height;
		activity.imageView.setOriginalBitmap(picture);

		// A null state, whether none was stored or its file failed to decode, leads to pushing the
		// current bitmap as a new state.
		if (bitmaps[1] != null) {
			EraserUndoLoadTask.draw(activity.eraserCanvas, bitmaps[1]);
		}
		else {
			activity.pushEraserHistory();
		}
		if (bitmaps[2] != null) {
			EraserUndoLoadTask.draw(activity.extractorCanvas, bitmaps[2]);
		}
		else {
			ExtractorSaveTask.pushBlankState(activity);
		}

		// The stored button ids bring back the tools that were selected, for example Repair after
		// recreation.
		activity.selectTool(activity.selectedEraserButtonId, activity.selectedExtractorButtonId);
		EraserActivity.refreshEraserHistoryButtons(activity);
		EraserActivity.refreshExtractorHistoryButtons(activity);
		// Back and Done become clickable here, after eraserBitmap exists for DoneClickListener to
		// write.
		activity.backButton.setClickable(true);
		activity.doneButton.setClickable(true);
	}
}
