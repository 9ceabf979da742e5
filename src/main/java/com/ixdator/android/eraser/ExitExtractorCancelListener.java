package com.ixdator.android.eraser;

/**
 * Closes the dialog; the extractor stays.
 */
class ExitExtractorCancelListener extends StopEditingCancelListener {
	/**
	 * Inherits dismiss, so Cancel leaves the extractor and its marks as they are.
	 */
	ExitExtractorCancelListener(EraserActivity activity) {
		super(activity);
	}
}
