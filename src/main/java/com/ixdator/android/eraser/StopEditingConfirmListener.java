package com.ixdator.android.eraser;

import android.content.DialogInterface;

/**
 * Stops editing: the activity ends with no result.
 */
class StopEditingConfirmListener implements DialogInterface.OnClickListener {
	private final EraserActivity activity;

	StopEditingConfirmListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Finishing without setResult gives the caller RESULT_CANCELED, the platform default.
		activity.finish();
	}
}
