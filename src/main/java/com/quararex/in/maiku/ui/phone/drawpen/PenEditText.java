/*
 * An EditText that doubles as a handwriting surface: touch moves stamp a scaled, tinted particle
 * bitmap along the finger path into an off-screen drawing layer, which onDraw paints beneath the
 * text. One second after the finger lifts, a queued runnable shrinks that layer into a thumbnail,
 * inserts it at the cursor as an image span and clears the layer, so handwriting becomes inline
 * glyphs. A touch within that second cancels the runnable and extends the same drawing.
 * onSizeChanged must run before drawing, because it creates the layer and records the display
 * width that sizes inserted newlines and spaces.
 */
package com.quararex.in.maiku.ui.phone.drawpen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * a canvas which responses to pen.
 */
public class PenEditText extends EditText {

	private Paint mPagePainter;
	private Paint mPenPainter;
	private SharedPreferences mSharedPref;

	/**
	 * pointBitmap is the untouched particle image; pointPenBitmap is the copy scaled to the pen
	 * size and tinted, and it is what each stroke stamps.
	 */
	private Bitmap pointBitmap;
	private Bitmap pointPenBitmap;
	/**
	 * Half the width and height of the current stamp, refreshed whenever penSize rescales it.
	 */
	private int perWidth;
	private int perHeight;
	private float firstX;
	private float firstY;
	/**
	 * Time of the touch down; onTouchEvent measures speed against it for the whole stroke, not per
	 * sample.
	 */
	private long firstTime;
	private float penSize;
	private int penColor;
	/**
	 * Scale factors for the particle, indexed by penSizeIndex: index 0 gives 0.4, and each step
	 * adds 0.1 up to 1.3.
	 */
	private float[] pensSize = new float[10];
	private int penSizeIndex = 2;
	private int penColorIndex = 2;
	private Paint mEraserPainter;
	private Canvas mCanvas;
	private Canvas mBackgroundCanvas;
	private Bitmap mBackgroundBitmap;
	/**
	 * Drawing layer for handwriting not yet turned into a thumbnail; mCanvas draws into it.
	 */
	private Bitmap mBitmap;
	private boolean mUnsaved = false;
	/**
	 * Display width and height, set in drawPageGridOrLines; width / 10 is the text size of
	 * inserted newlines and spaces, and it stays 0 until the first size change.
	 */
	int width = 0;
	int height = 0;
	int pass = 0;

	private boolean isChange = false;

	/**
	 * True from a touch down until the drawing becomes a thumbnail or is discarded; deletePen and
	 * onPreExecute use it to tell whether a drawing is pending.
	 */
	private boolean startWriting = false;

	Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Stamp scale carried across move events; reset to 1 at each touch down and kept between 0.5
	 * and 1.
	 */
	private float _scale = 1.0f;

	private Handler mHandler = new Handler();

	public PenEditText(Context context) {
		super(context, null);
		init(context);
	}

	public PenEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Writes the current size and colour indices under the same keys that init reads back.
	 */
	public void savePenSizeColor() {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt(DrawPenConstants.HANDWRITING_PEN_SIZE, penSizeIndex);
		editor.putInt(DrawPenConstants.HANDWRITING_PEN_COLOR, penColorIndex);
		editor.commit();
	}

