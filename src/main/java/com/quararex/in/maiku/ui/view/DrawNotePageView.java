/*
 * Shows the written glyphs of a handwriting note as a scrolling page, with layoutFonts as the one
 * layout pass. Run with a null canvas, layoutFonts only measures the page height, which is used
 * for scrolling and for the bitmap size; run with a canvas, it also draws. Glyphs arrive from the
 * writing pad through addFont, and line breaks arrive as empty glyphs through addBrFont.
 * Everything is read from fontList, color and fontSize, so a change to any of them needs a redraw.
 * The same list can be flattened to a bitmap or to the text that saveStr2Attach writes.
 */
package com.quararex.in.maiku.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.LinkedList;
import java.util.List;

/**
 * The page of the handwriting note. It lays the glyphs out in lines like text, at the font size,
 * and draws them itself; the tall empty child the activity adds gives it room to scroll. A glyph
 * with no strokes is a line break.
 */
public class DrawNotePageView extends ScrollView {

	/**
	 * The glyphs in writing order; each is a list of strokes, each stroke a list of points.
	 */
	public List<List<List<DrawNoteView.Point>>> fontList = new LinkedList<List<List<DrawNoteView.Point>>>();
	/**
	 * Zero until updatePaintColor runs; drawFont uses it only for strokes whose first point
	 * carries no colour.
	 */
	private int color;
	/**
	 * Height in pixels that one glyph is drawn at, since glyph points span 0 to 1 of the pad
	 * height; it starts at 48dp and moves in 8dp steps.
	 */
	private float fontSize;
	private final float density;

	public DrawNotePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		density = getResources().getDisplayMetrics().density;
		fontSize = 48 * density;
	}

	/**
	 * Takes a colour such as "#8fc154" for glyphs whose points carry none.
	 */
	public void updatePaintColor(String color) {
		this.color = Color.parseColor(color);
		invalidate();
	}

	/**
	 * One step larger or smaller, between 16dp and 96dp.
	 */
	public void updateFontSize(boolean larger) {
		if (larger) {
			// For example, from 48dp the steps give 56, 64 and so on up to 96dp, after which a
			// larger step stays at 96dp.
			fontSize = Math.min(fontSize + 8 * density, 96 * density);
		} else {
			fontSize = Math.max(fontSize - 8 * density, 16 * density);
		}
		// Layout depends on fontSize, so the page height and the scroll are recomputed, not just
		// redrawn.
		updateDrawArea();
	}

	public void addFont(List<List<DrawNoteView.Point>> font) {
		fontList.add(font);
	}

	public void addBrFont() {
		// An empty glyph is the line break that layoutFonts wraps on; in the saved string it
		// leaves nothing between two ']'.
		fontList.add(new LinkedList<List<DrawNoteView.Point>>());
		updateDrawArea();
	}

	/**
	 * Removes the last glyph or line break, if any.
	 */
	public void deleteFont() {
		if (!fontList.isEmpty()) {
			fontList.remove(fontList.size() - 1);
		}
		invalidate();
	}

	public void deleteAllFont() {
		fontList.clear();
		invalidate();
	}

	/**
	 * Redraws and scrolls down when the last line is below the visible part.
	 */
	public void updateDrawArea() {
		// Measures only: a null canvas makes layoutFonts compute the bottom without drawing.
		int bottom = (int) layoutFonts(null);
		// Scrolls just far enough to put the last line's bottom at the view's bottom edge; for
		// example, with bottom 900, height 600 and scrollY 0, it scrolls to 300.
		if (bottom > getScrollY() + getHeight()) {
			smoothScrollTo(0, bottom - getHeight());
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		layoutFonts(canvas);
	}

	/**
	 * The written part of the page, on white, as wide as the view and as tall as the lines.
	 */
	public Bitmap saveImage2Attach() {
		// The height comes from a measuring pass, so the bitmap fits the lines exactly; the view
		// must already be laid out, because createBitmap rejects a zero width.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), (int) layoutFonts(null),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A new ARGB_8888 bitmap starts transparent, so white is painted before the glyphs.
		canvas.drawColor(Color.WHITE);
		layoutFonts(canvas);
		return bitmap;
	}

	/**
	 * The glyphs as DrawNoteActivity.decodePenFile reads them: glyphs joined by "]", strokes by
	 * ",", points by a space, a point being x|y|color.
	 */
	public String saveStr2Attach() {
		StringBuilder str = new StringBuilder();
		// Each separator starts empty and is set after the first item, so it falls only between
		// items; for example, two glyphs of one one-point stroke each give "x|y|c]x|y|c".
		String fontSep = "";
		for (List<List<DrawNoteView.Point>> font : fontList) {
			str.append(fontSep);
			fontSep = "]";
			String strokeSep = "";
			for (List<DrawNoteView.Point> stroke : font) {
				str.append(strokeSep);
				strokeSep = ",";
				String pointSep = "";
				for (DrawNoteView.Point point : stroke) {
					str.append(pointSep).append(point.getX()).append('|')
							.append(point.getY()).append('|').append(point.color);
					pointSep = " ";
				}
			}
		}
		return str.toString();
	}

	/**
	 * Places the glyphs left to right, each as wide as its strokes reach, wrapping at the right
	 * edge and at line breaks. Draws them on canvas unless it is null, and returns the height the
	 * lines take.
	 */
	private float layoutFonts(Canvas canvas) {
		// Spacing scales with the font: at 48dp the margin is 12dp and each line is 60dp tall.
		float margin = fontSize / 4;
		float lineHeight = fontSize + margin;
		float x = margin;
		float top = margin;
		// The pen width scales too: 2dp at a 48dp font.
		Paint paint = DrawNoteView.newPenPaint(fontSize / 24);
		for (List<List<DrawNoteView.Point>> font : fontList) {
			// Line break: back to the left margin, down one line, nothing drawn.
			if (font.isEmpty()) {
				x = margin;
				top += lineHeight;
				continue;
			}
			// Horizontal extent in pad units across all points; only x is needed, because every
			// glyph takes the full line height.
			float left = Float.MAX_VALUE;
			float right = -Float.MAX_VALUE;
			for (List<DrawNoteView.Point> stroke : font) {
				for (DrawNoteView.Point point : stroke) {
					left = Math.min(left, point.getX());
					right = Math.max(right, point.getX());
				}
			}
			// For example, a glyph spanning x 0.2 to 0.7 at a 48dp font is 24dp wide.
			float width = (right - left) * fontSize;
			// The x > margin test keeps a glyph that starts a line from wrapping, so a glyph wider
			// than the view is drawn there and runs past the edge.
			if (x > margin && x + width > getWidth() - margin) {
				x = margin;
				top += lineHeight;
			}
			if (canvas != null) {
				// Shifting by left*fontSize puts the glyph's leftmost point at x, whatever blank
				// space lay to its left on the pad.
				DrawNoteView.drawFont(canvas, font, fontSize, x - left * fontSize, top, paint, color);
			}
			x += width + margin;
		}
		// One more line height is added because top is the top of the last line; an empty list
		// still gives margin plus one line.
		return top + lineHeight;
	}
}
