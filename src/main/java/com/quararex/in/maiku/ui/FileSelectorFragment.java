/*
 * Lets the user walk external storage and pick one file. showDir lists a folder into a
 * FileAdapter; a tap on a folder lists that folder, and a tap on a file hands its path to the
 * hosting NoteEditMultiPaneActivity and leaves. mRoot and mDir are the only state: onCreate sets
 * both, then onActivityCreated shows the first listing.
 */
package com.quararex.in.maiku.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.ui.adapter.AttachListAdapter;
import com.quararex.in.maiku.ui.tablet.NoteEditMultiPaneActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Browses the folders and files under external storage. A picked file's path goes back to the
 * editor as the file selector result.
 */
public class FileSelectorFragment extends ListFragment {

	/**
	 * Fixed in onCreate. The parent row is offered only below it, so browsing never goes above
	 * this folder.
	 */
	private File mRoot;
	/**
	 * The folder listed. Below the root, row 0 is its parent, shown as "..".
	 */
	private File mDir;
	private AttachListAdapter mIcons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Gives the icon for a file extension; it is not itself set as the list's adapter.
		mIcons = new AttachListAdapter(getActivity());
		mRoot = Environment.getExternalStorageDirectory();
		mDir = mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Listing waits for the activity, since FileAdapter inflates rows through getActivity().
		showDir(mDir);
	}

	/**
	 * Folders first, then files, each by name.
	 */
	private void showDir(File dir) {
		mDir = dir;
		List<File> items = new ArrayList<File>();
		// A File from listFiles carries its folder's path. The parent of a child of the root
		// therefore equals the root, and the ".." row disappears there.
		if (!dir.equals(mRoot)) {
			items.add(dir.getParentFile());
		}
		// listFiles gives null for a folder that cannot be read; it then shows as empty.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			items.addAll(Arrays.asList(files));
		}
		// A new adapter is made for each folder; the old list is dropped, not updated.
		setListAdapter(new FileAdapter(items));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Below the root, row 0 is the parent folder, a directory, so tapping it goes up through
		// the same branch.
		File file = (File) getListAdapter().getItem(position);
		if (file.isDirectory()) {
			showDir(file);
		} else {
			Intent data = new Intent();
			// The path travels under the FileName key with FILE_SELECTOR_REQUEST. The host must be
			// a NoteEditMultiPaneActivity, or the cast throws.
			data.putExtra("FileName", file.getAbsolutePath());
			((NoteEditMultiPaneActivity) getActivity()).onSimpleResultCall(data,
					NoteEditFragment.FILE_SELECTOR_REQUEST);
			// Pops the top back-stack entry to leave the selector once the result is handed over.
			getFragmentManager().popBackStack();
		}
	}

	private class FileAdapter extends ArrayAdapter<File> {

		FileAdapter(List<File> files) {
			super(getActivity(), R.layout.fileselectoritem, files);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and every branch below sets both the icon and the text, so no
			// value from a previous row stays.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.fileselectoritem, parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView text = (TextView) convertView.findViewById(R.id.text);
			File file = getItem(position);
			// The parent row's real name is the folder's own name, so ".." and the up icon are
			// shown in its place.
			if (position == 0 && !mDir.equals(mRoot)) {
				icon.setImageResource(R.drawable.fi_up);
				text.setText("..");
			} else {
				String name = file.getName();
				if (file.isDirectory()) {
					icon.setImageResource(R.drawable.fi_folder);
				} else {
					// A name without a dot gets the generic icon.
					int dot = name.lastIndexOf('.');
					// The text after the last dot is the extension: "report.PDF" gives "PDF",
					// "a.tar.gz" gives "gz" and ".nomedia" gives "nomedia".
					icon.setImageResource(mIcons.getIcon(dot < 0 ? "" : name
							.substring(dot + 1)));
				}
				text.setText(name);
			}
			return convertView;
		}
	}
}
