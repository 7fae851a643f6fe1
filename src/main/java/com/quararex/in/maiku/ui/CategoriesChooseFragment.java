/*
 * Shows the current user's non-deleted categories as a chooser list. onCreate starts an
 * asynchronous provider query, and onQueryComplete passes the cursor to onCategoriesQueryComplete,
 * which turns the rows into Category objects, orders them, and fills a two-section adapter on the
 * list view. The fields mCursor, adapter and listView link these steps, so the code relies on
 * onCreateView having set listView before the first result is handled. Between onResume and
 * onPause, a content observer requeries the same cursor and rebuilds the sections whenever
 * categories change. A tap sends the chosen category id back to the hosting activity and pops the
 * back stack.
 */
package com.quararex.in.maiku.ui;

import android.content.ContentResolver;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.ui.adapter.CategoryListAdapter;
import com.quararex.in.maiku.ui.tablet.NoteEditMultiPaneActivity;
import com.quararex.in.maiku.util.Lists;
import com.quararex.in.maiku.util.NotifyingAsyncQueryHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the current user's non-deleted categories in private and public sections, marks the
 * given one as selected, and returns the tapped category's id to the hosting
 * NoteEditMultiPaneActivity.
 */
public class CategoriesChooseFragment extends Fragment implements
		NotifyingAsyncQueryHandler.AsyncQueryListener, AdapterView.OnItemClickListener {

	private Cursor mCursor;
	private ListView listView;
	private CategoryListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotifyingAsyncQueryHandler handler = new NotifyingAsyncQueryHandler(
				getActivity().getContentResolver(), this);
		Bundle args = getArguments();
		// The "_id" argument names the category to mark as selected, and Bundle.getLong yields 0
		// when that key is absent.
		long _id = args.getLong("_id");
		// The anonymous subclass supplies the section header rows, reusing convertView when the
		// list offers one and inflating categorylist_header otherwise.
		adapter = new CategoryListAdapter(getActivity()) {
			protected View getHeaderView(String caption, int index,
					View convertView, ViewGroup parent) {
				ViewGroup curView = (ViewGroup) convertView;
				if (convertView == null) {
					curView = (ViewGroup) CategoriesChooseFragment.this.getActivity().getLayoutInflater()
							.inflate(R.layout.categorylist_header, parent,
									false);
				}
				TextView text = (TextView) curView
						.findViewById(R.id.group_title);
				text.setText(caption);
				return curView;
			}
		};
		adapter.setSelectID(_id);
		adapter.setShowAsChoose(true);
		// The selection keeps rows with isDelete 0 that belong to the current user, sorted by
		// name, and the token routes the result back through onQueryComplete.
		handler.startQuery(
				CategoriesQuery._TOKEN,
				null, MaikuContract.Categorys.CONTENT_URI, CategoriesQuery.PROJECTION,
				"isDelete =? and uid=?",
				new String[] { String.valueOf(0), Inote.getUserSndaID() }, "name");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.category_choose_list, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		listView = (ListView) rootView.findViewById(R.id.category_choose_list);
		listView.setOnItemClickListener(this);
		listView.setDividerHeight(0);
		return rootView;
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Results arriving after the fragment is detached are ignored and closed.
		if (getActivity() == null) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		switch (token) {
		case CategoriesQuery._TOKEN:
			onCategoriesQueryComplete(cursor);
			break;
		// Nothing else keeps a cursor with an unknown token, so it is closed here.
		default:
			cursor.close();
			break;
		}
	}

	private void onCategoriesQueryComplete(Cursor cursor) {
		mCursor = cursor;
		// The activity now manages this cursor's lifecycle, which is why it is kept in mCursor and
		// never closed in this class.
		getActivity().startManagingCursor(mCursor);
		List<Category> categoryList = Lists.newArrayList();
		ContentResolver cr = getActivity().getContentResolver();
		// An empty cursor skips the loop, and both sections are still added, each with an empty
		// list.
		if (mCursor.moveToFirst()) {
			do {
				Category category = new Category();
				category.setName(cursor
						.getString(CategoriesQuery.CATEGORY_NAME));
				category.set_pid(cursor.getLong(CategoriesQuery.CATEGORY_PAREND_ID));
				category.setAccessLevel(cursor.getInt(CategoriesQuery.CATEGORY_ACCESSLEVEL));
				category.setDefault(cursor.getInt(CategoriesQuery.CATEGORY_NDEFAULT));
				// Index 0 reads the "_id" column as an int, and each row costs a separate
				// note-count lookup.
				category.set_ID(cursor.getInt(CategoriesQuery.CATEGORY_SERVER_ID));
				category.setNoteCount(MaiKuStorageV3.getNoteCountByCate_ID(cr,
						category.get_ID()));
				categoryList.add(category);
			} while (mCursor.moveToNext());
		}
		
		// Default categories first, split into private and public sections
		List<Category> privateCategoryList = new ArrayList<Category>();
		List<Category> publicCategoryList = new ArrayList<Category>();
		// Two passes put ndefault 1 rows ahead of the rest within each section, and rows with an
		// access level other than 0 or 1 go into neither list. For example, private rows [A
		// non-default, B default] become [B, A].
		for(Category category:categoryList){
			if(category.getAccessLevel() == 0 && category.getDefault() == 1){
				privateCategoryList.add(category);
				continue;
			}
			if(category.getAccessLevel() == 1 && category.getDefault() == 1){
				publicCategoryList.add(category);
			}
		}
		
		for(Category category:categoryList){
			if(category.getAccessLevel() == 0 && category.getDefault() != 1){
				privateCategoryList.add(category);
				continue;
			}
			if(category.getAccessLevel() == 1 && category.getDefault() != 1){
				publicCategoryList.add(category);
			}
		}
		
		// The regrouping keeps the defaults-first order only among top-level categories and among
		// the children of each one.
		privateCategoryList = sortCategoryBy_Pid(privateCategoryList);
		publicCategoryList = sortCategoryBy_Pid(publicCategoryList);
		
		adapter.addSection(getString(R.string.private_category_section_title),
				new ArrayAdapter<Category>(getActivity(),
						R.layout.list_item_category, privateCategoryList));
		adapter.addSection(getString(R.string.public_category_section_title),
				new ArrayAdapter<Category>(getActivity(),
						R.layout.list_item_category, publicCategoryList));
		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getContentResolver().registerContentObserver(
				MaikuContract.Categorys.CONTENT_URI, true, mCategoriesChangesObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(
				mCategoriesChangesObserver);
	}

	/**
	 * The Handler is created when the fragment is constructed, so onChange runs on that thread's
	 * looper.
	 */
	private ContentObserver mCategoriesChangesObserver = new ContentObserver(
			new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			if (mCursor != null) {
				// The existing cursor is refreshed in place, and the adapter is cleaned before
				// both sections are added again.
				mCursor.requery();
				adapter.clean();
				onCategoriesQueryComplete(mCursor);
			}
		}
	};

	// Orders top-level categories, each followed by its direct children
	private List<Category> sortCategoryBy_Pid(List<Category> categoryList) {
		// A category whose parent is not top-level in the same list is left out. For example, [X
		// id 5 pid 0, Y id 7 pid 5, Z id 9 pid 7] yields [X, Y].
		List<Category> list = new ArrayList<Category>();
		for (Category category : categoryList) {
			if (category.get_pid() == 0) {
				list.add(category);
				for (Category subCategory : categoryList) {
					if (subCategory.get_pid() == category.get_ID()) {
						list.add(subCategory);
					}
				}
			}
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is looked up in the sectioned adapter by the raw list position.
		Category category = (Category) listView.getAdapter().getItem(
				position);
		Intent data = new Intent();
		// The result uses the same "_id" key that this fragment reads its selection from.
		data.putExtra("_id", category.get_ID());
		((NoteEditMultiPaneActivity) getActivity()).onSimpleResultCall(data,
				NoteEditFragment.CATEGORY_CHOOSE_REQUEST);
		// Popping the back stack removes this chooser after the result has been delivered.
		getFragmentManager().popBackStack();
	}
	  /**
     * Categories query parameters.
     */
    private interface CategoriesQuery {

        int _TOKEN = 1;

        /**
         * The column order here must match the index constants below, so reordering or inserting a
         * column means renumbering them.
         */
        String[] PROJECTION = {
                "_id", 
                "name",
                "count",
                "accessLevel",
                "p_id",
                "ndefault",
        };

        int CATEGORY_SERVER_ID = 0;
        int CATEGORY_NAME = 1;
        int CATEGORY_COUNT = 2;
        int CATEGORY_ACCESSLEVEL =3;
        int CATEGORY_PAREND_ID = 4;
        int CATEGORY_NDEFAULT = 5;
    }
    
}
