/*
 * Holds the state of one drawn stroke for undo: its path, paint, pen size, colour and a list of
 * points, each readable and replaceable through a getter and setter.
 */
package com.quararex.in.maiku.ui.phone.drawpen;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class UndoDraw {
	
	private Path mCurrentPath;
	private Paint mCurrentPaint;

	private float penSize;
	
	private int penColor;
	
	/**
	 * Starts empty. getDrawPoints returns this same list, so callers can fill it in place.
	 */
	private List<Point> drawPoints = new ArrayList<Point>();
	
	public UndoDraw(Path mCurrentPath, Paint mCurrentPaint, float penSize,
			int penColor) {
		super();
		this.mCurrentPath = mCurrentPath;
		this.mCurrentPaint = mCurrentPaint;
		this.penColor = penColor;
		this.penSize = penSize;
	}

	public Path getmCurrentPath() {
		return mCurrentPath;
	}

	public void setmCurrentPath(Path mCurrentPath) {
		this.mCurrentPath = mCurrentPath;
	}

	public Paint getmCurrentPaint() {
		return mCurrentPaint;
	}

	public void setmCurrentPaint(Paint mCurrentPaint) {
		this.mCurrentPaint = mCurrentPaint;
	}

	public float getPenSize() {
		return penSize;
	}

	public void setPenSize(float penSize) {
		this.penSize = penSize;
	}

	public int getPenColor() {
		return penColor;
	}

	public void setPenColor(int penColor) {
		this.penColor = penColor;
	}

	public List<Point> getDrawPoints() {
		return drawPoints;
	}

	public void setDrawPoints(List<Point> drawPoints) {
		this.drawPoints = drawPoints;
	}

}
