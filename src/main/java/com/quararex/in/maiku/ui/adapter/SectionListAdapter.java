/*
 * Flattens sections described by the delegate into one list. The delegate's counts are cached in
 * rows, and getIndexPath turns a flat position into a section and row using those counts.
 * getCount, getView, isEnabled and the click listener all go through it. The cache is dropped on
 * notifyDataSetChanged, so the delegate must have its new counts ready before that call.
 */
package com.quararex.in.maiku.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list of sections whose header and rows come from the delegate. Each section is one header
 * row followed by its rows, so sections of 1 and 3 rows give positions 0 header, 1 row, 2 header,
 * 3 to 5 rows. Headers cannot be clicked. Set delegate before the adapter goes to a list, and give
 * the list itemClickListener so taps reach the delegate.
 */
public class SectionListAdapter extends BaseAdapter {

	public interface SectionListAdapterAdapterDelegate {
		int sectionCount();

		int rowsInSection(int section);

		View viewForHeaderInSection(int section);

		View viewForRowAtIndexPath(IndexPath indexPath);

		void itemSelectedAtIndexPath(IndexPath indexPath);
	}

	/**
	 * A row within its section. row is -1 for the section's header.
	 */
	public static class IndexPath {
		public int section;
		public int row;
	}

	/**
	 * Read by every count, view and click, so it must be set before the adapter is first asked for
	 * anything.
	 */
	public SectionListAdapterAdapterDelegate delegate;

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// This header check repeats isEnabled, so a header tap never reaches the delegate even
			// if the list passes one through.
			IndexPath indexPath = getIndexPath(position);
			if (indexPath.row >= 0) {
				delegate.itemSelectedAtIndexPath(indexPath);
			}
		}
	};

	/**
	 * The row count of each section as last asked of the delegate; null until the next asking.
	 */
	private int[] rows;

	private int[] getRows() {
		// Asks sectionCount once and rowsInSection once per section, then serves all later calls
		// from the array.
		if (rows == null) {
			rows = new int[delegate.sectionCount()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = delegate.rowsInSection(i);
			}
		}
		return rows;
	}

	/**
	 * The delegate's sections and rows are asked again, since their counts may have changed.
	 */
	@Override
	public void notifyDataSetChanged() {
		rows = null;
		super.notifyDataSetChanged();
	}

	private IndexPath getIndexPath(int position) {
		int[] rows = getRows();
		IndexPath indexPath = new IndexPath();
		// Skips whole sections, header plus rows, while the position lies beyond the current one.
		// With rows {1, 3}, position 4 loses 2 to leave 2 in section 1, which is row 1. Position 2
		// leaves 0 in section 1, which is row -1, the header. The position must be below getCount.
		while (position > rows[indexPath.section]) {
			position -= rows[indexPath.section] + 1;
			indexPath.section++;
		}
		indexPath.row = position - 1;
		return indexPath;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int sectionRows : getRows()) {
			// Each section adds one header to its rows, so {1, 3} gives 6. A section with 0 rows
			// still shows its header, and no sections give 0.
			count += sectionRows + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return getIndexPath(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// false makes the list ask isEnabled for each position, which turns headers off for taps
		// and selection.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getIndexPath(position).row >= 0;
	}

	/**
	 * The delegate makes a new view each time, so convertView is not reused.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IndexPath indexPath = getIndexPath(position);
		if (indexPath.row < 0) {
			return delegate.viewForHeaderInSection(indexPath.section);
		}
		return delegate.viewForRowAtIndexPath(indexPath);
	}
}
