package com.ixdator.android.eraser;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * History states by id, sized by their bytes so that maxBytes bounds the memory they take.
 */
final class BitmapCache extends LruCache<String, Bitmap> {
	BitmapCache(EraserActivity activity, int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String stateId, Bitmap bitmap) {
		// Bytes, so maxBytes is in bytes: a 100 x 80 ARGB_8888 state counts 32,000.
		return bitmap.getByteCount();
	}
}
