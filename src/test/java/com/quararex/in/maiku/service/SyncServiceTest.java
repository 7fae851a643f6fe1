/*
 * Runs full syncs between the provider and NotesServer for a user signed in with TestApp.login,
 * then checks both sides. sync() asks Inote for a sync, catches the SyncService start, and runs
 * onHandleIntent on the test thread. It then collects the status of each com.mknote.sync broadcast
 * in order. In these tests a run starts with 1 and ends with 3 on success or 2 on failure. A 4
 * appears between them when notes were sent or received.
 */
package com.quararex.in.maiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuHttpApiV3;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.stub.NotesServer;
import com.quararex.in.maiku.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Two-way sync as Inote.startSync starts it, for a signed-in user, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private Application app;
    private ContentResolver cr;
    private NotesServer server;
    /**
     * Text of the last sync broadcast, used as the assertion message on failure.
     */
    private String error;

    @Before
    public void setUp() throws Exception {
	app = TestApp.reset();
	cr = app.getContentResolver();
	server = TestApp.server();
    }

    @After
    public void tearDown() {
	server.stop();
    }

    /** Runs the sync that startSync asks for; returns the statuses it broadcast. */
    private List<Integer> sync() {
	// Earlier broadcasts are cleared so only this run's statuses are returned.
	shadowOf(app).clearBroadcastIntents();
	Inote.instance.startSync();
	Intent intent = shadowOf(app).getNextStartedService();
	assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
	Robolectric.buildService(SyncService.class, intent).create().get().onHandleIntent(intent);
	List<Integer> statuses = new ArrayList<Integer>();
	for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
	    if (broadcast.getAction().equals("com.mknote.sync")) {
		statuses.add(broadcast.getIntExtra("status", 0));
		error = broadcast.getStringExtra(Intent.EXTRA_TEXT);
	    }
	}
	return statuses;
    }

    private long lastSyncTime(User user) {
	// Kept per account under a prefix plus the user id; 0 means never synced.
	return PreferenceManager.getDefaultSharedPreferences(app)
		.getLong("lastSyncTime_prefix" + user.getSndaID(), 0);
    }

    /** A note saved in the editor, with a file attached. */
    private Note noteWithFile(long categoryId, String title, String fileName) throws Exception {
	// The create and save actions queue the note for upload, then a three-byte file from
	// maiku/temp/ is attached as type 0.
	Note note = Note.newNote();
	note.setCate_id(categoryId);
	MaiKuStorageV3.addTempNoteByCreateAction(cr, note);
	note.setTitle(title);
	note.setContent("first steps");
	MaiKuStorageV3.updateLocalNoteForSaveAction(cr, note);
	IOUtil.makeLocalDir("maiku/temp/");
	File file = IOUtil.getExternalFile("maiku/temp/" + fileName);
	FileOutputStream out = new FileOutputStream(file);
	out.write(new byte[] { 1, 2, 3 });
	out.close();
	IOUtil.addFileToAttachFileList(note, file, 0, cr);
	return note;
    }

    @Test
    public void emptyAccountSyncsAndStoresItsTime() throws Exception {
	User user = TestApp.login("empty");
	assertEquals(Arrays.asList(1, 3), sync());
	assertTrue(lastSyncTime(user) > 0);
	// The server's default category came down.
	assertNotNull(MaiKuStorageV3.getDefaultCategory(cr).getRid());
	// The next background sync is one interval (60 minutes) later.
	AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	// The one-second tolerance covers the time elapsed between scheduling and this read.
	assertEquals(SystemClock.elapsedRealtime() + 3600000, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs(), 1000);
    }

    @Test
    public void movedOfflineNotesAndTheirFilesWaitForTheAccountsDefaultCategory() throws Exception {
	// The note and file are made offline in the offline default category, and moved over to the
	// account after login.
	Note lease = noteWithFile(MaiKuStorageV3.getDefaultCategory(cr).get_ID(), "Lease", "lease.txt");
	TestApp.login("kai");
	MaiKuStorageV3.updateLocalNoteInfo2Remote(cr);

	// The login's sync finds no default category yet: the note and its file wait.
	assertEquals(Arrays.asList(1, 3), sync());
	assertNull(MaiKuStorageV3.getNoteRidBy_ID(lease.get_ID(), cr));
	assertEquals(1, MaiKuStorageV3.getLocalUpdateAttach(cr).size());
	// The second sync has the default category from the first one, so the note and its file go up
	// into it.
	sync();
	Note remote = MaiKuHttpApiV3.getNoteRemote(MaiKuStorageV3.getNoteRidBy_ID(lease.get_ID(), cr));
	assertEquals(MaiKuStorageV3.getDefaultCategory(cr).getRid(), remote.getCateRid());
	assertEquals("lease.txt", remote.getAttachFiles().get(0).getFileName());
    }

    @Test
    public void unknownTokenFailsWithItsError() throws Exception {
	// A token the server never issued fails the sync with 401 in the error text, and no sync time
	// is stored.
	User user = new User("100001", "stale");
	Inote.instance.setUser(user);
	assertEquals(Arrays.asList(1, 2), sync());
	assertTrue(error, error.contains("401"));
	assertEquals(0, lastSyncTime(user));
    }

    @Test
    public void uploadsNewCategoryNoteAndAttachment() throws Exception {
	TestApp.login("writer");
	// An initial sync runs first, so the counted run handles only the new category, note and
	// attachment.
	sync();
	Category category = new Category();
	category.setName("work");
	MaiKuStorageV3.addCategory(cr, category);
	MaiKuStorageV3.updateCategoryForEditAction(cr, category);
	Note note = noteWithFile(category.get_ID(), "plan", "sketch.png");

	assertEquals(Arrays.asList(1, 4, 3), sync());
	// The posted note must carry the category's new rid and the attachment's rid, and both upload
	// queues must end empty.
	String categoryRid = MaiKuStorageV3.getCategoryBy_ID(cr, category.get_ID()).getRid();
	String noteRid = MaiKuStorageV3.getNoteRidBy_ID(note.get_ID(), cr);
	AttachFile attach = MaiKuStorageV3.getAttachFileList(note.get_ID(), cr).get(0);
	assertNotNull(attach.getRid());
	Note remote = MaiKuHttpApiV3.getNoteRemote(noteRid);
	assertEquals("plan", remote.getTitle());
	assertEquals(categoryRid, remote.getCateRid());
	assertEquals(attach.getRid(), remote.getAttachFiles().get(0).getRid());
	assertEquals(0, MaiKuStorageV3.getLocalUpdateNote(cr).size());
	assertEquals(0, MaiKuStorageV3.getLocalUpdateAttach(cr).size());
    }

    @Test
    public void downloadsServerNotesAndMarksServerDeletesDeleted() throws Exception {
	User user = TestApp.login("reader");
	// Server notes without a category land in the local default category.
	String kept = server.createNote(user.getSndaID(), null, "kept", "stays", null);
	String gone = server.createNote(user.getSndaID(), null, "gone", "goes", null);

	assertEquals(Arrays.asList(1, 4, 3), sync());
	long keptId = MaiKuStorageV3.getNoteIDByRID(kept, cr);
	Note note = MaiKuStorageV3.getNoteBy_ID(keptId, cr);
	assertEquals("stays", note.getContent());
	assertEquals(MaiKuStorageV3.getDefaultCategory(cr).get_ID(), note.getCate_id());
	assertEquals(2, MaiKuStorageV3.getTotalNoteCount(cr));

	// The next sync flags the server-deleted note as deleted locally and leaves the other one
	// untouched.
	server.deleteNote(user.getSndaID(), gone);
	sync();
	assertEquals(1, MaiKuStorageV3.getTotalNoteCount(cr));
	assertEquals(0, MaiKuStorageV3.getNoteBy_ID(keptId, cr).getDelete());
    }

    @Test
    public void timesOnTheWireAreUtc() throws Exception {
	User user = TestApp.login("abroad");
	sync();
	Note mine = noteWithFile(MaiKuStorageV3.getDefaultCategory(cr).get_ID(), "mine", "mine.txt");
	String theirs = server.createNote(user.getSndaID(), null, "theirs", "text", null);
	sync();
	// Both were written a moment ago: the server keeps the upload's time and stamps its own in UTC.
	for (long id : new long[] { mine.get_ID(), MaiKuStorageV3.getNoteIDByRID(theirs, cr) }) {
	    // One minute of tolerance, for the uploaded and the downloaded note alike; a time-zone
	    // offset of an hour or more on either leg would fall outside it.
	    assertEquals(System.currentTimeMillis(), MaiKuStorageV3.getNoteBy_ID(id, cr).getUpdateTime().getTime(), 60000);
	}
    }
}
