/*
 * Drives WelcomeActivity for the offline user and for a signed-in user. The welcome helper builds
 * the screen and advances the main looper so its delayed work runs. The offline test checks the
 * three buttons and that sign-up starts LoginNewOAActivity in register mode. It also checks the
 * try-it label once a note exists and that exactly one launcher shortcut is installed. The try-it
 * test checks the sample category, notes and tag it stores. The signed-in test uses the
 * NotesServer stub, runs SyncService by hand and follows the main screen as it opens the synced
 * note.
 */
package com.quararex.in.maiku.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Category;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.provider.MaikuContract.Notes;
import com.quararex.in.maiku.provider.MaikuContract.Tags;
import com.quararex.in.maiku.service.SyncService;
import com.quararex.in.maiku.stub.NotesServer;
import com.quararex.in.maiku.ui.tablet.MainMultiPaneActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the launcher for the offline user and for a signed-in one, and "try it".
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private Application app;

    @Before
    public void setUp() {
	app = TestApp.reset();
    }

    private WelcomeActivity welcome() {
	WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	// The main looper's clock moves forward 300 ms, so tasks the screen posts with a delay up to
	// that length run before the test reads its state.
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	return welcome;
    }

    private String[] titles(ContentResolver cr) {
	// The rows are sorted by title, and getPosition places each title at its row's index. The
	// returned array therefore comes out in sorted order.
	Cursor c = cr.query(Notes.CONTENT_URI, new String[] { "title" }, null, null, "title");
	String[] titles = new String[c.getCount()];
	while (c.moveToNext()) {
	    titles[c.getPosition()] = c.getString(0);
	}
	c.close();
	return titles;
    }

    @Test
    public void offlineUserChoosesSignUpLogInOrTryIt() {
	WelcomeActivity welcome = welcome();
	assertEquals(View.VISIBLE, welcome.findViewById(R.id.btnsingnup).getVisibility());
	assertEquals(View.VISIBLE, welcome.findViewById(R.id.btnlogin).getVisibility());
	Button tryIt = (Button) welcome.findViewById(R.id.btn_exp);
	assertEquals(View.VISIBLE, tryIt.getVisibility());
	assertEquals("先体验一下", tryIt.getText().toString());
	welcome.findViewById(R.id.btnsingnup).performClick();
	Intent signUp = shadowOf(app).getNextStartedActivity();
	assertEquals(LoginNewOAActivity.class.getName(), signUp.getComponent().getClassName());
	assertTrue(signUp.getBooleanExtra("isRegister", false));

	// A stored note, even one without a title, changes the try-it label on the next welcome
	// screen.
	Note note = new Note();
	note.setCreateTime(new Date());
	note.setUpdateTime(new Date());
	MaiKuStorageV3.addNote(app.getContentResolver(), note);
	// A second welcome screen is built because the first one set its label before the note
	// existed.
	tryIt = (Button) welcome().findViewById(R.id.btn_exp);
	assertEquals(app.getString(R.string.continue_experience), tryIt.getText().toString());

	// Broadcasts pile up across both welcome screens, so a count of exactly one install-shortcut
	// means the second start added none. Each shortcut's launch intent must also resolve to an
	// activity.
	int shortcuts = 0;
	for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
	    if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
		shortcuts++;
		Intent launch = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertNotNull(app.getPackageManager().resolveActivity(launch, 0));
	    }
	}
	assertEquals(1, shortcuts);
    }

    @Test
    public void tryItCreatesSamplesThenOpensTheMainScreen() {
	WelcomeActivity welcome = welcome();
	welcome.findViewById(R.id.btn_exp).performClick();

	ContentResolver cr = app.getContentResolver();
	Category category = MaiKuStorageV3.getDefaultCategory(cr);
	assertEquals(app.getString(R.string.offline_default_category_name), category.getName());
	// The default category must hold exactly the two sample notes.
	assertEquals(2, MaiKuStorageV3.getNoteCountByCate_ID(cr, category.get_ID()));
	String[] samples = { app.getString(R.string.local_one_note_title), app.getString(R.string.local_two_note_title) };
	// The expected titles are sorted because titles() returns them ordered by title.
	Arrays.sort(samples);
	assertEquals(Arrays.asList(samples), Arrays.asList(titles(cr)));
	Cursor tags = cr.query(Tags.CONTENT_URI, new String[] { "name" }, null, null, null);
	// moveToFirst requires at least one tag, and only the first tag's name is compared.
	assertTrue(tags.moveToFirst());
	assertEquals(app.getString(R.string.mknote_short), tags.getString(0));
	tags.close();

	Intent main = shadowOf(app).getNextStartedActivity();
	assertEquals(MainMultiPaneActivity.class.getName(), main.getComponent().getClassName());
	assertTrue(welcome.isFinishing());
    }

    @Test
    public void signedInUserGoesToTheMainScreenWhichSyncsAndOpensTheLastViewedNote() throws Exception {
	NotesServer server = TestApp.server();
	try {
	    User alice = TestApp.login("alice");
	    // The note exists only on the stub server, so it can reach the local store only through
	    // the sync below.
	    server.createNote(alice.getSndaID(), null, "服务器笔记", "<p>远端</p>", null);
	    WelcomeActivity welcome = welcome();
	    // A signed-in user never sees the login button, and the welcome screen finishes itself and
	    // starts the main screen.
	    assertEquals(View.GONE, welcome.findViewById(R.id.btnlogin).getVisibility());
	    assertTrue(welcome.isFinishing());
	    Intent started = shadowOf(app).getNextStartedActivity();
	    final MainMultiPaneActivity main = Robolectric.buildActivity(MainMultiPaneActivity.class, started)
		    .setup().get();

	    // The main screen's sync brings the server's note, and the empty detail pane opens it.
	    Intent sync = shadowOf(app).getNextStartedService();
	    assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
	    // Robolectric only records started services. The service is therefore built and started by
	    // hand with the main screen's own intent, using flags 0 and start id 1.
	    Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
	    TestApp.settle(() -> "服务器笔记".equals(title(main)));
	    assertEquals("服务器笔记", title(main));

	    // A note updated later than the one viewed last: the next start still opens the viewed one.
	    Note newer = new Note();
	    newer.setTitle("更新的笔记");
	    newer.setCreateTime(new Date());
	    // An update time one day (86,400,000 ms) ahead puts this note above the synced one by
	    // update time. If the next start still shows the synced note, it must come from the
	    // remembered last-viewed note.
	    newer.setUpdateTime(new Date(System.currentTimeMillis() + 86400000L));
	    MaiKuStorageV3.addNote(app.getContentResolver(), newer);
	    // This main screen is built without an intent, so the note it opens is its own choice.
	    final MainMultiPaneActivity again = Robolectric.buildActivity(MainMultiPaneActivity.class).setup().get();
	    TestApp.settle(() -> title(again) != null);
	    assertEquals("服务器笔记", title(again));
	} finally {
	    server.stop();
	}
    }

    private static String title(MainMultiPaneActivity main) {
	TextView title = (TextView) main.findViewById(R.id.note_title);
	// Returns null both when the detail pane has no title view and when the title is empty. This
	// lets wait conditions test for any title with != null.
	return title == null || title.length() == 0 ? null : title.getText().toString();
    }
}
