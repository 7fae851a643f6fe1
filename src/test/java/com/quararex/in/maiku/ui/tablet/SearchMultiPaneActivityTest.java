/*
 * Robolectric tests of SearchMultiPaneActivity in an extra-large landscape configuration. note
 * stores rows with the same create date and a chosen update day, and search starts the screen with
 * an ACTION_SEARCH intent as the system would, then waits until the query's result is laid out.
 * The tests read the list, the empty view and the detail container. They also check that a
 * recreated screen holds one list, that a query once run is offered back by the suggestion
 * provider, and that the widget's search dialog on the main screen starts a search.
 */
package com.quararex.in.maiku.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Note;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Searching notes: the matching notes listed with the first opened, no match, and the query kept
 * as a recent suggestion.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SearchMultiPaneActivityTest {
    private ContentResolver cr;

    @Before
    public void setUp() {
	cr = TestApp.reset().getContentResolver();
    }

    private void note(String title, String content, String tags, int updated) {
	Note note = new Note();
	note.setTitle(title);
	note.setContent(content);
	note.setTags(tags);
	note.setCreateTime(new Date(112, 0, 1));
	// Every note is created January 1, 2012; the update day, one plus updated, sets the order.
	note.setUpdateTime(new Date(112, 0, 1 + updated));
	MaiKuStorageV3.addNote(cr, note);
    }

    /** Runs the query as the system search hands it to the search screen. */
    private static SearchMultiPaneActivity search(String query) throws Exception {
	Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	final SearchMultiPaneActivity search = Robolectric.buildActivity(SearchMultiPaneActivity.class, intent)
		.setup().get();
	// The empty text is set when the query's result arrives.
	TestApp.settle(() -> list(search).getEmptyView() != null && list(search).getCount() == list(search).getChildCount());
	return search;
    }

    private static ListView list(SearchMultiPaneActivity search) {
	return (ListView) search.findViewById(R.id.fragment_container_sessions).findViewById(android.R.id.list);
    }

    @Test
    public void queryMatchingTwoNotesOfThreeListsThemAndOpensTheFirst() throws Exception {
	// The query matches the first note by title and the third by tag; the second matches neither.
	note("旅行计划", "<p>海边</p>", null, 2);
	note("会议", "<p>周一</p>", "工作", 3);
	note("购物", "<p>买票</p>", "旅行", 1);
	final SearchMultiPaneActivity search = search("旅行");
	final View detail = search.findViewById(R.id.fragment_container_session_detail);
	// The first match opens in the detail pane after the list fills, so the test waits for its
	// title.
	TestApp.settle(() -> detail.findViewById(R.id.note_title) != null
		&& ((TextView) detail.findViewById(R.id.note_title)).length() > 0);
	ListView list = list(search);
	List<String> titles = new ArrayList<String>();
	for (int i = 0; i < list.getChildCount(); i++) {
	    titles.add(((TextView) list.getChildAt(i).findViewById(R.id.note_title)).getText().toString());
	}
	// Newest update first: the title match was updated on day 3, the tag match on day 2.
	assertEquals("[旅行计划, 购物]", titles.toString());
	assertEquals("旅行计划", ((TextView) detail.findViewById(R.id.note_title)).getText().toString());
    }

    @Test
    public void queryMatchingNoneShowsTheEmptyPane() throws Exception {
	note("会议", "<p>周一</p>", "工作", 3);
	SearchMultiPaneActivity search = search("旅行");
	assertEquals(0, list(search).getCount());
	TextView empty = (TextView) list(search).getEmptyView();
	assertTrue(empty.isShown());
	assertEquals("没有笔记", empty.getText().toString());
	// When nothing matches, no note opens in the detail container.
	assertEquals(0, ((ViewGroup) search.findViewById(R.id.fragment_container_session_detail)).getChildCount());
    }

    @Test
    public void recreatedSearchScreenKeepsOneList() {
	Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "旅行");
	ActivityController<SearchMultiPaneActivity> c = Robolectric.buildActivity(SearchMultiPaneActivity.class, intent)
		.setup().recreate();
	// One child means the list fragment was not added a second time when state was restored.
	assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.fragment_sessions)).getChildCount());
    }

    @Test
    public void queryRunOnceIsOfferedAsSuggestion() throws Exception {
	search("旅行");
	// As SearchManager asks: searchable.xml's selection " ?" takes the typed text as its argument.
	final Uri uri = Uri.parse("content://com.quararex.inote.SuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
	final List<String> offered = new ArrayList<String>();
	// The query may be stored after the search returns, so this polls the provider until it offers
	// something.
	TestApp.settle(() -> {
	    // A one-character prefix of the query finds the whole query.
	    Cursor cursor = cr.query(uri, null, " ?", new String[] { "旅" }, null);
	    while (cursor.moveToNext()) {
		offered.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
	    }
	    cursor.close();
	    return !offered.isEmpty();
	});
	assertEquals("[旅行]", offered.toString());
    }

    @Test
    public void widgetSearchRunsTheTypedQueryOnTheSearchScreen() throws Exception {
	Intent widget = new Intent().putExtra("action_type", "com.note.sdo.WIDGET_SEARCH");
	Robolectric.buildActivity(MainMultiPaneActivity.class, widget).setup();
	// The widget's action_type extra makes the main screen open its search dialog.
	Dialog dialog = ShadowDialog.getLatestDialog();
	assertTrue(dialog.isShowing());
	((SearchView) dialog.findViewById(com.android.internal.R.id.search_view)).setQuery("旅行", true);
	Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	assertEquals(Intent.ACTION_SEARCH, started.getAction());
	assertEquals(SearchMultiPaneActivity.class.getName(), started.getComponent().getClassName());
	assertEquals("旅行", started.getStringExtra(SearchManager.QUERY));
    }
}
