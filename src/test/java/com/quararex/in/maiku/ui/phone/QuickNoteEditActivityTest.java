/*
 * Exercises the quick note editor, which saves when it pauses. Each test resets the app through
 * TestApp and prepares a user, a category or a stored note. It then builds the editor with
 * Robolectric, types into the body and pauses the editor. The notes table is read back through the
 * content resolver to check the saved title, content and category. The first test also checks the
 * widget reload broadcast and the SyncService start that follow the save.
 */
package com.quararex.in.maiku.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.provider.MaikuContract.Notes;
import com.quararex.in.maiku.service.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The quick note the widget opens, for a signed-in user before and after the first sync. */
@RunWith(RobolectricTestRunner.class)
public class QuickNoteEditActivityTest {

    @Test
    public void typedNoteIsSavedOnPauseIntoTheDefaultCategory() {
	Inote app = TestApp.reset();
	app.setUser(new User("u1", "token"));
	Category category = new Category();
	category.setName("默认");
	category.setDefault(1);
	category.setAccessLevel(0);
	MaiKuStorageV3.addCategory(app.getContentResolver(), category);
	// cateId is the row that getDefaultCategory returns after the reset. That row must be the
	// category just added, which is marked as the default.
	long cateId = MaiKuStorageV3.getDefaultCategory(app.getContentResolver()).get_ID();

	ActivityController<QuickNoteEditActivity> controller = Robolectric.buildActivity(
		QuickNoteEditActivity.class).setup();
	QuickNoteEditActivity activity = controller.get();
	((EditText) activity.findViewById(R.id.noteBody)).setText("\n  Shopping\nmilk");
	// The title is the first non-blank line with its leading blanks trimmed, so "\n
	// Shopping\nmilk" gives "Shopping" before anything is saved.
	assertEquals("Shopping", ((TextView) activity.findViewById(R.id.quick_edit_note_title))
		.getText().toString());
	// Pausing the editor is what writes the note. No row is queried before this step.
	controller.pause();

	Cursor c = app.getContentResolver().query(Notes.CONTENT_URI,
		new String[] { "title", "content", "cate_id" }, "isDelete = 0 and uid = ?",
		new String[] { "u1" }, null);
	assertEquals(1, c.getCount());
	c.moveToFirst();
	assertEquals("Shopping", c.getString(0));
	// The content keeps every line, including the blank line and the leading spaces, and each
	// newline becomes "<br />".
	assertEquals("<br />  Shopping<br />milk", c.getString(1));
	assertEquals(cateId, c.getLong(2));
	c.close();
	boolean reloaded = false;
	// The reload may be one of several broadcasts sent, so the loop ORs over all of them instead
	// of checking only the last one.
	for (Intent sent : shadowOf(app).getBroadcastIntents()) {
	    reloaded |= "com.sdo.note.widget_reload".equals(sent.getAction());
	}
	assertTrue(reloaded);
	assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService()
		.getComponent().getClassName());
    }

    @Test
    public void noteBeforeTheFirstSyncIsSavedWithoutACategory() {
	Inote app = TestApp.reset();
	app.setUser(new User("u1", "token"));
	ActivityController<QuickNoteEditActivity> controller = Robolectric.buildActivity(
		QuickNoteEditActivity.class).setup();
	((EditText) controller.get().findViewById(R.id.noteBody)).setText("milk");
	controller.pause();
	Cursor c = app.getContentResolver().query(Notes.CONTENT_URI,
		new String[] { "cate_id" }, "isDelete = 0 and title = ?", new String[] { "milk" }, null);
	assertTrue(c.moveToFirst());
	// With no category stored yet, the note is saved with cate_id 0.
	assertEquals(0, c.getLong(0));
	c.close();
    }

    @Test
    public void savedNoteReopensWithItsLinesAndAnUntouchedNewOneLeavesNoRow() {
	Inote app = TestApp.reset();
	Note note = Note.newNote();
	note.setTitle("eggs");
	note.setContent("eggs<br />milk");
	note.setDelete(0);
	MaiKuStorageV3.addNote(app.getContentResolver(), note);
	Intent edit = new Intent(app, QuickNoteEditActivity.class).putExtra("note_id", note.get_ID());
	QuickNoteEditActivity activity = Robolectric.buildActivity(QuickNoteEditActivity.class, edit)
		.setup().get();
	// Opening a stored note turns each "<br />" in its content back into a newline in the body.
	assertEquals("eggs\nmilk", ((EditText) activity.findViewById(R.id.noteBody)).getText().toString());

	// A second editor with no note_id goes through pause, stop and destroy without any typing. The
	// count of 1 shows it added no row beside the saved note.
	Robolectric.buildActivity(QuickNoteEditActivity.class).setup().pause().stop().destroy();
	Cursor c = app.getContentResolver().query(Notes.CONTENT_URI, null, null, null, null);
	assertEquals(1, c.getCount());
	c.close();
    }
}