	private void init(Context context) {
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPagePainter = new Paint();
		mPagePainter.setAntiAlias(true);
		mPagePainter.setColor(getResources().getColor(R.color.white));
		mPenPainter = new Paint();
		pensSize[0] = 0.4f;
		pensSize[1] = 0.5f;
		pensSize[2] = 0.6f;
		pensSize[3] = 0.7f;
		pensSize[4] = 0.8f;
		pensSize[5] = 0.9f;
		pensSize[6] = 1.0f;
		pensSize[7] = 1.1f;
		pensSize[8] = 1.2f;
		pensSize[9] = 1.3f;

		// The stored indices select from pensSize and DrawPenConstants.pensColor; the default 2
		// gives a 0.6 scale.
		penSizeIndex = mSharedPref.getInt(DrawPenConstants.HANDWRITING_PEN_SIZE, 2);
		penColorIndex = mSharedPref.getInt(DrawPenConstants.HANDWRITING_PEN_COLOR, 2);
		penSize = pensSize[penSizeIndex];
		int color = getResources().getColor(DrawPenConstants.pensColor[penColorIndex]);

		mPenPainter.setStrokeCap(Paint.Cap.ROUND);
		mPenPainter.setStrokeWidth(penSize);
		mPenPainter.setStyle(Paint.Style.STROKE);

		mPenPainter.setAntiAlias(true);
		mPenPainter.setFilterBitmap(true);

		float mEraserWidth = getResources().getDimension(R.dimen.eraser_size);
		mEraserPainter = new Paint();
		// The CLEAR transfer mode erases whatever this paint strokes over, so its colour has no
		// effect.
		mEraserPainter.setColor(0x00000000);
		mEraserPainter.setStrokeWidth(mEraserWidth);
		mEraserPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		pointBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.particle);
		pointPenBitmap = pointBitmap;

		pointPaint.setFilterBitmap(true);
		pointPaint.setAntiAlias(true);
		pointPaint.setStrokeWidth(penSize);
		pointPaint.setStrokeCap(Paint.Cap.ROUND);
		pointPaint.setStyle(Paint.Style.STROKE);
		pointPaint.setDither(false);

		pointPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

