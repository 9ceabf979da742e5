/*
 * Passes each progress value of the seek bar to the image view as the cursor offset and redraws at
 * once. Starting and stopping tracking do nothing.
 */
package com.ixdator.android.eraser;

import android.widget.SeekBar;

/**
 * How far, in dip, the cursor stands above the finger.
 */
class OffsetSeekListener implements SeekBar.OnSeekBarChangeListener {
	private final EraserActivity activity;

	OffsetSeekListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// For example, progress 90 at density 2 puts the cursor 180 pixels above the touch point.
		activity.imageView.setCursorOffsetDip(progress);
		activity.imageView.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
