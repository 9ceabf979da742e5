package com.ixdator.android.eraser;

import android.view.View;

/**
 * Switches between the bright and the dark background behind the picture.
 */
class BackgroundClickListener implements View.OnClickListener {
	private final EraserActivity activity;

	BackgroundClickListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Flipped first, since updateBackgroundColor is called right after to show the new choice.
		activity.brightBackground = !activity.brightBackground;
		activity.updateBackgroundColor();
	}
}
