/*
 * Shows a list of notes chosen by the fragment arguments and lets the user sort, open, edit,
 * delete and star them. reloadFromArguments builds a query from the arguments and the saved sort
 * order and runs it on NotifyingAsyncQueryHandler; onQueryComplete hands the cursor to
 * NotesAdapter. The sort order is an index kept per user in the default SharedPreferences, changed
 * from an action bar drop-down. A ContentObserver, registered in onResume and removed in onPause,
 * requeries the shown cursor when notes change. Encrypted notes are never opened directly: their
 * ids go into Inote fields and dialog 22 is shown.
 */
package com.quararex.in.maiku.ui;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.ui.adapter.NotesAdapter;
import com.quararex.in.maiku.ui.tablet.NoteEditMultiPaneActivity;
import com.quararex.in.maiku.util.NotifyingAsyncQueryHandler;
import com.quararex.in.maiku.util.UIUtils;

/**
 * The host activity must be a BaseMultiPaneActivity, because onCreate casts it. onQueryComplete is
 * the callback for every query started on mHandler.
 */
public class NotesFragment extends ListFragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {
	private ContentResolver contentResolver;
	/**
	 * Cursor now shown by mAdapter. It is null until the first query completes, and again while a
	 * new query is pending, so onResume and the observer skip requerying it.
	 */
	private Cursor mCursor;
	private NotesAdapter mAdapter;

	BaseMultiPaneActivity activity;
	private NotifyingAsyncQueryHandler mHandler;
	/**
	 * Set once a search query is started. While it is set, each completed query opens its first
	 * row.
	 */
	boolean isSearch;
	/**
	 * Row of the last long-pressed item, kept so onContextItemSelected reads the same row that
	 * built the menu.
	 */
	private int selectedPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentResolver = getActivity().getContentResolver();
		mHandler = new NotifyingAsyncQueryHandler(contentResolver, this);
		// activity must be assigned before reloadOrderInfo, which reads its action bar. Errors
		// there are only printed, so the list still loads.
		activity = (BaseMultiPaneActivity) getActivity();
		
		try {
			reloadOrderInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The adapter must exist before reloadFromArguments, which attaches it to the list.
		mAdapter = new NotesAdapter(activity);

		setListAdapter(mAdapter);

		reloadFromArguments();

	}

	/**
	 * Rebuilds the list query from the arguments and the current sort order, and sets the action
	 * bar title. It runs on create and after each sort change, and does nothing when the arguments
	 * carry no data Uri.
	 */
	public void reloadFromArguments() {

		final Bundle arguments = getArguments();
		final Intent intent = BaseActivity.fragmentArgumentsToIntent(arguments);
		Uri notesUri = intent.getData();

		if (notesUri != null) {
			// Cancelling NotesQuery._TOKEN keeps a pending result for the previous arguments from
			// arriving after this query.
			mHandler.cancelOperation(NotesQuery._TOKEN);
			if (mCursor != null) {
				// Stops the activity from managing the old cursor before it is replaced by the
				// next query's result.
				activity.stopManagingCursor(mCursor);
				mCursor = null;
			}

			setListAdapter(null);

			final String[] projection = NotesQuery.PROJECTION;
			String title;
			int token = NotesQuery._TOKEN;

			final String order = getOrderInfo();
			// Tag lists pass no selection, so any filtering comes from the Uri itself.
			boolean isTag = arguments.getBoolean("isTag");
			if (isTag) {
				title = MaikuContract.Notes.getTag(notesUri);
				mHandler.startQuery(token, null, notesUri, projection, null,
						null, order);

			} else {
				String typeKey = arguments.getString("typeKey");
				// With no typeKey the Uri holds a search text. Every branch below limits rows to
				// isDelete 0 and the current user id.
				if (typeKey == null) {
					String query = MaikuContract.Notes.getSearchQuery(notesUri);
					title = "搜索:" + query;
					// The text is wrapped for substring matching, e.g. "cat" becomes "%cat%", and
					// it is matched against title, content and tags.
					final String likeQuery = "%" + query + "%";
					mHandler.startQuery(
							token,
							null,
							notesUri,
							projection,
							"(title like ? or content like ? or tags like ?) and isDelete = ? and uid = ?",
							new String[] { likeQuery, likeQuery, likeQuery,
									String.valueOf(0),
									 Inote.getUserSndaID() }, order);
					isSearch = true;
				}else{
					if("all".equals(typeKey)){
						title = "所有笔记";
						mHandler.startQuery(
								token,
								null,
								notesUri,
								projection,
								"isDelete=? and uid = ?",
								new String[] { String.valueOf(0),
										 Inote.getUserSndaID() }, order);
					}else if("star".equals(typeKey)){
						
						
						title  = "已加星标";
						mHandler.startQuery(token, null, notesUri, projection,
								"importanceStatus=? and isDelete=? and uid = ?", new String[]{"1",String.valueOf(0),
								 Inote.getUserSndaID() }, order);
					}else if("recent".equals(typeKey)){
						title = "最近查看";
						mHandler.startQuery(token, null, notesUri, projection, "isDelete =? and lastviewtime not null and uid = ?", new String[]{String.valueOf(0),
								 Inote.getUserSndaID()}, order);
					}else if("unsync".equals(typeKey)){
						title = "待同步";
						// Unsynced means no remote id yet, or flagged as both updated and
						// finished.
						mHandler.startQuery(token, null, notesUri, projection, "isDelete= ?  and (rid is null or (isUpdate = 1 and isFinish = 1)) and uid = ?", new String[]{String.valueOf(0),
								 Inote.getUserSndaID()}, order);
					}else{
						
						// Any other typeKey is read as a category row id, so it must be numeric or
						// parseLong throws NumberFormatException.
						Category category = MaiKuStorageV3.getCategoryBy_ID(contentResolver, Long.parseLong(typeKey));
						title = category.getName();
						mHandler.startQuery(
								token,
								null,
								notesUri,
								projection,
								"cate_id=? and isDelete=? and uid = ?",
								new String[] {typeKey,String.valueOf(0), Inote.getUserSndaID() },
								order);
					}
				}

			}

			setListAdapter(mAdapter);
			// Titles longer than 8 characters are cut, e.g. a 10-character title keeps its first 8
			// characters plus "...".
			if (title.length() > 8) {
				title = title.substring(0, 8) + "...";
			}

			if (activity.getActionBar() != null) {
				activity.getActionBar().setTitle(title);
			}
		}
	}
	
