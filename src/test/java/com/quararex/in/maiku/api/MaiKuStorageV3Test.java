/*
 * Drives MaiKuStorageV3 over the content provider of a freshly reset TestApp. It checks the notes,
 * categories, tags and attachments that the screens write, and the upload queues that the sync
 * later reads. The helpers store models through the same add calls, which write the new row id
 * back into the model. Reads are scoped to the current user: the raw counts use uid -1, which the
 * offline user's rows carry, and switching Inote's user hides those rows.
 */
package com.quararex.in.maiku.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.model.AttachFile;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.provider.MaikuContract.Categorys;
import com.quararex.in.maiku.provider.MaikuContract.Notes;
import com.quararex.in.maiku.provider.MaikuContract.Tags;
import com.quararex.in.maiku.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data layer as the screens and the sync call it: MaiKuStorageV3 over the provider, for the
 * offline user unless a test signs someone in.
 */
@RunWith(RobolectricTestRunner.class)
public class MaiKuStorageV3Test {
    private ContentResolver cr;

    @Before
    public void setUp() {
	cr = TestApp.reset().getContentResolver();
    }

    /**
     * A null rid marks a note never uploaded; getNoteRidBy_ID returns null for such a note.
     */
    private Note note(String title, long cateId, String rid) {
	Note note = new Note();
	note.setTitle(title);
	note.setCate_id(cateId);
	note.setRid(rid);
	note.setCreateTime(new Date());
	note.setUpdateTime(new Date());
	return note;
    }

    /**
     * Callers rely on addNote having filled get_ID on the returned object.
     */
    private Note saved(String title, long cateId, String rid) {
	Note note = note(title, cateId, rid);
	MaiKuStorageV3.addNote(cr, note);
	return note;
    }

    /**
     * Stores a visible, non-default category under parentId, where these tests pass 0 for top
     * level.
     */
    private Category category(String name, String rid, long parentId) {
	Category category = new Category();
	category.setName(name);
	category.setRid(rid);
	category.setAccessLevel(0);
	category.setDefault(0);
	category.set_pid(parentId);
	MaiKuStorageV3.addCategory(cr, category);
	return category;
    }

    /**
     * Counts straight from the provider, bypassing MaiKuStorageV3, and closes the cursor even if
     * getCount throws.
     */
    private int count(Uri uri, String selection, String... args) {
	Cursor c = cr.query(uri, null, selection, args, null);
	try {
	    return c.getCount();
	} finally {
	    c.close();
	}
    }

    /**
     * Writes the file's own name as its content under the external maiku/temp/ folder, ready to be
     * attached.
     */
    private File tempFile(String name) throws Exception {
	IOUtil.makeLocalDir("maiku/temp/");
	File file = IOUtil.getExternalFile("maiku/temp/" + name);
	FileOutputStream out = new FileOutputStream(file);
	out.write(name.getBytes("UTF-8"));
	out.close();
	return file;
    }

    // Notes

    @Test
    public void createdNoteStaysHiddenUntilSavedAndSaveQueuesUpload() throws Exception {
	// The create action stores the row at once but keeps it hidden. It counts among
	// deleted-inclusive rows but not in the visible total until the save action, which also queues
	// it for upload with its new title.
	Note note = Note.newNote();
	MaiKuStorageV3.addTempNoteByCreateAction(cr, note);
	assertEquals(0, MaiKuStorageV3.getTotalNoteCount(cr));
	assertEquals(1, MaiKuStorageV3.getNoteTotalCountWithDelete(cr));

	note.setTitle("saved");
	MaiKuStorageV3.updateLocalNoteForSaveAction(cr, note);
	assertEquals(1, MaiKuStorageV3.getTotalNoteCount(cr));
	List<Note> queue = MaiKuStorageV3.getLocalUpdateNote(cr);
	assertEquals(1, queue.size());
	assertEquals("saved", queue.get(0).getTitle());
    }

    @Test
    public void addNoteInsertsItsAttachmentsUnderTheNewId() {
	Note note = note("with files", 0, null);
	// Attachments set before addNote are inserted under the id it assigns, so two files give a
	// count of two.
	note.setAttachFiles(Arrays.asList(AttachFile.newAttachFile("a.png", null, 0),
		AttachFile.newAttachFile("b.txt", null, 0)));
	MaiKuStorageV3.addNote(cr, note);
	assertEquals(2, MaiKuStorageV3.getAttachCountByNote_ID(note.get_ID(), cr));
    }

