/*
 * Fills a ListView with one section of six read-only rows describing a note: category, update
 * time, creation time, source URL, tag count and attachment count. A header row above them shows
 * the note title. The constructor loads all data from storage up front and installs a
 * SectionListAdapter that calls back into this delegate for counts and views. Because the values
 * are held in fields, later storage changes show only in a new instance.
 */
package com.quararex.in.maiku.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NoteInfoAdapter implements
		SectionListAdapter.SectionListAdapterAdapterDelegate {
	private Note note;
	private Category category;
	private LayoutInflater inflater;
	private long attachCount;
	private Context context;
	private SimpleDateFormat dateFormat;
	private String tagcount;

	public NoteInfoAdapter(long note_id, ListView listView,
			ContentResolver contentResolver, Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		note = MaiKuStorageV3.getNoteBy_ID(note_id, contentResolver);
		attachCount = MaiKuStorageV3.getAttachCountByNote_ID(note_id, contentResolver);
		// The "a" letter inserts the locale's AM/PM marker before a 24-hour hour.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd aHH:mm", Locale.CHINA);
		category = MaiKuStorageV3.getCategoryBy_ID(contentResolver,
				note.getCate_id());

		String tag = note.getTags();
		// Tag count is the number of comma-separated parts: "a,b" gives 2, "a,b," also gives 2
		// because split drops trailing empty strings, and empty or missing tags give "0".
		tagcount = "0";
		if (StringUtil.hasText(tag)) {
			tagcount = String.valueOf(tag.split(",").length);
		}

		listView.setDivider(null);
		SectionListAdapter adapter = new SectionListAdapter();
		adapter.delegate = this;
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter.itemClickListener);
	}

	@Override
	public int sectionCount() {
		return 1;
	}

	@Override
	public int rowsInSection(int section) {
		// Must match the six cases in viewForRowAtIndexPath, which handles rows 0 to 5.
		return 6;
	}

	/**
	 * Selecting a row does nothing.
	 */
	@Override
	public void itemSelectedAtIndexPath(SectionListAdapter.IndexPath indexPath) {

	}

	@Override
	public View viewForRowAtIndexPath(SectionListAdapter.IndexPath indexPath) {
		// A fresh row view is inflated on every call, with no recycled view passed in.
		View view = inflater.inflate(R.layout.setting_row, null);

		TextView textView = (TextView) view.findViewById(R.id.text);
		TextView detailtextView = (TextView) view.findViewById(R.id.detailtext);

		switch (indexPath.row) {
		case 0:
			textView.setText(context
					.getString(R.string.note_info_category_name_label));
			detailtextView.setText(category.getName());
			break;
		case 1:
			textView.setText(context
					.getString(R.string.note_info_update_time_label));
			detailtextView.setText(dateFormat.format(note.getUpdateTime()));
			break;
		case 2:
			textView.setText(context
					.getString(R.string.note_info_create_time_label));
			detailtextView.setText(dateFormat.format(note.getCreateTime()));
			break;
		case 3:
			textView.setText(context
					.getString(R.string.note_info_source_url_label));
			String sourceURL = note.getSourceUrl();
			// A missing or empty source URL shows a placeholder string instead.
			if (sourceURL == null || "".equals(sourceURL))
				sourceURL = "无";
			detailtextView.setText(sourceURL);
			break;
		case 4:
			textView.setText(context
					.getString(R.string.note_info_tag_count_label));
			detailtextView.setText(tagcount);
			break;
		case 5:
			textView.setText(context
					.getString(R.string.note_info_attach_count_label));
			detailtextView.setText(String.valueOf(attachCount));
			break;
		}
		return view;
	}

	@Override
	public View viewForHeaderInSection(int section) {
		View view = inflater.inflate(R.layout.setting_header, null);
		TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(note.getTitle());
		return view;
	}
}
