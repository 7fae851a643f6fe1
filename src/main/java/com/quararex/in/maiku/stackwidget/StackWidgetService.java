/*
 * Supplies the rows of the stack widget. The service hands out a factory whose onDataSetChanged
 * reloads a cursor over the notes provider; getCount and getViewAt then read that cursor to build
 * one RemoteViews per note. The cursor is the only state: it is replaced on every reload and
 * closed on destroy.
 */
package com.quararex.in.maiku.stackwidget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.util.StringUtil;

/**
 * Feeds the widget's stack: the current user's live, unencrypted notes, newest first. A tap on
 * an item sends the note's _id to StackWidgetProvider.
 */
public class StackWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// The application context is what the factory keeps for its whole life, for the resolver
		// and the package name.
		return new StackRemoteViewsFactory(getApplicationContext());
	}

	static class StackRemoteViewsFactory implements
			RemoteViewsService.RemoteViewsFactory {
		private Context mContext;
		private Cursor mCursor;

		StackRemoteViewsFactory(Context context) {
			mContext = context;
		}

		/**
		 * Left empty because the first load happens in onDataSetChanged, which the widget
		 * framework calls before asking for rows.
		 */
		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			// The old cursor is closed before it is replaced, so each reload leaves only one open.
			if (mCursor != null) {
				mCursor.close();
			}
			// Runs synchronously, which the framework allows since this callback is off the main
			// thread. The user id is read at each reload, and the substr column caps each preview
			// at no more than 600 characters before tags are stripped.
			mCursor = mContext.getContentResolver().query(
					MaikuContract.Notes.CONTENT_URI,
					new String[] { "_id", "title", "substr(content,0,600)" },
					"isDelete = ? and encrypted = ? and uid = ?",
					new String[] { "0", "0", Inote.getUserSndaID() },
					"updateTime desc");
		}

		@Override
		public void onDestroy() {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		@Override
		public int getCount() {
			// A null cursor counts as empty, as before the first reload.
			return mCursor == null ? 0 : mCursor.getCount();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.horizonnoteviewitem);
			// If the position is gone, as after a reload that shrank the list, the item is
			// returned blank and without a click target.
			if (mCursor.moveToPosition(position)) {
				rv.setTextViewText(R.id.note_title, mCursor.getString(1));
				rv.setTextViewText(R.id.note_detail,
						StringUtil.removeHtmlTag(mCursor.getString(2)));
				Intent fillInIntent = new Intent();
				// The fill-in intent carries only the extra. The platform merges it into the click
				// template set for the stack, so the tap reaches StackWidgetProvider with the
				// note's _id.
				fillInIntent.putExtra("_id", mCursor.getLong(0));
				rv.setOnClickFillInIntent(R.id.stack_layout_content, fillInIntent);
			}
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			return new RemoteViews(mContext.getPackageName(),
					R.layout.widget_load_view);
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			// Items are keyed by position and hasStableIds is false, so after a reload the stack
			// cannot match old and new items by note.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
	}
}
