/*
 * Pairs a caption with the adapter that supplies a group's rows; both are final and
 * package-private, fixed at construction.
 */
package com.quararex.in.maiku.ui.adapter;

import android.widget.Adapter;

/**
 * One captioned group of rows in a sectioned list such as CategoryListAdapter's.
 */
public class Section {
	final String caption;
	final Adapter adapter;

	public Section(String caption, Adapter adapter) {
		this.caption = caption;
		this.adapter = adapter;
	}
}
