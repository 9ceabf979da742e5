package com.ixdator.android.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * History states live as PNG files in the app's cache folder, named by their state id.
 */
final class BitmapFiles {
	static String newStateId() {
		// Random UUIDs, so a new state's file doesn't reuse an existing name in practice.
		return UUID.randomUUID().toString();
	}

	static File stateFile(Context context, String stateId) {
		return new File(context.getCacheDir(), "state_" + stateId + ".png");
	}

	// A mutable ARGB_8888 bitmap, or null when the file can't be read
	static Bitmap decodeBitmap(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return decodeBitmap(in);
		}
		catch (IOException e) {
			return null;
		}
	}

	static Bitmap decodeBitmap(InputStream in) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Null when the stream isn't an image BitmapFactory can decode.
		return BitmapFactory.decodeStream(in, null, options);
	}

	// PNG keeps the transparency of erased pixels
	static void writeBitmap(Bitmap bitmap, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			// compress reports failure by returning false, turned into IOException so callers
			// handle one path; quality is ignored for PNG.
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) == false) {
				throw new IOException("PNG encoding failed: " + file);
			}
		}
	}
}
