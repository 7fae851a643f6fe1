/*
 * Flattens a list of captioned sections into one list, where each section contributes a header row
 * followed by its adapter's rows. getItem, getItemViewType and getView all walk the sections,
 * subtracting each section's size (one header plus its rows) until the position falls inside one.
 * Headers come from the subclass through getHeaderView. Item rows are Category objects bound into
 * a category row that shows a check mark in choose mode, and otherwise fixed icons with counts in
 * the first section or per-category counts.
 */
package com.quararex.in.maiku.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Category;

import java.util.ArrayList;
import java.util.List;

public abstract class CategoryListAdapter extends BaseAdapter {
	/**
	 * View type of every header; section item types are numbered after it.
	 */
	private static int TYPE_SECTION_HEADER = 0;
	/**
	 * Choose mode hides icons and counts and shows a check on the row whose id equals selectID.
	 */
	private boolean showAsChoose;
	private long selectID;

	private List<Section> sections = new ArrayList<Section>();

	private LayoutInflater mInflater;
	private Context mContext;

	public CategoryListAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	/**
	 * setSections, addSection and clean change the sections without calling notifyDataSetChanged.
	 */
	public void setSections(final List<Section> sections) {
		this.sections = sections;
	}


	public void setSelectID(long selectID) {
		this.selectID = selectID;
	}


	public void setShowAsChoose(boolean showAsChoose) {
		this.showAsChoose = showAsChoose;
	}

	public void addSection(String caption, Adapter adapter) {
		sections.add(new Section(caption, adapter));
	}

	private List<Section> getSections() {
		return this.sections;
	}

	@Override
	public Object getItem(int position) {
		// Example with sections of 4 and 3 items: sizes are 5 and 4, so position 0 returns the
		// first Section, 3 returns item 2 of the first adapter, 5 returns the second Section and 6
		// returns its item 0; past the end the result is null.
		for (Section section : sections) {
			if (position == 0)
				return section;
			int size = section.adapter.getCount() + 1;

			if (position < size)
				return section.adapter.getItem(position - 1);

			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Section section : sections)
			total += section.adapter.getCount() + 1; // add one for header
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// With two sections whose adapters report one type each, the total is 3: the header type
		// plus one per section.
		int total = 1; // one for the header, plus those from sections
		for (Section section : sections)
			total += section.adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Types are offset per section so they never collide: with two single-type sections,
		// headers are 0, first-section rows 1 and second-section rows 2; out of range gives -1.
		int typeOffset = TYPE_SECTION_HEADER + 1; // start counting from here
		for (Section section : sections) {
			if (position == 0) 
				return TYPE_SECTION_HEADER;
			int size = section.adapter.getCount() + 1;

			if (position < size)
				return typeOffset + section.adapter.getItemViewType(position - 1);

			// otherwise jump into next section
			position -= size;
			typeOffset += section.adapter.getViewTypeCount();
		}
		return -1;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	// 返回每一项的显示
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Section section : sections) { //取出对应的视图
			// The header callback receives the section's index, counted from 0.
			if (position == 0)
				return getHeaderView(section.caption, sectionnum, convertView,
						parent);
			int size = section.adapter.getCount() + 1;

			if (position < size) {
				Category category = (Category) section.adapter.getItem(position - 1);

				ViewHolder holder = null;
				// ListView recycles views only within the same item type, so a header view is not
				// handed to this branch.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.list_item_category, null);
					//为项视图的子视图的赋值

					holder.categoryTitle = (TextView) convertView.findViewById(R.id.category_title);
					holder.categoryCount = (TextView) convertView.findViewById(R.id.category_num);
					holder.checkView = (ImageView) convertView.findViewById(R.id.cate_checkicon);
					holder.iconImgView = (ImageView) convertView.findViewById(R.id.item_iconImgView);
					holder.bottomSepView = convertView.findViewById(R.id.bottom_sep_line);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();//对象的返回
				}
				long _ID = category.get_ID();
				if (showAsChoose) {
					holder.iconImgView.setVisibility(View.GONE);
					holder.categoryCount.setVisibility(View.INVISIBLE);
					holder.checkView.setVisibility(selectID == _ID ? View.VISIBLE : View.GONE);
				} else if(sectionnum == 0) {
					// Within a section, position 1 is the first item. The first four items of
					// section 0 get fixed icons and counts, in order: all notes, important notes,
					// recently viewed and unsynced. Each count is queried from the content
					// resolver every time the row is bound.
					int currentPos = position - 1;
					int num = 0;
					holder.iconImgView.setVisibility(View.VISIBLE);
					ContentResolver contentResolver = mContext.getContentResolver();
					if (currentPos == 0) {
						num = MaiKuStorageV3.getTotalNoteCount(contentResolver);
						holder.iconImgView.setImageResource(R.drawable.category_allnotes_icon);
					} else if (currentPos == 1) {
						num = MaiKuStorageV3.getNoteCountByImportance(contentResolver);
						holder.iconImgView.setImageResource(R.drawable.category_star_icon);
					} else if (currentPos == 2) {
						num = MaiKuStorageV3.getNoteCountByLastViewTime(contentResolver);
						holder.iconImgView.setImageResource(R.drawable.category_recent_icon);
					} else if (currentPos == 3) {
						num = MaiKuStorageV3.getNoteCountBySyncStatus(contentResolver);
						holder.iconImgView.setImageResource(R.drawable.category_un_sync);
					}
					holder.categoryCount.setText(String.valueOf(num));
				} else {
					// Rows in other sections query the note count by category id; rows with id 0
					// get no count query.
					if(_ID != 0) {
						int count = MaiKuStorageV3.getNoteCountByCate_ID(mContext.getContentResolver(), _ID);
						holder.categoryCount.setText(String.valueOf(count));
					}

				}
				
				// Hides the separator under the last row of a section: with 4 items, size is 5 and
				// the row at in-section position 4 has none.
				holder.bottomSepView.setVisibility(position == size - 1 ? View.GONE : View.VISIBLE);
				
				// Categories with a nonzero parent id are indented with a tab.
				if (category.get_pid() != 0) {
					holder.categoryTitle.setText("\t" + category.getName());
				} else {
					holder.categoryTitle.setText(category.getName());
				}
				
				boolean isGroupName = category.getIsGroupName();
				// Group-name rows are centred with no count; this runs after the branches above,
				// so it sets the count's final visibility.
				if (isGroupName) {
					holder.categoryTitle.setGravity(Gravity.CENTER);
					holder.categoryCount.setVisibility(View.GONE);
				} else {
					holder.categoryTitle.setGravity(Gravity.LEFT);
					holder.categoryCount.setVisibility(showAsChoose ? View.INVISIBLE : View.VISIBLE);
				}

				return convertView;
			}

			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clean(){
		sections.clear();
	}

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	static class ViewHolder {

		TextView categoryTitle;
		TextView categoryCount;
		ImageView iconImgView;
		ImageView checkView;
		View bottomSepView;

		@Override
		public String toString() {
			return "view";
		}
	}

}
