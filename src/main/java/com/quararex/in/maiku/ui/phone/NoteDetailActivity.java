/*
 * An Activity whose onPostCreate only forwards to the superclass, adding no behavior.
 */
package com.quararex.in.maiku.ui.phone;

import android.app.Activity;
import android.os.Bundle;

/**
 * 笔记详情页面
 */
public class NoteDetailActivity extends Activity{

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	
}
