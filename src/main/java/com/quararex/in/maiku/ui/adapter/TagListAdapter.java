/*
 * Binds tag cursor rows to list items showing the tag name taken from column 1, an optional note
 * count for each tag, and a check mark for tags in a selection set. Child views are cached on each
 * row's tag so recycled rows skip the lookups, and the selection set is read on every bind.
 */
package com.quararex.in.maiku.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.MaiKuStorageV3;

import java.util.Set;

public class TagListAdapter extends SimpleCursorAdapter {
	/**
	 * Fixed at construction. When false, the count view is never touched, so its visibility stays
	 * as the layout defines it.
	 */
	private boolean showCount;
	private Context mContext;
	/**
	 * A null set means no rows are marked and the check view keeps its layout visibility.
	 */
	private Set<String> tags;
	static class TagItem{
		TextView title;
		View checkView;
		TextView tagCount;
	}
	public TagListAdapter(Context context, int layout, Cursor c, String[] from, int[] to,boolean _showCount) {
		super(context, layout, c, from, to);
		showCount = _showCount;
		mContext = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TagItem item;
		if(view.getTag() == null){
			item = new TagItem();
			item.title = (TextView)view.findViewById(R.id.tag_item_name);
			item.checkView =  view.findViewById(R.id.tag_selected);
			item.tagCount = (TextView) view.findViewById(R.id.tag_count_textview);
			view.setTag(item);
		}else{
			item = (TagItem)view.getTag();
		}
		// Column 1 holds the tag name, which is used both for display and for the count and
		// selection lookups.
		String tagName = cursor.getString(1);
		if(showCount){
			// This runs one count query for every bound row.
			int noteCount = MaiKuStorageV3.getNoteCountByTag(mContext.getContentResolver(), tagName);
			item.tagCount.setText(String.valueOf(noteCount));
			item.tagCount.setVisibility(View.VISIBLE);
		}
		item.title.setText(tagName);
		if(this.tags != null){
			// GONE rather than INVISIBLE lets the row collapse the mark's space when the tag is
			// not selected.
			item.checkView.setVisibility(tags.contains(tagName) ? View.VISIBLE : View.GONE);
		}
	}
	
	public Set<String> getTags() {
		return tags;
	}
	
	public void setTags(Set<String> tags) {
		// Stores the caller's set by reference without refreshing. Rows show a new selection only
		// after they are bound again.
		this.tags = tags;
	}
}
