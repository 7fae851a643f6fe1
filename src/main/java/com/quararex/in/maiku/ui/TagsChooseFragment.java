/*
 * Lets the user pick tags for a note from the current user's stored tags. It starts from a
 * comma-separated "tags" argument and reports the edited list back to the hosting activity when
 * paused. reloadFromArguments parses the argument into tagSet and starts an async tag query, and
 * onQueryComplete attaches the resulting cursor to the list. Item clicks toggle names in tagSet,
 * and the add button also writes a new tag to storage. A content observer, registered between
 * onResume and onPause, requeries the cursor when tag data changes. mHandler is created in
 * onCreate and must exist before onCreateView calls reloadFromArguments.
 */
package com.quararex.in.maiku.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.ui.adapter.TagListAdapter;
import com.quararex.in.maiku.ui.tablet.NoteEditMultiPaneActivity;
import com.quararex.in.maiku.util.NotifyingAsyncQueryHandler;
import com.quararex.in.maiku.util.StringUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagsChooseFragment extends Fragment implements
		NotifyingAsyncQueryHandler.AsyncQueryListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private TagListAdapter mAdapter;
	private Cursor mCursor;
	private NotifyingAsyncQueryHandler mHandler;
	private EditText tagEditText;
	/**
	 * Selected tag names in insertion order; the adapter receives this same set through setTags,
	 * so edits here show in the list after notifyDataSetChanged.
	 */
	private Set<String> tagSet;
	/**
	 * The "tags" string from the arguments, never null after reloadFromArguments; onPause compares
	 * the joined tagSet against it.
	 */
	String oldTags;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new NotifyingAsyncQueryHandler(getActivity()
				.getContentResolver(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.tags_choose_list,null);
		// The layout is inflated without a parent, so its XML layout parameters are not applied
		// and are set here instead.
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView = (ListView) root.findViewById(R.id.tag_chooose_list);
		listView.setOnItemClickListener(this);
		reloadFromArguments(getArguments());
		listView.setDividerHeight(0); // 设置分割线高度
		tagEditText = (EditText) root.findViewById(R.id.tag_edit_text);
		root.findViewById(R.id.tag_add_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tag = tagEditText.getText().toString();
						// Length is checked on the raw text, so 21 spaces are rejected here, while
						// a shorter blank entry falls through to the trim check and is ignored.
						if (tag.length() > 20) {
							Toast.makeText(
									getActivity(),
									"标签长度不能超过20个字符",
									Toast.LENGTH_LONG).show();
							return;
						}

						if (tag.trim().length() > 0) {
							TagListAdapter adapter = (TagListAdapter) listView
									.getAdapter();
							// The tag is stored as typed; trimming is used only for the emptiness
							// check. Adding it to tagSet means a newly created tag starts out
							// selected.
							tagSet.add(tag);
							MaiKuStorageV3.addTag(getActivity()
									.getContentResolver(), tag);
							// Requery makes the new tag appear in the cursor before the adapter
							// redraws.
							adapter.getCursor().requery();
							adapter.notifyDataSetChanged();

							tagEditText.setText("");
						}
					}
				});
		return root;
	}
	
	public void reloadFromArguments(Bundle arguments) {
		// Cancels a still-pending tag query so a stale result is not delivered after the arguments
		// change.
		mHandler.cancelOperation(TagsQuery._TOKEN);
		
		Intent intent = BaseActivity.fragmentArgumentsToIntent(arguments);
		oldTags = intent.getStringExtra("tags");
		if(oldTags == null) {
			oldTags = "";
		}
		// Splitting "" yields [""], and "a,,b" yields an empty middle entry; removing "" below
		// drops these so tagSet holds only real names.
		String[] tagsAry = oldTags.split(",");
		tagSet = new LinkedHashSet<String>(Arrays.asList(tagsAry));
		tagSet.remove("");
		
		// The adapter starts with the current mCursor, which is null on the first call; the list
		// is given this adapter only once the query completes.
		mAdapter = new TagListAdapter(getActivity(),
				R.layout.list_item_tag, mCursor, new String[] { "name" },
				new int[] { R.id.tag_item_name }, false);
		mAdapter.setTags(tagSet);

		// Loads the id and name of tags whose uid matches the current user, sorted by name; the
		// result arrives in onQueryComplete.
		mHandler.startQuery(
				TagsQuery._TOKEN,
				null,
				MaikuContract.Tags.CONTENT_URI,
				TagsQuery.PROJECTION,
				"uid = ?",
				new String[] { Inote.getUserSndaID() },
				"name");
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (token == TagsQuery._TOKEN) {
			onTagsSearchComplete(cursor);
		} else {
			cursor.close();
		}
	}

	private void onTagsSearchComplete(Cursor cursor) {
		mCursor = cursor;
		// The activity takes over the cursor's lifecycle, and changeCursor replaces the adapter's
		// previous cursor.
		getActivity().startManagingCursor(mCursor);
		mAdapter.changeCursor(mCursor);
		listView.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().getContentResolver().registerContentObserver(MaikuContract.Tags.CONTENT_URI, true, mTagChangesObserver);

		// The cursor is null until the first query completes, so nothing is requeried before then.
		if (mCursor != null) {
			mCursor.requery();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		String tags = StringUtil
				.join(tagSet, ",");
		// Join order is the stored order, with added tags after it, so unchanged tags are not
		// reported. The hosting activity must be a NoteEditMultiPaneActivity or the cast throws.
		if (!oldTags.equals(tags)) {
			Intent intent = new Intent();
			intent.putExtra("tags", tags);
			((NoteEditMultiPaneActivity) getActivity()).onSimpleResultCall(intent, NoteEditFragment.TAG_CHOOSE_REQUEST);
		}
		getActivity().getContentResolver().unregisterContentObserver(mTagChangesObserver);
	}

	private interface TagsQuery {
		int _TOKEN = 0x1;

		String[] PROJECTION = { "_id", "name", };

		/**
		 * Column indexes into PROJECTION; onItemClick reads index 1, the same value as NAME.
		 */
		int _ID = 0;
		int NAME = 1;
	}

	// 当tag数据被改变时刷新
	private ContentObserver mTagChangesObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if(mCursor != null) mCursor.requery();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mCursor.moveToPosition(position);
		String name = mCursor.getString(1);
		// Removing then re-adding a name moves it to the end of the set, so with stored "a,b"
		// toggling a off and on gives "b,a", which onPause reports as a change.
		if(tagSet.contains(name)) {
			tagSet.remove(name);
		} else {
			tagSet.add(name);
		}
    	mAdapter.notifyDataSetChanged();
	}
}