    @Test
    public void readByIdAndRidOnlyForTheCurrentUser() throws Exception {
	Note remote = saved("remote", 0, "r1");
	Note local = saved("local", 0, null);
	assertEquals("remote", MaiKuStorageV3.getNoteBy_ID(remote.get_ID(), cr).getTitle());
	assertEquals(remote.get_ID(), MaiKuStorageV3.getNoteIDByRID("r1", cr));
	assertEquals("r1", MaiKuStorageV3.getNoteRidBy_ID(remote.get_ID(), cr));
	assertNull(MaiKuStorageV3.getNoteRidBy_ID(local.get_ID(), cr));

	// After a user switch the same rows vanish: the by-id read gives null and the rid lookup gives
	// 0 rather than throwing.
	Inote.instance.setUser(new User("u2", "token"));
	assertNull(MaiKuStorageV3.getNoteBy_ID(remote.get_ID(), cr));
	assertEquals(0, MaiKuStorageV3.getNoteIDByRID("r1", cr));
    }

    @Test
    public void listAndCountByFilter() {
	Note starred = note("a starred", 5, "r1");
	starred.setImportanceStatus(1);
	MaiKuStorageV3.addNote(cr, starred);
	Note viewed = note("b viewed", 5, "r2");
	viewed.setLastViewTime(new Date());
	MaiKuStorageV3.addNote(cr, viewed);
	saved("c local", 6, null);
	// An edit of a synced note makes it unsynced again.
	MaiKuStorageV3.updateLocalNoteForSaveAction(cr, starred);

	// Three visible notes, two of them in category 5, one starred and one viewed. Two are
	// unsynced: the re-edited starred note and the rid-less local one.
	assertEquals(3, MaiKuStorageV3.getTotalNoteCount(cr));
	assertEquals(2, MaiKuStorageV3.getNoteCountByCate_ID(cr, 5));
	assertEquals(1, MaiKuStorageV3.getNoteCountByImportance(cr));
	assertEquals(1, MaiKuStorageV3.getNoteCountByLastViewTime(cr));
	assertEquals(2, MaiKuStorageV3.getNoteCountBySyncStatus(cr));
	// The same counts taken by raw selection show the filters the storage calls apply: not
	// deleted, the column set, and the offline uid -1.
	assertEquals(1, count(Notes.CONTENT_URI,
		"isDelete =? and lastviewtime not null and uid = ?", "0", "-1"));
	assertEquals(2, count(Notes.CONTENT_URI, "cate_id=? and isDelete=? and uid = ?", "5",
		"0", "-1"));
    }

    @Test
    public void starUnstarAndLastViewed() {
	Note a = saved("a", 0, null);
	Note b = saved("b", 0, null);
	MaiKuStorageV3.updateNoteStar(cr, a.get_ID(), true);
	assertEquals(1, MaiKuStorageV3.getNoteCountByImportance(cr));
	MaiKuStorageV3.updateNoteStar(cr, a.get_ID(), false);
	assertEquals(0, MaiKuStorageV3.getNoteCountByImportance(cr));

	// With no note viewed yet the read returns null; the update takes the id as a string.
	assertNull(MaiKuStorageV3.getNoteBylastViewTime(cr));
	MaiKuStorageV3.updateNotelastViewTime(cr, String.valueOf(b.get_ID()));
	assertEquals("b", MaiKuStorageV3.getNoteBylastViewTime(cr).getTitle());
    }

    @Test
    public void softDeleteHidesTheNoteAndQueuesIt() throws Exception {
	Note note = saved("gone", 0, "r1");
	// The row stays but is flagged deleted, so it leaves the visible total yet sits on the upload
	// queue with delete flag 1.
	MaiKuStorageV3.deleteNoteForUpdateBy_id(cr, note.get_ID());
	assertEquals(0, MaiKuStorageV3.getTotalNoteCount(cr));
	List<Note> queue = MaiKuStorageV3.getLocalUpdateNote(cr);
	assertEquals(1, queue.size());
	assertEquals(1, queue.get(0).getDelete());
    }

    // Categories

    @Test
    public void offlineUserGetsOneLocalDefaultCategory() {
	// For the offline user the first read creates the default category under the localized offline
	// name. The second read returns that same row instead of a new one.
	Category first = MaiKuStorageV3.getDefaultCategory(cr);
	assertEquals(Inote.instance.getString(R.string.offline_default_category_name),
		first.getName());
	assertEquals(first.get_ID(), MaiKuStorageV3.getDefaultCategory(cr).get_ID());
    }

