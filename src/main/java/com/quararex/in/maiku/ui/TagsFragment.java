/*
 * Lists the signed-in user's tags. onCreate starts an asynchronous query, and onQueryComplete puts
 * the cursor into the adapter and the list. A content observer reruns the cursor while the screen
 * is resumed, and a tap opens the tag's notes through the host BaseActivity. The cursor from the
 * first query is reused for all later refreshes.
 */
package com.quararex.in.maiku.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.ui.adapter.TagListAdapter;
import com.quararex.in.maiku.util.NotifyingAsyncQueryHandler;

/**
 * The tags tab: the current user's tags, each with its note count. A tap lists the notes of the
 * tag.
 */
public class TagsFragment extends ListFragment implements
		NotifyingAsyncQueryHandler.AsyncQueryListener {

	private TagListAdapter mAdapter;
	private Cursor mCursor;
	private NotifyingAsyncQueryHandler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Results come back through onQueryComplete on this fragment, the listener passed here.
		mHandler = new NotifyingAsyncQueryHandler(getActivity()
				.getContentResolver(), this);
		// Starts with no cursor; the name column is bound to tag_item_name once a cursor arrives.
		mAdapter = new TagListAdapter(getActivity(), R.layout.list_item_tag,
				null, new String[] { "name" },
				new int[] { R.id.tag_item_name }, true);
		// The user id is read once here, so the list keeps that user's tags until the fragment is
		// made again. Rows are ordered by name.
		mHandler.startQuery(TagsQuery._TOKEN, null,
				MaikuContract.Tags.CONTENT_URI, TagsQuery.PROJECTION,
				"uid = ?", new String[] { Inote.getUserSndaID() }, "name");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shown when the adapter holds no rows. Until the first result, the list shows its
		// progress indicator instead, since no adapter has been set.
		setEmptyText(getString(R.string.empty_tag_list_text));
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		mCursor = cursor;
		// The activity deactivates, requeries and closes this cursor in step with its own
		// lifecycle.
		getActivity().startManagingCursor(mCursor);
		mAdapter.changeCursor(mCursor);
		setListAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// notifyForDescendants is true, so a change to a single tags/<id> URI counts too. The
		// observer is registered only between resume and pause.
		getActivity().getContentResolver().registerContentObserver(
				MaikuContract.Tags.CONTENT_URI, true, mTagChangesObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(
				mTagChangesObserver);
	}

	private ContentObserver mTagChangesObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (mCursor != null) {
				// requery reruns the same query in place, on the thread of the handler made with
				// the fragment. The adapter sees the new rows through the same cursor.
				mCursor.requery();
			}
		}
	};

	/**
	 * Opens notes/tag/<name> with the isTag argument, as a category row opens its notes.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// List positions equal cursor rows because the adapter has no header rows.
		mCursor.moveToPosition(position);
		Intent intent = new Intent(Intent.ACTION_VIEW,
				MaikuContract.Notes.buildTagUri(mCursor.getString(TagsQuery.NAME)));
		// After the open, the helper call runs on this activity's action bar and gives it an up
		// arrow.
		intent.putExtra("isTag", true);
		((BaseActivity) getActivity()).openActivityOrFragment(intent);
		((BaseActivity) getActivity()).getActivityHelper()
				.setupSubActivity();
	}

	private interface TagsQuery {
		/**
		 * The token tells onQueryComplete which query finished; with only one query, it is not
		 * checked.
		 */
		int _TOKEN = 0x1;

		/**
		 * TagListAdapter reads the name from column 1.
		 */
		String[] PROJECTION = { "_id", "name", };

		/**
		 * Must stay the index of name in PROJECTION.
		 */
		int NAME = 1;
	}
}
