/*
 * Shows the current user's note categories in a sectioned list and lets the user open, add, edit
 * or delete them. A query handler loads categories that are not deleted and belong to the current
 * user, sorted by name. Each result is rebuilt into three sections: four fixed note filters, then
 * private and public categories, with defaults first and each child listed under its parent. A
 * content observer, active only between onResume and onPause, requeries when categories or notes
 * change. The context menu and the add row open a dialog that writes through MaiKuStorageV3 and
 * then starts a sync, which changes the provider and so brings a reload.
 */
package com.quararex.in.maiku.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.ui.adapter.CategoryListAdapter;
import com.quararex.in.maiku.ui.adapter.Section;
import com.quararex.in.maiku.util.Lists;
import com.quararex.in.maiku.util.NotifyingAsyncQueryHandler;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends ListFragment implements
		NotifyingAsyncQueryHandler.AsyncQueryListener
{
	
		/**
		 * Built once in onCreate and kept across reloads; each query result only replaces its
		 * sections.
		 */
		private CategoryListAdapter categoryListAdapter;
		
		/**
		 * The four fixed filter entries are created anew on every query result and fill the first
		 * section.
		 */
		Category unSyncCategory;
		
		Category recentCategory;
		
		Category allCategory;
		
		Category staredCategory;
		
		/**
		 * The cursor from the latest query; it is closed and released before another takes its
		 * place. It stays null until the first result arrives, which keeps the observer from
		 * reloading before that.
		 */
		private Cursor mCursor;
		
		/**
		 * Flat copy of both category sections, each led by a synthetic section entry; the dialog
		 * picks its parent choices from it.
		 */
		private List<Category> categoryList = Lists.newArrayList();
		
		private NotifyingAsyncQueryHandler mHandler;
		/**
		 * Category the dialogs act on; the context menu sets it and opening the add dialog clears
		 * it.
		 */
		private Category selectedCategory;
		boolean isInitLoad;
	/**
	 *
	 * Projection for querying the content provider.
	 */
	private interface CategoriesQuery
	{
		/**
		 * Column order here must match the index constants below, which read the cursor by
		 * position.
		 */
		String[] PROJECTION = { 
				"_id",
				"name",
				"count",
				"accessLevel",
				"p_id",
				"ndefault",
				"rid",
				"version" };

		int _ID = 0;

		/**
		 * Token that tags the category query so it can be cancelled and told apart when it
		 * completes; it sharing the value 1 with NAME does not matter, as the two are used in
		 * different places.
		 */
		int _TOKEN = 1;

		int NAME = 1;

		int COUNT = 2;
		
		int ACCESSLEVEL = 3;

		int PAREND_ID = 4;
		
		int NDEFAULT = 5;
		int RID = 6;
		
		int VERSION = 7;
	}
	
	/**
	 * Posts onChange to a Handler made on the thread that builds the fragment, so reloads run
	 * there.
	 */
	private ContentObserver mCategoriesChangesObserver = new ContentObserver(new Handler())
	{
		@Override
		public void onChange(boolean selfChange)
		{
			if (mCursor != null) {
				reloadFromArguments();
			}
		}
	};
	
	private Toast mToast;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		isInitLoad = false;
		
		mHandler = new NotifyingAsyncQueryHandler(getActivity()
				.getContentResolver(), this);
		
		// The adapter draws a header row per section; this override inflates the header layout
		// only when there is no recycled view, then sets the caption text.
		categoryListAdapter = new CategoryListAdapter(getActivity()){

			@Override
			protected View getHeaderView(String caption, int index,
					View convertView, ViewGroup parent)
			{
				ViewGroup viewGroup = (ViewGroup)convertView;
				if(viewGroup==null)
				{
					viewGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.categorylist_header, parent, false);
				}
				 TextView result = (TextView) viewGroup.findViewById(R.id.group_title);
				 result.setText(caption);
		        return viewGroup;
			}
				
		};
		reloadFromArguments();
		
	}
	
	/**
	 * Closes and releases the current cursor and cancels a pending query, so only the newest
	 * result reaches onQueryComplete. The selection keeps rows with isDelete 0 for the current
	 * user, ordered by name.
	 */
	public void reloadFromArguments(){
		
		if (mCursor != null)
		{
			getActivity().stopManagingCursor(mCursor);
			mCursor.close();
			mCursor = null;
		}
		mHandler.cancelOperation(CategoriesQuery._TOKEN);

		Uri categoryUri = MaikuContract.Categorys.CONTENT_URI;
		mHandler.startQuery(CategoriesQuery._TOKEN, null, categoryUri,
				CategoriesQuery.PROJECTION, "isDelete= ?  and uid=?", new String[]{String.valueOf(0),Inote.getUserSndaID()}, "name");
		
	}
	
	/**
	 * Only redraws the current sections; it does not query again.
	 */
	public void reloadListBySync(){
		
		if(categoryListAdapter!=null){
			categoryListAdapter.notifyDataSetChanged();

		}
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getListView().setOnCreateContextMenuListener(this);
		getListView().setDividerHeight(0);
		setEmptyText("加载中...");
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu conMenu, View view,
			ContextMenu.ContextMenuInfo info)
	{

		android.widget.AdapterView.AdapterContextMenuInfo menuInfo = (android.widget.AdapterView.AdapterContextMenuInfo) info;
		Integer selectedPosition = menuInfo.position;

		// Rows below 5 get no menu, and neither does the last row, the add entry that ends the
		// public section.
		if (selectedPosition >= 5 )
		{			
			
			if(selectedPosition == categoryListAdapter.getCount()-1){
				return;
			}
			selectedCategory = (Category) categoryListAdapter
					.getItem(selectedPosition);
			conMenu.add(1, CategoryMenu.ADD_CATEGORY
					.ordinal(), CategoryMenu.ADD_CATEGORY.ordinal(),
					getString(R.string.title_note_category_add));
			// Default categories (getDefault 1) only offer add; edit and delete are for categories
			// the user created.
			if (selectedCategory.getDefault().intValue() == 0)
			{
				conMenu.add(1, CategoryMenu.EDIT_CATEGORY
						.ordinal(), CategoryMenu.EDIT_CATEGORY.ordinal(),
						getString(R.string.title_category_edit));
				conMenu.add(1, CategoryMenu.DELETE_CATEGORY
						.ordinal(), CategoryMenu.DELETE_CATEGORY.ordinal(),
						getString(R.string.title_category_delete));
				
			}
			
			super.onCreateContextMenu(conMenu, view, info);
		}

	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		
		// Menu item ids are the enum ordinals, 0 to 2, as set in onCreateContextMenu.
		if (item.getItemId() == CategoryMenu.ADD_CATEGORY.ordinal())
		{
			showDialog(CategoryDialogFragment.DIALOG_ADD);
		}
		else if (item.getItemId() == CategoryMenu.EDIT_CATEGORY.ordinal())
		{
			showDialog(CategoryDialogFragment.DIALOG_EDIT);
		}
		else if (item.getItemId() == CategoryMenu.DELETE_CATEGORY.ordinal())
		{ 
			showDialog(CategoryDialogFragment.DIALOG_DELETE);
		}
		
		return super.onContextItemSelected(item);
	}

	public enum CategoryMenu
	{
		ADD_CATEGORY, EDIT_CATEGORY, DELETE_CATEGORY
	}

	public void onQueryComplete(int token, Object cookie, Cursor cursor)
	{
		// Results that arrive after the fragment has left its activity are dropped.
		if (getActivity() != null)
		{
			switch (token)
			{
			case CategoriesQuery._TOKEN: 
				onCategorySearchQueryComplete(cursor);
				break;

			default:
				cursor.close();
			}
		}
	}

	private void onCategorySearchQueryComplete(Cursor cursor)
	{

		// Rebuilds everything from the new cursor: the flat list, the fixed entries and all three
		// sections.
		categoryList.clear();
		
		// The old cursor is closed only now, after its replacement has arrived.
		if (mCursor != null)
		{
			getActivity().stopManagingCursor(mCursor);
			mCursor.close();
		}
		mCursor = cursor;
		getActivity().startManagingCursor(mCursor);
		
		List<Category>  categories = Lists.newArrayList();
		if (mCursor.moveToFirst())
		{
			do
			{
				Category category = new Category();
				category.setName(cursor.getString(CategoriesQuery.NAME));
				category.set_pid(cursor.getLong(CategoriesQuery.PAREND_ID));
				category.setRid(cursor.getString(CategoriesQuery.RID));
				category.setAccessLevel(cursor.getInt(CategoriesQuery.ACCESSLEVEL));
				category.setDefault(cursor.getInt(CategoriesQuery.NDEFAULT));
				category.set_ID(cursor.getInt(CategoriesQuery._ID));
				category.setVersion(cursor.getString(CategoriesQuery.VERSION));
				categories.add(category);
				
			} while (mCursor.moveToNext());
		}
		
		List<Category> privateCategoryList = Lists.newArrayList();
		List<Category> publicCategoryList = Lists.newArrayList();
			
		List<Category> myMkCategorys = Lists.newArrayList();
		
		allCategory = new Category();
		allCategory.setName(getString(R.string.all_notes));
			
		staredCategory = new Category();
		staredCategory.setName(getString(R.string.star_notes));
		
		recentCategory = new Category();
		recentCategory.setName(getString(R.string.recent_notes));
		recentCategory.setIsGroupName(false);
		
		unSyncCategory = new Category();
		unSyncCategory.setName(getString(R.string.un_sync_notes));
		unSyncCategory.setIsGroupName(false);
			
		myMkCategorys.add(allCategory);
		myMkCategorys.add(staredCategory);
		myMkCategorys.add(recentCategory);
		myMkCategorys.add(unSyncCategory);
		
			
				
		List<Section> sections = new ArrayList<Section>();
		sections.add(new Section(getString(R.string.my_mknote_section_title),
				new ArrayAdapter<Category>(getActivity(),
						android.R.layout.simple_list_item_1, myMkCategorys)));
		
		// Two passes put each access level's default categories ahead of the others while keeping
		// the name order within each group. Only levels 0 and 1 are kept; other levels are left
		// out of both lists.
		for(Category tmpCategory: categories){
			
			if(tmpCategory.getAccessLevel().intValue()==0 &&
					tmpCategory.getDefault().intValue()==1){
				privateCategoryList.add(tmpCategory);
				continue;
			}else if(tmpCategory.getAccessLevel().intValue()==1 &&
					tmpCategory.getDefault().intValue()==1){
				publicCategoryList.add(tmpCategory);
				continue;

			}
		}
		
		for(Category tmpCategory: categories){
			
			if(tmpCategory.getAccessLevel().intValue()==0 &&
					tmpCategory.getDefault().intValue()!=1){
				privateCategoryList.add(tmpCategory);
				continue;
			}else if(tmpCategory.getAccessLevel().intValue()==1 &&
					tmpCategory.getDefault().intValue()!=1){
				publicCategoryList.add(tmpCategory);
				continue;

			}
		}
		
		
		// After this only top-level categories and their direct children remain, each child right
		// after its parent.
		privateCategoryList = sortCategoryBy_Pid(privateCategoryList);
		publicCategoryList = sortCategoryBy_Pid(publicCategoryList);
		
		Category privateCategory = new Category();
		privateCategory.setName(getString(R.string.private_category_section_title));
		privateCategory.setAccessLevel(0);
		categoryList.add(privateCategory);
		categoryList.addAll(privateCategoryList);
		
		Category publicCategory = new Category();
		publicCategory.setAccessLevel(1);
		publicCategory.setName(getString(R.string.public_category_section_title));
		categoryList.add(publicCategory);
		categoryList.addAll(publicCategoryList);
		
		sections.add(new Section(getString(R.string.private_category_section_title),
				new ArrayAdapter<Category>(getActivity(),
						R.layout.list_item_category, privateCategoryList)));
		
		sections.add(new Section(getString(R.string.public_category_section_title),
					new ArrayAdapter<Category>(getActivity(),
							R.layout.list_item_category, publicCategoryList)));
		
		// Appended after the public section is built, so it becomes its last row; its group flag
		// makes a click open the add dialog.
		Category addCategory = new Category();
		addCategory.setIsGroupName(true);
		addCategory.setName(getString(R.string.title_category_add));
		publicCategoryList.add(addCategory);

		
		categoryListAdapter.setSections(sections);
		// The adapter is set only on the first result; later results just notify it.
		if(getListAdapter()==null){
			setListAdapter(categoryListAdapter);

		}else{
			
			categoryListAdapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// One observer is registered on both URIs, and the single unregister in onPause removes it
		// from both.
		if(!isInitLoad){
			getActivity().getContentResolver().registerContentObserver(
					MaikuContract.Categorys.CONTENT_URI, true,
					mCategoriesChangesObserver);
			// The counts follow the notes.
			getActivity().getContentResolver().registerContentObserver(
					MaikuContract.Notes.CONTENT_URI, true,
					mCategoriesChangesObserver);
		}
		
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(!isInitLoad){
			getActivity().getContentResolver()
				.unregisterContentObserver(mCategoriesChangesObserver);
		}
		
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Holds no arguments; showDialog sets type before showing, and delete and edit read the outer
	 * selectedCategory.
	 */
	public class CategoryDialogFragment extends DialogFragment
	{

		private int type;
		public static final int DIALOG_ADD = 11;

		public static final int DIALOG_EDIT = 22;
		
		public static final int DIALOG_DELETE = 33;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			return getCategoryEditDialog(type);
		}

		/**
		 * Delete gets a confirm dialog; add and edit share a form with a name field and a spinner
		 * for the parent or section.
		 */
		private Dialog getCategoryEditDialog(final int type)
		{
			AlertDialog alertDialog = null;
			final Context context = getActivity();
			final ContentResolver contentResolver = getActivity().getContentResolver();
			
			
			if (type == DIALOG_DELETE)
			{
				alertDialog = new AlertDialog.Builder(context)
						.setMessage(R.string.title_category_deleteTip)
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener()
								{
									public void onClick(
											DialogInterface dialogInterface, int i)
									{
										MaiKuStorageV3.deleteCategoryByEditAction(contentResolver, selectedCategory);
										Inote.instance.startSync();
										
					                }
								}).setNegativeButton("取消", null).create();
			}
			else
			{

				LayoutInflater inflater = LayoutInflater.from(context);
				View dialogView = inflater.inflate(
						R.layout.dialog_category_edit, null);

				final EditText categoryNameEditText = (EditText) dialogView.findViewById(R.id.iptCategoryName);
				final Spinner categoryTypeSpinner = (Spinner)dialogView.findViewById(R.id.categoryType);
				
				List<Category> categoryList = null;
				if (type == DIALOG_EDIT)
				{
					// append leaves the cursor after the current name.
					categoryNameEditText.append(selectedCategory.getName());	
					// A category that has children is only offered the two section entries, so it
					// stays top-level and nesting never goes deeper than one level.
					boolean hasSubCategory = MaiKuStorageV3.getCategoryHasSubCategory(contentResolver, selectedCategory.get_ID());
					if(hasSubCategory){
						categoryList = getBaseCategoryList();
					}else{
						categoryList = getParentCategoryList();
					}
				}else{
					categoryList = getParentCategoryList();
				}
				
				ArrayAdapter<Category> categoryTypeSpinnerAdapter = new ArrayAdapter<Category>(context,
			            android.R.layout.simple_spinner_item, categoryList);
				categoryTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				categoryTypeSpinner.setAdapter(categoryTypeSpinnerAdapter);
				
				// Preselects the current parent, or for a top-level category the first entry with
				// its access level, which is that level's section entry. Example: a public
				// top-level category matches the public section entry, since private entries are
				// level 0 and the public section entry comes first among level 1. On add the
				// spinner stays at index 0.
				if(selectedCategory!=null){
					if(selectedCategory.get_pid()!=0){
						
						for(int i=0;i<categoryList.size();i++){
							if(categoryList.get(i).get_ID() == selectedCategory.get_pid()){
								categoryTypeSpinner.setSelection(i);
								break;
							}
						}
					}else{
						
						for(int i=0;i<categoryList.size();i++){
							if(categoryList.get(i).getAccessLevel().intValue() == selectedCategory.getAccessLevel().intValue()){
								categoryTypeSpinner.setSelection(i);
								break;
							}
						}
						
					}
					
				}
				

				categoryNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event)
					{
						// A refused name returns true, so the dialog stays open for correction;
						// only a save dismisses it.
						if (actionId == EditorInfo.IME_ACTION_DONE)
						{
							boolean result = addCategoryAction(categoryNameEditText, categoryTypeSpinner, type, contentResolver);			
							if (!result){
								return true;
							}
							showToast(type == DIALOG_EDIT ? "修改分类完成":"新建分类完成");
							Inote.instance.startSync();
							dismiss();
							return true;
						}
						return false;
					}
					
				});

				// AlertDialog buttons close the dialog after this runs, so a refused name here
				// only shows its toast.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
							boolean result = addCategoryAction(categoryNameEditText, categoryTypeSpinner, type, contentResolver);			
							if (!result){
								return;
							}
							showToast(type == DIALOG_EDIT ? "修改分类完成":"新建分类完成");
							Inote.instance.startSync();
					}
				};
							
				alertDialog = new AlertDialog.Builder(getActivity())
						.setTitle(type == DIALOG_ADD ? "新建分类" : "编辑分类")
						.setView(dialogView).setPositiveButton("保存", listener)
						.setNegativeButton("取消", null).create();
				

			}

			return alertDialog;
		}
		
		/**
		 * Returns false only when the trimmed name is outside 2 to 20 characters. Otherwise it
		 * takes access level and parent from the spinner entry, then writes the category and
		 * returns true.
		 */
		private boolean addCategoryAction(EditText categoryNameEditText,Spinner categoryTypeSpinner,int type,ContentResolver contentResolver){
			String name = categoryNameEditText.getText().toString();
			int lenght = name
					.trim().length();
			// The 2 to 20 range counts the trimmed name, so "  a" is refused; the name is stored
			// untrimmed.
			if (lenght < 2 || lenght > 20)
			{
				showToast("长度控制在2-20内");
				return false;
			}
			
			Integer selectIndex = categoryTypeSpinner.getSelectedItemPosition();
			// An empty selection falls back to the first entry.
			if(selectIndex==AdapterView.INVALID_POSITION){
				selectIndex = 0;
			}
			// Editing reuses the selected category, adding creates a new one
			Category category;
			if (type == DIALOG_EDIT)
			{
				category = selectedCategory;
			}
			else
			{
				category = new Category();
				
			}
			
			ArrayAdapter categoryTypeSpinnerAdapter = (ArrayAdapter)categoryTypeSpinner.getAdapter();
			Category parentCategory = (Category)categoryTypeSpinnerAdapter.getItem(selectIndex);
				
			// With no spinner entry, the name, level and parent are left as they were.
			if(parentCategory!=null){
				category.setAccessLevel(parentCategory.getAccessLevel());
				category.setName(name);
				// A picked entry with _id 0, a private or public section entry, makes it top-level.
				category.set_pid(parentCategory.get_ID());
			}
			
			if (type ==DIALOG_EDIT)
			{
				MaiKuStorageV3.updateCategoryForEditAction(contentResolver, category);
			}
			else
			{
				// A new category is inserted and then passed through the edit update as well.
				MaiKuStorageV3.addCategory(contentResolver, category);
				MaiKuStorageV3.updateCategoryForEditAction(contentResolver, category);
			}
			
			return true;

		}
		
	}

	/**
	 * Positions 1 to 4 are the fixed filters, passed on as string keys; other rows pass the
	 * category id as a string, e.g. "42". The group-flagged add row opens the add dialog instead
	 * of a list.
	 */
	public void onListItemClick(ListView l, View v, int position, long id)
	{
	    String  typeKey = "";
		if(position==1){
			typeKey = "all";
		}else if(position==2){
			typeKey = "star";
		}else if(position==3){
			typeKey = "recent";
		}else if(position==4){
			typeKey = "unsync";
		}else{
			Category category = (Category)this.getListAdapter().getItem(position);
			if(category.getIsGroupName()){
				showDialog(CategoryDialogFragment.DIALOG_ADD);
				return;
			}
			typeKey = String.valueOf(category.get_ID());
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(MaikuContract.Notes.CONTENT_URI);
		intent.putExtra("typeKey", typeKey);
		((BaseActivity) getActivity()).openActivityOrFragment(intent);
		((BaseActivity) getActivity()).getActivityHelper()
				.setupSubActivity();	
		// Marks the opened row as checked in the list.
		this.getListView().setItemChecked(position, true);

	}
	

	/**
	 * Keeps the order of the top-level entries (parent id 0) and puts each one's children right
	 * after it, in list order. Example: A(id 1, pid 0), B(id 2, pid 1), C(id 3, pid 0) gives A, B,
	 * C. A child whose parent is missing from the list, or is itself a child, is dropped. This
	 * runs in quadratic time.
	 */
	private List<Category> sortCategoryBy_Pid(List<Category> categorys){
		List<Category> categoryList = new ArrayList<Category>();
		
		for(Category category : categorys){
			
			if(category.get_pid() == 0){
				categoryList.add(category);
				for(Category subCategory:categorys){
					if(subCategory.get_pid() == category.get_ID() ){
						categoryList.add(subCategory);
					}
				}
			}
			
		}
		return categoryList;
	}

	
	private void showDialog(int type)
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
  
        // Create and show the dialog.
        CategoryDialogFragment newFragment = new CategoryDialogFragment();
        // The type is set before showing, because onCreateDialog builds the dialog from it. Delete
        // and edit act on selectedCategory, which the context menu sets; an add clears it.
        newFragment.type = type;
        // Clearing it keeps a new category from being written over the one last chosen in the
        // context menu.
        if (type == CategoryDialogFragment.DIALOG_ADD) {
            selectedCategory = null;
        }
        newFragment.show(ft, "dialog");
    }
	    /**
	     * Parent choices are the top-level entries of categoryList, including the two section
	     * entries, without the category being edited so it cannot become its own parent.
	     */
	    private List<Category> getParentCategoryList(){
	    	
	    	List<Category> parentCategoryList = new ArrayList<Category>();
	    	for(Category tmpCategory : categoryList){
	    		
	    		if(selectedCategory!=null && tmpCategory.get_ID() == selectedCategory.get_ID()){
	    			continue;
	    		}
	    		if(tmpCategory.get_pid()==0){
	    			parentCategoryList.add(tmpCategory);
	    		}
	    	}
	    	return parentCategoryList;
	    }
	    
	    /**
	     * Only the two section entries, private at index 0 and public at 1, so an edited category
	     * can only stay top-level.
	     */
	    private List<Category> getBaseCategoryList(){
	    	List<Category> parentCategoryList = new ArrayList<Category>();
			Category privateCategory = new Category();
			privateCategory.setName(getString(R.string.private_category_section_title));
			privateCategory.setAccessLevel(0);
			parentCategoryList.add(privateCategory);
			
			Category publicCategory = new Category();
			publicCategory.setAccessLevel(1);
			publicCategory.setName(getString(R.string.public_category_section_title));
			parentCategoryList.add(publicCategory);
	    	return parentCategoryList;

	    	
	    }
	    
	    /**
	     * Cancels the previous toast so messages replace each other rather than queue.
	     */
	    public void showToast(String str) {
	    	if(mToast!=null){
	    		mToast.cancel();
	    	}
	    	 mToast = Toast.makeText(getActivity(), str, Toast.LENGTH_LONG);
	    	 mToast.show();
		}

}
