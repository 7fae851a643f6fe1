/*
 * Finger-drawing view built from two bitmaps: an opaque background filled with the page colour and
 * a transparent ink layer, drawn in that order by onDraw. onSizeChanged creates both, and must run
 * before any stroke, because touches draw straight into the ink canvas. Each press, move and
 * release builds a Path stroked with the pen paint or, in eraser mode, a clearing paint; on
 * release it becomes an UndoDraw pushed onto undoBuffer. undo and setDraw rebuild both bitmaps at
 * the current size and replay the buffer. Pen size and colour indices come from default shared
 * preferences and savePenSizeColor writes them back.
 */
package com.quararex.in.maiku.ui.phone.drawpen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.quararex.in.maiku.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DrawView extends View implements View.OnTouchListener {
	private static final String TAG = "DrawView";

	/**
	 * Every finished stroke is pushed here; undo and setDraw rebuild the ink layer by replaying
	 * this list in order.
	 */
	private UndoDrawBuffer undoBuffer = new UndoDrawBuffer();

	// Canvas for drawing on
	private Bitmap mBitmap;
	/**
	 * Draws into mBitmap, the ink layer that strokes, the eraser and loadBitMap write to and
	 * saveCurrentBitMap exports.
	 */
	private Canvas mCanvas;
	// Canvas for drawing the page image
	private Bitmap mBackgroundBitmap;
	/**
	 * Draws into mBackgroundBitmap, which only receives the page colour fill and sits beneath the
	 * ink in onDraw.
	 */
	private Canvas mBackgroundCanvas;
	private Paint mPagePainter;
	/**
	 * Set to the display size whenever the background is rebuilt, not to the view size.
	 */
	int width = 0, height = 0;
	private float penSize;

	int pass = 0;
	/**
	 * Stroke widths from the dimen resources draw_1 to draw_10; penSizeIndex selects one, so it
	 * must stay within 0 to 9.
	 */
	private float[] pensSize = new float[10];

	Path mCurrentPath;
	private Paint mEraserPainter;
	private Paint mPenPainter;

	private int penColor;
	private int penSizeIndex = 2;
	/**
	 * Set by every touch event and cleared by a successful save or a load; saveCurrentBitMap
	 * writes nothing while it is false.
	 */
	private boolean mUnsaved = false;
	private boolean mEraserMode = false;
	private int penColorIndex = 2;
	/**
	 * Sample points of the stroke in progress; a new list starts on each ACTION_DOWN and is
	 * attached to the stroke's UndoDraw on ACTION_UP.
	 */
	List<Point> points = null;

	private SharedPreferences mSharedPref;

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DrawView(Context context) {
		this(context, null);
	}

	public UndoDrawBuffer getUndoBuffer() {
		return undoBuffer;
	}

	public void addAllUndoBuffer(UndoDrawBuffer buf) {
		undoBuffer.addAll(buf.getList());
	}

	public void setEraserMode(boolean b) {
		mEraserMode = b;
	}

	public boolean isEraserMode() {
		return mEraserMode;
	}

	/**
	 * Persists only the two indices, not the colour value; init reads them back with 2 as the
	 * default for both.
	 */
	public void savePenSizeColor() {
		SharedPreferences.Editor edit = mSharedPref.edit();
		edit.putInt(DrawPenConstants.DRAW_PEN_SIZE, penSizeIndex);
		edit.putInt(DrawPenConstants.DRAW_PEN_COLOR, penColorIndex);

		edit.commit();
	}

	private void init(Context context) {
		setFocusable(true);
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		mPagePainter = new Paint();
		mPagePainter.setAntiAlias(true);
		mPagePainter.setColor(getResources().getColor(R.color.page_colour));

		mPenPainter = new Paint();
		pensSize[0] = getResources().getDimension(R.dimen.draw_1);
		pensSize[1] = getResources().getDimension(R.dimen.draw_2);
		pensSize[2] = getResources().getDimension(R.dimen.draw_3);
		pensSize[3] = getResources().getDimension(R.dimen.draw_4);
		pensSize[4] = getResources().getDimension(R.dimen.draw_5);
		pensSize[5] = getResources().getDimension(R.dimen.draw_6);
		pensSize[6] = getResources().getDimension(R.dimen.draw_7);
		pensSize[7] = getResources().getDimension(R.dimen.draw_8);
		pensSize[8] = getResources().getDimension(R.dimen.draw_9);
		pensSize[9] = getResources().getDimension(R.dimen.draw_10);

		// A stored index outside 0 to 9 for size or 0 to 5 for colour makes these array lookups
		// throw ArrayIndexOutOfBoundsException.
		penSizeIndex = mSharedPref.getInt(DrawPenConstants.DRAW_PEN_SIZE, 2);
		penColorIndex = mSharedPref.getInt(DrawPenConstants.DRAW_PEN_COLOR, 2);
		penSize = pensSize[penSizeIndex];
		penColor = getResources().getColor(
				DrawPenConstants.pensColor[penColorIndex]);

		mPenPainter.setStrokeWidth(penSize);
		mPenPainter.setStyle(Paint.Style.STROKE);
		mPenPainter.setStrokeCap(Paint.Cap.ROUND);
		mPenPainter.setColor(penColor);

		float mEraserWidth = getResources().getDimension(R.dimen.eraser_size);
		mEraserPainter = new Paint();
		// Under the CLEAR transfer mode the colour has no effect: pixels under the stroke become
		// fully transparent, so the background shows through in onDraw.
		mEraserPainter.setColor(0x0);
		mEraserPainter.setStrokeWidth(mEraserWidth);
		mEraserPainter.setStyle(Paint.Style.STROKE);
		mEraserPainter.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.CLEAR));

	}

	public int getPenSizeIndex() {
		return penSizeIndex;
	}

	public int getPenColorIndex() {
		return penColorIndex;
	}

	/**
	 * Only records the index for savePenSizeColor; the paint colour changes through setPenColor,
	 * which takes a colour value.
	 */
	public void setPenColorIndex(int index) {
		penColorIndex = index;
	}

	/**
	 * Takes an index into pensSize, not a width, e.g. 0 selects draw_1; penColor is reapplied too,
	 * so the pen paint matches both chosen values.
	 */
	public void setPenSize(int s) {

		penSizeIndex = s;

		penSize = pensSize[penSizeIndex];
		mPenPainter.setStrokeWidth(penSize);
		mPenPainter.setColor(penColor);

	}

	public void setPenColor(int c) {
		penColor = c;
		mPenPainter.setColor(penColor);
		mPenPainter.setStrokeWidth(penSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Background first, then the ink layer with its alpha on top; after clearBitmaps both
		// checks fail and nothing is drawn.
		if (mBackgroundCanvas != null) {
			canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
		}
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getAction is not masked, so secondary-pointer down and up events carry index bits and
		// fall through to default.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {//第一点按下时候，记录下，存入点集，并作为起点路径移动到该点
			points = new ArrayList<Point>();
			mCurrentPath = new Path();
			float mCurX = event.getX();
			float mCurY = event.getY();
			if (points != null)
				points.add(new Point(mCurX, mCurY));
			mCurrentPath.moveTo(mCurX, mCurY);
			break;
		}
		case MotionEvent.ACTION_MOVE: {//移动时，直接连线
			// A move event batches the samples taken since the previous one; adding them through
			// the historical getters keeps fast strokes from being cut short to straight segments.
			final int N = event.getHistorySize();
			for (int i = 0; i < N; i++) {
				float mCurX = event.getHistoricalX(0, i);
				float mCurY = event.getHistoricalY(0, i);
				if (points != null)
					points.add(new Point(mCurX, mCurY));
				if (mCurrentPath != null)
					mCurrentPath.lineTo(mCurX, mCurY);
			}
			if (mCurrentPath != null) {
				float mCurX = event.getX();
				float mCurY = event.getY();
				if (points != null)
					points.add(new Point(mCurX, mCurY));
				mCurrentPath.lineTo(mCurX, mCurY);

				// The whole path so far is stroked again on every move, which needs mCanvas,
				// created in onSizeChanged.
				mCanvas.drawPath(mCurrentPath, mEraserMode ? mEraserPainter : mPenPainter);
				invalidate();
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			// The recorded paint is the shared pen or eraser object itself, so its colour and
			// width are also kept as values; eraser strokes store colour -1. Before any
			// ACTION_DOWN the path is null, which the replay loops skip.
			UndoDraw undoDraw = new UndoDraw(mCurrentPath, mEraserMode ? mEraserPainter : mPenPainter, 
					mEraserMode ? mEraserPainter.getStrokeWidth() : mPenPainter.getStrokeWidth(), 
					mEraserMode ? -1 : mPenPainter.getColor());
			if (points != null) {
				undoDraw.setDrawPoints(points);
			}
			undoBuffer.push(undoDraw);
			break;
		}
		default:
			break;
		}
		// Any touch event, even a tap without movement, marks the drawing as unsaved.
		mUnsaved = true;
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves events to onTouchEvent when this object is registered as a touch
		// listener.
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Resizing starts from an empty ink layer, and the undo buffer is not replayed here.
		createNewDrawingCanvasAndBitMap(w, h); // prepare a new canvas to drawing on
		drawPageGridOrLines(w, h); // prepare page grid as background
	}

	public void undo() {
		// Keeps the current bitmap size; with no bitmap it passes 0 by 0, which
		// Bitmap.createBitmap rejects with IllegalArgumentException.
		int posX = mBitmap != null ? mBitmap.getWidth() : 0;
		int posY = mBitmap != null ? mBitmap.getHeight() : 0;
		createNewDrawingCanvasAndBitMap(posX, posY);
		drawPageGridOrLines(posX, posY);

		// drop the last stroke and redraw the remaining ones
		undoBuffer.pop();
		// All strokes share one of two paint objects, so each replay first restores that stroke's
		// own colour and width; e.g. a thick red stroke after a thin blue one resets the same pen
		// paint before drawing.
		for (int i = 0; i <undoBuffer.size(); i++) {		
			UndoDraw undoDraw = undoBuffer.getList().get(i);
			if (undoDraw != null && undoDraw.getmCurrentPaint() != null && undoDraw.getmCurrentPath() != null) {
				undoDraw.getmCurrentPaint().setColor(undoDraw.getPenColor());
				undoDraw.getmCurrentPaint().setStrokeWidth(undoDraw.getPenSize());
				mCanvas.drawPath(undoDraw.getmCurrentPath(), undoDraw.getmCurrentPaint());
				invalidate();
			}
		}
		// The pen goes back to the chosen colour and size.
		setPenColor(penColor);

		invalidate();
		return;
	}

	public void setDraw(UndoDrawBuffer undopaths) {
		// Adopts the given buffer object itself, so later strokes and undos also change the
		// caller's buffer.
		undoBuffer = undopaths;
		int posX = mBitmap != null ? mBitmap.getWidth() : 0;
		int posY = mBitmap != null ? mBitmap.getHeight() : 0;
		createNewDrawingCanvasAndBitMap(posX, posY);
		drawPageGridOrLines(posX, posY);
		for (int i = 0; i < undoBuffer.size(); i++) {		
			UndoDraw undoDraw = undopaths.getList().get(i);
			if (undoDraw != null && undoDraw.getmCurrentPaint() != null && undoDraw.getmCurrentPath() != null) {
				undoDraw.getmCurrentPaint().setColor(undoDraw.getPenColor());
				undoDraw.getmCurrentPaint().setStrokeWidth(undoDraw.getPenSize());
				mCanvas.drawPath(undoDraw.getmCurrentPath(), undoDraw.getmCurrentPaint());
				invalidate();
			}
		}
		invalidate();

	}

	public int undoSize() {
		return undoBuffer.size();
	}

	/** create a new canvas and bitmap for drawing onto, based on current dimensions */
	private void createNewDrawingCanvasAndBitMap(int w, int h) {
		Bitmap newBitmap = null;
		try {
			// On OutOfMemoryError it retries with ARGB_4444, then RGB_565; a third failure
			// propagates to the caller.
			newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			try {
				newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			} catch (OutOfMemoryError e1) {
				newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			}

		}
		Canvas newCanvas = new Canvas();

		newCanvas.setBitmap(newBitmap);
		// Old ink is not copied across; it is recycled only after the new bitmap exists, so a
		// failed allocation leaves the current one in place.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = newBitmap;
		mCanvas = newCanvas;

	}

	private void drawPageGridOrLines(int w, int h) {
		// The page layer is opaque, so a format without alpha is used.
		Bitmap newBackgroundBitmap = Bitmap.createBitmap(w, h,
				Bitmap.Config.RGB_565);
		Canvas newBackgroundCanvas = new Canvas();
		newBackgroundCanvas.setBitmap(newBackgroundBitmap);
		// Apply the old bitmap
		if (mBackgroundBitmap != null) {
			newBackgroundCanvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
		}
		mBackgroundBitmap = newBackgroundBitmap;
		mBackgroundCanvas = newBackgroundCanvas;
		// drawPaint covers the entire bitmap with the page colour, painting over the copied old
		// background.
		mBackgroundCanvas.drawPaint(mPagePainter);

		// getContext() must be an Activity, or this cast throws ClassCastException.
		Activity a = (Activity) getContext();

		Display display = a.getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();

	}

	public void saveCurrentBitMap(String filename) {
		// Skips writing when nothing changed since the last save or load.
		if (!mUnsaved) { 
			return; 
		}
		try {
			FileOutputStream f = new FileOutputStream(new File(filename));
			// Only the ink layer is written, so untouched and erased areas stay transparent in the
			// PNG; PNG is lossless, so the quality 99 has no effect.
			mBitmap.compress(Bitmap.CompressFormat.PNG,99, f);
			f.close();
			mUnsaved = false;
		} catch (Exception ioe) {
			Log.e("saveCurrentBitMap", "saveCurrentBitMap", ioe);
			ioe.printStackTrace();
		}
	}

	public void loadBitMap(String filename) {

		// Unlike saveCurrentBitMap, which takes a full path, this name is resolved against the
		// external storage root.
		Bitmap loadedBM = BitmapFactory.decodeFile(Environment
				.getExternalStorageDirectory() + File.separator + filename);
		if (loadedBM != null) {
			// The loaded image is drawn over the existing ink at the top-left corner rather than
			// replacing it; mCanvas must already exist.
			mCanvas.drawBitmap(loadedBM, 0, 0, null);
			mUnsaved = false;
			invalidate();
		} else {
			Log.e(TAG, "bitmap file not found!");
		}
	}

	/**
	 * Afterwards onDraw shows nothing and mCanvas is null until the bitmaps are created again, as
	 * onSizeChanged does.
	 */
	public void clearBitmaps() {
		mCanvas = null;
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = null;
		mBackgroundCanvas = null;
		if (mBackgroundBitmap != null) {
			mBackgroundBitmap.recycle();
		}
		mBackgroundBitmap = null;
	}

}
