/*
 * Captures one handwritten glyph at a time and holds the drawing routine it shares with the page
 * view. Touch events build strokes of points scaled by the view height. Lifting the pen posts
 * glyphDone for a second later, and a new touch down cancels it, so strokes written in quick
 * succession join one glyph. When the timer fires, the collected strokes go to the listener and
 * the pad starts a fresh list. newPenPaint and drawFont are package-level helpers that
 * DrawNotePageView uses to lay out finished glyphs.
 */
package com.quararex.in.maiku.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * The writing pad of the handwriting note. Strokes written on it make one glyph; a second after
 * the pen last lifts, with no new stroke begun, the glyph goes to the listener and the pad clears.
 * Points are kept in units of the pad's height, so a glyph spans 0 to 1 from top to bottom
 * whatever size it is drawn at.
 */
public class DrawNoteView extends View {

	/**
	 * A point of a glyph; its color is the pen colour it was written in.
	 */
	public static class Point extends com.quararex.in.maiku.ui.phone.drawpen.Point {
		public Point(float x, float y) {
			super(x, y);
		}
	}

	public interface DrawNoteListener {
		/**
		 * A glyph is done: its strokes, each a list of points.
		 */
		void updateBitmap(List<List<Point>> penPoints);

		/**
		 * Closes any open picker; true if one was open.
		 */
		boolean hideAllPicker();
	}

	/**
	 * Must be set before the first touch, because every touch down and every finished glyph calls
	 * it.
	 */
	private DrawNoteListener listener;
	/**
	 * The glyph in progress; it is replaced, not cleared, when handed over, so the listener keeps
	 * the old list.
	 */
	private List<List<Point>> strokes = new LinkedList<List<Point>>();
	/**
	 * Set on each touch down, and always the last element of strokes.
	 */
	private List<Point> stroke;
	private int color;
	private final Paint paint;
	/**
	 * Created on the constructing thread, normally the main thread, so glyphDone runs there too.
	 */
	private final Handler mHandler = new Handler();

	private final Runnable glyphDone = new Runnable() {
		@Override
		public void run() {
			// A new list is swapped in before the listener is called, so the view no longer
			// touches the glyph it hands over.
			List<List<Point>> glyph = strokes;
			strokes = new LinkedList<List<Point>>();
			invalidate();
			listener.updateBitmap(glyph);
		}
	};

	public DrawNoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		paint = newPenPaint(6 * getResources().getDisplayMetrics().density);
	}

	public void setListener(DrawNoteListener listener) {
		this.listener = listener;
	}

	/**
	 * Takes a colour such as "#8fc154" for the strokes written from now on.
	 */
	public void updatePaintColor(String color) {
		this.color = Color.parseColor(color);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch on the pad also closes any open picker; the returned flag is ignored and the
			// stroke still begins.
			listener.hideAllPicker();
			// A stroke begun within the second joins the same glyph.
			mHandler.removeCallbacks(glyphDone);
			stroke = new LinkedList<Point>();
			strokes.add(stroke);
			addPoint(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves arrive batched; replaying the historical samples keeps fast strokes from
			// losing points between events.
			for (int i = 0; i < event.getHistorySize(); i++) {
				addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			addPoint(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Posted again on every lift; since each touch down removes it, only the timer from
			// the last lift can fire.
			mHandler.postDelayed(glyphDone, 1000);
			break;
		}
		invalidate();
		return true;
	}

	private void addPoint(float x, float y) {
		// Both axes divide by the height, so proportions stay; on a pad 400px tall, a touch at
		// (200, 100) is stored as (0.5, 0.25).
		Point point = new Point(x / getHeight(), y / getHeight());
		point.color = color;
		stroke.add(point);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawing at the pad height undoes the scaling in addPoint, so strokes appear where they
		// were written.
		drawFont(canvas, strokes, getHeight(), 0, 0, paint, color);
	}

	/**
	 * Round caps and joins keep corners smooth at any width.
	 */
	static Paint newPenPaint(float width) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(width);
		return paint;
	}

	/**
	 * Draws a glyph scaled by size and moved by (dx, dy). A stroke is drawn in its points' colour,
	 * or in color when they carry none (glyphs read from a file without colours).
	 */
	static void drawFont(Canvas canvas, List<List<Point>> font, float size, float dx, float dy,
			Paint paint, int color) {
		for (List<Point> stroke : font) {
			Path path = new Path();
			Point first = stroke.get(0);
			path.moveTo(dx + first.getX() * size, dy + first.getY() * size);
			// Starting with the first point again lets a single tap show as a dot.
			for (Point point : stroke) {
				path.lineTo(dx + point.getX() * size, dy + point.getY() * size);
			}
			// The stroke's colour is decided by its first point alone.
			paint.setColor(first.color != 0 ? first.color : color);
			canvas.drawPath(path, paint);
		}
	}
}
