/*
 * Robolectric tests that drive NoteEditMultiPaneActivity through an ActivityController and check
 * the rows it writes through the content resolver, the files it copies under external storage, and
 * the dialogs, toasts and intents it raises. open builds and resumes the editor and drains the
 * main looper. Saves, queries and downloads finish on other threads, so await idles the looper
 * between short sleeps until a condition holds. Menu helpers click items and action views, pane
 * finds a fragment by tag and checks that the popup is visible, and rowOf and tapRow pick list
 * rows by item name. login starts a NotesServer, which tearDown stops, and copies the account's
 * remote categories into the store.
 */
package com.quararex.in.maiku.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.quararex.in.maiku.provider.MaikuContract.Tags;
import com.quararex.in.maiku.service.SyncService;
import com.quararex.in.maiku.stub.NotesServer;
import com.quararex.in.maiku.ui.phone.DrawNoteActivity;
import com.quararex.in.maiku.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The editor's jobs through NoteEditMultiPaneActivity: new, edit, save, discard, the category,
 * tag, file and attachment panes, photo and audio. External storage is the test's temp folder.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditMultiPaneActivityTest {
    /**
     * The device's media store: for an app targeting SDK 16, Android has it scan the camera's
     * file:// output before the camera starts. It answers with the file's own uri, where the
     * test's camera writes the shot.
     */
    public static class MediaStoreProvider extends ContentProvider {
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
	    Bundle scanned = new Bundle();
	    scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
	    return scanned;
	}

	@Override
	public boolean onCreate() {
	    // Returning true lets the provider count as loaded.
	    return true;
	}

	@Override
	public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
	    return null;
	}

	@Override
	public String getType(Uri uri) {
	    return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
	    return null;
	}

	@Override
	public int delete(Uri uri, String s, String[] a) {
	    return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String s, String[] a) {
	    return 0;
	}
    }

    private ContentResolver cr;
    /**
     * Set by login or by a test, and stopped in tearDown only when set.
     */
    private NotesServer server;
    /**
     * Set by open and kept so a test can recreate or tear down the editor.
     */
    private ActivityController<NoteEditMultiPaneActivity> controller;
    private NoteEditMultiPaneActivity activity;

    @Before
    public void setUp() {
	cr = TestApp.reset().getContentResolver();
    }

    @After
    public void tearDown() {
	if (server != null) {
	    server.stop();
	}
    }

    /**
     * An explicit intent for the editor; tests add the action or the note's extras.
     */
    private Intent intent() {
	return new Intent(RuntimeEnvironment.getApplication(), NoteEditMultiPaneActivity.class);
    }

    private void open(Intent intent) {
	// setup takes the activity through create, start and resume; idling then runs what those steps
	// posted.
	controller = Robolectric.buildActivity(NoteEditMultiPaneActivity.class, intent).setup();
	activity = controller.get();
	idle();
    }

    private static void idle() {
	shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work until the condition holds: queries and tasks finish on other threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
	// Up to 200 rounds of idling with 25 ms sleeps, about five seconds of sleep in all, then one
	// last check that fails the test if the condition still does not hold.
	for (int i = 0; i < 200 && !condition.call(); i++) {
	    idle();
	    Thread.sleep(25);
	}
	assertTrue(condition.call());
    }

    /**
     * append adds to what the field already holds, so text loaded or typed earlier stays.
     */
    private void type(int id, String text) {
	((EditText) activity.findViewById(id)).append(text);
    }

    /** The newest note row, which a new editor stores at once. */
    private long lastNoteId() {
	// Sorting by _id descending puts the newest row first; at least one note row must exist.
	Cursor c = cr.query(Notes.CONTENT_URI, new String[] { "_id" }, null, null, "_id desc");
	c.moveToFirst();
	long id = c.getLong(0);
	c.close();
	return id;
    }

    /**
     * Values come back as strings, so numbers are compared as "0" or "1".
     */
    private String noteColumn(long id, String column) {
	Cursor c = cr.query(Notes.CONTENT_URI, new String[] { column }, "_id=?",
		new String[] { String.valueOf(id) }, null);
	c.moveToFirst();
	String value = c.getString(0);
	c.close();
	return value;
    }

    private Note saved(String title, String content) {
	Note note = Note.newNote();
	note.setTitle(title);
	note.setContent(content);
	// isDelete 0 makes this a kept note, unlike the row a new editor stores with 1.
	note.setDelete(0);
	MaiKuStorageV3.addNote(cr, note);
	return note;
    }

    /** Presses Back, checks the question asked and answers it with that button. */
    private void back(String question, int button) {
	activity.onBackPressed();
	idle();
	// The latest alert is the one this Back raised; its message is checked before the chosen
	// button answers it.
	AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
	assertEquals(question, shadowOf(ask).getMessage());
	ask.getButton(button).performClick();
	idle();
    }

    private void saveAndWait() throws Exception {
	activity.findViewById(R.id.note_edit_save_btn).performClick();
	awaitClosed();
    }

    /** The save runs on another thread and closes the editor when done. */
    private void awaitClosed() throws Exception {
	await(new Callable<Boolean>() {
	    public Boolean call() {
		return activity.isFinishing();
	    }
	});
    }

    /** The menu button of the action view at that position (tags 1, audio 6, attachments 7). */
    private void clickActionView(int position, int buttonId) {
	shadowOf(activity).getOptionsMenu().getItem(position).getActionView()
		.findViewById(buttonId).performClick();
	idle();
    }

    private Fragment pane(String tag) {
	Fragment pane = activity.getSupportFragmentManager().findFragmentByTag(tag);
	// Every lookup also asserts that the popup hosting the panes is visible, so a pane that has
	// closed fails here.
	assertEquals(View.VISIBLE, activity.findViewById(R.id.map_detail_popup).getVisibility());
	return pane;
    }

    private static void awaitAdapter(final AdapterView<?> list) throws Exception {
	await(new Callable<Boolean>() {
	    public Boolean call() {
		return list.getAdapter() != null;
	    }
	});
    }

    /** The position of the file, category or attachment of that name, or -1. */
    private static int rowOf(AdapterView<?> list, String text) {
	// Only File, Category and AttachFile items have a name. Any other item gives null and never
	// matches, and the first match wins.
	for (int i = 0; i < list.getAdapter().getCount(); i++) {
	    Object item = list.getAdapter().getItem(i);
	    String name = item instanceof File ? ((File) item).getName()
		    : item instanceof Category ? ((Category) item).getName()
		    : item instanceof AttachFile ? ((AttachFile) item).getFileName() : null;
	    if (text.equals(name)) {
		return i;
	    }
	}
	return -1;
    }

    /** Taps the row of the file, category or attachment of that name. */
    private static void tapRow(AdapterView<?> list, String text) {
	int i = rowOf(list, text);
	assertTrue("no row " + text, i >= 0);
	// No row view is passed, and the position serves as the id too.
	list.performItemClick(null, i, i);
	idle();
    }

    private void pickFile(String name) {
	// Opens the file pane, enters the docs folder, then taps the file in the same list, which now
	// shows that folder.
	shadowOf(activity).clickMenuItem(R.id.menu_note_edit_file);
	idle();
	AdapterView<?> list = (AdapterView<?>) pane("fileselector_show").getView()
		.findViewById(android.R.id.list);
	tapRow(list, "docs");
	tapRow(list, name);
    }

    /** Writes a file under external storage, as the user's files, the camera and the mic do. */
    private static File write(File file, String text) throws Exception {
	// Parent folders are created first, and an existing file is overwritten.
	file.getParentFile().mkdirs();
	FileOutputStream out = new FileOutputStream(file);
	out.write(text.getBytes("UTF-8"));
	out.close();
	return file;
    }

    private User login() throws Exception {
	server = TestApp.server();
	User user = TestApp.login("editor-session");
	// Copies the account's categories into the store so the category pane has them to offer.
	for (Category category : MaiKuHttpApiV3.getRemoteCategorys()) {
	    MaiKuStorageV3.addCategory(cr, category);
	}
	return user;
    }

    @Test
    public void newNoteIsStoredAtOnceAndTheSaveButtonSavesItAndStartsASync() throws Exception {
	// signed in, before the first sync has brought the account's default category down
	server = TestApp.server();
	TestApp.login("editor-session");
	open(intent());
	// A new editor has already stored a row, marked deleted and without a category, before
	// anything is typed.
	long id = lastNoteId();
	assertEquals("1", noteColumn(id, "isDelete"));
	assertEquals("0", noteColumn(id, "cate_id"));
	type(R.id.note_edit_title, "Plans");
	type(R.id.note_edit_content, "one\ntwo");
	// Cleared so that the next started service is the one the save starts.
	shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
	saveAndWait();
	assertEquals("Plans", noteColumn(id, "title"));
	// Newlines in the plain text are saved as <br />.
	assertEquals("one<br />two", noteColumn(id, "content"));
	assertEquals("0", noteColumn(id, "isDelete"));
	assertEquals(SyncService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
		.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void ctrlSRefusesAnEmptyNoteAndTitlesOneByItsFirst40Characters() throws Exception {
	open(intent());
	// Down and event times 0, a key-down of S, no repeat, with Ctrl held.
	KeyEvent ctrlS = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, 0,
		KeyEvent.META_CTRL_ON);
	activity.onKeyDown(KeyEvent.KEYCODE_S, ctrlS);
	idle();
	// An editor with no title and no content refuses the save with a toast and stays open.
	assertEquals("请输入笔记标题或内容", ShadowToast.getTextOfLatestToast());
	assertFalse(activity.isFinishing());

	String body = "Meeting notes from Monday, room 4B.xx\nsecond line";
	type(R.id.note_edit_content, body);
	activity.onKeyDown(KeyEvent.KEYCODE_S, ctrlS);
	awaitClosed();
	// The title falls back to the first 40 characters of the content. Only 37 come before the
	// newline, so the title keeps the newline and "se".
	assertEquals(body.substring(0, 40), noteColumn(lastNoteId(), "title"));
    }

    @Test
    public void widgetPhotoAttachesTheShotAndDiscardingAfterBackDropsIt() throws Exception {
	Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	open(intent().setAction("com.note.sdo.WIDGET_PHOTO"));
	long id = lastNoteId();
	ShadowActivity.IntentForResult camera = shadowOf(activity)
		.getNextStartedActivityForResult();
	assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
	// The editor chooses the output file, and the test writes the shot there as the camera would.
	Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	File shot = write(new File(output.getPath()), "jpeg");
	// RESULT_OK with an empty intent: the shot is found through the output file, not the result
	// data.
	shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
	idle();
	// The shot becomes one attachment and is copied under the note's local file folder.
	assertEquals(1, MaiKuStorageV3.getAttachCountByNote_ID(id, cr));
	assertTrue(IOUtil.getExternalFile("maiku/cache/.localfile/" + id + "/" + shot.getName())
		.exists());

	back("是否放弃创建该笔记", AlertDialog.BUTTON_POSITIVE);
	assertTrue(activity.isFinishing());
	// The attachment count is checked only after the editor's whole teardown.
	controller.pause().stop().destroy();
	assertEquals(0, MaiKuStorageV3.getAttachCountByNote_ID(id, cr));
    }

    @Test
    public void widgetPhotoIsNotAskedForAgainWhenTheEditorIsRecreated() throws Exception {
	Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	open(intent().setAction("com.note.sdo.WIDGET_PHOTO"));
	assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
		shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	// recreate rebuilds the activity from its saved state, and the new instance must not start the
	// camera again.
	controller.recreate();
	assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void widgetAudioRecordsUntilTheAudioButtonStopsAndAttachesIt() throws Exception {
	open(intent().setAction("com.note.sdo.WIDGET_AUDIO"));
	long id = lastNoteId();
	// The recording started on open is held by the noteEdit fragment, and its shadow reports where
	// it writes.
	MediaRecorder recorder = ReflectionHelpers.getField(activity.getSupportFragmentManager()
		.findFragmentByTag("noteEdit"), "recorder");
	File recording = write(new File(shadowOf(recorder).getOutputPath()), "amr");
	// Action view 6 is the audio button; tapping it stops the recording and attaches it.
	clickActionView(6, R.id.edit_audio_btn);
	// The recording's name is the fixed prefix, fourteen digits and .amr.
	assertTrue(recording.getName().matches("录音_\\d{14}\\.amr"));
	assertEquals(1, MaiKuStorageV3.getAttachCountByNote_ID(id, cr));
	assertTrue(IOUtil.getExternalFile(
		"maiku/cache/.localfile/" + id + "/" + recording.getName()).exists());
    }

    @Test
    public void backAsksOnlyWhileTheTextDiffersFromTheSavedNote() throws Exception {
	// The saved content uses <br /> where the editor shows a newline.
	open(intent().putExtra("id", saved("Kept", "one<br />two").get_ID()));
	EditText content = (EditText) activity.findViewById(R.id.note_edit_content);
	content.append("!");
	// Changed text makes Back ask, and the negative button keeps the editor open.
	back("是否放弃对该笔记修改", AlertDialog.BUTTON_NEGATIVE);
	assertFalse(activity.isFinishing());
	// Once newlines map to <br />, this text equals the saved note, so Back closes without asking.
	content.setText("one\ntwo");
	activity.onBackPressed();
	assertTrue(activity.isFinishing());
    }

    @Test
    public void richNoteAsksFirstAndAppendKeepsTheOriginal() throws Exception {
	// HTML with an image makes the editor ask how to edit the note.
	Note note = saved("Old", "<p>see <img src=\"a.png\"/></p>");
	open(intent().putExtra("id", note.get_ID()));
	assertEquals("Old", ((TextView) activity.findViewById(R.id.note_edit_title)).getText()
		.toString());
	assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_mode_choose_view).getVisibility());
	// Append keeps the HTML as it is and adds the typed text after a <br />.
	activity.findViewById(R.id.edit_rich_append).performClick();
	type(R.id.note_edit_content, "more");
	saveAndWait();
	assertEquals("<p>see <img src=\"a.png\"/></p><br />more",
		noteColumn(note.get_ID(), "content"));
    }

    @Test
    public void encryptedNoteSavesStraightToTheServerAndSaysWhenItCanNot() throws Exception {
	User user = login();
	// The note is created on the server under password pw, and the local row is copied from it.
	String rid = server.createNote(user.getSndaID(), null, "Secret", "hidden<b>!</b>", "pw");
	Note note = MaiKuHttpApiV3.getNoteRemote(rid);
	MaiKuStorageV3.addNote(cr, note);
	// The password and the plain content arrive as extras rather than from the row.
	open(intent().putExtra("id", note.get_ID()).putExtra("pwd", "pw")
		.putExtra("content", "hidden<b>!</b>"));
	// Turns the rich content into plain text, so hidden<b>!</b> becomes hidden!.
	activity.findViewById(R.id.edit_rich_toPlaneText).performClick();
	type(R.id.note_edit_content, " more");
	// With the server down, the save fails with a toast and the editor stays open.
	server.stop();
	activity.findViewById(R.id.note_edit_save_btn).performClick();
	await(new Callable<Boolean>() {
	    public Boolean call() {
		return "保存发生错误,请重试".equals(ShadowToast.getTextOfLatestToast());
	    }
	});
	assertFalse(activity.isFinishing());
	server.start();
	server.useAsProxy();
	// With the server back, the same save succeeds and finishes the editor.
	saveAndWait();
	// The text is read back from the server with the password, which shows the save went there.
	assertEquals("hidden! more", MaiKuHttpApiV3.getNoteContentByPwd(rid, "pw"));
    }

    @Test
    public void categoryPaneSetsTheNotesCategory() throws Exception {
	Category work = new Category();
	work.setName("Work");
	MaiKuStorageV3.addCategory(cr, work);
	Category theirs = new Category();
	theirs.setName("Theirs");
	// A category belonging to another user.
	theirs.setUserID("another");
	MaiKuStorageV3.addCategory(cr, theirs);
	open(intent());
	shadowOf(activity).clickMenuItem(R.id.menu_note_edit_category);
	idle();
	// Back closes the pane, and the next request opens it again
	activity.onBackPressed();
	idle();
	assertEquals(View.GONE, activity.findViewById(R.id.map_detail_popup).getVisibility());
	shadowOf(activity).clickMenuItem(R.id.menu_note_edit_category);
	idle();
	// Header text of the category pane.
	assertEquals("修改分类",
		((TextView) activity.findViewById(R.id.edit_attach_textview)).getText().toString());
	AdapterView<?> list = (AdapterView<?>) pane("category_choose").getView()
		.findViewById(R.id.category_choose_list);
	awaitAdapter(list);
	// Another user's category is not offered.
	assertEquals(-1, rowOf(list, "Theirs"));
	tapRow(list, "Work");
	// Choosing a category closes the pane.
	assertEquals(View.GONE, activity.findViewById(R.id.map_detail_popup).getVisibility());
	type(R.id.note_edit_title, "Filed");
	long id = lastNoteId();
	saveAndWait();
	assertEquals(String.valueOf(work.get_ID()), noteColumn(id, "cate_id"));
    }

    @Test
    public void tagPaneAddsANewTagRefusesOneOver20AndReturnsTheChosen() throws Exception {
	MaiKuStorageV3.addTag(cr, "home");
	open(intent());
	clickActionView(1, R.id.edit_tag_btn);
	View pane = pane("tag_choose").getView();
	AdapterView<?> list = (AdapterView<?>) pane.findViewById(R.id.tag_chooose_list);
	awaitAdapter(list);
	EditText tag = (EditText) pane.findViewById(R.id.tag_edit_text);
	// 21 letters, one over the 20 allowed, so the add is refused with a toast.
	tag.setText("abcdefghijklmnopqrstu");
	pane.findViewById(R.id.tag_add_btn).performClick();
	assertEquals("标签长度不能超过20个字符", ShadowToast.getTextOfLatestToast());
	tag.setText("work");
	pane.findViewById(R.id.tag_add_btn).performClick();
	list.performItemClick(null, 0, 0);
	activity.findViewById(R.id.close_button).performClick();
	idle();
	Cursor c = cr.query(Tags.CONTENT_URI, new String[] { "name" }, null, null, "name");
	// home and work: the refused text was not stored as a tag.
	assertEquals(2, c.getCount());
	c.close();
	// The tag button shows how many tags the note now has.
	assertEquals("2", ((TextView) shadowOf(activity).getOptionsMenu().getItem(1)
		.getActionView().findViewById(R.id.edit_tag_btn)).getText().toString());
	type(R.id.note_edit_title, "Tagged");
	long id = lastNoteId();
	saveAndWait();
	String tags = noteColumn(id, "tags");
	// The tags are stored as one comma-joined string, and either order is accepted.
	assertTrue(tags, tags.equals("home,work") || tags.equals("work,home"));
    }

    @Test
    public void filePaneBrowsesFoldersRefusesOver25MBAndAttachesAPickedFile() throws Exception {
	write(IOUtil.getExternalFile("docs/a.txt"), "hello");
	RandomAccessFile big = new RandomAccessFile(IOUtil.getExternalFile("docs/big.bin"), "rw");
	// 25 MiB plus one byte, 26,214,401 bytes, just over the limit.
	big.setLength(25 * 1024 * 1024 + 1);
	big.close();
	open(intent());
	long id = lastNoteId();
	// The oversized file is refused with a toast.
	pickFile("big.bin");
	assertEquals("仅支持25M的文件上传", ShadowToast.getTextOfLatestToast());
	pickFile("a.txt");
	// Adding runs on another thread, and the done toast marks its end.
	await(new Callable<Boolean>() {
	    public Boolean call() {
		return "添加文件完成".equals(ShadowToast.getTextOfLatestToast());
	    }
	});
	assertEquals(1, MaiKuStorageV3.getAttachCountByNote_ID(id, cr));
	assertTrue(IOUtil.getExternalFile("maiku/cache/.localfile/" + id + "/a.txt").exists());
    }

    @Test
    public void attachmentListOpensALocalFileAndDownloadsOneNotOnTheDevice() throws Exception {
	User user = login();
	String rid = server.createNote(user.getSndaID(), null, "Files", "body", null);
	Note note = MaiKuHttpApiV3.getNoteRemote(rid);
	MaiKuStorageV3.addNote(cr, note);
	AttachFile remote = IOUtil.addFileToAttachFileList(note,
		write(IOUtil.getExternalFile("maiku/temp/far.txt"), "far"), 0, cr);
	// Uploads far.txt to the server note.
	MaiKuHttpApiV3.postAttachFile(cr, remote);
	File far = IOUtil.getExternalFile("maiku/cache/.file/" + rid + "/far.txt");
	// Deleting the cached copy leaves far.txt only on the server; the assert checks that the copy
	// was there.
	assertTrue(far.delete());
	IOUtil.addFileToAttachFileList(note,
		write(IOUtil.getExternalFile("maiku/temp/near.txt"), "near"), 0, cr);
	AttachFile pen = IOUtil.addFileToAttachFileList(note,
		write(IOUtil.getExternalFile("maiku/temp/pen_2.pen"), "0.1|0.1 0.5|0.9\n"), 0, cr);
	open(intent().putExtra("id", note.get_ID()));
	// Action view 7 is the attachment button.
	clickActionView(7, R.id.view_attach_btn);
	AdapterView<?> grid = (AdapterView<?>) pane("attach_show").getView()
		.findViewById(R.id.attachList);
	awaitAdapter(grid);

	// A file on the device opens at once in a viewer through ACTION_VIEW.
	tapRow(grid, "near.txt");
	Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	assertEquals(Intent.ACTION_VIEW, view.getAction());
	assertTrue(view.getData().getPath().endsWith("/near.txt"));

	// A file not on the device is downloaded into the cache path deleted above, then opened.
	tapRow(grid, "far.txt");
	await(new Callable<Boolean>() {
	    public Boolean call() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
	    }
	});
	assertEquals(Uri.fromFile(far), shadowOf(RuntimeEnvironment.getApplication())
		.getNextStartedActivity().getData());
	assertEquals("far", new String(java.nio.file.Files.readAllBytes(far.toPath()), "UTF-8"));

	// a pen note opens in its editor as that attachment
	tapRow(grid, "pen_2.pen");
	Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	assertEquals(DrawNoteActivity.class.getName(), edit.getComponent().getClassName());
	// The draw editor receives the attachment's id under att_id.
	assertEquals(pen.getId(), edit.getLongExtra("att_id", 0));
    }

    @Test
    public void attachmentListEmptiesWhenItsLastAttachmentIsRemoved() throws Exception {
	Note note = saved("Files", "body");
	AttachFile only = IOUtil.addFileToAttachFileList(note,
		write(IOUtil.getExternalFile("maiku/temp/only.txt"), "only"), 0, cr);
	open(intent().putExtra("id", note.get_ID()));
	clickActionView(7, R.id.view_attach_btn);
	AdapterView<?> grid = (AdapterView<?>) pane("attach_show").getView()
		.findViewById(R.id.attachList);
	awaitAdapter(grid);
	assertEquals(1, grid.getAdapter().getCount());
	MaiKuStorageV3.deleteAttachWith_ID(cr, only.getId());
	// as a device passes the provider's notice on to the note's attachments
	cr.notifyChange(Notes.buildAttachByNoteIDUri(String.valueOf(note.get_ID())), null);
	idle();
	// The grid reloads to empty rather than keeping the removed row.
	assertEquals(0, grid.getAdapter().getCount());
    }
}
