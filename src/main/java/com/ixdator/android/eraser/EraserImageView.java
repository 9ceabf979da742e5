package com.ixdator.android.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the activity's eraserBitmap through one image-to-view matrix, with the picture under it
 * in repair and the extractor, the extractor's marks over it, and the brush cursor. Modes: 1 auto,
 * 2 manual, 3 repair, 4 zoom, 5 keep, 6 remove, 7 unselect, 8 extractor zoom.
 */
public class EraserImageView extends View {
	private final Matrix matrix = new Matrix();
	private final Paint faintPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint markerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mode = 2;
	private Bitmap originalBitmap;
	private float cursorOffset;
	// The cursor in view coordinates
	private float cursorX;
	private float cursorY;
	// The pointers' midpoint and spread at the last gesture event
	private float lastFocusX;
	private float lastFocusY;
	private float lastSpan;

	public EraserImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Out of 255: the original underlay at about a third, the extractor's marks at half.
		faintPaint.setAlpha(80);
		markerPaint.setAlpha(128);
		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setKeepCursor(boolean keep) {
		cursorPaint.setColor(keep ? Color.GREEN : Color.RED);
	}

	// The picture is fitted the first time it is given; later ones have the same size.
	public void setOriginalBitmap(Bitmap bitmap) {
		boolean first = originalBitmap == null;
		originalBitmap = bitmap;
		if (first) {
			fitImage();
		}
		invalidate();
	}

	public void setCursorOffsetDip(int offsetDip) {
		// Used from the next setCursorPoint on; the cursor already shown doesn't move.
		cursorOffset = offsetDip * getResources().getDisplayMetrics().density;
	}

	public void setCursorPoint(float x, float y) {
		cursorX = x;
		cursorY = y - cursorOffset;
	}

	public float getCursorPointXOnImage() {
		return toImage(cursorX, cursorY)[0];
	}

	public float getCursourPointYOnImage() {
		return toImage(cursorX, cursorY)[1];
	}

	// Half of the activity's brush width, in image pixels at the current zoom
	public float getCursorRadiusOnImage() {
		// The matrix only gets uniform scales and translations, so mapRadius(1) is the zoom: a 15
		// px view radius at zoom 10 is 1.5 image pixels.
		return getCursorRadius() / matrix.mapRadius(1f);
	}

	public Rect getVisibleRectOnImage() {
		if (originalBitmap == null) {
			return null;
		}
		float[] topLeft = toImage(0, 0);
		float[] bottomRight = toImage(getWidth(), getHeight());
		Rect visible = new Rect();
		new RectF(topLeft[0], topLeft[1], bottomRight[0], bottomRight[1]).roundOut(visible);
		if (visible.intersect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()) == false) {
			visible.setEmpty();
		}
		return visible;
	}

	/**
	 * One finger drags the picture; more fingers also zoom by their spread about their midpoint.
	 */
	public boolean handleGestureEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// A POINTER_UP event still holds the lifting finger; leaving it out keeps focus and span
		// on the fingers that stay.
		int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int count = 0;
		float focusX = 0;
		float focusY = 0;
		float span = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != lifted) {
				focusX += event.getX(i);
				focusY += event.getY(i);
				count++;
			}
		}
		// count is at least 1, since a POINTER_UP event carries two or more pointers.
		focusX /= count;
		focusY /= count;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != lifted) {
				// The mean distance from the midpoint: fingers 40 px apart give 20, 160 apart give
				// 80, a 4x zoom.
				span += (float) Math.hypot(event.getX(i) - focusX, event.getY(i) - focusY) / count;
			}
		}
		// Only moves change the matrix; other actions just reset the last focus and span, so a
		// finger coming or going causes no jump.
		if (action == MotionEvent.ACTION_MOVE) {
			matrix.postTranslate(focusX - lastFocusX, focusY - lastFocusY);
			// A single finger has span 0; the guard also avoids dividing by zero.
			if (count > 1 && lastSpan > 0) {
				matrix.postScale(span / lastSpan, span / lastSpan, focusX, focusY);
			}
			invalidate();
		}
		lastFocusX = focusX;
		lastFocusY = focusY;
		lastSpan = span;
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		EraserActivity activity = (EraserActivity) getContext();
		if (originalBitmap == null || activity.eraserBitmap == null) {
			return;
		}
		canvas.save();
		canvas.concat(matrix);
		if (mode == 3 || mode >= 5) {
			canvas.drawBitmap(originalBitmap, 0, 0, faintPaint);
		}
		canvas.drawBitmap(activity.eraserBitmap, 0, 0, null);
		if (mode >= 5) {
			canvas.drawBitmap(activity.extractorBitmap, 0, 0, markerPaint);
		}
		canvas.restore();
		// Drawn after restore, so the ring keeps its view size at any zoom; hidden in modes 4 and
		// 8.
		if (mode != 4 && mode != 8) {
			canvas.drawCircle(cursorX, cursorY, getCursorRadius(), cursorPaint);
		}
	}

	private float getCursorRadius() {
		return (float) (((EraserActivity) getContext()).eraserWidthDip * getResources().getDisplayMetrics().density / 2);
	}

	// Centres the picture in the view at the largest scale that shows all of it
	private void fitImage() {
		if (originalBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// Example: a 1080 x 1000 view and a 100 x 80 picture give scale 10.8, 864 px tall, moved
		// down 68.
		float scale = Math.min((float) getWidth() / originalBitmap.getWidth(), (float) getHeight() / originalBitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - scale * originalBitmap.getWidth()) / 2, (getHeight() - scale * originalBitmap.getHeight()) / 2);
		cursorX = getWidth() / 2f;
		cursorY = getHeight() / 2f;
	}

	private float[] toImage(float x, float y) {
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		float[] point = {x, y};
		inverse.mapPoints(point);
		return point;
	}
}
