/*
 * Robolectric tests, run in an extra-large landscape configuration, that store categories, notes,
 * tags and attachments through MaiKuStorageV3, start MainMultiPaneActivity from TestApp.main() and
 * check what its panes show. setUp takes the content resolver that every helper writes through, so
 * it has to run before any seeding. The helpers chain together: category and note insert rows, and
 * threeNotes builds the fixed set that most tests share. tap clicks a row and waits with
 * TestApp.settle until the notes list in the second container has rows. titles and texts then read
 * back only what is laid out or shown.
 */
package com.quararex.in.maiku.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.provider.MaikuContract.Notes;
import com.quararex.in.maiku.stub.NotesServer;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Browsing on the main screen: the categories and tags tabs, the notes list and its order, the
 * detail pane.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class MainMultiPaneActivityTest {
    /**
     * Resolver of the app returned by TestApp.reset(); category, note and threeNotes all write
     * through it, so it must be set before they run.
     */
    private ContentResolver cr;

    @Before
    public void setUp() {
	cr = TestApp.reset().getContentResolver();
    }

    /**
     * Stores a category that is never the default; callers file notes under the returned object's
     * get_ID(). As the categories-tab assertion expects, level 0 lists it under the first group
     * heading and level 1 under the second.
     */
    private Category category(String name, int accessLevel) {
	Category category = new Category();
	category.setName(name);
	category.setAccessLevel(accessLevel);
	category.setDefault(0);
	MaiKuStorageV3.addCategory(cr, category);
	return category;
    }

    /** Created on day 1 + created, updated on day 1 + updated, of January 2012. */
    private Note note(String title, long cateId, int created, int updated, String tags) {
	Note note = new Note();
	note.setTitle(title);
	note.setContent("<p>" + title + "</p>");
	note.setCate_id(cateId);
	// The deprecated Date constructor counts years from 1900 and months from 0, so 112 and 0 mean
	// January 2012, and created 2 gives January 3.
	note.setCreateTime(new Date(112, 0, 1 + created));
	note.setUpdateTime(new Date(112, 0, 1 + updated));
	note.setTags(tags);
	MaiKuStorageV3.addNote(cr, note);
	return note;
    }

    /** a, b, c: by update time a c b, by create time b c a. */
    private void threeNotes() {
	// a is starred and carries both tags, b shares a's category and one tag, and only c gets an
	// rid. The categories tab counts 2 unsynced notes, a and b, because c carries that rid.
	Note a = note("a", category("工作", 0).get_ID(), 0, 60, "工作,旅行");
	MaiKuStorageV3.updateNoteStar(cr, a.get_ID(), true);
	note("b", a.getCate_id(), 2, 2, "旅行");
	Note c = note("c", category("分享", 1).get_ID(), 1, 31, null);
	c.setRid("r3");
	MaiKuStorageV3.updateNoteBy_id(cr, c);
    }

    /** Taps a row of the list in the container and waits for the note list it opens. */
    private static List<String> tap(final MainMultiPaneActivity main, int container, int position) throws Exception {
	ListView list = TestApp.list(main, container);
	// The child index stands for the adapter position, which holds only while the list's first row
	// is on screen.
	list.performItemClick(list.getChildAt(position), position, position);
	// The notes list loads after the tap, so this waits for it to exist and hold rows before its
	// titles are read.
	TestApp.settle(() -> TestApp.list(main, R.id.fragment_container_sessions_2) != null
		&& TestApp.list(main, R.id.fragment_container_sessions_2).getChildCount() > 0);
	return titles(main);
    }

    /**
     * Reads the note_title of each laid-out row, so rows outside the visible area are not counted.
     */
    private static List<String> titles(MainMultiPaneActivity main) {
	ListView notes = TestApp.list(main, R.id.fragment_container_sessions_2);
	List<String> titles = new ArrayList<String>();
	for (int i = 0; i < notes.getChildCount(); i++) {
	    titles.add(((TextView) notes.getChildAt(i).findViewById(R.id.note_title)).getText().toString());
	}
	return titles;
    }

    /**
     * Walks the tree depth first and appends, in layout order, the text of every TextView that is
     * shown. Views under a hidden parent are visited but add nothing, because isShown checks the
     * ancestors too. One list is filled and returned so the recursion shares it.
     */
    private static List<String> texts(View view, List<String> texts) {
	if (view.isShown() && view instanceof TextView) {
	    texts.add(((TextView) view).getText().toString());
	}
	// The instanceof test in the condition makes a leaf view run no iterations.
	for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
	    texts(((ViewGroup) view).getChildAt(i), texts);
	}
	return texts;
    }

    @Test
    public void categoriesTabCountsEachSetAndListsItsNotes() throws Exception {
	threeNotes();
	MainMultiPaneActivity main = TestApp.main();
	// The start opened the last updated note, a, so it is the recent one.
	assertEquals(Arrays.asList("我的笔记", "全部笔记", "3", "星标笔记", "1", "最近查看", "1", "未同步笔记", "2",
		"私有分类", "工作", "2", "公开分类", "分享", "1", "添加分类"),
		texts(main.findViewById(R.id.fragment_container_sessions), new ArrayList<String>()));

	// Each position pairs with the list at the same index. Reading the expected texts as rows, 1
	// to 4 are the four fixed sets and 6 and 8 the two categories, while 5 and 7 are not tapped.
	int[] rows = { 1, 2, 3, 4, 6, 8 };
	String[] lists = { "[a, c, b]", "[a]", "[a]", "[a, b]", "[a, b]", "[c]" };
	for (int i = 0; i < rows.length; i++) {
	    assertEquals(lists[i], tap(main, R.id.fragment_container_sessions, rows[i]).toString());
	    // Back returns to the categories list so the next tap finds it; a condition that already
	    // holds gives one settle pass before that tap.
	    main.onBackPressed();
	    TestApp.settle(() -> true);
	}
    }

    @Test
    public void notesSortByUpdateCreateOrTitleKeptPerUser() throws Exception {
	threeNotes();
	MainMultiPaneActivity main = TestApp.main();
	// Opens all notes, which start in update order as the categories test shows.
	tap(main, R.id.fragment_container_sessions, 1);
	String[] orders = { "[b, c, a]", "[a, c, b]", "[a, b, c]" };
	// Item 1 orders by create time, 0 by update time and 2 by title. The last choice, title, is
	// the one checked later as kept.
	int[] choices = { 1, 0, 2 };
	for (int i = 0; i < choices.length; i++) {
	    main.getActionBar().setSelectedNavigationItem(choices[i]);
	    // Copies for the lambda: main is reassigned below and i changes each pass, so neither can
	    // be captured directly.
	    final MainMultiPaneActivity m = main;
	    final String order = orders[i];
	    // The list reloads after a choice, so this waits for the order; the assert after it fails
	    // with the order actually shown.
	    TestApp.settle(() -> order.equals(titles(m).toString()));
	    assertEquals(order, titles(main).toString());
	}

	// A new screen for the same user opens all notes in title order, the choice the loop above
	// left.
	main = TestApp.main();
	assertEquals("[a, b, c]", tap(main, R.id.fragment_container_sessions, 1).toString());
	// A different user signed in starts from item 0, so the sort choice is kept per user.
	Inote.instance.setUser(new User("7", "token7"));
	final MainMultiPaneActivity other = TestApp.main();
	ListView categories = TestApp.list(other, R.id.fragment_container_sessions);
	categories.performItemClick(categories.getChildAt(1), 1, 1);
	// List navigation appears once the notes list of the tapped set is up.
	TestApp.settle(() -> other.getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST);
	assertEquals(0, other.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void tagsTabCountsTagsAndListsTheirNotes() throws Exception {
	threeNotes();
	MaiKuStorageV3.addTag(cr, "工作");
	MaiKuStorageV3.addTag(cr, "旅行");
	final MainMultiPaneActivity main = TestApp.main();
	ActionBar actionBar = main.getActionBar();
	// Tab 1 lists tags in its own container.
	actionBar.selectTab(actionBar.getTabAt(1));
	TestApp.settle(() -> TestApp.list(main, R.id.fragment_container_sessions_1).getChildCount() == 2);
	// Each tag is followed by its note count: a carries both tags, and b carries only the second.
	assertEquals(Arrays.asList("工作", "1", "旅行", "2"),
		texts(main.findViewById(R.id.fragment_container_sessions_1), new ArrayList<String>()));
	// Row 1, the second tag, lists a and b in update order.
	assertEquals("[a, b]", tap(main, R.id.fragment_container_sessions_1, 1).toString());
    }

    @Test
    public void detailPaneShowsTheNoteItsAttachmentsOrNothing() throws Exception {
	// Neither note has a category. attached is updated a day later, so the start opens it rather
	// than plain.
	Note plain = note("无附件", 0, 0, 0, null);
	Note attached = note("有附件", 0, 1, 1, null);
	attached.setContent("<p>你好<b>世界</b></p>");
	MaiKuStorageV3.updateNoteBy_id(cr, attached);
	AttachFile file = AttachFile.newAttachFile("报告.pdf", null, attached.get_ID());
	MaiKuStorageV3.addAttachFile(cr, file);

	final MainMultiPaneActivity main = TestApp.main();
	// Waits for the detail WebView to be given its HTML.
	TestApp.settle(() -> shadowOf((WebView) main.findViewById(R.id.note_content_webview))
		.getLastLoadDataWithBaseURL() != null);
	assertEquals("有附件", ((TextView) main.findViewById(R.id.note_title)).getText().toString());
	WebView content = (WebView) main.findViewById(R.id.note_content_webview);
	assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("<p>你好<b>世界</b></p>"));
	TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
	assertEquals(View.VISIBLE, tabs.getVisibility());
	// Tab 1 carries the attachment count in its label.
	assertEquals("附件(1)", ((TextView) tabs.getChildTabViewAt(1)).getText().toString());
	tabs.getChildTabViewAt(1).performClick();
	TestApp.settle(() -> true);
	assertTrue(texts(main.findViewById(R.id.attachList), new ArrayList<String>()).contains("报告.pdf"));

	// The cursor the detail fragment holds now is taken before switching notes, so the test can
	// check afterwards that it was closed when replaced.
	Cursor shown = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("note_detail"), "mNoteCursor");
	// Opening a note uri on the same screen swaps the detail pane.
	main.openActivityOrFragment(new Intent(Intent.ACTION_VIEW, Notes.buildNoteUri(String.valueOf(plain.get_ID()))));
	TestApp.settle(() -> "无附件".equals(((TextView) main.findViewById(R.id.note_title)).getText().toString()));
	assertTrue(shown.isClosed());
	assertEquals("无附件", ((TextView) main.findViewById(R.id.note_title)).getText().toString());
	// A note without attachments hides the tab row.
	assertEquals(View.GONE, tabs.getVisibility());

	// With no note selected, the pane shows the placeholder image and holds no title view.
	main.showDetailNotSelectView();
	TestApp.settle(() -> main.findViewById(R.id.not_note_select_img) != null);
	assertTrue(main.findViewById(R.id.not_note_select_img).isShown());
	assertNull(main.findViewById(R.id.note_title));
    }

    @Test
    public void attachmentDownloadThatFailedCanBeTriedAgainAndIsToldAfterLeaving() throws Exception {
	// Stopped at the end of the test, since this class has no tearDown.
	NotesServer server = TestApp.server();
	Note note = note("有附件", 0, 0, 0, null);
	AttachFile file = AttachFile.newAttachFile("报告.pdf", null, note.get_ID());
	file.setRid("a1");
	// The file has a server id and a download path but no local copy, so tapping it starts a
	// download.
	file.setFileDownPath("http://files.notes.example/a1");
	MaiKuStorageV3.addAttachFile(cr, file);
	// The controller is kept so the screen can be taken through pause, stop and destroy below.
	ActivityController<MainMultiPaneActivity> controller = Robolectric.buildActivity(MainMultiPaneActivity.class).setup();
	final MainMultiPaneActivity main = controller.get();
	TestApp.settle(() -> main.findViewById(R.id.attachList) != null
		&& ((GridView) main.findViewById(R.id.attachList)).getAdapter() != null);
	GridView grid = (GridView) main.findViewById(R.id.attachList);
	final String failed = "下载失败,请检查您的网络状况是否正常";
	ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
	ShadowConnectivityManager network = shadowOf(connectivity);
	// Saved so the network can be restored; a null active network makes the device read as
	// offline.
	NetworkInfo online = connectivity.getActiveNetworkInfo();
	network.setActiveNetworkInfo(null);
	// Two rounds show that a failed download can be started again: each tap announces the start at
	// once and the failure later.
	for (int i = 0; i < 2; i++) {
	    // Position 0 is the note's only attachment.
	    grid.performItemClick(null, 0, 0);
	    assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
	    TestApp.settle(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}
	network.setActiveNetworkInfo(online);
	// the server answers only after the screen is gone
	synchronized (server) {
	    grid.performItemClick(null, 0, 0);
	    controller.pause().stop().destroy();
	}
	// An answer that arrives after destroy still ends in the failure toast.
	TestApp.settle(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	assertEquals(failed, ShadowToast.getTextOfLatestToast());
	server.stop();
    }

    @Test
    public void showFromAContextThatIsNoActivityOpensTheMainScreen() {
	// Called with the application, which is not an Activity.
	MainMultiPaneActivity.show(RuntimeEnvironment.getApplication());
	assertEquals(MainMultiPaneActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
		.getNextStartedActivity().getComponent().getClassName());
    }
}
