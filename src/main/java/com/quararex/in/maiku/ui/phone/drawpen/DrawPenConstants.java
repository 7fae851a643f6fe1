/*
 * Shared constants for the drawing and handwriting pens: preference keys, an extra name, mode and
 * dialog ids, and two tables of resource ids. DrawView saves a colour index under DRAW_PEN_COLOR
 * and uses it to look up pensColor. Both tables hold six entries, so any index valid for one is
 * valid for the other.
 */
package com.quararex.in.maiku.ui.phone.drawpen;

import com.quararex.in.maiku.R;

public class DrawPenConstants {
	/**
	 * DrawView stores the index into its size table under this key, not a width.
	 */
	public static final String DRAW_PEN_SIZE = "DrawPenSize";
	public static final String DRAW_PEN_COLOR = "DrawPenColor";
	
	public static final String HANDWRITING_PEN_SIZE = "HandWritingPenSize";
	public static final String HANDWRITING_PEN_COLOR = "HandWritingPenColor";
	
	public static final String ExtraDrawFile = "ExtraDrawFile";
	
	/**
	 * These ids are plain static fields, not final, so any code can change them.
	 */
	public static int PEN = 1;
	public static int DRAW = 2;

	public static int DIALOG_DELETE = 0;
	public static int DIALOG_SAVE_NOTE = 2;
	public static int DIALOG_LOAD_NOTE = 3;
	public static int DIALOG_CANCEL_ALERT = 4;
	
	public static final int colorImages[] = { 
		                                       R.drawable.draw_pen_purple, 
		                                       R.drawable.draw_pen_red,
		                                       R.drawable.draw_pen_dark, 
		                                       R.drawable.draw_pen_blue,
		                                       R.drawable.draw_pen_green, 
		                                       R.drawable.draw_pen_yellow
	                                        };
	
	/**
	 * Colour resource ids looked up by the stored colour index, so that index must stay within 0
	 * to 5.
	 */
	public static final int pensColor[] = { 
		                                       R.color.purple_pen, 
		                                       R.color.red_pen,
		                                       R.color.black_pen,
		                                       R.color.blue_pen,
		                                       R.color.green_pen,
		                                       R.color.yellow_pen
	                                        };
}
