/*
 * Phone activity on the single-pane base class; its pane factory returns null and onPostCreate
 * only calls the superclass.
 */
package com.quararex.in.maiku.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quararex.in.maiku.ui.BaseSinglePaneActivity;

public class NoteListActivity extends BaseSinglePaneActivity
{

	@Override
	protected Fragment onCreatePane() {
		return null;
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    }
	
}
