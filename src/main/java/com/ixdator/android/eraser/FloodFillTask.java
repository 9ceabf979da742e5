package com.ixdator.android.eraser;

import android.os.AsyncTask;

/**
 * Auto erase: the native flood fill clears the area around the tapped pixel inside the visible
 * region of eraserBitmap; the result is pushed as a new eraser state.
 */
class FloodFillTask extends AsyncTask<Void, Void, int[]> {
	private final EraserActivity activity;
	private final int width;
	private final int height;
	private final int startX;
	private final int startY;
	private final int selectX;
	private final int selectY;

	/**
	 * Arguments come in the order width, selectY, startY, selectX, startX, height.
	 */
	FloodFillTask(EraserActivity activity, int width, int selectY, int startY, int selectX, int startX, int height) {
		this.activity = activity;
		this.width = width;
		this.selectY = selectY;
		this.startY = startY;
		this.selectX = selectX;
		this.startX = startX;
		this.height = height;
	}

	@Override
	protected int[] doInBackground(Void... params) {
		int[] pixels = new int[width * height];
		activity.eraserBitmap.getPixels(pixels, 0, width, startX, startY, width, height);
		// The tap is made relative to the region: region at (20, 10) and tap (30, 25) give (10,
		// 15).
		activity.nativeFloodFill(pixels, selectX - startX, selectY - startY, width, height);
		return pixels;
	}

	@Override
	protected void onPostExecute(int[] pixels) {
		// Written back on the UI thread before the push, so the new state includes the fill.
		activity.eraserBitmap.setPixels(pixels, 0, width, startX, startY, width, height);
		activity.pushEraserHistory();
		activity.imageView.invalidate();
	}
}
