package com.quararex.in.maiku.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.service.SyncService;
import com.quararex.in.maiku.stub.NotesServer;
import com.quararex.in.maiku.ui.phone.WelcomeActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings dialog of the main screen, row by row: feedback, account, sync, the local
 * password, about and the update check. Rows (offline user, no password): 1 feedback, 3 account,
 * 5 sync now, 6 auto sync, 7 interval, 9 local password, 11 about, 12 dictionary, 13 new version;
 * with a password set, 10 changes it and the about rows move down by one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SettingsDialogTest {
    private Application app;
    private SharedPreferences prefs;
    private NotesServer server;
    private MainMultiPaneActivity main;
    private ListView settings;

    @Before
    public void setUp() {
	app = TestApp.reset();
	prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
	if (server != null) {
	    server.stop();
	}
    }

    private void open() throws Exception {
	main = TestApp.main();
	shadowOf(main).clickMenuItem(R.id.menu_setting);
	TestApp.settle(() -> true);
	settings = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_view);
    }

    private void row(int position) throws Exception {
	ShadowToast.reset();
	settings.performItemClick(settings.getChildAt(position), position, position);
	TestApp.settle(() -> true);
    }

    private String detail(int position) {
	return ((TextView) settings.getChildAt(position).findViewById(R.id.detailtext)).getText().toString();
    }

    private static void button(int which) throws Exception {
	ShadowToast.reset();
	ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
	TestApp.settle(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private Intent started() {
	return shadowOf(app).getNextStartedActivity();
    }

    private String string(int id) {
	return main.getString(id);
    }

    /** Types into the feedback dialog and submits it. */
    private static void feedback(String content, String contact) throws Exception {
	AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
	((EditText) dialog.findViewById(R.id.feedback_content)).setText(content);
	((EditText) dialog.findViewById(R.id.feedback_contact)).setText(contact);
	button(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void feedbackIsPostedAndItsFailuresShown() throws Exception {
	server = TestApp.server();
	open();
	row(1);
	feedback(" ", "me@mail.example");
	assertEquals("意见反馈内容不能为空。", ShadowToast.getTextOfLatestToast());
	row(1);
	feedback("好用", "me@mail.example");
	assertEquals(string(R.string.thank_for_feedback), ShadowToast.getTextOfLatestToast());
	assertEquals(Arrays.asList("{\"desc\":\"好用\",\"email\":\"me@mail.example\"}"), server.feedback());

	server.stop();
	server = null;
	row(1);
	feedback("再试", "me@mail.example");
	assertEquals(string(R.string.feedback_failed_tip), ShadowToast.getTextOfLatestToast());
	row(1);
	shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	button(AlertDialog.BUTTON_POSITIVE);
	assertEquals(string(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
	row(1);
	assertEquals(string(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	assertEquals(feedback, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void accountRowRegistersTheOfflineUserOrLogsOut() throws Exception {
	open();
	row(3);
	assertEquals(WelcomeActivity.class.getName(), started().getComponent().getClassName());
	assertTrue(main.isFinishing());

	Inote.instance.setUser(new User("7", "token7"));
	open();
	row(3);
	AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
	assertEquals("您确认注销该帐号?", shadowOf(ask).getMessage());
	ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	TestApp.settle(() -> true);
	assertTrue(Inote.getCurrentUser().isOffLineUser());
	assertEquals(WelcomeActivity.class.getName(), started().getComponent().getClassName());
	assertTrue(main.isFinishing());
    }

    @Test
    public void syncRowsSyncNowShowTheLastSyncAndSwitchAutoSync() throws Exception {
	Inote.instance.setUser(new User("7", "token7"));
	prefs.edit().putLong("lastSyncTime_prefix7", new Date(112, 0, 2, 9, 30).getTime()).commit();
	open();
	assertEquals("2012/01/02 09:30:00", detail(5));
	shadowOf(app).clearStartedServices();
	row(5);
	assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	prefs.edit().putLong("lastSyncTime_prefix7", new Date(112, 0, 3, 10, 0).getTime()).commit();
	app.sendBroadcast(new Intent("com.mknote.sync").putExtra("status", 3));
	TestApp.settle(() -> true);
	assertEquals("2012/01/03 10:00:00", detail(5));

	CheckBox autoSync = (CheckBox) settings.getChildAt(6).findViewById(R.id.setting_check);
	assertTrue(autoSync.isChecked());
	row(6);
	assertFalse(prefs.getBoolean("auto_save", true));
	row(6);
	assertTrue(prefs.getBoolean("auto_save", false));
    }

    /** The alarms' intervals; each first fires one interval from now (within the test's second). */
    private static List<Long> intervals(AlarmManager alarms) {
	List<Long> intervals = new ArrayList<Long>();
	for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
	    assertEquals(SystemClock.elapsedRealtime() + alarm.getIntervalMs(), alarm.getTriggerAtMs(), 1000);
	    intervals.add(alarm.getIntervalMs());
	}
	return intervals;
    }

    @Test
    public void backgroundIntervalIsStoredAndReArmsTheAlarm() throws Exception {
	Inote.instance.setUser(new User("7", "token7"));
	open();
	assertEquals("60分钟", detail(7));
	AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	int[] picks = { 2, 4, 0 };
	String[] shown = { "30分钟", "每天", "不自动同步" };
	String[] armed = { "[1800000]", "[86400000]", "[]" };
	for (int i = 0; i < picks.length; i++) {
	    shadowOf(app).clearStartedServices();
	    row(7);
	    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(picks[i]);
	    TestApp.settle(() -> true);
	    assertEquals(shown[i], detail(7));
	    assertEquals(shown[i], armed[i], intervals(alarms).toString());
	    assertEquals(picks[i] != 0, shadowOf(app).getNextStartedService() != null);
	}
    }

    /** Types each entry into the password dialog; returns its title and the toasts in between. */
    private String password(String... entries) throws Exception {
	StringBuilder seen = new StringBuilder();
	DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
	TextView title = (TextView) dialog.getView().findViewById(R.id.pwd_tip_title);
	for (String entry : entries) {
	    ShadowToast.reset();
	    seen.append(title.getText()).append(" ");
	    ((EditText) dialog.getView().findViewById(R.id.p_editviewide)).setText(entry);
	    TestApp.settle(() -> true);
	    if (ShadowToast.getTextOfLatestToast() != null) {
		seen.append(ShadowToast.getTextOfLatestToast()).append(" ");
	    }
	}
	return seen.append(dialog.isVisible()).toString();
    }

    @Test
    public void localPasswordIsSetChangedAndClosed() throws Exception {
	open();
	row(9);
	assertEquals(string(R.string.pwd_setting_acount_limit_label), ShadowToast.getTextOfLatestToast());
	assertEquals(WelcomeActivity.class.getName(), started().getComponent().getClassName());
	assertFalse(((CheckBox) settings.getChildAt(9).findViewById(R.id.setting_check)).isChecked());

	Inote.instance.setUser(new User("7", "token7"));
	open();
	row(9);
	assertEquals("请输入4位新密码 请再次输入新密码 两次输入的密码不一致 请再次输入新密码 false",
		password("1234", "1235", "1234"));
	assertEquals("1234", prefs.getString("key_7", null));
	row(10);
	assertEquals("请输入原密码 密码错误 请输入原密码 请输入4位新密码 请再次输入新密码 false",
		password("0000", "1234", "5678", "5678"));
	assertEquals("5678", prefs.getString("key_7", null));
	row(9);
	assertEquals("请输入4位本地密码 false", password("5678"));
	assertEquals("", prefs.getString("key_7", null));
	assertFalse(Inote.needLock);
    }

    @Test
    public void aboutAndTheDictionaryLink() throws Exception {
	open();
	row(11);
	AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
	assertEquals("笔记 V2.2", shadowOf(about).getTitle().toString());
	assertEquals(string(R.string.about_us), ((TextView) about.findViewById(R.id.about_text)).getText().toString());
	row(12);
	Intent link = started();
	assertEquals(Intent.ACTION_VIEW, link.getAction());
	assertEquals("http://dictionary.example/android/m_index.html", link.getDataString());
    }

    @Test
    public void newVersionIsOfferedAndDownloaded() throws Exception {
	server = TestApp.server();
	open();
	final AlertDialog settingsDialog = ShadowAlertDialog.getLatestAlertDialog();
	// none yet, then one of the app's own version, then a newer one
	for (String release : new String[] { null, "2.2", "2.3" }) {
	    if (release != null) {
		server.publishUpdate(release, ("apk " + release).getBytes("UTF-8"));
	    }
	    row(13);
	    TestApp.settle(() -> ShadowToast.getTextOfLatestToast() != null
		    || ShadowAlertDialog.getLatestAlertDialog() != settingsDialog);
	    assertEquals("2.3".equals(release) ? null : "没有发现新版本", ShadowToast.getTextOfLatestToast());
	}
	assertEquals("发现新版本 2.3，是否更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	TestApp.settle(() -> shadowOf(app).peekNextStartedActivity() != null);
	Intent install = started();
	assertEquals("application/vnd.android.package-archive", install.getType());
	File apk = new File(install.getData().getPath());
	assertTrue(apk.getPath().endsWith("maiku/cache/.file/update/maikupad2.3.apk"));
	assertEquals("apk 2.3", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }
}
