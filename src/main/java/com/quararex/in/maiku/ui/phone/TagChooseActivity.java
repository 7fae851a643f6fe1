/*
 * A list activity whose creation runs only ListActivity's own onCreate.
 */
package com.quararex.in.maiku.ui.phone;

import android.app.ListActivity;
import android.os.Bundle;

public class TagChooseActivity extends ListActivity 
{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
