/*
 * Bridges AsyncQueryHandler to a listener that is held only weakly, so a pending query does not
 * keep a closed screen alive. The short startQuery overload runs with no cookie, selection or sort
 * order. Results come back through onQueryComplete on the thread that created the handler.
 */
package com.quararex.in.maiku.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * Runs queries off the main thread and hands each cursor to the listener. A listener that is
 * gone by then gets nothing, and the cursor is closed.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {
	/**
	 * Weak, so the handler holds no strong reference to the screen while a query is pending.
	 */
	private WeakReference<AsyncQueryListener> mListener;

	public interface AsyncQueryListener {
		void onQueryComplete(int token, Object cookie, Cursor cursor);
	}

	public NotifyingAsyncQueryHandler(ContentResolver resolver,
			AsyncQueryListener listener) {
		super(resolver);
		mListener = new WeakReference<AsyncQueryListener>(listener);
	}

	public void startQuery(int token, Uri uri, String[] projection) {
		startQuery(token, null, uri, projection, null, null, null);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		final AsyncQueryListener listener = mListener.get();
		if (listener != null) {
			listener.onQueryComplete(token, cookie, cursor);
		} else if (cursor != null) {
			cursor.close();
		}
	}
}