	/**
	 * Maps the per-user sort index to an ORDER BY clause: 0 (the default) gives updateTime desc, 1
	 * gives createTime desc and 2 gives title. Any other index leaves order empty.
	 */
	private String getOrderInfo() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String orderKey = "note_order_prefix" + Inote.getUserSndaID();
		int orderIdx = sharedPreferences.getInt(orderKey, 0);

		String order = "";
		switch (orderIdx) {
		case 0:
			order = "updateTime desc";
			break;
		case 1:
			order = "createTime desc";
			break;
		case 2:
			order = "title";
			break;

		}
		return order;
	}
	
	private void reloadOrderInfo(){
		ActionBar actionBar = activity.getActionBar();
		// add filter list drop down
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		final String orderKey = "note_order_prefix" + Inote.getUserSndaID();
		// Positions 0 to 2 must match the cases in getOrderInfo, because the selected position is
		// stored as the sort index.
		String[] items = new String[] { "更新时间", "创建时间", "标题" };
		int orderIdx = sharedPreferences.getInt(orderKey, 0);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				activity,
				android.R.layout.simple_spinner_dropdown_item, items);

		actionBar.setListNavigationCallbacks(adapter,
				new ActionBar.OnNavigationListener() {

					@Override
					public boolean onNavigationItemSelected(int itemPosition, long itemId) {

						// Compared with the index stored now, so any other choice, the first one
						// included, is saved and reloads; the callback fired by
						// setSelectedNavigationItem below matches it and causes no extra reload.
						if (sharedPreferences.getInt(orderKey, 0) != itemPosition) {
							sharedPreferences.edit()
									.putInt(orderKey, itemPosition)
									.commit();
							reloadFromArguments();
						}

						return true;
					}
				});
		// Shows the stored order in the drop-down. The callback this fires finds the same index
		// already saved, so it does not reload.
		actionBar.setSelectedNavigationItem(orderIdx);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setOnCreateContextMenuListener(this);
		getListView().setDividerHeight(0);
		// Placeholder text until the first query completes and replaces it.
		setEmptyText("正在载入...");

	}

	@Override
	public void onCreateContextMenu(ContextMenu conMenu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selectedPosition = info.position;
		conMenu.add(1, 10, NoteMenu.NEW.ordinal(), "新建");
		conMenu.add(1, 11, NoteMenu.EDIT.ordinal(), "编辑");
		conMenu.add(1, 12, NoteMenu.DELETE.ordinal(), "删除");
		int position = info.position;
		// The fourth item's label depends on the row's importanceStatus, which is 1 for starred
		// notes.
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		int star = cursor.getInt(NotesQuery.IMPORTANCE);
		conMenu.add(1, 13, NoteMenu.STAR.ordinal(), star==1 ? "取消星标" : "添加星标");
		super.onCreateContextMenu(conMenu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Ids 10 to 13 are the ones added in onCreateContextMenu.
		if (item.getItemId() == 10) {
			Intent intent = new Intent(activity, NoteEditMultiPaneActivity.class);

			startActivity(intent);

		} else if (item.getItemId() == 11) {

			Cursor cursor = (Cursor) mAdapter.getItem(selectedPosition);
			long noteID = cursor.getLong(NotesQuery._ID);
			int encrypted = cursor.getInt(NotesQuery.ENCRYPTED);
			// The note id, and for encrypted notes also the remote id, go into Inote before dialog
			// 22 is shown. Returning true here skips the call to super.
			Inote.selectNoteID = noteID;

			if (encrypted == 1) {
				Inote.selectNoteRID = cursor.getString(NotesQuery.REMOTE_ID);

				activity.showDialog(22);
				return true;

			} else {
				final Intent intent = new Intent(activity.getApplicationContext(), UIUtils.getNoteEditActivityClass(activity));
				intent.putExtra("id", noteID);
				activity.startActivity(intent);
			}


		} else if (item.getItemId() == 12) {

			Cursor cursor = (Cursor) mAdapter.getItem(selectedPosition);
			Bundle args = new Bundle();
			args.putLong("_id", cursor.getLong(NotesQuery._ID));
			// Dialog 1 receives the row id under "_id".
			activity.showDialog(1, args);


		} else if (item.getItemId() == 13) {
			Cursor cursor = (Cursor) mAdapter.getItem(selectedPosition);
			long _id = cursor.getLong(NotesQuery._ID);
			int star = cursor.getInt(NotesQuery.IMPORTANCE);
			// Toggles the star: a row with importanceStatus 1 is saved as not starred, and any
			// other value as starred. A sync then starts.
			boolean isStar = star==1 ? true : false;
			MaiKuStorageV3.updateNoteStar(contentResolver, _id, !isStar);
			Inote.instance.startSync();
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (activity != null) {
			// Cursors for other tokens are closed, because nothing else holds them.
			if (token == NotesQuery._TOKEN) {
				onNotesOrSearchQueryComplete(cursor);
			} else {
				cursor.close();
			}
		}

	}

	private void onNotesOrSearchQueryComplete(Cursor _cursor) {
		setEmptyText(activity.getResources().getString(R.string.empty_note_list));
		mCursor = _cursor;
		// Ties the cursor's lifetime to the activity's lifecycle.
		activity.startManagingCursor(mCursor);
		mAdapter.changeCursor(mCursor);
		// A search opens its first match right away.
		if (isSearch) {
			if (mCursor.getCount() > 0) {	
				Cursor cursor = (Cursor) mAdapter.getItem(0);
				// The id is read as a string for buildNoteUri and as a long for
				// Inote.selectNoteID.
				String noteID = cursor.getString(NotesQuery._ID);
				int encrypted = cursor.getInt(NotesQuery.ENCRYPTED);
				Inote.selectNoteID = cursor.getLong(NotesQuery._ID);
				
				if(encrypted == 1){
					Inote.selectNoteRID = cursor.getString(NotesQuery.REMOTE_ID);
					activity.showDialog(22);
				}else{
					openNoteViewAction(noteID);
				}
				
				
			}

		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // notifyForDescendants is true, so a change on any Uri under CONTENT_URI fires the
        // observer. The requery picks up changes made while paused, when the observer was
        // unregistered.
        contentResolver.registerContentObserver(MaikuContract.Notes.CONTENT_URI, true, mNoteChangesObserver);
        if(mCursor != null){
        	 mCursor.requery();
        }
       
    }

    @Override
    public void onPause() {
        super.onPause();
        contentResolver.unregisterContentObserver(mNoteChangesObserver);
    }

    /**
     * The Handler is created when the fragment is constructed, so onChange runs on that thread's
     * looper.
     */
    private ContentObserver mNoteChangesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
        	if(mCursor != null){
        		mCursor.requery();
        		mAdapter.notifyDataSetChanged();
        	}
        	
        }
    };

	/**
	 * Handle clicks on the notes list.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Same flow as opening the first search match: encrypted rows show dialog 22 and others
		// open a view.
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		String noteID = cursor.getString(NotesQuery._ID);
		int encrypted = cursor.getInt(NotesQuery.ENCRYPTED);
		Inote.selectNoteID = cursor.getLong(NotesQuery._ID);
		if(encrypted == 1){
			Inote.selectNoteRID = cursor.getString(NotesQuery.REMOTE_ID);
			activity.showDialog(22);
		}else{
			openNoteViewAction(noteID);
		}
	}


	/**
	 * Opens the note through the activity, then asks the fragment tagged "categories", if present,
	 * to reload. Any exception there, such as a different fragment type under that tag, is only
	 * printed.
	 */
	private void openNoteViewAction(String noteID) {
		mAdapter.notifyDataSetChanged();
		
		final Uri noteUri = MaikuContract.Notes.buildNoteUri(noteID);
		final Intent intent = new Intent(Intent.ACTION_VIEW, noteUri);
		activity.openActivityOrFragment(intent);
		
		try {
			CategoriesFragment f = (CategoriesFragment)this.getActivity().getSupportFragmentManager().findFragmentByTag("categories");
			if(null !=f){
				f.reloadListBySync();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	public enum NoteMenu {
		NEW, EDIT, DELETE, STAR;
	}

	/**
	 * Query parameters for the notes list.
	 */
	private interface NotesQuery {
		/**
		 * Identifies the notes query, both for cancelOperation and for onQueryComplete.
		 */
		int _TOKEN = 0x1;
		/**
		 * Column order fixes the index constants below. Content is trimmed in SQL so each row
		 * stays short.
		 */
		String[] PROJECTION = { "_id", "title", "substr(content,0,600)",
				"encrypted", "importanceStatus", "rid" };

		int _ID = 0;
		int TITLE = 1;
		int CONTENT = 2;
		int ENCRYPTED = 3;
		int IMPORTANCE = 4;
		int REMOTE_ID = 5;

	}

}
