package com.ixdator.android.eraser;

import android.widget.SeekBar;

/**
 * The bar is Auto's threshold while Auto is selected, and the brush width in dip otherwise.
 */
class WidthSeekListener implements SeekBar.OnSeekBarChangeListener {
	private final EraserActivity activity;

	WidthSeekListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the value for the current tool changes; the other keeps its setting.
		if (activity.autoButton.isSelected()) {
			activity.autoThreshold = progress;
		}
		else {
			activity.eraserWidthDip = progress;
		}
		activity.updateSeekBarValue();
		activity.imageView.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
