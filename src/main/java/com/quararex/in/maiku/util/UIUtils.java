/*
 * Always returns the tablet multi-pane note editor class, whatever context is passed.
 */
package com.quararex.in.maiku.util;

import android.content.Context;

import com.quararex.in.maiku.ui.tablet.NoteEditMultiPaneActivity;

public class UIUtils {

	/**
	 * The screen that edits a note; the tablet has one.
	 */
	public static Class<?> getNoteEditActivityClass(Context context) {
		return NoteEditMultiPaneActivity.class;
	}
}
