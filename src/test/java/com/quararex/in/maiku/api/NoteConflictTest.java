/*
 * Checks how postNoteRemote, reached through a LocalExecutor upload, settles each conflict after
 * the test has changed NotesServer behind the client's back. setUp signs in a fresh user and
 * creates and queues a work category. It runs one local and one remote pass, then rereads the
 * category to pick up its server rid. Each test saves notes the way the editor does, edits the
 * server, uploads again, and compares local rids and categories with getNoteRemote.
 */
package com.quararex.in.maiku.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;

import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.exception.ApiRequestErrorException;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.stub.NotesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * postNoteRemote's answers to the server's 404, 412 and 409, as the sync's upload meets them
 * after another client changed the same account, and any other refusal passed to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteConflictTest {
    private Application app;
    private ContentResolver cr;
    private NotesServer server;
    private String userId;
    private Category work;

    @Before
    public void setUp() throws Exception {
	app = TestApp.reset();
	cr = app.getContentResolver();
	server = TestApp.server();
	userId = TestApp.login("conflicts").getSndaID();
	work = new Category();
	work.setName("work");
	MaiKuStorageV3.addCategory(cr, work);
	MaiKuStorageV3.updateCategoryForEditAction(cr, work);
	// The queued category goes up in this pass, and the reread below picks up the rid it received.
	new LocalExecutor(cr).execute(app);
	new RemoteExecutor(cr).execute(app);
	work = MaiKuStorageV3.getCategoryBy_ID(cr, work.get_ID());
    }

    @After
    public void tearDown() {
	server.stop();
    }

    /** A note saved in the editor: a new one (id 0) or an edit of the stored one. */
    private Note save(long id, String title, String content) {
	// Id 0 makes a new note in work through the create action; any other id edits the stored copy.
	// Both paths end in the save action that queues the note for upload.
	Note note = id == 0 ? Note.newNote() : MaiKuStorageV3.getNoteBy_ID(id, cr);
	if (id == 0) {
	    note.setCate_id(work.get_ID());
	    MaiKuStorageV3.addTempNoteByCreateAction(cr, note);
	}
	note.setTitle(title);
	note.setContent(content);
	MaiKuStorageV3.updateLocalNoteForSaveAction(cr, note);
	return note;
    }

    private String upload(Note note) throws Exception {
	// The rid read back is the one the server assigned during this pass.
	new LocalExecutor(cr).execute(app);
	return MaiKuStorageV3.getNoteRidBy_ID(note.get_ID(), cr);
    }

    @Test
    public void noteGoneOnServerIsPostedAgainInTheDefaultCategory() throws Exception {
	Note note = save(0, "plan", "steps");
	String rid = upload(note);
	// A note deleted on the server is posted again as a new note with a fresh rid. It moves into
	// the default category both locally and remotely.
	server.deleteNote(userId, rid);
	save(note.get_ID(), "plan 2", "steps");

	String newRid = upload(note);
	assertFalse(rid.equals(newRid));
	Category defaultCategory = MaiKuStorageV3.getDefaultCategory(cr);
	assertEquals(defaultCategory.get_ID(), MaiKuStorageV3.getNoteBy_ID(note.get_ID(), cr).getCate_id());
	Note remote = MaiKuHttpApiV3.getNoteRemote(newRid);
	assertEquals("plan 2", remote.getTitle());
	assertEquals(defaultCategory.getRid(), remote.getCateRid());
    }

    @Test
    public void staleVersionIsRetriedOnSameContentElseSavedAsCopy() throws Exception {
	Note same = save(0, "same", "one text");
	Note changed = save(0, "changed", "old text");
	String sameRid = upload(same);
	String changedRid = upload(changed);
	// Where the local content still equals the server's, the upload is retried under the same rid.
	// Where it differs, the local edit goes up as a new note with a suffix added to its title, and
	// the server's text stays under the old rid.
	server.editNote(userId, sameRid, "one text");
	server.editNote(userId, changedRid, "their text");
	save(same.get_ID(), "same 2", "one text");
	save(changed.get_ID(), "changed", "my text");
	new LocalExecutor(cr).execute(app);

	assertEquals(sameRid, MaiKuStorageV3.getNoteRidBy_ID(same.get_ID(), cr));
	assertEquals("same 2", MaiKuHttpApiV3.getNoteRemote(sameRid).getTitle());
	String copyRid = MaiKuStorageV3.getNoteRidBy_ID(changed.get_ID(), cr);
	assertFalse(changedRid.equals(copyRid));
	Note copy = MaiKuHttpApiV3.getNoteRemote(copyRid);
	assertEquals("changed \u590d\u4ef6", copy.getTitle());
	assertEquals("my text", copy.getContent());
	assertEquals("their text", MaiKuHttpApiV3.getNoteRemote(changedRid).getContent());
    }

    @Test
    public void categoryGoneOnServerIsCreatedAgain() throws Exception {
	// Uploading into a category deleted on the server recreates that category with a new rid. Both
	// the local row and the posted note then carry it.
	server.deleteCategory(userId, work.getRid());
	Note note = save(0, "plan", "steps");

	String rid = upload(note);
	assertNotNull(rid);
	String categoryRid = MaiKuStorageV3.getCategoryBy_ID(cr, work.get_ID()).getRid();
	assertFalse(work.getRid().equals(categoryRid));
	assertEquals(categoryRid, MaiKuHttpApiV3.getNoteRemote(rid).getCateRid());
    }

    @Test
    public void otherRefusalReachesTheCaller() throws Exception {
	Note note = save(0, "plan", "steps");
	// An unknown token draws a 401, which postNoteRemote does not handle and throws on to this
	// caller.
	Inote.instance.setUser(new User(userId, "signed-out"));
	try {
	    MaiKuHttpApiV3.postNoteRemote(note, cr);
	    fail("expected 401");
	} catch (ApiRequestErrorException e) {
	    assertEquals("401", e.errorCode);
	}
    }
}
