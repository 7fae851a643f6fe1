package com.quararex.in.maiku.ui.phone;

import android.app.Activity;

/**
 * 分类选择页面: target of the intent for the category picker; the editor shows CategoriesChooseFragment
 * in its place.
 */
public class CategoryChooseActivity extends Activity {
}
