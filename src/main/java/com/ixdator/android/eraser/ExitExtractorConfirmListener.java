package com.ixdator.android.eraser;

import android.content.DialogInterface;
import android.view.View;

/**
 * Leaves the extractor, keeping its result, for the tool whose button was clicked.
 */
class ExitExtractorConfirmListener implements DialogInterface.OnClickListener {
	private final EraserActivity activity;
	private final View view;

	ExitExtractorConfirmListener(EraserActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Finished first, so selectTool switches tools after the extractor's result is kept.
		activity.finishExtraction();
		activity.selectTool(view.getId(), activity.selectedExtractorButtonId);
	}
}
