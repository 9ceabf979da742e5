package com.ixdator.android.eraser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * Writes the result as a PNG, with its transparency, to the app's Pictures folder and hands its
 * Uri back as the activity's result. If it can't be written, editing goes on.
 */
class DoneClickListener implements View.OnClickListener {
	private final EraserActivity activity;

	DoneClickListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// The time in the name gives each Done its own file rather than overwriting an earlier
		// result.
		File file = new File(folder, "erased_" + System.currentTimeMillis() + ".png");
		try {
			BitmapFiles.writeBitmap(activity.eraserBitmap, file);
		}
		catch (IOException e) {
			// Returns before setResult, so a failed write never finishes with RESULT_OK.
			return;
		}
		activity.setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		activity.finish();
	}
}
