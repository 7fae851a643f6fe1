/*
 * Shared setup for app tests, called in order: reset, server, optionally login, then main. settle
 * is the common wait. It drains the main looper, then polls the condition, sleeping between rounds
 * so the app's worker threads can post.
 */
package com.quararex.in.maiku;

import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuHttpApiV3;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.stub.NotesServer;
import com.quararex.in.maiku.ui.tablet.MainMultiPaneActivity;
import com.quararex.in.maiku.util.Json;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * What the tests share: the app reset to the offline user, locked and with no note selected as at
 * a start (Inote keeps its instance, user, lock flag and selected note in static fields across
 * Robolectric tests), the notes-server
 * stand-in as the JVM's HTTP proxy, a sign-in through the app's own session login, and the main
 * screen.
 */
public final class TestApp {

    private TestApp() {
    }

    public static Inote reset() {
	// The Robolectric application must be an Inote for this cast to succeed.
	Inote.instance = (Inote) RuntimeEnvironment.getApplication();
	Inote.instance.deleteUser();
	Inote.needLock = true;
	Inote.selectNoteID = 0;
	return Inote.instance;
    }

    public static NotesServer server() throws Exception {
	NotesServer server = new NotesServer();
	server.start();
	server.useAsProxy();
	return server;
    }

    /** Logs the session's account in as LoginNewOAActivity does after the sign-in SDK answers. */
    public static User login(String sessionId) throws Exception {
	Json json = MaiKuHttpApiV3.userLoginOA(sessionId);
	// The reply's userId and token become the signed-in user stored on the application.
	User user = new User(json.getString("userId"), json.getString("token"));
	Inote.instance.setUser(user);
	return user;
    }

    /**
     * Runs the main looper, and what the app's worker threads (queries, tasks, services) post to
     * it, until the condition holds or 5 s have passed.
     */
    public static void settle(Callable<Boolean> condition) throws Exception {
	// 200 rounds of 25 ms sleep give the 5 s limit. On timeout the method returns without error,
	// so callers see no failure here.
	for (int i = 0; i < 200; i++) {
	    Shadows.shadowOf(Looper.getMainLooper()).idle();
	    if (condition.call()) {
		return;
	    }
	    Thread.sleep(25);
	}
    }

    /** The main screen (the test's qualifiers make it a tablet) once its categories are listed. */
    public static MainMultiPaneActivity main() throws Exception {
	final MainMultiPaneActivity main = Robolectric.buildActivity(MainMultiPaneActivity.class).setup().get();
	// Polls until the list in the categories container has at least one row.
	settle(() -> list(main, R.id.fragment_container_sessions).getChildCount() > 0);
	return main;
    }

    /** The list of the fragment in that container, or null. */
    public static ListView list(Activity activity, int container) {
	// Looks only inside the given container, so lists with the same id elsewhere on the screen are
	// not matched.
	return (ListView) ((ViewGroup) activity.findViewById(container)).findViewById(android.R.id.list);
    }
}
