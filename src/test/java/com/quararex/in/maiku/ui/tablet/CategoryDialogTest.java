/*
 * Walks the tablet categories pane through adding, editing and deleting a category with its
 * dialog. Helpers read the pane's rows as names, with sections shown as "-", and read a row's
 * long-press menu or pick an item from it. Other helpers fill and save the open category dialog
 * and list the dialog's parent spinner with the preset marked. The single test must keep its
 * order, because every expected row list and row index depends on the categories the earlier steps
 * left.
 */
package com.quararex.in.maiku.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Adding, editing and deleting a category through the categories pane's dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class CategoryDialogTest {
    /**
     * Set by the test before any helper that reads rows or opens menus is called.
     */
    private ListView list;

    /**
     * isDefault 1 marks the category as the default, and access level 0 is used for every category
     * here.
     */
    private static Category category(ContentResolver cr, String name, int isDefault) {
	Category category = new Category();
	category.setName(name);
	category.setAccessLevel(0);
	category.setDefault(isDefault);
	MaiKuStorageV3.addCategory(cr, category);
	return category;
    }

    /** The rows of the categories pane, a category by its name, a section by its caption. */
    private List<String> rows() throws Exception {
	TestApp.settle(() -> true);
	List<String> rows = new ArrayList<String>();
	for (int i = 0; i < list.getCount(); i++) {
	    Object row = list.getItemAtPosition(i);
	    // Any row that is not a Category, such as a section caption or the add row, is recorded as
	    // "-".
	    rows.add(row instanceof Category ? ((Category) row).getName() : "-");
	}
	return rows;
    }

    private List<String> menu(int row) {
	// row is a child index, which equals the item position only while the list is not scrolled.
	list.showContextMenuForChild(list.getChildAt(row));
	List<String> titles = new ArrayList<String>();
	// The context menu appears as the latest alert dialog, and the items of its list are the
	// menu's MenuItems.
	ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
	for (int i = 0; i < items.getCount(); i++) {
	    titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
	}
	return titles;
    }

    private void pick(int item) throws Exception {
	shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	TestApp.settle(() -> true);
    }

    /** Types the name into the open category dialog, picks the parent at that spinner position and saves. */
    private static void save(String name, int parent) throws Exception {
	AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
	EditText edit = (EditText) dialog.findViewById(R.id.iptCategoryName);
	edit.setText(name);
	((Spinner) dialog.findViewById(R.id.categoryType)).setSelection(parent);
	dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	TestApp.settle(() -> true);
    }

    /** The open dialog's parents, the preset one marked with a star. */
    private static String parents() {
	Spinner spinner = (Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.categoryType);
	StringBuilder parents = new StringBuilder();
	for (int i = 0; i < spinner.getCount(); i++) {
	    // The star goes on the spinner's selected position, so a dialog with no preset parent
	    // shows its first entry starred.
	    parents.append(i == spinner.getSelectedItemPosition() ? "*" : " ")
		    .append(((Category) spinner.getItemAtPosition(i)).getName());
	}
	return parents.toString();
    }

    @Test
    public void categoriesAreAddedEditedAndDeletedThroughTheDialog() throws Exception {
	ContentResolver cr = TestApp.reset().getContentResolver();
	category(cr, "默认", 1);
	category(cr, "工作", 0);
	MainMultiPaneActivity main = TestApp.main();
	list = TestApp.list(main, R.id.fragment_container_sessions);
	// The pane's cursor at start is taken by reflection, so the test can later check that the pane
	// closed it after reloading.
	Cursor listed = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("categories"), "mCursor");
	// my notes 0-4, private 5-7, public 8, the add row 9
	list.performItemClick(list.getChildAt(9), 9, 9);
	TestApp.settle(() -> true);
	// A one-character name is rejected with the length toast, and the row list stays unchanged.
	save("行", 0);
	assertEquals("长度控制在2-20内", ShadowToast.getTextOfLatestToast());
	assertEquals("[-, 全部笔记, 星标笔记, 最近查看, 未同步笔记, -, 默认, 工作, -, 添加分类]", rows().toString());

	list.performItemClick(list.getChildAt(9), 9, 9);
	TestApp.settle(() -> true);
	// the parents offered: private, 默认, 工作, public
	save("旅行", 1);
	// The wait ends only when the new row arrives, raising the count from 10 to 11.
	TestApp.settle(() -> list.getCount() == 11);
	assertEquals("[-, 全部笔记, 星标笔记, 最近查看, 未同步笔记, -, 默认, 旅行, 工作, -, 添加分类]", rows().toString());
	assertTrue(listed.isClosed());

	// After a long-press on 旅行 (under 默认) or on 工作, the add row still offers every top-level
	// parent, with none preset.
	for (int row : new int[] { 7, 8 }) {
	    menu(row);
	    ShadowAlertDialog.getLatestAlertDialog().dismiss();
	    list.performItemClick(list.getChildAt(10), 10, 10);
	    TestApp.settle(() -> true);
	    assertEquals("*私有分类 默认 工作 公开分类", parents());
	    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	// A default category offers only the new item. A plain category also offers edit and delete,
	// and pick(1) opens the edit dialog prefilled with the name.
	assertEquals("[新建分类]", menu(6).toString());
	assertEquals("[新建分类, 编辑分类, 删除分类]", menu(7).toString());
	pick(1);
	assertEquals("旅行", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iptCategoryName)).getText().toString());
	// Position 3 is the public parent, so the renamed category moves into the public section at
	// row 9.
	save("远行", 3);
	// The pane reloads on a worker thread; the row moves only once the new list arrives.
	TestApp.settle(() -> rows().indexOf("远行") == 9);
	assertEquals("[-, 全部笔记, 星标笔记, 最近查看, 未同步笔记, -, 默认, 工作, -, 远行, 添加分类]", rows().toString());

	menu(9);
	// Item 2 is delete, which asks for confirmation before removing the category and its notes.
	pick(2);
	AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
	assertEquals("分类中的笔记也会一并删除，确定删除吗？", shadowOf(ask).getMessage());
	ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	// The wait ends when the deleted row is gone and the count is back to 10.
	TestApp.settle(() -> list.getCount() == 10);
	assertEquals("[-, 全部笔记, 星标笔记, 最近查看, 未同步笔记, -, 默认, 工作, -, 添加分类]", rows().toString());
    }
}
