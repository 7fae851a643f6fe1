/*
 * Holds one sampled pen position: fixed coordinates, plus a colour field that callers set after
 * construction.
 */
package com.quararex.in.maiku.ui.phone.drawpen;

/**
 * One sampled pen position. color is the ARGB colour it was written in where the point carries it
 * (the handwriting note's glyphs); DrawView keeps each stroke's colour in its UndoDraw instead and
 * leaves it 0.
 */
public class Point {
	private final float x;
	private final float y;
	/**
	 * Public and mutable; 0 until a caller assigns it.
	 */
	public int color;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
