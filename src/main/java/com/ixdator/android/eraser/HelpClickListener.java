/*
 * Each click shows a dialog with the help title and message, whose one OK button just closes it.
 */
package com.ixdator.android.eraser;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.eraser.background.pr.images.R;

class HelpClickListener implements View.OnClickListener {
	private final EraserActivity activity;

	HelpClickListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// The themed wrapper gives the dialog the AppAlertDialog style instead of the activity's
		// own theme.
		new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppAlertDialog))
			.setTitle(R.string.help_title)
			.setMessage(R.string.help_message)
			.setPositiveButton(R.string.ok, null)
			.show();
	}
}
