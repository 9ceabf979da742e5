package com.ixdator.android.eraser;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: opens the picture given as -Dpicture like Android does (ACTION_EDIT with its Uri),
 * waits for the load and writes a screenshot of the window. The tests launch through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class EraserStart {
	static final PausedExecutorService executor = new PausedExecutorService();

	static ActivityController<EraserActivity> launch(File picture) {
		// Routes AsyncTask work to the paused executor, so background loads run only when settle()
		// drains it.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ActivityController<EraserActivity> controller = Robolectric.buildActivity(EraserActivity.class,
				new Intent(Intent.ACTION_EDIT, Uri.fromFile(picture)));
		controller.setup();
		settle();
		return controller;
	}

	// Runs the queued tasks, and what they queue, to their end
	static void settle() {
		// The looper goes first; each drained task may post results back to it, so the loop stops
		// only when a pass runs no tasks.
		do {
			shadowOf(getMainLooper()).idle();
		} while (executor.runAll() > 0);
	}

	@Test
	public void start() throws Exception {
		// Without -Dpicture the property is null and new File throws.
		View window = launch(new File(System.getProperty("picture"))).get().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File out = new File("target/eraser-start.png").getAbsoluteFile();
		BitmapFiles.writeBitmap(shot, out);
		System.out.println("Screenshot: " + out);
	}
}
