/*
 * Runs LoginNewOAActivity as WelcomeActivity's log-in and sign-up buttons open it, with a
 * NotesServer from TestApp that is stopped after each test. Tests fill the two login pages (found
 * in the pager by label), the register form, or the web-account flow, then wait for background
 * tasks by polling the main looper until the activity finishes or a toast appears. Outcomes are
 * read from the session kept by Inote, from default preferences and the note store, and from
 * mainScreens(). mainScreens() drains started intents, so each call counts only main-screen starts
 * since the previous call.
 */
package com.quararex.in.maiku.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuHttpApiV3;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.stub.NotesServer;
import com.quararex.in.maiku.ui.tablet.MainMultiPaneActivity;
import com.quararex.in.maiku.util.Json;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The login screen as Welcome opens it, against the stand-ins: the sign-in SDK's pwdLogin answers
 * with the account name as session id, the notes server keeps the accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginNewOAActivityTest {
    /**
     * Each page's label must end with one of these strings; page() matches by suffix.
     */
    private static final String ACCOUNT_PAGE = "通行证账号登录";
    private static final String MAIL_PAGE = "邮箱账号登录";
    private NotesServer server;
    private Application app;
    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
	app = TestApp.reset();
	server = TestApp.server();
    }

    @After
    public void tearDown() {
	// Stopping the server lets the next test get its own from TestApp.server().
	server.stop();
    }

    /** Opens the login screen as Welcome's button (log in or sign up) does. */
    private ActivityController<LoginNewOAActivity> open(int welcomeButton) {
	// Welcome is kept in a field so a test can check that a successful login closes it.
	welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	welcome.findViewById(welcomeButton).performClick();
	Intent intent = shadowOf(app).getNextStartedActivity();
	ActivityController<LoginNewOAActivity> c = Robolectric.buildActivity(LoginNewOAActivity.class, intent).setup();
	// setup() runs the activity to resumed; idling then runs the work its creation posted.
	idle();
	return c;
    }

    private static void idle() {
	shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (a task's answer has come), at most five seconds. */
    private static void await(Callable<Boolean> done) throws Exception {
	for (int i = 0; i < 500 && !done.call(); i++) {
	    Thread.sleep(10);
	    idle();
	}
	// Asserting here makes a timeout fail at the wait rather than at some later, less clear check.
	assertTrue(done.call());
    }

    private static void awaitFinish(final LoginNewOAActivity activity) throws Exception {
	await(new Callable<Boolean>() {
	    public Boolean call() {
		return activity.isFinishing();
	    }
	});
    }

    private static void awaitToast(final String text) throws Exception {
	await(new Callable<Boolean>() {
	    public Boolean call() {
		return text.equals(ShadowToast.getTextOfLatestToast());
	    }
	});
    }

    /** The login page whose label reads label (the pager holds both pages). */
    private static View page(LoginNewOAActivity activity, String label) {
	ViewGroup pager = (ViewGroup) activity.findViewById(R.id.login_type_pager);
	for (int i = 0; i < pager.getChildCount(); i++) {
	    View page = pager.getChildAt(i);
	    if (((TextView) page.findViewById(R.id.login_label)).getText().toString().endsWith(label)) {
		return page;
	    }
	}
	// Neither page carried the label, so the test fails.
	throw new AssertionError("no page " + label);
    }

    private static void type(View view, int id, String text) {
	((EditText) view.findViewById(id)).setText(text);
    }

    private static void login(LoginNewOAActivity activity, String page, String name, String password) {
	type(page(activity, page), R.id.login_name, name);
	type(page(activity, page), R.id.login_pass, password);
	activity.findViewById(R.id.btnLogin).performClick();
    }

    /** How many times the main screen was opened since the last call. */
    private int mainScreens() {
	int n = 0;
	// Each call to getNextStartedActivity removes one intent, so the loop empties the queue.
	for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
	    if (MainMultiPaneActivity.class.getName().equals(i.getComponent().getClassName())) {
		n++;
	    }
	}
	return n;
    }

    @Test
    public void signInAccountLogsIntoTheNotesServerAndClosesWelcome() throws Exception {
	LoginNewOAActivity activity = open(R.id.btnlogin).get();
	// The choose button on the MAIL_PAGE page switches to the ACCOUNT_PAGE page, whose fields
	// login() then fills.
	page(activity, MAIL_PAGE).findViewById(R.id.login_type_choose_btn).performClick();
	login(activity, ACCOUNT_PAGE, "reader", "secret");
	awaitFinish(activity);
	assertTrue(welcome.isFinishing());
	assertEquals(1, mainScreens());
	// Logging in as the same name on the server returns the user id the activity is expected to
	// have stored.
	assertEquals(MaiKuHttpApiV3.userLoginOA("reader").getString("userId"), Inote.getUserSndaID());
	assertEquals("reader", PreferenceManager.getDefaultSharedPreferences(app).getString("lastUserName", null));
    }

    @Test
    public void emailLoginRefusesAWrongPasswordThenMovesTheOfflineNotes() throws Exception {
	MaiKuHttpApiV3.userEmailRegister("reader@mail.example", "secret");
	ContentResolver cr = app.getContentResolver();
	// One note exists before login, while the user is still offline.
	MaiKuStorageV3.addNote(cr, Note.newNote());
	LoginNewOAActivity activity = open(R.id.btnlogin).get();
	login(activity, MAIL_PAGE, "reader@mail.example", "guess");
	awaitToast(app.getString(R.string.login_error_oa));
	// A wrong password shows the error toast and leaves the offline user in place.
	assertTrue(Inote.getCurrentUser().isOffLineUser());

	login(activity, MAIL_PAGE, "reader@mail.example", "secret");
	awaitFinish(activity);
	assertFalse(Inote.getCurrentUser().isOffLineUser());
	// The offline note is kept after the successful login, so the total stays 1.
	assertEquals(1, MaiKuStorageV3.getNoteTotalCountWithDelete(cr));
	assertEquals(1, mainScreens());
    }

    @Test
    public void registerNamesWhatIsMissingOrWrong() {
	LoginNewOAActivity activity = open(R.id.btnsingnup).get();
	View window = activity.getWindow().getDecorView();
	// Each row pairs with the message at the same index: empty name, a name that is not an
	// address, empty password, empty confirmation, and two passwords that differ.
	String[][] fields = { { "", "a", "a" }, { "reader", "a", "a" }, { "reader@mail.example", "", "a" },
		{ "reader@mail.example", "a", "" }, { "reader@mail.example", "a", "b" } };
	int[] messages = { R.string.email_register_mail_empty, R.string.email_register_mail_invalid,
		R.string.email_register_mailpwd1_empty, R.string.email_register_mailpwd2_empty,
		R.string.email_register_mailpwddiff };
	for (int i = 0; i < messages.length; i++) {
	    type(window, R.id.register_name, fields[i][0]);
	    type(window, R.id.register_pass, fields[i][1]);
	    type(window, R.id.register_pass_sure, fields[i][2]);
	    activity.findViewById(R.id.btnLogin).performClick();
	    // No wait is needed, because these checks show their toast within the click, before any
	    // task starts.
	    assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
	}
    }

    @Test
    public void registerRefusesATakenAddressThenRegistersAndLogsIn() throws Exception {
	MaiKuHttpApiV3.userEmailRegister("ann-lee@mail.example", "secret");
	LoginNewOAActivity activity = open(R.id.btnsingnup).get();
	View window = activity.getWindow().getDecorView();
	type(window, R.id.register_name, "ann-lee@mail.example");
	type(window, R.id.register_pass, "secret");
	type(window, R.id.register_pass_sure, "secret");
	activity.findViewById(R.id.btnLogin).performClick();
	// The address was registered before the screen opened, so the form reports it as taken.
	awaitToast(app.getString(R.string.email_register_mail_registered));

	// Only the name changes; both password fields still hold "secret" from the first try.
	type(window, R.id.register_name, "john.smith@mail.example");
	activity.findViewById(R.id.btnLogin).performClick();
	awaitFinish(activity);
	assertFalse(Inote.getCurrentUser().isOffLineUser());
	Json again = MaiKuHttpApiV3.userLoginOwnerOA("email", "john.smith@mail.example", "secret");
	assertEquals(again.getString("userId"), Inote.getUserSndaID());
    }

    @Test
    public void offlineNotesMoveIntoTheAccountWhenAskedAndTheSampleNotesStay() throws Exception {
	// The experience button on Welcome starts an offline session with its sample notes.
	Robolectric.buildActivity(WelcomeActivity.class).setup().get().findViewById(R.id.btn_exp).performClick();
	ContentResolver cr = app.getContentResolver();
	Note mine = Note.newNote();
	mine.setCate_id(MaiKuStorageV3.getDefaultCategory(cr).get_ID());
	// The note is created as a temporary note and then saved, as the editor does, so it counts as
	// the user's own.
	MaiKuStorageV3.addTempNoteByCreateAction(cr, mine);
	mine.setTitle("mine");
	MaiKuStorageV3.updateLocalNoteForSaveAction(cr, mine);
	// Drains the starts made so far, so the count at the end sees only the one made by login.
	mainScreens();

	ActivityController<LoginNewOAActivity> c = open(R.id.btnlogin);
	page(c.get(), MAIL_PAGE).findViewById(R.id.login_type_choose_btn).performClick();
	login(c.get(), ACCOUNT_PAGE, "reader", "secret");
	await(new Callable<Boolean>() {
	    public Boolean call() {
		// Waits until the latest dialog is no longer the progress dialog, which means the question
		// about the local notes has appeared.
		return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	    }
	});
	AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
	assertEquals(app.getString(R.string.sync_local_note_tip), shadowOf(dialog).getMessage());
	dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	idle();
	// The activity is destroyed before counting, so the work its teardown does is included.
	c.pause().stop().destroy();
	assertEquals(1, mainScreens());
	assertEquals(1, MaiKuStorageV3.getNoteTotalCountWithDelete(cr));
	// The user's note moved into the account; two notes are still counted under "-1", the sample
	// notes the test name says stay.
	assertEquals(2, MaiKuStorageV3.getNoteTotalCountWithDelete(cr, "-1"));
    }

    @Test
    public void qqAndSinaLogInThroughThePagesJavaScriptBridge() throws Exception {
	LoginNewOAActivity activity = open(R.id.btnlogin).get();
	WebView web = (WebView) activity.findViewById(R.id.webViewAccount);
	ShadowWebView shadow = shadowOf(web);
	// Each web-login button loads the passport login page with its type and hides the form layout;
	// back shows the form again.
	activity.findViewById(R.id.login_by_sina).performClick();
	assertEquals("https://passport.notes.example/service/login?type=sina", shadow.getLastLoadedUrl());
	activity.findViewById(R.id.nav_back_btn).performClick();
	assertEquals(View.VISIBLE, activity.findViewById(R.id.self_layout).getVisibility());
	activity.findViewById(R.id.login_by_qq).performClick();
	assertEquals("https://passport.notes.example/service/login?type=qq", shadow.getLastLoadedUrl());
	assertEquals(View.GONE, activity.findViewById(R.id.self_layout).getVisibility());
	// the pages on the way, such as the other site's own sign-in page, can't log in
	LoginNewOAActivity.LoginInterface bridge = (LoginNewOAActivity.LoginInterface) shadow.getJavascriptInterface("login_action");
	// A page outside the passport service has finished loading, so the bridge call after it must
	// not log in.
	shadow.getWebViewClient().onPageFinished(web, "https://graph.qq.example/oauth2.0/authorize");
	bridge.login("{\"token\":\"t0\",\"userId\":\"qq0\",\"nickname\":\"Q\"}");
	idle();
	assertTrue(Inote.getCurrentUser().isOffLineUser());

	// When the passport authenticate page finishes, the view is hidden and JavaScript that calls
	// the bridge with the page's content is loaded.
	shadow.getWebViewClient().onPageFinished(web, "https://passport.notes.example/service/authenticate?code=1");
	idle();
	assertEquals(View.INVISIBLE, web.getVisibility());
	assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.login_action.login("));
	// A reply that is not JSON shows the failure toast and reloads the page once.
	bridge.login("<h1>502</h1>");
	idle();
	assertEquals(app.getString(R.string.other_accounts_login_failed), ShadowToast.getTextOfLatestToast());
	assertEquals(1, shadow.getReloadInvocations());

	// A valid reply logs in with its userId, shows the success toast, opens the main screen and
	// finishes the activity.
	bridge.login("{\"token\":\"t1\",\"userId\":\"qq1\",\"nickname\":\"Q\"}");
	idle();
	assertEquals("qq1", Inote.getUserSndaID());
	assertEquals(app.getString(R.string.other_accounts_login_success), ShadowToast.getTextOfLatestToast());
	assertEquals(1, mainScreens());
	assertTrue(activity.isFinishing());
    }

    @Test
    public void forgotPasswordOpensTheAddressOfTheChosenLoginType() {
	LoginNewOAActivity activity = open(R.id.btnlogin).get();
	View forgot = activity.findViewById(R.id.forget_password);
	forgot.performClick();
	// The ACCOUNT_PAGE page is shown first, so the first click opens the passport password page.
	assertEquals("http://passport.notes.example/account/forgetpassword",
		shadowOf(app).getNextStartedActivity().getDataString());
	page(activity, MAIL_PAGE).findViewById(R.id.login_type_choose_btn).performClick();
	forgot.performClick();
	Intent browser = shadowOf(app).getNextStartedActivity();
	assertEquals(Intent.ACTION_VIEW, browser.getAction());
	// With the MAIL_PAGE page chosen, the same button opens another site in a browser; switching
	// back restores the passport page.
	assertTrue(browser.getDataString().startsWith("http://pwd.account.example/"));
	page(activity, ACCOUNT_PAGE).findViewById(R.id.login_type_choose_btn).performClick();
	forgot.performClick();
	assertEquals("http://passport.notes.example/account/forgetpassword",
		shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void closeFinishes() {
	LoginNewOAActivity activity = open(R.id.btnlogin).get();
	// The close button ends the screen without a login.
	activity.findViewById(R.id.close_self_btn).performClick();
	assertTrue(activity.isFinishing());
    }
}
