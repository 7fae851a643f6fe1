package com.quararex.in.maiku;

import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.MaiKuHttpApiV3;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.stub.NotesServer;
import com.quararex.in.maiku.util.Json;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * What the tests share: the app reset to the offline user (Inote keeps its instance and user in
 * static fields across Robolectric tests), the notes-server stand-in as the JVM's HTTP proxy,
 * and a sign-in through the app's own session login.
 */
public final class TestApp {

    private TestApp() {
    }

    public static Inote reset() {
	Inote.instance = (Inote) RuntimeEnvironment.getApplication();
	Inote.instance.deleteUser();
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
	User user = new User(json.getString("userId"), json.getString("token"));
	Inote.instance.setUser(user);
	return user;
    }

    /**
     * Runs the main looper, and what the app's worker threads (queries, tasks, services) post to
     * it, until the condition holds or 5 s have passed.
     */
    public static void settle(Callable<Boolean> condition) throws Exception {
	for (int i = 0; i < 200; i++) {
	    Shadows.shadowOf(Looper.getMainLooper()).idle();
	    if (condition.call()) {
		return;
	    }
	    Thread.sleep(25);
	}
    }
}
