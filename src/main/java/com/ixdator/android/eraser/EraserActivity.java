/*
 * Runs a background-removal editor. A touch listener turns strokes on a zoomable image view into
 * edits of an eraser bitmap (manual erase, repair from the original, or a flood-fill task at the
 * cursor), or into edits of a marker bitmap that runWaterShed turns into an eraser result through
 * native code. Each finished manual, repair or extractor stroke copies the edited bitmap into an
 * LRU cache under a new state id and puts that id at index 0 of an undo list, where index 0 is
 * always the current state. Undo and redo move ids between paired lists and redraw from the cache,
 * or from the id's state file when the cache has evicted it. Background tasks and listener classes
 * receive the activity and call back into its package-visible fields and static helpers. The id
 * lists, brush width, threshold, background choice and selected tools are kept through recreation
 * in the instance-state bundle.
 */
package com.ixdator.android.eraser;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eraser.background.pr.images.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

/**
 * Acts as the click listener for its own buttons and the touch listener for the image view, so
 * onClick and onTouch both dispatch on view ids.
 */
public class EraserActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	static {
	    // The static initializer runs when the class is loaded, so both native methods are bound
	    // before any instance can call them; a missing library fails at class load with
	    // UnsatisfiedLinkError.
	    System.loadLibrary("eraser");
	}
	
	/**
	 * Takes the extractor snapshot's ARGB pixels and a marker array of the same width and height,
	 * and returns a success flag; runWaterShed copies the pixels array back into eraserBitmap
	 * after the call.
	 */
	private native boolean nativeWaterShed(int[] pixels, int[] marker, int width, int height);
	final native void nativeFloodFill(int pixels[], int x, int y, int width, int height);
	
	//================================================================================
	// Member variables
	//================================================================================

	// Components
	FrameLayout frameLayout;
	Button backgroundColorButton;
	/**
	 * The activity sets the cursor on this view from raw touch coordinates and reads the position
	 * back in image coordinates; during zoom tools and multi-touch it forwards events to
	 * handleGestureEvent.
	 */
	EraserImageView imageView;
	LinearLayout extractorPanel;
	Button extractorKeepButton;
	Button extractorRemoveButton;
	Button extractorUnselectButton;
	Button extractorZoomButton;
	Button extractorUndoButton;
	Button extractorRedoButton;
	TextView seekBarTitle;
	SeekBar seekBar;
	TextView seekBarValue;
	Button undoButton;
	Button redoButton;
	Button extractorButton;
	Button autoButton;
	Button manualButton;
	Button repairButton;
	Button eraserZoomButton;
	Button backButton;
	TextView offsetSeekBarTitle;
	SeekBar offsetSeekBar;
	Button doneButton;
	private AdView fbAdView;
	
	// Undo and redo stacks keep plenty of bitmaps/IDs
	LruCache<String, Bitmap> bitmapCache;
	// The undo stack's top state is the ID of the current eraser bitmap
	ArrayList<String> eraserUndoIds;
	// The redo stack's top state is a state to be restored
	ArrayList<String> eraserRedoIds;
	// The undo stack's top state is the ID of the current extractor bitmap
	ArrayList<String> extractorUndoIds;
	/**
	 * Mirrors eraserRedoIds for the extractor: index 0 is the state the next redo restores.
	 */
	ArrayList<String> extractorRedoIds;

    // Active tool-rendering parameters
	Paint extractorPaint;
	/**
	 * CLEAR ignores the paint colour and makes every touched pixel of eraserBitmap transparent;
	 * the stroke width is reset at each ACTION_DOWN from the cursor radius.
	 */
	Paint eraserPaint;
	/**
	 * The four repair paints are used in a fixed order on each repair event: mask, white brush,
	 * SRC_IN cut of the original, then a SRC copy back into eraserBitmap.
	 */
	Paint repairMaskPaint;
	Paint repairCirclePaint;
	Paint repairSrcInPaint;
	Paint repairSrcPaint;
	// Area touched by the repair brush
	Rect dirtyRect;
	
	// Active tool-rendering states
	Bitmap extractorOriginal = null;
	/**
	 * The unedited image. Repair copies pixels from it, and finishExtraction gives it back to the
	 * image view when the extractor closes.
	 */
	Bitmap originalBitmap;
	/**
	 * The working result that eraserCanvas draws into; every eraser history state is a copy of it.
	 */
	Bitmap eraserBitmap;
	Canvas eraserCanvas;
	/**
	 * The marker layer painted in the extractor. runWaterShed reads it with extractorOriginal's
	 * width and height, so both must have the same size.
	 */
	Bitmap extractorBitmap;
	Canvas extractorCanvas;
	long historySize = 10;
	boolean autoClickPending = false;
	/**
	 * True from the first extractor entry in selectTool until finishExtraction. While it is true,
	 * updateEraserHistoryButtons keeps the eraser undo and redo buttons off.
	 */
	boolean extractorMode = false;
	/**
	 * Set only by runWaterShed's result. finishExtraction clears it and pushes one eraser state
	 * when it was true.
	 */
	boolean waterShedDone = false;
	private boolean initialLoadStarted = false;
	double eraserWidthDip;
	double autoThreshold;
	double brushWidth;
	/**
	 * Filled from the bundle or defaulted to the manual button in onCreate.
	 */
	int selectedEraserButtonId;
	int selectedExtractorButtonId;
	/**
	 * Previous stroke point in image coordinates; each MOVE draws a segment from here to the new
	 * point, then stores the new point.
	 */
	double lastImageX;
	double lastImageY;
	/**
	 * Upper clamps for the repair dirty rect, in image coordinates.
	 */
	double imageRight;
	double imageBottom;
	/**
	 * Scratch layer for repair: it is cleared and rebuilt inside dirtyRect on every repair DOWN
	 * and MOVE.
	 */
	Bitmap repairBitmap;
	Canvas repairCanvas;
	
	//================================================================================
	// Instance state keys
	//================================================================================
	
	private final String undoEraserKey = "KEY_OF_UNDO_ARRAY_LIST_ERASER";
	private final String redoEraserKey = "KEY_OF_REDO_ARRAY_LIST_ERASER";
	private final String undoExtractorKey = "KEY_OF_UNDO_ARRAY_LIST_EXTRACTOR";
	private final String redoExtractorKey = "KEY_OF_REDO_ARRAY_LIST_EXTRACTOR";
	/**
	 * The width and threshold keys are read back only in onRestoreInstanceState, after onCreate
	 * has set defaults; the list and button keys are read in onCreate itself.
	 */
	private final String eraserWidthKey = "KEY_OF_ERASER_WIDTH_DIP";
	private final String autoThresholdKey = "KEY_OF_AUTO_THRESHOLD";
	private final String selectedEraserButtonKey = "KEY_OF_SELECTED_ERASER_BUTTON_ID";
	private final String selectedExtractorButtonKey = "KEY_OF_SELECTED_EXTRACTOR_BUTTON_ID";

	//================================================================================
	// Local helpers
	//================================================================================
	
	private void selectExtractorTool(int extractorToolId) {
		// An id that matches none of the four extractor buttons changes nothing, so the previous
		// tool stays selected. Keep and remove both paint with SRC, so a stroke overwrites earlier
		// marks with its own colour: blue for keep, red for remove.
		if (extractorToolId == extractorKeepButton.getId()) {
			selectedExtractorButtonId = extractorToolId;
			extractorKeepButton.setSelected(true);
			extractorRemoveButton.setSelected(false);
			extractorUnselectButton.setSelected(false);
			extractorZoomButton.setSelected(false);
			imageView.setMode(5);
			extractorPaint.setColor(Color.BLUE);
			extractorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imageView.setKeepCursor(true);
			setSeekBarsEnabled(true);
		}
		else if (extractorToolId == extractorRemoveButton.getId()) {
			selectedExtractorButtonId = extractorToolId;
			extractorKeepButton.setSelected(false);
			extractorRemoveButton.setSelected(true);
			extractorUnselectButton.setSelected(false);
			extractorZoomButton.setSelected(false);
			imageView.setMode(6);
			extractorPaint.setColor(Color.RED);
			extractorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imageView.setKeepCursor(false);
			setSeekBarsEnabled(true);
		}
		else if (extractorToolId == extractorUnselectButton.getId()) {
			selectedExtractorButtonId = extractorToolId;
			extractorKeepButton.setSelected(false);
			extractorRemoveButton.setSelected(false);
			extractorUnselectButton.setSelected(true);
			extractorZoomButton.setSelected(false);
			imageView.setMode(7);
			// Under CLEAR, unselect strokes wipe marks back to transparent; the colour left by the
			// previous tool has no effect.
			extractorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			setSeekBarsEnabled(true);
		}
		else if (extractorToolId == extractorZoomButton.getId()) {
			selectedExtractorButtonId = extractorToolId;
			extractorKeepButton.setSelected(false);
			extractorRemoveButton.setSelected(false);
			extractorUnselectButton.setSelected(false);
			extractorZoomButton.setSelected(true);
			imageView.setMode(8);
			// Zoom touches go to the image view's gesture handling, so the size and offset bars
			// are disabled.
			setSeekBarsEnabled(false);
		}
	}

	/**
	 * Enables or disables the size bar, its title and value, and the offset bar with its title,
	 * all together.
	 */
	private void setSeekBarsEnabled(Boolean enabled) {
		seekBarTitle.setEnabled(enabled);
		seekBarValue.setEnabled(enabled);
		seekBar.setEnabled(enabled);
		offsetSeekBarTitle.setEnabled(enabled);
		offsetSeekBar.setEnabled(enabled);
	}

	private void updateEraserHistoryButtons(boolean enabled) {
		// false turns both buttons off and leaves their labels unchanged; pushes and restores call
		// it first, so a click cannot arrive while the lists are changing.
		if (enabled == false) {
			undoButton.setEnabled(false);
			redoButton.setEnabled(false);
			return;
		}
		// The current state sits at index 0, so undo needs at least two ids. The label is the
		// number of undo steps: 4 ids show "3".
		if (eraserUndoIds.size() > 1 && extractorMode == false) {
			undoButton.setEnabled(true);
			undoButton.setText("" + (eraserUndoIds.size() - 1));
		}
		else {
			undoButton.setEnabled(false);
			undoButton.setText(getText(R.string.undo));
		}
		// The redo label is the list size itself: 2 ids show "2", and an empty list falls back to
		// the text label.
		if (eraserRedoIds.size() > 0 && extractorMode == false) {
			redoButton.setEnabled(true);
			redoButton.setText("" + eraserRedoIds.size());
		}
		else {
			redoButton.setEnabled(false);
			redoButton.setText(getText(R.string.redo));
		}
	}
	
	private void setExtractorPanelVisible(Boolean visible) {
		if (visible) {
			extractorPanel.setVisibility(View.VISIBLE);
		}
		else {
			extractorPanel.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Same rules as the eraser buttons, except that extractorMode is not checked.
	 */
	private void updateExtractorHistoryButtons(boolean enabled) {
		if (enabled == false) {
			extractorUndoButton.setEnabled(false);
			extractorRedoButton.setEnabled(false);
			return;
		}
		if (extractorUndoIds.size() > 1) {
			extractorUndoButton.setEnabled(true);
			extractorUndoButton.setText("" + (extractorUndoIds.size() - 1));
		}
		else {
			extractorUndoButton.setEnabled(false);
			extractorUndoButton.setText(getText(R.string.undo));
		}
		if (extractorRedoIds.size() > 0) {
			extractorRedoButton.setEnabled(true);
			extractorRedoButton.setText("" + extractorRedoIds.size());
		}
		else {
			extractorRedoButton.setEnabled(false);
			extractorRedoButton.setText(getText(R.string.redo));
		}
	}

	// Draws the state below the top one and drops the top state
	static void discardEraserTopState(EraserActivity activity) {
		// Unlike undo, the dropped id does not go to the redo list; it is handed to
		// DeleteStateTask. For example, undo [C,B,A] redraws B and leaves [B,A], and C is deleted.
		if (activity.eraserUndoIds.size() > 1) {
			String stateId = activity.eraserUndoIds.get(1);
			// When the cache has evicted the state, it is decoded from the id's state file and
			// cached again.
			Bitmap bitmap = activity.bitmapCache.get(stateId);
			if (bitmap == null) {
				bitmap = BitmapFiles.decodeBitmap(BitmapFiles.stateFile(activity, stateId));
				activity.bitmapCache.put(stateId, bitmap);
			}
			// The clear is needed because a null paint draws with SRC_OVER, and transparent pixels
			// in the restored state would otherwise leave the current pixels visible.
			activity.eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
			activity.eraserCanvas.drawBitmap(bitmap, 0, 0, null);
			String droppedId = activity.eraserUndoIds.remove(0);
			DeleteStateTask task = new DeleteStateTask(activity, droppedId);
			task.execute();
		}
	}

	/**
	 * These static wrappers let code that holds only the activity turn the history buttons back
	 * on; the push and cache-miss paths leave them disabled.
	 */
	static void refreshEraserHistoryButtons(EraserActivity activity) {
		activity.updateEraserHistoryButtons(true);
	}

	static void refreshExtractorHistoryButtons(EraserActivity activity) {
		activity.updateExtractorHistoryButtons(true);
	}

	/**
	 * Copies eraserBitmap so that later strokes cannot change the cached state, puts the new id at
	 * index 0, caches the copy and hands copy and id to EraserSaveTask. The redo list is not
	 * touched here, and the buttons stay disabled after this method returns.
	 */
	final void pushEraserHistory() {
		updateEraserHistoryButtons(false);
		
		// Top state bitmap
		Bitmap bitmap = eraserBitmap.copy(Bitmap.Config.ARGB_8888, true);
		// New state id
		String stateId = BitmapFiles.newStateId();
		
		// Put current state
		eraserUndoIds.add(0, stateId);
		
		// Save current state
		bitmapCache.put(stateId, bitmap);
		EraserSaveTask task = new EraserSaveTask(this, bitmap, stateId);
		task.execute();
	}

	/**
	 * Redraws the state at index 0 without changing either list. onTouch uses it to cancel a
	 * stroke that has not been pushed yet; an empty list does nothing.
	 */
	private void applyEraserTopState() {
		if (eraserUndoIds.size() <= 0)
			return;
		
		// State id
		String stateId = eraserUndoIds.get(0);
		
		Bitmap top;
		
		// Try to fetch from cache
		top = bitmapCache.get(stateId);
		
		// If couldn't found in cache, decode cached file
		if (top == null) {
			top = BitmapFiles.decodeBitmap(BitmapFiles.stateFile(this, stateId));
			bitmapCache.put(stateId, top);
		}
		
		// Draw top state on the current bitmap
		eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
		eraserCanvas.drawBitmap(top, 0, 0, null);
		imageView.invalidate();
	}

	/**
	 * Same as pushEraserHistory for the marker bitmap, except that the copy is cached before its
	 * id is inserted.
	 */
	private void pushExtractorHistory() {
		updateExtractorHistoryButtons(false);
		
		// Top state bitmap
		Bitmap bitmap = extractorBitmap.copy(Bitmap.Config.ARGB_8888, true);
		// New state id
		String stateId = BitmapFiles.newStateId();
		
		// Save current state
		bitmapCache.put(stateId, bitmap);
		
		// Put current state
		extractorUndoIds.add(0, stateId);
		
		ExtractorSaveTask task = new ExtractorSaveTask(this, bitmap, stateId);
		task.execute();
	}

	/**
	 * Extractor counterpart of applyEraserTopState, used to cancel an unpushed marker stroke.
	 */
	private void applyExtractorTopState() {
		if (extractorUndoIds.size() <= 0)
			return;
		
		// State id
		String stateId = extractorUndoIds.get(0);
		
		Bitmap top;
		
		// Try to fetch from cache
		top = bitmapCache.get(stateId);
		
		// If couldn't found in cache, decode cached file
		if (top == null) {
			top = BitmapFiles.decodeBitmap(BitmapFiles.stateFile(this, stateId));
			bitmapCache.put(stateId, top);
		}
		
		// Draw top state on the current bitmap
		extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
		extractorCanvas.drawBitmap(top, 0, 0, null);
		imageView.invalidate();
	}

	/**
	 * Started after every extractor stroke and every cached undo or redo, so work derived from the
	 * markers follows each change.
	 */
	private void notifyExtractorChanged() {
		RefreshExtractorTask task = new RefreshExtractorTask(this);
		task.execute();
	}
	
	//================================================================================
	// User experience helpers
	//================================================================================
	
	boolean brightBackground = true;
	
	/**
	 * The button icon always shows the opposite pattern to the frame background.
	 */
	final void updateBackgroundColor() {
		Resources res = getResources();
		if (brightBackground) {
			frameLayout.setBackgroundDrawable(res.getDrawable(R.drawable.transparent_repeat_bright));
			backgroundColorButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.transparent_2x2_r_dark, 0, 0);
		}
		else {
			frameLayout.setBackgroundDrawable(res.getDrawable(R.drawable.transparent_repeat_dark));
			backgroundColorButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.transparent_2x2_r_bright, 0, 0);
		}
	}
	
	/**
	 * The extractor branch re-applies lastSelected as the extractor sub-tool. The other branches
	 * ignore lastSelected and set the shared size bar to the value that tool uses.
	 */
	final void selectTool(int buttonId, int lastSelected) {
		if (buttonId == extractorButton.getId()) {
			extractorButton.setSelected(true);
			autoButton.setSelected(false);
			manualButton.setSelected(false);
			repairButton.setSelected(false);
			eraserZoomButton.setSelected(false);
			// Setup runs only on entry, so pressing the extractor button again while in extractor
			// mode only reselects the sub-tool and keeps the marks.
			if (extractorMode == false) {
				extractorMode = true;
				seekBarTitle.setText(getResources().getString(R.string.marker_size));
				seekBar.setProgress((int) eraserWidthDip);
				updateSeekBarValue();
				updateEraserHistoryButtons(false);
				
				// The extractor keeps working on the eraser result from its first entry until
				// FinishExtractTask resets it, so later entries do not snapshot again.
				if (extractorOriginal == null) {
					extractorOriginal = eraserBitmap.copy(Bitmap.Config.ARGB_8888, true);
				}
				
				// While the extractor is open the image view shows the snapshot, not the unedited
				// image.
				imageView.setOriginalBitmap(extractorOriginal);
			}
			setExtractorPanelVisible(true);
			selectExtractorTool(lastSelected);
		}
		else if (buttonId == autoButton.getId()) {
			extractorButton.setSelected(false);
			autoButton.setSelected(true);
			manualButton.setSelected(false);
			repairButton.setSelected(false);
			eraserZoomButton.setSelected(false);
			seekBarTitle.setText(getResources().getString(R.string.auto_threshold));
			// The same bar serves as threshold in auto mode and as size in the other modes. Its
			// range is 0 to 50 from onCreate, so it is cast to int here.
			seekBar.setProgress((int) autoThreshold);
			updateSeekBarValue();
			imageView.setMode(1);
			imageView.setKeepCursor(false);
			setSeekBarsEnabled(true);
			setExtractorPanelVisible(false);
		}
		else if (buttonId == manualButton.getId()) {
			extractorButton.setSelected(false);
			autoButton.setSelected(false);
			manualButton.setSelected(true);
			repairButton.setSelected(false);
			eraserZoomButton.setSelected(false);
			seekBarTitle.setText(getResources().getString(R.string.manual_size));
			seekBar.setProgress((int) eraserWidthDip);
			updateSeekBarValue();
			imageView.setMode(2);
			imageView.setKeepCursor(false);
			setSeekBarsEnabled(true);
			setExtractorPanelVisible(false);
		}
		else if (buttonId == repairButton.getId()) {
			extractorButton.setSelected(false);
			autoButton.setSelected(false);
			manualButton.setSelected(false);
			repairButton.setSelected(true);
			eraserZoomButton.setSelected(false);
			seekBarTitle.setText(getResources().getString(R.string.repair_size));
			seekBar.setProgress((int) eraserWidthDip);
			updateSeekBarValue();
			imageView.setMode(3);
			imageView.setKeepCursor(true);
			setSeekBarsEnabled(true);
			setExtractorPanelVisible(false);
		}
		else if (buttonId == eraserZoomButton.getId()) {
			extractorButton.setSelected(false);
			autoButton.setSelected(false);
			manualButton.setSelected(false);
			repairButton.setSelected(false);
			eraserZoomButton.setSelected(true);
			imageView.setMode(4);
			setSeekBarsEnabled(false);
			setExtractorPanelVisible(false);
		}
		imageView.invalidate();
	}
	
	/**
	 * Values below 10 get a leading space so the label keeps two characters: 7 shows " 7" and 12
	 * shows "12".
	 */
	final void updateSeekBarValue() {
		int value = seekBar.getProgress();
		if (value < 10) {
			seekBarValue.setText(" " + value);
		}
		else {
			seekBarValue.setText(String.valueOf(value));
		}
	}
	
	/**
	 * extractorMode must be false before updateEraserHistoryButtons(true), because that method
	 * keeps the buttons off while the flag is set. The push inside the if disables the buttons,
	 * and the next call turns them on again.
	 */
	final void finishExtraction() {
		extractorMode = false;
		if (waterShedDone == true) {
			waterShedDone = false;
			pushEraserHistory();
		}
		updateEraserHistoryButtons(true);
		
		imageView.setOriginalBitmap(originalBitmap);
		
		FinishExtractTask finish = new FinishExtractTask(this);
		finish.execute();
	}

	/**
	 * Reads the snapshot and the marker layer with the snapshot's width and height; a 400x300
	 * image gives two arrays of 120000 ints.
	 */
	final boolean runWaterShed() {
		int width = extractorOriginal.getWidth();
		int height = extractorOriginal.getHeight();
		int[] pixels = new int[width * height];
		int[] marker = new int[width * height];
		boolean ok;
		
		extractorOriginal.getPixels(pixels, 0, width, 0, 0, width, height);
		extractorBitmap.getPixels(marker, 0, width, 0, 0, width, height);
		ok = nativeWaterShed(pixels, marker, width, height);
		// The pixels array is written into eraserBitmap whatever the native result is; only
		// waterShedDone records success.
		eraserBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		
		waterShedDone = ok;
		
		return ok;
	}

	/**
	 * Starts a FloodFillTask only when the cursor lies inside the visible region and is on a pixel
	 * that is not already transparent.
	 */
	final void floodFillAtCursor() {
		int selectX = (int) imageView.getCursorPointXOnImage();
		int selectY = (int) imageView.getCursourPointYOnImage();

		Rect recognitionRoi = imageView.getVisibleRectOnImage();

		if (recognitionRoi != null) {
			int startX = recognitionRoi.left;
			int startY = recognitionRoi.top;
			int endX = recognitionRoi.right;
			int endY = recognitionRoi.bottom;
			
			int width = endX - startX;
			int height = endY - startY;
			
			if (width == 0 || height == 0) {
				return;
			}
			
			// The bounds tests come first so getPixel is never called outside the region. With a
			// region of (0,0,200,100), x=0 and x=200 are rejected and x=199 passes.
			if (selectX < (startX + 1) || selectY < (startY + 1) || selectX > (endX - 1) || selectY > (endY - 1) || Color.alpha(eraserBitmap.getPixel(selectX, selectY)) == 0) {
				return;
			}
			
			// The arguments are width, selectY, startY, selectX, startX, height, in that order.
			FloodFillTask task = new FloodFillTask(this, width, selectY, startY, selectX, startX, height);
			task.execute();
		}
	}

	//================================================================================
	// Dialog handlers
	//================================================================================

	public final void showStopEditingDialog() {
		// Both buttons go to listener classes that receive the activity; this method only builds
		// and shows the dialog.
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppAlertDialog))
			.setTitle(getResources().getText(R.string.dialog_title_stop_editing))
			.setMessage(getResources().getText(R.string.dialog_message_stop_editing))
			.setPositiveButton(getResources().getText(R.string.stop_editing), new StopEditingConfirmListener(this))
			.setNegativeButton(getResources().getText(R.string.cancel), new StopEditingCancelListener(this))
			.show();
	}
	
	//================================================================================
	// Activity overrides
	//================================================================================
	
	@Override
	public void onClick(View view) {
		// Any click other than the auto button clears autoClickPending.
		if (view.getId() != R.id.eraserAutoButton) {
			autoClickPending  = false;
		}
		
		switch (view.getId()) {
		// Sub-tool buttons only change the tool and repaint; history and mode stay as they are.
		case R.id.eraserExtractorKeepButton:
		case R.id.eraserExtractorRemoveButton:
		case R.id.eraserExtractorUnselectButton:
		case R.id.eraserExtractorZoomButton:
			selectExtractorTool(view.getId());
			imageView.invalidate();
			break;

		// With undo [C,B,A] and B cached, the canvas shows B, undo becomes [B,A] and redo gains C
		// at index 0.
		case R.id.eraserExtractorUndoButton: {
			if (extractorUndoIds.size() > 1) {
				updateExtractorHistoryButtons(false);

				// Get the state to restore
				String stateToRestoreId = extractorUndoIds.get(1);
				Bitmap stateToRestore = bitmapCache.get(stateToRestoreId);
				
				// If B is not cached, ExtractorUndoLoadTask gets its id and the buttons stay
				// disabled here.
				if (stateToRestore != null) {
					extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					extractorCanvas.drawBitmap(stateToRestore, 0, 0, null);
					imageView.invalidate();
					
					String stateToPopId = extractorUndoIds.get(0);
					
					extractorRedoIds.add(0, stateToPopId);
					// remove(Object) drops the first matching entry, which is index 0 here.
					extractorUndoIds.remove(stateToPopId);
					
					updateExtractorHistoryButtons(true);
					notifyExtractorChanged();
				}
				else {
					ExtractorUndoLoadTask task = new ExtractorUndoLoadTask(this, stateToRestoreId);
					task.execute();
				}
			}
			break;
		}
		
		// With redo [C] and undo [B,A], C is drawn and moved to the front of undo, giving [C,B,A].
		case R.id.eraserExtractorRedoButton:
			if (extractorRedoIds.size() > 0) {
				updateExtractorHistoryButtons(false);

				// Get the state to restore
				String stateToRestoreId = extractorRedoIds.get(0);
				Bitmap stateToRestore = bitmapCache.get(stateToRestoreId);
				
				if (stateToRestore != null) {
					extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					extractorCanvas.drawBitmap(stateToRestore, 0, 0, null);
					imageView.invalidate();
					
					extractorUndoIds.add(0, stateToRestoreId);
					
					extractorRedoIds.remove(stateToRestoreId);
					updateExtractorHistoryButtons(true);
					notifyExtractorChanged();
				}
				else {
					ExtractorRedoLoadTask task = new ExtractorRedoLoadTask(this, stateToRestoreId);
					task.execute();
				}
			}
			break;
			
		// Same steps as extractor undo, without notifyExtractorChanged.
		case R.id.eraserUndoButton: {
			if (eraserUndoIds.size() > 1) {
				updateEraserHistoryButtons(false);
				
				// Get the state to restore
				String stateToRestoreId = eraserUndoIds.get(1);
				Bitmap stateToRestore = bitmapCache.get(stateToRestoreId);
				
				if (stateToRestore != null) {
					eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					eraserCanvas.drawBitmap(stateToRestore, 0, 0, null);
					imageView.invalidate();
					
					String stateToPopId = eraserUndoIds.get(0);
					
					eraserRedoIds.add(0, stateToPopId);
					eraserUndoIds.remove(stateToPopId);
					
					updateEraserHistoryButtons(true);
				}
				else {
					EraserUndoLoadTask task = new EraserUndoLoadTask(this, stateToRestoreId);
					task.execute();
				}
			}
			break;
		}
		
		case R.id.eraserRedoButton:
			if (eraserRedoIds.size() > 0) {
				updateEraserHistoryButtons(false);

				// Get the state to restore
				String stateToRestoreId = eraserRedoIds.get(0);
				Bitmap stateToRestore = bitmapCache.get(stateToRestoreId);
				
				if (stateToRestore != null) {
					eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					eraserCanvas.drawBitmap(stateToRestore, 0, 0, null);
					imageView.invalidate();
					
					eraserUndoIds.add(0, stateToRestoreId);
					
					eraserRedoIds.remove(stateToRestoreId);
					updateEraserHistoryButtons(true);
				}
				else {
					EraserRedoLoadTask task = new EraserRedoLoadTask(this, stateToRestoreId);
					task.execute();
				}
			}
			break;
			
		// Entering the extractor never needs a confirmation.
		case R.id.eraserExtractorButton:
			selectTool(view.getId(), selectedExtractorButtonId);
			break;
			
		case R.id.eraserAutoButton:
		case R.id.eraserManualButton:
		case R.id.eraserRepairButton:
		case R.id.eraserZoomButton:
			// Leaving the extractor asks first only when it has history: an undo list with two or
			// more ids, or any redo id. The confirm listener receives the clicked view so it can
			// select the requested tool.
			if (extractorMode) {
				if (extractorUndoIds.size() < 2 && extractorRedoIds.size() == 0) {
					finishExtraction();
					selectTool(view.getId(), selectedExtractorButtonId);
				}
				else {
					new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppAlertDialog))
						.setTitle(getResources().getText(R.string.dialog_title_exit_extractor))
						.setMessage(getResources().getText(R.string.dialog_message_exit_extractor))
						.setPositiveButton(getResources().getText(R.string.exit_extractor), new ExitExtractorConfirmListener(this, view))
						.setNegativeButton(getResources().getText(R.string.cancel), new ExitExtractorCancelListener(this))
						.show();
				}
			}
			else {
				selectTool(view.getId(), selectedExtractorButtonId);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_eraser);

        // Initializes the mobile ads library and puts a banner view into the fb_banner container
        // before the editor controls are wired.
        MobileAds.initialize(this, "YOUR_AD_APP_ID");

        // Fb Ad
        // Instantiate an AdView view
        fbAdView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.fb_banner);
        // Add the ad view to your activity layout
        adContainer.addView(fbAdView);
        // Request an ad
        fbAdView.loadAd();

		backButton = findViewById(R.id.eraserTitleAndBackButton);
		offsetSeekBar = findViewById(R.id.eraserOffsetSeekBar);
		offsetSeekBarTitle = findViewById(R.id.eraserOffsetSeekBarTitleTextView);
		Button helpButton = findViewById(R.id.eraserHelpButton);
		doneButton = findViewById(R.id.eraserDoneButton);

		// Top
		backButton.setOnClickListener(new BackClickListener(this));
		// Back and Done stay unclickable until the initial load enables them.
		backButton.setClickable(false);
		helpButton.setOnClickListener(new HelpClickListener(this));
		doneButton.setOnClickListener(new DoneClickListener(this));
		doneButton.setClickable(false);
		
		// Background
		frameLayout = findViewById(R.id.eraserFrameLayout);
		backgroundColorButton = findViewById(R.id.eraserBackgroundColorButton);
		backgroundColorButton.setOnClickListener(new BackgroundClickListener(this));
		brightBackground = true;
		if (savedInstanceState != null) {
			brightBackground = savedInstanceState.getBoolean("KEY_OF_IS_BRIGHT");
		}
		updateBackgroundColor();

		// Main image view
		imageView = findViewById(R.id.eraserImageView);
		// All drawing and gestures on the image reach onTouch through this listener.
		imageView.setOnTouchListener(this);
		
		// Extractor keep/remove/cursor controls
		extractorPanel = findViewById(R.id.eraserExtractorPanel);
		extractorKeepButton = findViewById(R.id.eraserExtractorKeepButton);
		extractorRemoveButton = findViewById(R.id.eraserExtractorRemoveButton);
		extractorUnselectButton = findViewById(R.id.eraserExtractorUnselectButton);
		extractorZoomButton = findViewById(R.id.eraserExtractorZoomButton);
		extractorUndoButton = findViewById(R.id.eraserExtractorUndoButton);
		extractorRedoButton = findViewById(R.id.eraserExtractorRedoButton);
		extractorKeepButton.setOnClickListener(this);
		extractorRemoveButton.setOnClickListener(this);
		extractorUnselectButton.setOnClickListener(this);
		extractorZoomButton.setOnClickListener(this);
		extractorUndoButton.setOnClickListener(this);
		extractorRedoButton.setOnClickListener(this);
		extractorKeepButton.setSelected(false);
		extractorRemoveButton.setSelected(false);
		extractorUnselectButton.setSelected(false);
		extractorZoomButton.setSelected(false);

		// Eraser width/threshold controls
		seekBarTitle = findViewById(R.id.eraserSeekBarTitleTextView);
		seekBar = findViewById(R.id.eraserSeekBar);
		seekBarValue = findViewById(R.id.eraserSeekBarValueTextView);

		// Eraser history controls
		undoButton = findViewById(R.id.eraserUndoButton);
		redoButton = findViewById(R.id.eraserRedoButton);
		undoButton.setOnClickListener(this);
		redoButton.setOnClickListener(this);
		
		// Eraser mode controls
		extractorButton = findViewById(R.id.eraserExtractorButton);
		autoButton = findViewById(R.id.eraserAutoButton);
		manualButton = findViewById(R.id.eraserManualButton);
		repairButton = findViewById(R.id.eraserRepairButton);
		eraserZoomButton = findViewById(R.id.eraserZoomButton);
		extractorButton.setOnClickListener(this);
		autoButton.setOnClickListener(this);
		manualButton.setOnClickListener(this);
		repairButton.setOnClickListener(this);
		eraserZoomButton.setOnClickListener(this);
		extractorButton.setSelected(false);
		autoButton.setSelected(false);
		manualButton.setSelected(false);
		repairButton.setSelected(false);
		eraserZoomButton.setSelected(false);

		// Create extractor paint
		extractorPaint = new Paint();
		extractorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		extractorPaint.setStrokeCap(Paint.Cap.ROUND);
		extractorPaint.setStrokeJoin(Paint.Join.ROUND);
		extractorPaint.setAntiAlias(false);
		extractorPaint.setColor(Color.BLUE);
		
		// Create eraser paint
		eraserPaint = new Paint();
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraserPaint.setStrokeCap(Paint.Cap.ROUND);
		eraserPaint.setStrokeJoin(Paint.Join.ROUND);
		eraserPaint.setAntiAlias(true);
		
		// Create alpha mask paint
		repairMaskPaint = new Paint();
		// Each colour channel equals 255 times the source alpha and the alpha is kept, which gives a
		// white mask with the source's alpha.
		repairMaskPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
				0f, 0f, 0f, 255f, 0f,
				0f, 0f, 0f, 255f, 0f,
				0f, 0f, 0f, 255f, 0f,
				0f, 0f, 0f, 1f, 0f
				})));
		
		// Create white brush paint
		repairCirclePaint = new Paint();
		repairCirclePaint.setColor(Color.WHITE);
		repairCirclePaint.setStrokeCap(Paint.Cap.ROUND);
		repairCirclePaint.setStrokeJoin(Paint.Join.ROUND);
		repairCirclePaint.setAntiAlias(true);

		// Create SRC_IN paint
		repairSrcInPaint = new Paint();
		repairSrcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// Create SRC paint
		repairSrcPaint = new Paint();
		repairSrcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		dirtyRect = new Rect();

		// The offset bar starts at its maximum of 90, and that value is also given to the image
		// view as its cursor offset.
		offsetSeekBar.setMax(90);
		offsetSeekBar.setProgress(90);
		imageView.setCursorOffsetDip(offsetSeekBar.getProgress());
		offsetSeekBar.setOnSeekBarChangeListener(new OffsetSeekListener(this));

		// The size bar ranges from 0 to 50 and is shared by the size and threshold tools.
		seekBar.setMax(50);
		seekBar.setOnSeekBarChangeListener(new WidthSeekListener(this));
		
		// Init cache
		int cacheSize = (int)((Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 4L);
        // The size is a quarter of the bytes the heap can still grow into. With a maximum of 256
        // MB and 56 MB in use it is 50 MB.
        bitmapCache = new BitmapCache(this, cacheSize);
		
		// Init or restore undo and redo stacks of eraser
		if (savedInstanceState != null) {
			// On recreation the id lists come back from the bundle, so the cached files of those
			// states stay reachable.
			eraserUndoIds = savedInstanceState.getStringArrayList(undoEraserKey);
			eraserRedoIds = savedInstanceState.getStringArrayList(redoEraserKey);
		}
		else {
			eraserUndoIds = new ArrayList<String>();
			eraserRedoIds = new ArrayList<String>();
		}
		updateEraserHistoryButtons(false);
		
		// Init or restore undo and redo stacks of extractor
		if (savedInstanceState != null) {
			extractorUndoIds = savedInstanceState.getStringArrayList(undoExtractorKey);
			extractorRedoIds = savedInstanceState.getStringArrayList(redoExtractorKey);
		}
		else {
			extractorUndoIds = new ArrayList<String>();
			extractorRedoIds = new ArrayList<String>();
		}
		updateExtractorHistoryButtons(false);

		// Init eraser's width and threshold parameters
		eraserWidthDip = 15;
		autoThreshold = 25;
		
		if (savedInstanceState != null) {
			selectedEraserButtonId = savedInstanceState.getInt(selectedEraserButtonKey);
			selectedExtractorButtonId = savedInstanceState.getInt(selectedExtractorButtonKey);
		}
		else {
			// A fresh start selects manual erase and the keep marker.
			selectedEraserButtonId = manualButton.getId();
			selectedExtractorButtonId = extractorKeepButton.getId();
		}
		
		// The bars stay disabled until a tool is selected.
		setSeekBarsEnabled(false);
	}

	@Override
	protected void onDestroy() {
		// The banner view is destroyed before the activity itself.
		fbAdView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and asks for confirmation instead of closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showStopEditingDialog();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        try {
        	// Both values are restored here rather than in onCreate, which has already set the
        	// defaults.
        	eraserWidthDip = savedInstanceState.getDouble(eraserWidthKey);
        	autoThreshold = savedInstanceState.getDouble(autoThresholdKey);
        }
        catch (Exception e) {}

    }
	
	@Override
	protected void onResume() {
		super.onResume();

		// Start the initial load only once
		if (initialLoadStarted == false) {
			// The flag is not saved in the bundle, so each new instance starts LoadStateTask once,
			// and later resumes of the same instance skip it.
			initialLoadStarted = true;
			LoadStateTask task = new LoadStateTask(this);
			task.execute();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList(undoEraserKey, eraserUndoIds);
		outState.putStringArrayList(redoEraserKey, eraserRedoIds);
		outState.putStringArrayList(undoExtractorKey, extractorUndoIds);
		outState.putStringArrayList(redoExtractorKey, extractorRedoIds);
		outState.putDouble(eraserWidthKey, eraserWidthDip);
		outState.putDouble(autoThresholdKey, autoThreshold);
		outState.putBoolean("KEY_OF_IS_BRIGHT", brightBackground);
		
		// Eraser tool state, manual mode by default
		int eraserButtonId = manualButton.getId();
		// The saved ids come from the buttons' selected state, falling back to manual when no
		// eraser tool is selected.
		if (extractorButton.isSelected()) {
			eraserButtonId = extractorButton.getId();
		}
		else if (autoButton.isSelected()) {
			eraserButtonId = autoButton.getId();
		}
		else if (repairButton.isSelected()) {
			eraserButtonId = repairButton.getId();
		}
		else if (eraserZoomButton.isSelected()) {
			eraserButtonId = eraserZoomButton.getId();
		}
		outState.putInt(selectedEraserButtonKey, eraserButtonId);
		
		// Extractor tool state
		int extractorButtonId = extractorKeepButton.getId();
		// Keep is saved when no other extractor sub-tool is selected.
		if (extractorRemoveButton.isSelected()) {
			extractorButtonId = extractorRemoveButton.getId();
		}
		else if (extractorUnselectButton.isSelected()) {
			extractorButtonId = extractorUnselectButton.getId();
		}
		else if (extractorZoomButton.isSelected()) {
			extractorButtonId = extractorZoomButton.getId();
		}
		outState.putInt(selectedExtractorButtonKey, extractorButtonId);
		
		// The super call comes last, after all keys are in the bundle.
		super.onSaveInstanceState(outState);
	}
	
	@Override
    protected void onStart() {
		super.onStart();
	}
	
	//================================================================================
	// Touch logic
	//================================================================================

    Boolean touchInProgress = false;
    /**
     * Counts MOVE events since the last DOWN; onTouch uses it to tell a short accidental
     * first-finger stroke from a real one.
     */
    int moveCount = 0;
    
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returns true for events it consumes, and false for events that no branch handles.
		switch (view.getId()) {
		case R.id.eraserImageView:
			autoClickPending = false;

			// Move counting and multi touch handling are skipped on a zoom tool
			if (eraserZoomButton.isSelected() == false && extractorZoomButton.isSelected() == false) {
				// Counting moves
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Each DOWN starts a new count, so moveCount measures only the current stroke.
					moveCount = 0;
				}
				else if(event.getAction() == MotionEvent.ACTION_MOVE) {
					moveCount++;
				}

				// Move multi touch events to ImageView
				if (event.getPointerCount() > 1) {
					// Restore canvas for cancel 1st finger's draw, and push
					if(touchInProgress == false) {
						// This runs once per multi-touch gesture. Fewer than 5 moves means the
						// first finger's stroke is dropped by redrawing the saved top state, for
						// example 3 moves. With 5 or more moves, for example 8, the stroke is kept
						// by pushing it.
						touchInProgress = true;

						// If 1st and 2nd fingers happens in a short time, discard 1st finger's draw
						if (moveCount < 5) {
							// Restore state of 2nd finger's touch DOWN
							if (extractorButton.isSelected()) {
								applyExtractorTopState();
							}
							else if (manualButton.isSelected()) {
								applyEraserTopState();
							}
							else if (repairButton.isSelected()) {
								applyEraserTopState();
							}
						}
						// Else if 1st and 2nd fingers happens in long times, preserve 1st finger's draw
						else {
							// Push 1st finger's draw which lasts until 2nd finger's touch DOWN
							if (extractorButton.isSelected()) {
								pushExtractorHistory();
							}
							else if (manualButton.isSelected()) {
								pushEraserHistory();
							}
							else if (repairButton.isSelected()) {
								pushEraserHistory();
							}
						}
					}
					
					// Every multi-touch event goes to the gesture handler, whatever tool is
					// selected.
					return imageView.handleGestureEvent(event);
				}
				else {
					// After a multi-touch gesture, single-finger events are swallowed until UP, so
					// the remaining finger cannot draw.
					if (touchInProgress == true) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							touchInProgress = false;
							return imageView.handleGestureEvent(event);
						}
						else {
							return true;
						}
					}
				}
			}
			
			// Extractor tool drawing or moving
			if (extractorButton.isSelected() && extractorZoomButton.isSelected() == false) {
				// DOWN paints a dot, MOVE adds segments, and UP pushes the state and refreshes the
				// extractor.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The brush diameter is taken once per stroke, so zooming during a stroke does
					// not change the width.
					brushWidth = imageView.getCursorRadiusOnImage() * 2;
					extractorPaint.setStrokeWidth((float) brushWidth);
					
					imageView.setCursorPoint(event.getX(), event.getY());
					lastImageX= imageView.getCursorPointXOnImage();
					lastImageY = imageView.getCursourPointYOnImage();
					
					// Paint a dot at the touch point
					extractorCanvas.drawCircle((float) lastImageX, (float) lastImageY, (float)brushWidth/2f, extractorPaint);
					imageView.invalidate();
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					imageView.setCursorPoint(event.getX(), event.getY());
					double imageX = imageView.getCursorPointXOnImage();
					double imageY = imageView.getCursourPointYOnImage();
					// Round caps and joins on the paint make consecutive segments meet without
					// gaps.
					extractorCanvas.drawLine((float) lastImageX, (float) lastImageY, (float) imageX, (float) imageY, extractorPaint);
					imageView.invalidate();
					
					lastImageX = imageX;
					lastImageY = imageY;
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Save state
					pushExtractorHistory();
					// The refresh starts after the push, so it sees the state that was just saved.
					notifyExtractorChanged();
					return true;
				}
			}
			// Auto mode fill tool
			else if (autoButton.isSelected()) {
				// Auto mode only moves the cursor while touching; the fill runs once, on UP, at
				// the last cursor position.
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
					imageView.setCursorPoint(event.getX(), event.getY());
					imageView.invalidate();
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					imageView.setCursorPoint(event.getX(), event.getY());
					imageView.invalidate();
					floodFillAtCursor();
					return true;
				}
			}
			// Manual mode eraser tool drawing or moving
			else if (manualButton.isSelected()) {
				// Manual strokes erase straight into eraserBitmap; only UP creates a history
				// state.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					brushWidth = imageView.getCursorRadiusOnImage() * 2;
					eraserPaint.setStrokeWidth((float) brushWidth);
					
					imageView.setCursorPoint(event.getX(), event.getY());
					lastImageX= imageView.getCursorPointXOnImage();
					lastImageY = imageView.getCursourPointYOnImage();
					
					// Paint a dot at the touch point
					eraserCanvas.drawCircle((float) lastImageX, (float) lastImageY, (float)brushWidth/2, eraserPaint);
					imageView.invalidate();
					
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					imageView.setCursorPoint(event.getX(), event.getY());
					double imageX = imageView.getCursorPointXOnImage();
					double imageY = imageView.getCursourPointYOnImage();
					eraserCanvas.drawLine((float) lastImageX, (float) lastImageY, (float) imageX, (float) imageY, eraserPaint);
					imageView.invalidate();
					lastImageX = imageX;
					lastImageY = imageY;
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Push
					pushEraserHistory();
					return true;
				}
			}
			else if (repairButton.isSelected()) {
				// Repair restores original pixels under the brush and keeps all other pixels of
				// eraserBitmap as they were.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					brushWidth = imageView.getCursorRadiusOnImage() * 2;
					repairCirclePaint.setStrokeWidth((float) brushWidth);
					
					// After this conversion, dirtyRect becomes the brush square around the point,
					// clamped to the image: at (100,40) with brushWidth 20 it is (90,30,110,50).
					imageView.setCursorPoint(event.getX(), event.getY());
					lastImageX= imageView.getCursorPointXOnImage();
					lastImageY = imageView.getCursourPointYOnImage();
					
					// Set dirty area
					dirtyRect.set((int)Math.max(0, Math.min(lastImageX, lastImageX) - brushWidth / 2), (int)Math.max(0, Math.min(lastImageY, lastImageY) - brushWidth / 2), (int)Math.min(imageRight, Math.max(lastImageX, lastImageX) + brushWidth / 2), (int)Math.min(imageBottom, Math.max(lastImageY, lastImageY) + brushWidth / 2));

					// Paint a dot at the touch point
					repairCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					// Rebuilds only the dirty area: the color matrix turns the eraser pixels into
					// white with their own alpha, so kept pixels become opaque white, partly erased
					// ones keep their alpha and erased ones stay transparent; the brush circle then
					// adds the newly repaired area to that mask.
					repairCanvas.drawBitmap(eraserBitmap, dirtyRect, dirtyRect, repairMaskPaint);
					// The white brush adds the repaired area to the mask, making it fully opaque
					// there.
					repairCanvas.drawCircle((float) lastImageX, (float) lastImageY, (float)brushWidth/2, repairCirclePaint);
					// Cut original bitmap by roi
					repairCanvas.drawBitmap(originalBitmap, dirtyRect, dirtyRect, repairSrcInPaint);
					// Copy synchronously for real time extraction
					eraserCanvas.drawBitmap(repairBitmap, dirtyRect, dirtyRect, repairSrcPaint);

					// Every draw above is confined to dirtyRect, so only that area of eraserBitmap
					// changes, and the SRC copy also writes the pixels the mask left transparent.
					imageView.invalidate();
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// The dirty rect below spans both segment ends plus half the brush: from
					// (100,40) to (130,45) with brushWidth 20 it is (90,30,140,55), before
					// clamping.
					imageView.setCursorPoint(event.getX(), event.getY());
					double imageX = imageView.getCursorPointXOnImage();
					double imageY = imageView.getCursourPointYOnImage();

					// Set dirty area
					dirtyRect.set((int)Math.max(0, Math.min(imageX, lastImageX) - brushWidth / 2), (int)Math.max(0, Math.min(imageY, lastImageY) - brushWidth / 2), (int)Math.min(imageRight, Math.max(imageX, lastImageX) + brushWidth / 2), (int)Math.min(imageBottom, Math.max(imageY, lastImageY) + brushWidth / 2));
					
					// Paint the stroke segment
					repairCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
					repairCanvas.drawBitmap(eraserBitmap, dirtyRect, dirtyRect, repairMaskPaint);
					// Only the new segment is added; the earlier parts of the stroke are already
					// in eraserBitmap and come back through the mask.
					repairCanvas.drawLine((float) lastImageX, (float) lastImageY, (float) imageX, (float) imageY, repairCirclePaint);
					// Cut original bitmap by roi
					repairCanvas.drawBitmap(originalBitmap, dirtyRect, dirtyRect, repairSrcInPaint);
					// Copy synchronously for real time extraction
					eraserCanvas.drawBitmap(repairBitmap, dirtyRect, dirtyRect, repairSrcPaint);

					imageView.invalidate();
					lastImageX = imageX;
					lastImageY = imageY;
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Push
					pushEraserHistory();
					return true;
				}
			}
			// Zoom tools pass the events to the image view
			else if (eraserZoomButton.isSelected() || extractorZoomButton.isSelected()) {
				// Zoom tools hand every single-finger event to the gesture handler as well.
				return imageView.handleGestureEvent(event);
			}
			// Actions that no tool branch handled, such as a cancel, end up returning false.
			break;
		}
			
		return false;
	}
}
