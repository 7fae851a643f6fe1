package com.quararex.in.maiku.ui.phone;

import android.app.Activity;

/**
 * 分类列表页面: target of the intent for the categories list; the main screen shows CategoriesFragment
 * in its place.
 */
public class CategorieListActivity extends Activity {
}