    @Test
    public void editCopiesAccessLevelToChildrenAndQueuesUpload() throws Exception {
	Category parent = category("work", null, 0);
	Category child = category("child", null, parent.get_ID());
	assertTrue(MaiKuStorageV3.getCategoryHasSubCategory(cr, parent.get_ID()));
	assertFalse(MaiKuStorageV3.getCategoryHasSubCategory(cr, child.get_ID()));

	parent.setAccessLevel(1);
	// The edit copies the parent's new access level onto its child, but only the parent is queued
	// for upload.
	MaiKuStorageV3.updateCategoryForEditAction(cr, parent);
	Cursor c = cr.query(Categorys.CONTENT_URI, new String[] { "accessLevel" }, "_id=?",
		new String[] { "" + child.get_ID() }, null);
	assertTrue(c.moveToFirst());
	assertEquals(1, c.getInt(0));
	c.close();
	List<Category> queue = MaiKuStorageV3.getUpdateCategoryList(cr);
	assertEquals(1, queue.size());
	assertEquals(parent.get_ID(), queue.get(0).get_ID());
    }

    @Test
    public void deleteCategorySoftDeletesItsNotes() throws Exception {
	Category work = category("work", "c1", 0);
	Category home = category("home", "c2", 0);
	saved("in work", work.get_ID(), null);
	saved("at home", home.get_ID(), null);
	// Deleting a category soft-deletes its notes only, leaving the other category's note visible,
	// and queues the category with delete flag 1.
	MaiKuStorageV3.deleteCategoryByEditAction(cr, work);

	assertEquals(0, MaiKuStorageV3.getNoteCountByCate_ID(cr, work.get_ID()));
	assertEquals(1, MaiKuStorageV3.getTotalNoteCount(cr));
	List<Category> left = MaiKuStorageV3.getLocalSimplePropertyCategorys(cr);
	assertEquals(1, left.size());
	assertEquals("home", left.get(0).getName());
	assertEquals(1, MaiKuStorageV3.getUpdateCategoryList(cr).get(0).getDelete());
    }

    // Tags

    @Test
    public void tagsAreKeptOncePerUserAndCountedPerUser() {
	// Tags are unique per user and a blank name is dropped, so these three adds leave a single
	// row.
	MaiKuStorageV3.addTag(cr, "work");
	MaiKuStorageV3.addTag(cr, "work");
	MaiKuStorageV3.addTag(cr, " ");
	assertEquals(1, count(Tags.CONTENT_URI, null));
	Note note = note("tagged", 0, null);
	// Tags are stored comma-separated, and the by-tag count and URI both match one name inside the
	// string.
	note.setTags("work,home");
	MaiKuStorageV3.addNote(cr, note);
	assertEquals(1, MaiKuStorageV3.getNoteCountByTag(cr, "work"));
	assertEquals(1, count(Notes.buildTagUri("work"), null));

	Inote.instance.setUser(new User("u2", "token"));
	MaiKuStorageV3.addTag(cr, "work");
	assertEquals(2, count(Tags.CONTENT_URI, null));
	assertEquals(0, MaiKuStorageV3.getNoteCountByTag(cr, "work"));
	assertEquals(0, count(Notes.buildTagUri("work"), null));
    }

    // Attachments

    @Test
    public void attachmentsAddListCountAndDelete() throws Exception {
	Note note = saved("files", 0, null);
	AttachFile first = IOUtil.addFileToAttachFileList(note, tempFile("a.png"), 0, cr);
	// A name already attached gets a counter before the extension: a.png becomes a(1).png.
	AttachFile second = IOUtil.addFileToAttachFileList(note, tempFile("a.png"), 0, cr);
	// This type 1 attachment is queued, making three uploads, but stays out of the note's list and
	// count, which show two.
	IOUtil.addFileToAttachFileList(note, tempFile("a.pen"), 1, cr);

	assertEquals("a(1).png", second.getFileName());
	List<AttachFile> list = MaiKuStorageV3.getAttachFileList(note.get_ID(), cr);
	assertEquals(2, list.size());
	assertTrue(list.get(1).getFile().getPath().endsWith("a(1).png"));
	assertEquals(2, MaiKuStorageV3.getAttachCountByNote_ID(note.get_ID(), cr));
	assertEquals(3, MaiKuStorageV3.getLocalUpdateAttach(cr).size());

	File file = first.getFile();
	// Passing false here removes the file from disk along with its row, so the count drops to one
	// and the old id finds nothing.
	MaiKuStorageV3.deleteAttachByStatus(first, false, cr);
	assertFalse(file.exists());
	assertEquals(1, MaiKuStorageV3.getAttachCountByNote_ID(note.get_ID(), cr));
	assertNull(MaiKuStorageV3.getAttachFileBy_id(first.getId(), cr));
    }
}
