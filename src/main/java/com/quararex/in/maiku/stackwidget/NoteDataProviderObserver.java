/*
 * Passes note data changes on to the home-screen stack widgets. onChange runs on the handler's
 * thread and tells the widget manager that the stack_view collection of every instance has
 * changed.
 */
package com.quararex.in.maiku.stackwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.database.ContentObserver;
import android.os.Handler;

import com.quararex.in.maiku.R;

/**
 * Watches the notes; on a change every stack widget reloads its items.
 */
public class NoteDataProviderObserver extends ContentObserver {
	private AppWidgetManager mAppWidgetManager;
	private ComponentName mComponentName;

	public NoteDataProviderObserver(AppWidgetManager mgr, ComponentName cn,
			Handler h) {
		super(h);
		mAppWidgetManager = mgr;
		mComponentName = cn;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Ids are fetched on each change, so instances placed after registration are included. The
		// manager then has each instance's factory run onDataSetChanged.
		mAppWidgetManager.notifyAppWidgetViewDataChanged(
				mAppWidgetManager.getAppWidgetIds(mComponentName), R.id.stack_view);
	}
}