		// Half-sizes of the unscaled particle; penSize below replaces them with the scaled ones.
		perWidth = pointBitmap.getWidth() / 2;
		perHeight = pointBitmap.getHeight() / 2;
		// Scale now so the first stroke uses the saved size; penSize tints the copy with the saved
		// colour.
		penColor = color;
		penSize(pointBitmap, penSize);
	}

	/**
	 * Only records the index for savePenSizeColor; the stamp is retinted only through
	 * setColorBitmap.
	 */
	public void setPenColorIndex(int index) {
		penColorIndex = index;
	}

	public int getPenColorIndex() {
		return penColorIndex;
	}

	
	/**
	 * While a drawing is pending, this discards the whole drawing and cancels its queued thumbnail
	 * instead of removing text.
	 */
	public void deletePen() {
		
		if (startWriting) {
			startWriting = false;
			clear();
			mHandler.removeCallbacks(addThumbRunnable);
		} else {
			// nothing to delete before the cursor when it is at the start
			if (!StringUtil.isEmpty(getText().toString())
					&& getEditTextCursorIndex() > 0) {
				// Removes the one character before the cursor, which may be the placeholder
				// character of an inserted thumbnail.
				getText().delete(getEditTextCursorIndex() - 1,
						getEditTextCursorIndex());
			}
		}
	}
	
	private int getEditTextCursorIndex() {
		return getSelectionStart();
	}

	/**
	 * With isMeasuring, the newline is inserted only while the cursor's line starts above the
	 * bottom of the view's content, both taken on screen. This keeps text from growing past the page.
	 */
	public void enterLine(boolean isMeasuring) {
		// y is the screen position of the top of the cursor's line. The view's screen top is added
		// on both sides, so the test reduces to cursorY < height - paddingTop - paddingBottom.
		// Example: a height of 800 with padding of 20 on each side needs the line to start above
		// 760. When getCursorY fails and returns -1, the test passes.
		if (isMeasuring) {
			int[] locatcionTop = new int[2];
	        PenEditText.this.getLocationOnScreen(locatcionTop); 
			float y = locatcionTop[1] + getCursorY();
			if(y < locatcionTop[1] + PenEditText.this.getHeight() - PenEditText.this.getPaddingTop() - PenEditText.this.getPaddingBottom()){
				SpannableString mSpan1 = new SpannableString("\n");
				int start = getSelectionStart();
				// The newline carries text size width / 10, so on a 720-pixel-wide display the
				// line is 72 pixels tall.
				mSpan1.setSpan(new TextAppearanceSpan(
						"\n", Typeface.NORMAL, width / 10, null, null), mSpan1
						.length() - 1, mSpan1.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				final Editable et = getText();
				et.insert(start, mSpan1);
				// The selection then moves past the single inserted character, to start + 1.
				this.setText(et);
				this.setSelection(mSpan1.length() + start);
			}
		} else {
			// Without measuring, the newline goes in wherever the cursor is, with the same span.
			SpannableString mSpan1 = new SpannableString("\n");
			int start = getSelectionStart();
			mSpan1.setSpan(new TextAppearanceSpan(
					"\n", Typeface.NORMAL, width / 10, null, null), mSpan1
					.length() - 1, mSpan1.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			final Editable et = getText();
			et.insert(start, mSpan1);
			this.setText(et);
			this.setSelection(mSpan1.length() + start);
		}
	}
	
	/**
	 * Works like enterLine but inserts a space of text size width / 10, leaving a gap of
	 * handwriting scale in the line.
	 */
	public void spaceLine(boolean isMeasuring) {
		if (isMeasuring) {
			int[] locatcionTop = new int[2];
	        PenEditText.this.getLocationOnScreen(locatcionTop); 
			float y = locatcionTop[1] + getCursorY();
			if(y < locatcionTop[1] + PenEditText.this.getHeight() - PenEditText.this.getPaddingTop() - PenEditText.this.getPaddingBottom()){
				SpannableString mSpan1 = new SpannableString(" ");
				int start = getSelectionStart();
				mSpan1.setSpan(new TextAppearanceSpan(
						" ", Typeface.NORMAL, width / 10, null, null), mSpan1
						.length() - 1, mSpan1.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				final Editable et = getText();
				et.insert(start, mSpan1);
				this.setText(et);
				this.setSelection(mSpan1.length() + start);
			}
		} else {
			SpannableString mSpan1 = new SpannableString(" ");
			int start = getSelectionStart();
			mSpan1.setSpan(new TextAppearanceSpan(
					" ", Typeface.NORMAL, width / 10, null, null), mSpan1
					.length() - 1, mSpan1.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			final Editable et = getText();
			et.insert(start, mSpan1);
			this.setText(et);
			this.setSelection(mSpan1.length() + start);
		}
	}

	/**
	 * Writes the view as rendered, the drawing layer under the text, to filename as a PNG taken
	 * from the drawing cache.
	 */
	public void saveCurrentBitMap(String filename) {
		try {
			// Hides the cursor so it is not captured; the finally block shows it again even when
			// writing fails.
			setCursorVisible(false);
			FileOutputStream out = new FileOutputStream(new File(filename));
			this.buildDrawingCache();
			Bitmap mBitmap = this.getDrawingCache();
			if (mBitmap != null) {
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			out.close();
		} catch (Exception e) {
			Log.e("saveCurrentBitMap", "saveCurrentBitMap", e);
			e.printStackTrace();
		} finally {
			setCursorVisible(true);
		}
	}

	/**
	 * insert a thumbnail;
	 */
	public void addImage(Bitmap thumbnailBitmap, boolean isMeasuring) {
		// A null bitmap, which getThumbBitmap returns when there is no drawing layer, inserts
		// nothing. With isMeasuring, the same cursor-fits test as enterLine applies.
		if (thumbnailBitmap != null) {
			if (isMeasuring) {
				int[] locatcionTop = new int[2];
		        PenEditText.this.getLocationOnScreen(locatcionTop); 
				float y = locatcionTop[1] + getCursorY();
				if(y < locatcionTop[1] + PenEditText.this.getHeight() - PenEditText.this.getPaddingTop() - PenEditText.this.getPaddingBottom()){
					// The character "1" is a placeholder that the ImageSpan draws over, so the
					// thumbnail occupies one character of text and is deleted like one.
					SpannableString mSpan1 = new SpannableString("1");
					int start = getSelectionStart();
					mSpan1.setSpan(new ImageSpan(
							thumbnailBitmap), mSpan1.length() - 1, mSpan1.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					final Editable et = getText();
					et.insert(start, mSpan1);
					this.setText(et);
					this.setSelection(mSpan1.length() + start);
				}
			} else {
				SpannableString mSpan1 = new SpannableString("1");
				int start = getSelectionStart();
				mSpan1.setSpan(new ImageSpan(
						thumbnailBitmap), mSpan1.length() - 1, mSpan1.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				final Editable et = getText();
				et.insert(start, mSpan1);
				this.setText(et);
				this.setSelection(mSpan1.length() + start);
			}
		}
	}

	/**
	 * Returns the top of the cursor's line in layout coordinates, as the baseline plus the
	 * negative ascent: a baseline of 40 and an ascent of -30 give 10. Returns -1 when the layout
	 * is not built yet, because the lookup on it throws.
	 */
	public float getCursorY() {

		float ret = -1;

		try {
			int pos = this.getSelectionStart();
			Layout layout = this.getLayout();

			int line = layout.getLineForOffset(pos);
			int ascent = layout.getLineAscent(line);
			int baseline = layout.getLineBaseline(line);

			ret = baseline + ascent;

		} catch (Exception e) {
			Log.d("getCursorX", e.toString());
		}

		return ret;
	}

	/**
	 * Recolours the current stamp: every pixel whose value is not 0 becomes the given colour,
	 * alpha included, so soft edges turn solid. The result is a new ARGB_8888 bitmap that replaces
	 * pointPenBitmap, and penColor is stored so later rescales reapply it.
	 */
	public void setColorBitmap(int color) {
		penColor = color;
		int[] allpixels = new int[pointPenBitmap.getWidth()
				* pointPenBitmap.getHeight()];
		pointPenBitmap.getPixels(allpixels, 0, pointPenBitmap.getWidth(), 0, 0,
				pointPenBitmap.getWidth(), pointPenBitmap.getHeight());

		for (int i = 0; i < pointPenBitmap.getHeight()
				* pointPenBitmap.getWidth(); i++) {
			if (allpixels[i] != 0) {
				allpixels[i] = color;
			}
		}

		pointPenBitmap = Bitmap.createBitmap(allpixels,
				pointPenBitmap.getWidth(), pointPenBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
	}

	/**
	 * Rescales from the unscaled pointBitmap, so repeated changes don't compound; for example,
	 * index 5 makes the stamp 0.9 of the particle's size and then retints it.
	 */
	public void setPenSize(int sizeIndex) {
		penSizeIndex = sizeIndex;
		penSize = pensSize[penSizeIndex];
		penSize(pointBitmap, penSize);
	}

	public int getSizeIndex() {
		return penSizeIndex;
	}

	/**
	 * Changes only mPenPainter's colour; stamped strokes take their colour from pointPenBitmap.
	 */
	public void setPenColor(int penColor) {
		mPenPainter.setColor(penColor);
	}

	public void setCurrentPenColour(String penColourname) {
		// Turns a display name into a colour resource name, so "Light Blue" becomes "light_blue";
		// an identifier of 0 means no such resource exists, and nothing changes.
		String colourIdentName = penColourname.toLowerCase().replace(" ", "_");
		final int colourIdentifier = getResources().getIdentifier(
				colourIdentName, "color", getContext().getPackageName());
		if (colourIdentifier != 0) {
			int penColour = getResources().getColor(colourIdentifier);
			// save it to shared preference.
			SharedPreferences.Editor ed = PreferenceManager
					.getDefaultSharedPreferences(getContext()).edit();
			ed.putInt("penColour", penColour);
			ed.commit();

			mPenPainter.setColor(penColour);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws the drawing layer first and the text on top, so handwriting appears behind typed
		// text and thumbnails.
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch marks the view changed and, at the end, unsaved, whatever the action.
		isChange = true;

		final int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			startWriting = true;
			firstX = event.getX();
			firstY = event.getY();
			firstTime = event.getEventTime();
			// A new touch cancels the pending thumbnail, so strokes started within a second of
			// lifting join the same drawing.
			this.mHandler.removeCallbacks(addThumbRunnable);
			_scale = 1.0f;
		} else if (action == MotionEvent.ACTION_MOVE) {
			float mCurX1;
			float mCurY1;

			long mEventTime;
			float mCurX2;
			float mCurY2;

			float dx;
			float dy;
			Bitmap resetBitmap = null;
			// use histrical point to decide scale of bitmap.
			int N = event.getHistorySize();
			// With no batched samples, the segment runs from the last stamped point to the event's
			// position.
			if (N == 0) {
				mCurX1 = firstX;
				mCurY1 = firstY;
				mEventTime = event.getEventTime();
				mCurX2 = event.getX();
				mCurY2 = event.getY();
				dx = (mCurX2 - mCurX1);
				dy = (mCurY2 - mCurY1);
				double d = Math.sqrt(dx * dx + dy * dy);
				float distance = 1.0f;
				// Stamps land roughly one pixel apart: a 3.5-pixel segment gets ceil(3.5) = 4
				// stamps spaced a quarter of dx and dy apart, and even a zero-length segment gets
				// one.
				int pointCount = Math.max(1, (int) Math.ceil(d / distance));
				float _dx = dx / pointCount;
				float _dy = dy / pointCount;
				// Time since the touch down, not since the previous sample.
				long btweenTime = mEventTime - firstTime;

				// set scale. the result is kept between 0.5 and 1.0
				_scale *= Math.max(0.9f,
						(float) (Math.min(1.8, (float) (0.01 / (d / btweenTime)))));
				// Example: 10 pixels at 50 ms gives 0.01 / 0.2 = 0.05, raised to the 0.9 floor, so
				// fast strokes thin by 10% per event. A zero-length segment gives infinity, capped
				// at 1.8, so the scale grows back toward 1.
				_scale = Math.min(1f, _scale);
				_scale = Math.max(0.5f, _scale);
				if (pointPenBitmap != null
						&& !pointPenBitmap.isRecycled()) {
					resetBitmap = Bitmap.createScaledBitmap(pointPenBitmap,
							(int) (pointPenBitmap.getWidth() * _scale),
							(int) (pointPenBitmap.getHeight() * _scale), true);
				}
				// render the point to bitmap.
				for (int z = 0; z < pointCount; z++) {
					float x = mCurX1 + (z * _dx);
					float y = mCurY1 + (z * _dy);

					if (resetBitmap != null && !resetBitmap.isRecycled()) {
						// Subtracting half the stamp size plus one centres the stamp on the
						// interpolated point.
						mCanvas.drawBitmap(
								resetBitmap,
								x - (resetBitmap.getWidth() / 2 + 1),
								y - (resetBitmap.getHeight() / 2 + 1),
								pointPaint);
					}
					invalidate();
				}
				// Stamps start at z = 0, so this end point is stamped as the next segment's first
				// point.
				firstX = mCurX2;
				firstY = mCurY2;
			} else {
				// The event's own position comes last, after its N batched samples.
				for (int i = 0; i <= N; i++) {
					// Segment i runs from sample i - 1 (or from the last stamped point when i is
					// 0) to sample i, and i == N uses the event's current position.
					if (i == 0) {
						mCurX1 = firstX;
					} else {
						mCurX1 = event.getHistoricalX(0, i - 1);
					}
					if (i == 0) {
						mCurY1 = firstY;
					} else {
						mCurY1 = event.getHistoricalY(0, i - 1);
					}
					mEventTime = i < N ? event.getHistoricalEventTime(i) : event.getEventTime();
					mCurX2 = i < N ? event.getHistoricalX(0, i) : event.getX();
					mCurY2 = i < N ? event.getHistoricalY(0, i) : event.getY();

					dx = (mCurX2 - mCurX1);
					dy = (mCurY2 - mCurY1);
					double d = Math.sqrt(dx * dx + dy * dy);
					float distance = 1.0f;
					int pointCount = Math.max(1, (int) Math.ceil(d / distance));
					float _dx = dx / pointCount;
					float _dy = dy / pointCount;
					long btweenTime = mEventTime - firstTime;

					_scale *= Math.max(0.9f,
							(float) (Math.min(1.8, (float) (0.01 / (d / btweenTime)))));

					_scale = Math.min(1f, _scale);
					_scale = Math.max(0.5f, _scale);
					
					// The scaled stamp is built once per event, from the scale after the first
					// segment; later segments still update _scale but reuse this bitmap.
					if (pointPenBitmap != null
							&& !pointPenBitmap.isRecycled()
							&& resetBitmap == null) {
						resetBitmap = Bitmap
								.createScaledBitmap(
										pointPenBitmap,
										(int) (pointPenBitmap.getWidth() * _scale),
										(int) (pointPenBitmap.getHeight() * _scale),
										true);
					}
						for (int z = 0; z < pointCount; z++) {
							float x = mCurX1 + (z * _dx);
							float y = mCurY1 + (z * _dy);

							if (resetBitmap != null
									&& !resetBitmap.isRecycled()) {
								mCanvas.drawBitmap(
										resetBitmap,
										x - (resetBitmap.getWidth() / 2 + 1),
										y - (resetBitmap.getHeight() / 2 + 1),
										pointPaint);
							}
							invalidate();
						}

					firstX = mCurX2;
					firstY = mCurY2;
				}
			}
		} else if (action == MotionEvent.ACTION_UP) {
			// after pen writing finished, we will generate a picture to
			// represent the note.
			mHandler.postDelayed(addThumbRunnable, 1000);
		}

		mUnsaved = true;

		return true;
	}

	/**
	 * Commits any pending drawing at once instead of waiting for the queued runnable, then hides
	 * the cursor in both cases.
	 */
	public void onPreExecute() {
		mHandler.removeCallbacks(addThumbRunnable);
		if (startWriting) {
			addImage(getThumbBitmap(), true);
			clear();
			setCursorVisible(false);
			startWriting = false;
		} else {
			setCursorVisible(false);
		}
	}

	private Runnable addThumbRunnable = new Runnable() {

		@Override
		public void run() {
			addThumb();
		}

	};

	/**
	 * Runs one second after the last lift. It inserts the shrunken drawing when the cursor line
	 * fits, clears the drawing layer and shows the cursor; the layer is cleared even when the
	 * insert was skipped.
	 */
	private void addThumb() {
		addImage(getThumbBitmap(), true);
		clear();
		setCursorVisible(true);
		startWriting = false;
	}

	private Bitmap getThumbBitmap() {
		Bitmap tempBitmap = null;

		if (mBitmap != null && !mBitmap.isRecycled()) {
			tempBitmap = small(mBitmap);
		} else {
			tempBitmap = null;
		}
		return tempBitmap;
	}

	/**
	 * Builds the stamp at the given scale, makes it pointPenBitmap and tints it with penColor
	 * through setColorBitmap. For example, a 40-pixel particle at 0.6 gives a 24-pixel stamp with
	 * half-sizes of 12.
	 */
	private Bitmap penSize(Bitmap bitmap, float scale) {
		// 计算缩放比例
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		perWidth = resizeBmp.getWidth() / 2;
		perHeight = resizeBmp.getHeight() / 2;

		pointPenBitmap = resizeBmp;
		setColorBitmap(penColor);
		return resizeBmp;
	}
	
	/**
	 * The thumbnail scale is 0.1 times the screen density: at density 2, a 1080 by 1920 layer
	 * becomes 216 by 384.
	 */
	private Bitmap small(Bitmap bitmap) {
		// 计算缩放比例
		Matrix matrix = new Matrix();
		float density = getResources().getDisplayMetrics().density;
		float scale = 0.1f * density;
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	public boolean onTouch(View v, MotionEvent event) {

		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The drawing layer is replaced, not resized, so a size change drops any drawing in
		// progress.
		createNewDrawingCanvasAndBitMap(w, h);
		drawPageGridOrLines(w, h);
	}

	/**
	 * Replaces the drawing layer with a blank one of the same size, taking that size from the
	 * layer that onSizeChanged created.
	 */
	public void clear() {
		final int curW = (mBitmap != null ? mBitmap.getWidth() : 0);
		final int curH = (mBitmap != null ? mBitmap.getHeight() : 0);
		createNewDrawingCanvasAndBitMap(curW, curH);
		drawPageGridOrLines(curW, curH);
		invalidate();
	}

	private void createNewDrawingCanvasAndBitMap(int w, int h) {
		Bitmap newBitmap;
		Canvas newCanvas;
		// fall back to configs with fewer bytes per pixel when memory is short
		try {
			newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError ex) {
			try {
				newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			} catch (OutOfMemoryError ex2) {
				newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			}
		}
		newCanvas = new Canvas();
		newCanvas.setBitmap(newBitmap);
		// The old layer is recycled only after the new one exists, so if every allocation fails,
		// the error propagates and the old layer stays.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = newBitmap;
		mCanvas = newCanvas;
	}

	/**
	 * Create a background bitmap with the specified width and height, fill it
	 * with the page paint and remember the display size.
	 * 
	 * @param w
	 *            int width
	 * @param h
	 *            int height
	 */
	private void drawPageGridOrLines(int w, int h) {

		// recreate a background bitmap/canvas pair and fill it with the page
		// colour
		Bitmap newBackgroundBitmap = Bitmap.createBitmap(w, h,
				Bitmap.Config.RGB_565);
		Canvas newBackgroundCanvas = new Canvas();
		newBackgroundCanvas.setBitmap(newBackgroundBitmap);
		// The old background is copied in first, then drawPaint fills the whole bitmap with the
		// page colour over it.
		if (mBackgroundBitmap != null) {
			newBackgroundCanvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
		}
		mBackgroundBitmap = newBackgroundBitmap;
		mBackgroundCanvas = newBackgroundCanvas;
		mBackgroundCanvas.drawPaint(mPagePainter);

		// The context must be an Activity, or the cast throws. The recorded sizes come from the
		// display, not from w and h.
		Display display = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
	}

	/**
	 * Load a bitmap picture into the paint's canvas, and force a redraw
	 * 
	 * @param filename
	 *            String name of picture
	 */
	public void loadBitMap(String filename) {

		// The name is resolved against the external storage root, and a file that can't be decoded
		// changes nothing. A decoded image is drawn at the top-left of the drawing layer, and the
		// view then counts as saved.
		Bitmap loadedBM = BitmapFactory.decodeFile(Environment
				.getExternalStorageDirectory()
				+ File.separator
				+ filename);
		if (loadedBM != null) {

			mCanvas.drawBitmap(loadedBM, 0, 0, null);

			mUnsaved = false;
			invalidate(); // force redraw
		}
	}

	/**
	 * Recycle our paint bitmaps so the memory gets freed.
	 */
	public void clearBitmaps() {
		// After this there is no canvas to stamp into until onSizeChanged creates a new layer.
		mCanvas = null;
		if (mBitmap != null)
			mBitmap.recycle();
		mBitmap = null;
		mBackgroundCanvas = null;
		if (mBackgroundBitmap != null)
			mBackgroundBitmap.recycle();
		mBackgroundBitmap = null;
	}

	/**
	 * Set by the first touch and never reset in this class.
	 */
	public boolean isChange() {
		return isChange;
	}
}
