/*
 * Dismisses the dialog it belongs to and does nothing else, so the activity stays as it was.
 */
package com.ixdator.android.eraser;

import android.content.DialogInterface;

/**
 * Closes the dialog; editing goes on.
 */
class StopEditingCancelListener implements DialogInterface.OnClickListener {
	StopEditingCancelListener(EraserActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
