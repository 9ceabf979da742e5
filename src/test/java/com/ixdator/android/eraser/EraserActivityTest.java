/*
 * Robolectric tests that open the eraser screen on a generated 100×80 PNG and drive it through
 * touches, clicks and dialog buttons. They check eraserBitmap pixels, the history lists, state
 * files and the activity result. Before each test, open writes the picture to a temporary file and
 * launches the activity on it. The helpers turn image points into touch events at the first fitted
 * scale and call EraserStart.settle after each input, so that queued background tasks have
 * finished before anything is asserted. Every check relies on colourAt's known layout to tell
 * erased, kept and restored pixels apart.
 */
package com.ixdator.android.eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.eraser.background.pr.images.R;
import com.facebook.ads.AdView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest {
	static final int W = 100;
	static final int H = 80;
	/**
	 * The colours are chosen for auto erase: GREY and LIGHT are close to each other, and RED is
	 * far from both.
	 */
	static final int RED = Color.rgb(200, 30, 30);
	static final int GREY = Color.rgb(200, 200, 200);
	static final int LIGHT = Color.rgb(220, 220, 220);

	/**
	 * Holds the picture file and is deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Kept so that a test can recreate the same activity.
	 */
	ActivityController<EraserActivity> controller;
	EraserActivity activity;

	// Red on the left half; on the right, grey above light grey (20 apart in each channel)
	static int colourAt(int x, int y) {
		return x < 50 ? RED : y < 40 ? GREY : LIGHT;
	}

	@Before
	public void open() throws Exception {
		// The picture is filled pixel by pixel so that it matches colourAt exactly, which
		// isPicture checks against.
		Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < W; x++) {
			for (int y = 0; y < H; y++) {
				picture.setPixel(x, y, colourAt(x, y));
			}
		}
		File file = folder.newFile("picture.png");
		// PNG is lossless, so decoding gives back the exact colourAt values.
		BitmapFiles.writeBitmap(picture, file);
		controller = EraserStart.launch(file);
		activity = controller.get();
	}

	// A touch whose cursor (the offset above the finger) is at image point (x, y), as first fitted
	MotionEvent event(int action, float x, float y) {
		EraserImageView view = activity.imageView;
		// This is the same fit as EraserImageView.fitImage: the smaller of the two ratios, with
		// the picture centred. The events are therefore correct only before any zoom or pan.
		float scale = Math.min(view.getWidth() / (float) W, view.getHeight() / (float) H);
		// The cursor stands this far above the finger, so the finger is placed this much lower.
		float offset = activity.offsetSeekBar.getProgress() * view.getResources().getDisplayMetrics().density;
		// For example, a 400×320 view gives scale 4, and image point (10, 20) maps to view point
		// (40, 80 + offset).
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, (view.getWidth() - W * scale) / 2 + x * scale,
				(view.getHeight() - H * scale) / 2 + y * scale + offset, 0);
	}

	/**
	 * A stroke of a single move from the start point to the end point. Settling lets the
	 * state-saving tasks finish before any checks.
	 */
	void drag(float x0, float y0, float x1, float y1) {
		activity.imageView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0));
		activity.imageView.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x1, y1));
		activity.imageView.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x1, y1));
		EraserStart.settle();
	}

	/**
	 * Clicks through the view's own listener, then waits for the tasks the click queued.
	 */
	void click(int id) {
		activity.findViewById(id).performClick();
		EraserStart.settle();
	}

	// Two fingers at (x ± dx, y), in view coordinates
	MotionEvent twoFingers(int action, float x, float y, float dx) {
		// Pointer ids 0 and 1 let the view follow both fingers as separate pointers.
		PointerProperties[] properties = {new PointerProperties(), new PointerProperties()};
		PointerCoords[] coords = {new PointerCoords(), new PointerCoords()};
		for (int i = 0; i < 2; i++) {
			properties[i].id = i;
			coords[i].x = x + (i == 0 ? -dx : dx);
			coords[i].y = y;
		}
		// The arguments after coords are meta state, button state, x and y precision of 1, device,
		// edge flags, source and flags.
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Acts on the latest dialog shown, so it must follow the click or key that opened it.
	 */
	void pressDialogButton(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(which).performClick();
		EraserStart.settle();
	}

	boolean isPicture(Bitmap bitmap) {
		for (int x = 0; x < W; x++) {
			for (int y = 0; y < H; y++) {
				if (bitmap.getPixel(x, y) != colourAt(x, y)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Counts the fully transparent pixels of eraserBitmap, as a measure of how much a stroke
	 * erased.
	 */
	int clearedCount() {
		int cleared = 0;
		for (int x = 0; x < W; x++) {
			for (int y = 0; y < H; y++) {
				cleared += Color.alpha(activity.eraserBitmap.getPixel(x, y)) == 0 ? 1 : 0;
			}
		}
		return cleared;
	}

	int pixel(int x, int y) {
		return activity.eraserBitmap.getPixel(x, y);
	}

	@Test
	public void openShowsThePictureWithManualSelected() {
		assertTrue(isPicture(activity.eraserBitmap));
		assertTrue(activity.manualButton.isSelected());
		assertTrue(activity.backButton.isClickable());
		assertTrue(activity.doneButton.isClickable());
		// At the first fit the whole picture is visible, so the visible rect is the full image.
		assertEquals(new Rect(0, 0, W, H), activity.imageView.getVisibleRectOnImage());
		// Opening pushes one eraser state and one blank extractor state.
		assertEquals(1, activity.eraserUndoIds.size());
		assertEquals(1, activity.extractorUndoIds.size());
		assertTrue(activity.<android.widget.LinearLayout>findViewById(R.id.fb_banner).getChildAt(0) instanceof AdView);
	}

	@Test
	public void manualEraseClearsUnderTheCursorAboveTheFinger() {
		drag(10, 20, 40, 20);
		for (int x = 10; x <= 40; x += 5) {
			assertEquals(0, Color.alpha(pixel(x, 20)));
		}
		// The cursor is 90 dip (28 image pixels) above the finger: the pixels under the finger stay
		assertEquals(RED, pixel(25, 48));
		assertEquals(GREY, pixel(80, 20));
		// The open state plus the state of the stroke.
		assertEquals(2, activity.eraserUndoIds.size());
	}

	@Test
	public void offsetBarMovesTheCursorToTheFinger() {
		// Offset 0 puts the cursor under the finger, so the point under the finger is erased.
		activity.offsetSeekBar.setProgress(0);
		drag(25, 48, 25, 48);
		assertEquals(0, Color.alpha(pixel(25, 48)));
	}

	@Test
	public void sizeBarSetsTheBrushWidth() {
		drag(10, 20, 40, 20);
		int narrow = clearedCount();
		// Undo comes first, so the wider stroke is counted on an unerased picture.
		click(R.id.eraserUndoButton);
		activity.seekBar.setProgress(40);
		// Outside Auto the progress becomes the brush width in dip, one for one.
		assertEquals(40.0, activity.eraserWidthDip, 0);
		assertEquals("40", activity.seekBarValue.getText().toString());
		drag(10, 20, 40, 20);
		// The width goes from the default 15 to 40, about 2.7 times, so the erased area along the
		// same stroke more than doubles.
		assertTrue(clearedCount() > 2 * narrow);
	}

	@Test
	public void repairBringsTheOriginalBack() {
		drag(10, 20, 40, 20);
		click(R.id.eraserRepairButton);
		assertTrue(activity.repairButton.isSelected());
		// A wider brush, so that it also covers the erased stroke's soft edge
		activity.seekBar.setProgress(30);
		drag(10, 20, 40, 20);
		assertTrue(isPicture(activity.eraserBitmap));
	}

	@Test
	public void zoomPinchesAndPans() {
		click(R.id.eraserZoomButton);
		EraserImageView view = activity.imageView;
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		// ACTION_POINTER_DOWN with index 1 in the pointer index bits marks the second finger going
		// down.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 20));
		// Each finger moves from 20 to 80 view pixels from the midpoint, so the span goes from 20
		// to 80 and the zoom about the centre is 4×.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x, y, 80));
		Rect zoomed = view.getVisibleRectOnImage();
		// At 4× the view shows about a quarter of the width, roughly 25 of the 100 pixels.
		assertTrue(zoomed.width() < W / 2);
		assertTrue(zoomed.contains(W / 2, H / 2));
		// One finger moving 40 view pixels to the right drags the picture right, so the visible
		// rect moves left in image coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 40, y, 0));
		Rect panned = view.getVisibleRectOnImage();
		assertTrue(panned.left < zoomed.left);
		assertEquals(zoomed.top, panned.top);
		// Zooming and panning never erase.
		assertTrue(isPicture(activity.eraserBitmap));
	}

	@Test
	public void twoFingersInADrawingToolZoomAndUndoTheFirstFingersDot() {
		EraserImageView view = activity.imageView;
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		// In Manual the first finger alone would start erasing.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x - 20, y, 0));
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 20));
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x, y, 80));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		EraserStart.settle();
		assertTrue(view.getVisibleRectOnImage().width() < W / 2);
		assertTrue(isPicture(activity.eraserBitmap));
		// The second finger turns the touch into a zoom, so the first finger's dot is taken back
		// and no state is pushed.
		assertEquals(1, activity.eraserUndoIds.size());
	}

	@Test
	public void undoAndRedoOfTheEraser() {
		drag(10, 20, 40, 20);
		// The undo button shows the number of undoable steps: two states give one step.
		assertEquals("1", activity.undoButton.getText().toString());
		click(R.id.eraserUndoButton);
		assertTrue(isPicture(activity.eraserBitmap));
		assertEquals("1", activity.redoButton.getText().toString());
		// Only the open state is left, so there is nothing more to undo.
		assertFalse(activity.undoButton.isEnabled());
		click(R.id.eraserRedoButton);
		assertEquals(0, Color.alpha(pixel(25, 20)));
		assertEquals("1", activity.undoButton.getText().toString());
	}

	@Test
	public void undoAndRedoReadStatesFromTheirFilesOnACacheMiss() {
		drag(10, 20, 40, 20);
		// Emptying the cache sends the undo through EraserUndoLoadTask, which reads the state from
		// its file.
		activity.bitmapCache.evictAll();
		click(R.id.eraserUndoButton);
		assertTrue(isPicture(activity.eraserBitmap));
		activity.bitmapCache.evictAll();
		click(R.id.eraserRedoButton);
		assertEquals(0, Color.alpha(pixel(25, 20)));
		assertEquals(2, activity.eraserUndoIds.size());
		assertEquals(0, activity.eraserRedoIds.size());
	}

	@Test
	public void aNewStrokeAfterUndoEndsTheRedoList() {
		drag(10, 20, 40, 20);
		// The id of the stroke's state, which the undo moves to the redo list.
		String undone = activity.eraserUndoIds.get(0);
		click(R.id.eraserUndoButton);
		drag(10, 60, 40, 60);
		assertEquals(0, activity.eraserRedoIds.size());
		assertFalse(activity.redoButton.isEnabled());
		// trimHistory queued a DeleteStateTask for the old redo state, which removed its file.
		assertFalse(BitmapFiles.stateFile(activity, undone).exists());
	}

	@Test
	public void historyIsCutAtHistorySize() {
		// Four strokes would make five states. Trimming drops the oldest from the end of the list
		// until three remain, so the open state's file goes too.
		activity.historySize = 3;
		String first = activity.eraserUndoIds.get(0);
		for (int y = 10; y <= 40; y += 10) {
			drag(10, y, 40, y);
		}
		assertEquals(3, activity.eraserUndoIds.size());
		assertFalse(BitmapFiles.stateFile(activity, first).exists());
		// Three states give two undo steps.
		assertEquals("2", activity.undoButton.getText().toString());
	}

	@Test
	public void recreationKeepsStatesToolsAndBackground() {
		drag(10, 20, 40, 20);
		click(R.id.eraserRepairButton);
		click(R.id.eraserBackgroundColorButton);
		// Settling lets LoadStateTask draw the top states from their files.
		activity = controller.recreate().get();
		EraserStart.settle();
		assertEquals(0, Color.alpha(pixel(25, 20)));
		assertTrue(activity.repairButton.isSelected());
		assertFalse(activity.brightBackground);
		click(R.id.eraserUndoButton);
		// The undo still reaches the open state through its file.
		assertTrue(isPicture(activity.eraserBitmap));
	}

	@Test
	public void autoClearsTheConnectedAreaWithinTheThreshold() {
		click(R.id.eraserAutoButton);
		// The default threshold, 25, crosses grey to light grey but not to red
		drag(75, 20, 75, 20);
		assertEquals(0, Color.alpha(pixel(75, 20)));
		// Point (75, 70) is LIGHT, reached by flooding through the grey.
		assertEquals(0, Color.alpha(pixel(75, 70)));
		assertEquals(RED, pixel(25, 20));
		click(R.id.eraserUndoButton);
		// Threshold 2 (10 per channel) stops at the light grey
		activity.seekBar.setProgress(2);
		assertEquals(2.0, activity.autoThreshold, 0);
		// In Auto the bar sets only the threshold; the brush width keeps its default.
		assertEquals(15.0, activity.eraserWidthDip, 0);
		drag(75, 20, 75, 20);
		assertEquals(0, Color.alpha(pixel(75, 20)));
		assertEquals(LIGHT, pixel(75, 70));
		assertEquals(RED, pixel(25, 20));
	}

	@Test
	public void extractorClearsWhatTheRemoveMarksReachAndKeepsItAsAState() {
		click(R.id.eraserExtractorButton);
		// Entering the extractor selects Keep.
		assertTrue(activity.extractorKeepButton.isSelected());
		drag(10, 40, 40, 40);
		// Only keep marks: no watershed result
		assertFalse(activity.waterShedDone);
		assertTrue(isPicture(activity.eraserBitmap));
		click(R.id.eraserExtractorRemoveButton);
		// Remove marks run diagonally across the grey half.
		drag(60, 20, 90, 60);
		assertTrue(activity.waterShedDone);
		// The red half under the keep marks stays.
		assertEquals(RED, pixel(25, 70));
		assertEquals(0, Color.alpha(pixel(75, 5)));
		assertEquals(0, Color.alpha(pixel(95, 75)));
		// Extractor undo takes the remove marks back
		click(R.id.eraserExtractorUndoButton);
		assertTrue(isPicture(activity.eraserBitmap));
		click(R.id.eraserExtractorRedoButton);
		assertEquals(0, Color.alpha(pixel(75, 5)));

		// Leaving with marks asks first: Cancel stays
		click(R.id.eraserManualButton);
		// The negative button only closes the dialog.
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.extractorMode);
		click(R.id.eraserManualButton);
		// The positive button finishes the extraction and then selects Manual.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.extractorMode);
		assertTrue(activity.manualButton.isSelected());
		assertEquals(0, Color.alpha(pixel(75, 5)));
		// The extraction's result is a single eraser state on top of the open state.
		assertEquals(2, activity.eraserUndoIds.size());
		// FinishExtractTask left exactly one blank extractor state.
		assertEquals(1, activity.extractorUndoIds.size());
		assertEquals(null, activity.extractorOriginal);
		click(R.id.eraserUndoButton);
		assertTrue(isPicture(activity.eraserBitmap));
	}

	@Test
	public void backgroundButtonTogglesTheBackground() {
		// The background is a BitmapDrawable, and the red channel of its corner pixel compares
		// bright against dark.
		Bitmap bright = ((android.graphics.drawable.BitmapDrawable) activity.frameLayout.getBackground()).getBitmap();
		click(R.id.eraserBackgroundColorButton);
		assertFalse(activity.brightBackground);
		Bitmap dark = ((android.graphics.drawable.BitmapDrawable) activity.frameLayout.getBackground()).getBitmap();
		assertTrue(Color.red(dark.getPixel(0, 0)) < Color.red(bright.getPixel(0, 0)));
		click(R.id.eraserBackgroundColorButton);
		assertTrue(activity.brightBackground);
	}

	@Test
	public void helpShowsADialog() {
		click(R.id.eraserHelpButton);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(activity.getText(R.string.help_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void backAsksBeforeItStopsEditing() {
		// The hardware back key opens the same dialog as the title's back button.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		click(R.id.eraserTitleAndBackButton);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Finishing without setResult leaves the default RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void doneReturnsTheResultAsAPng() {
		drag(10, 20, 40, 20);
		click(R.id.eraserDoneButton);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result Uri comes from Uri.fromFile, so its path is the written file.
		File file = new File(shadowOf(activity).getResultIntent().getData().getPath());
		Bitmap saved = BitmapFiles.decodeBitmap(file);
		assertNotNull(saved);
		assertEquals(0, Color.alpha(saved.getPixel(25, 20)));
		// Unerased pixels come back exactly, since PNG is lossless.
		assertEquals(GREY, saved.getPixel(75, 20));
	}

	@Test
	public void anUnreadablePictureEndsTheScreen() throws Exception {
		// An empty file decodes to null, so LoadStateTask finishes the activity with no result.
		assertTrue(EraserStart.launch(folder.newFile("empty.png")).get().isFinishing());
	}
}
