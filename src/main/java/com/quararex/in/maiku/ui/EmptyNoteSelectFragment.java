/*
 * Supplies a fixed placeholder view for the detail pane and holds no state.
 */
package com.quararex.in.maiku.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quararex.in.maiku.R;

/**
 * Shown in the detail pane while no note is selected.
 */
public class EmptyNoteSelectFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.null_note_select, container, false);
	}
}
