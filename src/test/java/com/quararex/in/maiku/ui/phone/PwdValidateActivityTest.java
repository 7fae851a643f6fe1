/*
 * Checks the password lock that the main screen raises for a user with a stored local password.
 * setUp stores the password, starts the main screen, takes the lock intent it launched and builds
 * the lock activity from that intent. One test types a wrong password and then the right one, and
 * checks that the lock finishes and clears Inote.needLock, so a later start of the main screen
 * launches nothing. The other test signs out through the lock's left navigation button.
 */
package com.quararex.in.maiku.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The lock: with a local password set, the main screen shows the password screen when it resumes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class PwdValidateActivityTest {
    private Application app;
    private PwdValidateActivity lock;

    /** Opens the main screen of a user whose password is 1234, and the lock screen it asks for. */
    @Before
    public void setUp() throws Exception {
	app = TestApp.reset();
	Inote.instance.setUser(new User("7", "token7"));
	PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_7", "1234").commit();
	TestApp.main();
	Intent shown = shadowOf(app).getNextStartedActivity();
	// A lock intent must be the next started activity, or setUp fails before any test runs.
	assertEquals(PwdValidateActivity.class.getName(), shown.getComponent().getClassName());
	lock = Robolectric.buildActivity(PwdValidateActivity.class, shown).setup().get();
    }

    @Test
    public void mainScreenStaysLockedUntilThePasswordIsTyped() throws Exception {
	EditText field = (EditText) lock.findViewById(R.id.p_editviewide);
	// Setting the text alone triggers the check, because no button is pressed. A wrong
	// four-character password shows the error toast, empties the field and leaves the lock open.
	field.setText("4321");
	assertEquals(lock.getString(R.string.pwd_setting_error_hint), ShadowToast.getTextOfLatestToast());
	assertEquals("", field.getText().toString());
	assertFalse(lock.isFinishing());
	field.setText("1234");
	assertTrue(lock.isFinishing());
	assertFalse(Inote.needLock);
	// The queue of started activities is cleared, so a null next intent proves that this second
	// start launched no lock.
	shadowOf(app).clearNextStartedActivities();
	TestApp.main();
	assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signOutLeavesTheLockForWelcome() {
	lock.findViewById(R.id.nav_left_btn).performClick();
	// Signing out replaces the current user with the offline user, and the lock then hands off to
	// the welcome screen.
	assertTrue(Inote.getCurrentUser().isOffLineUser());
	assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	assertTrue(lock.isFinishing());
    }
}
