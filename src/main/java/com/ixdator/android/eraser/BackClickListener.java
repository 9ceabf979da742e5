/*
 * Each click on the view it is attached to asks the activity to show its stop-editing dialog.
 */
package com.ixdator.android.eraser;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	private final EraserActivity activity;

	BackClickListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.showStopEditingDialog();
	}
}
