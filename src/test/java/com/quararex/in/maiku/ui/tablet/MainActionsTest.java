/*
 * Tests the note actions of the tablet main screen against a freshly reset store. note() stores
 * notes with rising update times, and allNotes() opens the main screen and taps the all-notes row
 * so the second pane lists the notes newest first. Small helpers long-press a row, answer a
 * dialog, and read the shown title or the pane's counts. The tests cover starring and deleting,
 * opening the editor, sharing, the detail pane following changes and the note info dialog. They
 * also cover decrypting a note stored on the NotesServer stub and the toasts for sync status
 * broadcasts. tearDown stops the server only in tests that started one.
 */
package com.quararex.in.maiku.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.MaiKuHttpApiV3;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.provider.MaikuContract.Notes;
import com.quararex.in.maiku.stub.NotesServer;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A note's actions on the main screen (its context menu in the list, the detail pane's menu and
 * buttons), an encrypted note's password, and the sync status the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class MainActionsTest {
    private Application app;
    private ContentResolver cr;
    private NotesServer server;
    private MainMultiPaneActivity main;
    /**
     * The day counter used by note(). JUnit creates a new instance for each test, so it starts at
     * 0 every time.
     */
    private int days;

    @Before
    public void setUp() {
	app = TestApp.reset();
	cr = app.getContentResolver();
    }

    @After
    public void tearDown() {
	if (server != null) {
	    server.stop();
	}
    }

    /** Each note is updated a day after the one before, so the list shows the latest first. */
    private Note note(String title) {
	Note note = Note.newNote();
	// Date's deprecated constructor takes years since 1900 and a zero-based month, so (112, 0, 1)
	// is 1 January 2012. The first note gets day 1 and the next note day 2.
	note.setUpdateTime(new Date(112, 0, ++days));
	note.setDelete(0);
	note.setTitle(title);
	note.setContent("<p>" + title + "</p>");
	MaiKuStorageV3.addNote(cr, note);
	return note;
    }

    /** The main screen with all notes listed. */
    private ListView allNotes() throws Exception {
	main = TestApp.main();
	ListView categories = TestApp.list(main, R.id.fragment_container_sessions);
	// Row 1 of the categories pane is the all-notes row, just below the section caption at row 0.
	categories.performItemClick(categories.getChildAt(1), 1, 1);
	// The notes pane is filled after the tap, so the wait requires the pane to exist and to have
	// at least one laid-out row.
	TestApp.settle(() -> TestApp.list(main, R.id.fragment_container_sessions_2) != null
		&& TestApp.list(main, R.id.fragment_container_sessions_2).getChildCount() > 0);
	return TestApp.list(main, R.id.fragment_container_sessions_2);
    }

    private static void tap(ListView list, int row) throws Exception {
	list.performItemClick(list.getChildAt(row), row, row);
	TestApp.settle(() -> true);
    }

    /** Long-presses the row and picks the context menu's item of that title. */
    private static void contextItem(ListView list, int row, String title) throws Exception {
	list.showContextMenuForChild(list.getChildAt(row));
	ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
	for (int i = 0; i < items.getCount(); i++) {
	    if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle())) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		TestApp.settle(() -> true);
		return;
	    }
	}
	// Fails the test when the menu has no such item, instead of silently clicking nothing.
	throw new AssertionError("no item " + title);
    }

    /** Checks the question the latest dialog asks and answers it with that button. */
    private static void answer(String question, int button) throws Exception {
	AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
	assertEquals(question, shadowOf(dialog).getMessage());
	dialog.getButton(button).performClick();
	TestApp.settle(() -> true);
    }

    private Intent started() {
	return shadowOf(app).getNextStartedActivity();
    }

    private String shownTitle() {
	TextView title = (TextView) main.findViewById(R.id.fragment_container_session_detail).findViewById(R.id.note_title);
	// Returns null when the detail pane has no title view, as happens after the shown note is
	// deleted.
	return title == null ? null : title.getText().toString();
    }

    /** The counts the categories pane shows for all, starred and unsynced notes, once they are as expected. */
    private String counts(String expected) throws Exception {
	ListView categories = TestApp.list(main, R.id.fragment_container_sessions);
	// Joins the counts of rows 1, 2 and 4 (all, starred, unsynced), so "202" means two notes, none
	// starred and two unsynced.
	Callable<String> counts = () -> "" + count(categories, 1) + count(categories, 2) + count(categories, 4);
	// After the wait, the counts are read once more, so a mismatch appears in the caller's
	// assertion.
	TestApp.settle(() -> expected.equals(counts.call()));
	return counts.call();
    }

    private static CharSequence count(ListView categories, int row) {
	return ((TextView) categories.getChildAt(row).findViewById(R.id.category_num)).getText();
    }

    @Test
    public void contextMenuStarsUnstarsAndDeletesAfterAsking() throws Exception {
	Note a = note("a");
	note("b");
	ListView notes = allNotes();
	// Tapping row 0 shows b, the newest note. Row 1 is a, the note the context menu acts on.
	tap(notes, 0);
	contextItem(notes, 1, "添加星标");
	assertEquals(1, MaiKuStorageV3.getNoteBy_ID(a.get_ID(), cr).getImportanceStatus());
	contextItem(notes, 1, "取消星标");
	assertEquals(0, MaiKuStorageV3.getNoteBy_ID(a.get_ID(), cr).getImportanceStatus());

	contextItem(notes, 1, "删除");
	// The negative answer leaves a undeleted. The positive answer below sets its delete flag, and
	// the list drops to one row with b still shown.
	answer("是否删除该条笔记?", AlertDialog.BUTTON_NEGATIVE);
	assertEquals(0, MaiKuStorageV3.getNoteBy_ID(a.get_ID(), cr).getDelete());
	contextItem(notes, 1, "删除");
	answer("是否删除该条笔记?", AlertDialog.BUTTON_POSITIVE);
	assertEquals(1, MaiKuStorageV3.getNoteBy_ID(a.get_ID(), cr).getDelete());
	TestApp.settle(() -> notes.getCount() == 1);
	assertEquals(1, notes.getCount());
	assertEquals("b", shownTitle());
    }

    /** The note info dialog's rows: the header (the title), then label=detail. */
    private static String info() {
	ListView info = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.info_list);
	StringBuilder rows = new StringBuilder();
	for (int i = 0; i < info.getAdapter().getCount(); i++) {
	    View row = info.getAdapter().getView(i, null, info);
	    rows.append(((TextView) row.findViewById(R.id.text)).getText());
	    TextView detail = (TextView) row.findViewById(R.id.detailtext);
	    rows.append(detail == null ? "" : "=" + detail.getText()).append(";");
	}
	return rows.toString();
    }

    @Test
    public void newAndEditOpenTheEditor() throws Exception {
	Note a = note("a");
	ListView notes = allNotes();
	shadowOf(main).clickMenuItem(R.id.menu_add_note);
	contextItem(notes, 0, "新建");
	contextItem(notes, 0, "编辑");
	shadowOf(main).clickMenuItem(R.id.menu_edit_note);
	// The intents are read back newest first. The two edit actions therefore carry a's id, and the
	// two new actions carry no id, which reads as 0.
	for (long id : new long[] { a.get_ID(), a.get_ID(), 0, 0 }) { // the latest first
	    Intent edit = started();
	    assertEquals(NoteEditMultiPaneActivity.class.getName(), edit.getComponent().getClassName());
	    assertEquals(id, edit.getLongExtra("id", 0));
	}
    }

    @Test
    public void detailMenuSharesHtmlOrPlainTextAndDeletesTheShownNote() throws Exception {
	Note b = note("b");
	tap(allNotes(), 0);
	shadowOf(main).clickMenuItem(R.id.menu_share);
	// The positive button shares the title, a CRLF and the stored HTML. The negative button shares
	// the title with the tags stripped from the content, giving "b\r\nb".
	answer("请选择分享的文本格式", AlertDialog.BUTTON_POSITIVE);
	Intent chooser = started();
	assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
	assertEquals("b\r\n<p>b</p>", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	shadowOf(main).clickMenuItem(R.id.menu_share);
	answer("请选择分享的文本格式", AlertDialog.BUTTON_NEGATIVE);
	assertEquals("b\r\nb", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

	shadowOf(main).clickMenuItem(R.id.menu_delete);
	answer("是否删除该条笔记?", AlertDialog.BUTTON_POSITIVE);
	assertEquals(1, MaiKuStorageV3.getNoteBy_ID(b.get_ID(), cr).getDelete());
	// After the shown note is deleted, the pane has no title view and shows the no-selection
	// image.
	assertNull(shownTitle());
	assertTrue(main.findViewById(R.id.not_note_select_img).isShown());
    }

    @Test
    public void deletingTheNoteTheStartOpenedShowsTheEmptyPaneAndTheNewCounts() throws Exception {
	note("Older");
	note("Newest");
	main = TestApp.main();
	// Without any tap, the start opens the newest note by itself.
	TestApp.settle(() -> "Newest".equals(shownTitle()));
	// Two unstarred, unsynced notes give "202". Deleting one leaves "101".
	assertEquals("202", counts("202"));
	shadowOf(main).clickMenuItem(R.id.menu_delete);
	answer("是否删除该条笔记?", AlertDialog.BUTTON_POSITIVE);
	assertNull(shownTitle());
	assertEquals("101", counts("101"));
    }

    @Test
    public void detailPaneShowsTheNoteAgainWhenItChanges() throws Exception {
	Note plan = note("Plan");
	main = TestApp.main();
	TestApp.settle(() -> "Plan".equals(shownTitle()));
	plan.setTitle("Plan 2");
	plan.setContent("version 2");
	MaiKuStorageV3.updateNoteBy_id(cr, plan);
	// On a device the provider's notice for the notes uri reaches the note's own uri too;
	// Robolectric passes a notice only to the uris above it.
	cr.notifyChange(Notes.buildNoteUri(String.valueOf(plan.get_ID())), null);
	TestApp.settle(() -> "Plan 2".equals(shownTitle()));
	assertEquals("Plan 2", shownTitle());
	// The web view's content is reloaded as well, not only the title.
	assertTrue(shadowOf((WebView) main.findViewById(R.id.note_content_webview)).getLastLoadDataWithBaseURL().data.contains("version 2"));
    }

    @Test
    public void noteInfoShowsCategoryTimesTagsAttachmentsAndSource() throws Exception {
	Category work = new Category();
	work.setName("工作");
	work.setAccessLevel(0);
	work.setDefault(0);
	MaiKuStorageV3.addCategory(cr, work);
	Note a = note("a");
	a.setCate_id(work.get_ID());
	// Two tags make the info dialog's tag count 2.
	a.setTags("x,y");
	// Hours and minutes are set, so the info rows show 09:30 and 15:05 along with the dates.
	a.setCreateTime(new Date(112, 0, 2, 9, 30));
	a.setUpdateTime(new Date(112, 0, 3, 15, 5));
	a.setSourceUrl("http://example.org/a");
	MaiKuStorageV3.updateNoteBy_id(cr, a);
	MaiKuStorageV3.addAttachFile(cr, AttachFile.newAttachFile("报告.pdf", null, a.get_ID()));
	main = TestApp.main();
	main.findViewById(R.id.note_info_btn).performClick();
	TestApp.settle(() -> true);
	assertEquals("a;所属分类=工作;更新时间=2012-01-03 下午15:05;创建时间=2012-01-02 上午09:30;"
		+ "来源网址=http://example.org/a;标签=2;附件数=1;", info());
	// The cached dialog shows the note of its latest showing.
	main.openActivityOrFragment(new Intent(Intent.ACTION_VIEW, Notes.buildNoteUri(String.valueOf(note("b").get_ID()))));
	TestApp.settle(() -> "b".equals(shownTitle()));
	main.findViewById(R.id.note_info_btn).performClick();
	TestApp.settle(() -> true);
	assertTrue(info().matches("b;.*;来源网址=无;标签=0;附件数=0;"));
    }

    /** Taps the encrypted note and decrypts it with the password. */
    private void decrypt(ListView notes, String password) throws Exception {
	// Toasts are reset so the wait condition and the later null check see only this attempt's
	// toast.
	ShadowToast.reset();
	tap(notes, 0);
	AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
	((EditText) dialog.findViewById(R.id.passwordEditText)).setText(password);
	dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	// The wait ends on either outcome: an error toast or the decrypted title.
	TestApp.settle(() -> ShadowToast.getTextOfLatestToast() != null || "Secret".equals(shownTitle()));
    }

    @Test
    public void encryptedNoteOpensWithItsPasswordFetchedFromTheServer() throws Exception {
	server = TestApp.server();
	User user = TestApp.login("main-session");
	// The note with password "pw" is created on the stub server, fetched back as a Note through
	// the HTTP API and stored locally.
	Note secret = MaiKuHttpApiV3.getNoteRemote(server.createNote(user.getSndaID(), null, "Secret", "hidden", "pw"));
	MaiKuStorageV3.addNote(cr, secret);
	ListView notes = allNotes();
	decrypt(notes, "bad");
	assertEquals(main.getString(R.string.note_pwd_error), ShadowToast.getTextOfLatestToast());
	// After a wrong password, the title view exists but is empty.
	assertEquals("", shownTitle());
	decrypt(notes, "pw");
	assertNull(ShadowToast.getTextOfLatestToast());
	assertEquals("Secret", shownTitle());
	assertTrue(shadowOf((WebView) main.findViewById(R.id.note_content_webview)).getLastLoadDataWithBaseURL().data.contains("hidden"));
	shadowOf(main).clickMenuItem(R.id.menu_edit_note);
	Intent edit = started();
	assertEquals(secret.get_ID(), edit.getLongExtra("id", 0));
	// The edit intent carries the password and the decrypted content along with the note's id.
	assertEquals("pw", edit.getStringExtra("pwd"));
	assertEquals("hidden", edit.getStringExtra("content"));
    }

    @Test
    public void syncBroadcastsShowTheirStatusAndTheRefreshItem() throws Exception {
	main = TestApp.main();
	MenuItem refresh = shadowOf(main).getOptionsMenu().findItem(R.id.menu_refresh);
	// These parallel arrays send one broadcast per index. Status 1 pairs with the first toast,
	// status 2 with three toasts chosen by the error text and the network state, and status 3 with
	// the last toast.
	String[] errors = { null, "HTTP 302", "500", "500", null };
	String[] toasts = { "开始同步", "请检查你的wifi是否需要登录后才可以访问网络", "同步完成,但有错误发生 500", "没有找到可用的网络连接", "同步完成" };
	int[] status = { 1, 2, 2, 2, 3 };
	for (int i = 0; i < status.length; i++) {
	    // From index 3 on there is no active network, so the same "500" error produces the
	    // no-network toast instead.
	    if (i == 3) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	    }
	    app.sendBroadcast(new Intent("com.mknote.sync").putExtra("status", status[i])
		    .putExtra(Intent.EXTRA_TEXT, errors[i]));
	    TestApp.settle(() -> true);
	    assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
	    // The refresh item has an action view only after status 1, and each later status removes
	    // it.
	    assertEquals(i == 0, refresh.getActionView() != null);
	}
    }
}
