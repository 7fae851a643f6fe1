/*
 * Checks that the alarm set while TestApp resets fires AutoSyncService. It also checks that the
 * service starts SyncService only for a signed-in user with auto_save on.
 */
package com.quararex.in.maiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The background sync alarm that Inote sets at start, as it fires AutoSyncService. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncServiceTest {

    @Test
    public void alarmSyncsOnlyASignedInUserWithAutoSyncOn() {
	Application app = TestApp.reset();
	AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	// The alarm's PendingIntent is unwrapped into the Intent it delivers, which each service run
	// below receives.
	Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
	assertEquals(AutoSyncService.class.getName(), fired.getComponent().getClassName());

	// Right after reset no user is signed in, so nothing starts. The next run has a user but
	// auto_save off, so again nothing starts.
	Robolectric.buildService(AutoSyncService.class, fired).create().startCommand(0, 1);
	assertNull(shadowOf(app).getNextStartedService());

	Inote.instance.setUser(new User("100001", "token"));
	PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_save", false).commit();
	Robolectric.buildService(AutoSyncService.class, fired).create().startCommand(0, 2);
	assertNull(shadowOf(app).getNextStartedService());

	PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_save", true).commit();
	Robolectric.buildService(AutoSyncService.class, fired).create().startCommand(0, 3);
	// With both conditions met, SyncService is started with the isByServceAuto flag set.
	Intent sync = shadowOf(app).getNextStartedService();
	assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
	assertTrue(sync.getBooleanExtra("isByServceAuto", false));
    }
}
