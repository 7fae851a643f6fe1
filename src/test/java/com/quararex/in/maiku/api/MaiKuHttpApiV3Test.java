/*
 * Exercises MaiKuHttpApiV3's account calls and password-gated note content against the NotesServer
 * that setUp takes from a freshly reset TestApp and tearDown stops. Successes are read as a zero
 * errorCode in the returned Json. Refusals arrive as ApiRequestErrorException, and assertRefused
 * compares their errorCode. Each test makes one call that must succeed and then one the server
 * must turn down.
 */
package com.quararex.in.maiku.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.exception.ApiRequestErrorException;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.stub.NotesServer;
import com.quararex.in.maiku.util.Json;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account calls and the encrypted note's content, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MaiKuHttpApiV3Test {
    private NotesServer server;

    @Before
    public void setUp() throws Exception {
	TestApp.reset();
	server = TestApp.server();
    }

    @After
    public void tearDown() {
	server.stop();
    }

    /**
     * Passes only when the call throws ApiRequestErrorException carrying exactly this errorCode. A
     * normal return reaches fail, and any other exception escapes and fails the test by itself.
     */
    private static void assertRefused(String status, Call call) throws Exception {
	try {
	    call.run();
	    fail("expected " + status);
	} catch (ApiRequestErrorException e) {
	    assertEquals(status, e.errorCode);
	}
    }

    private interface Call {
	void run() throws Exception;
    }

    @Test
    public void emailRegisterOnceThenLogin() throws Exception {
	assertEquals(0, MaiKuHttpApiV3.userEmailRegister("ann@example.org", "pw1").getInt("errorCode"));
	assertRefused("403", new Call() {
	    public void run() throws Exception {
		MaiKuHttpApiV3.userEmailRegister("ann@example.org", "other");
	    }
	});
	// Email login takes the kind, the address and the password. Success is a zero errorCode with a
	// non-empty token. A wrong password must come back as a nonzero errorCode, not as an
	// exception.
	Json login = MaiKuHttpApiV3.userLoginOwnerOA("email", "ann@example.org", "pw1");
	assertEquals(0, login.getInt("errorCode"));
	assertFalse(login.getString("token").isEmpty());
	assertFalse(MaiKuHttpApiV3.userLoginOwnerOA("email", "ann@example.org", "pw2")
		.getInt("errorCode") == 0);
    }

    @Test
    public void sessionLoginNamesOneAccountPerSession() throws Exception {
	// The trailing newline on the first session value must not change the answer: the trimmed
	// value gets the same userId, and a different session gets a different one.
	String first = MaiKuHttpApiV3.userLoginOA("session-1\n").getString("userId");
	assertEquals(first, MaiKuHttpApiV3.userLoginOA("session-1").getString("userId"));
	assertFalse(first.equals(MaiKuHttpApiV3.userLoginOA("session-2").getString("userId")));
    }

    @Test
    public void productLoginAndActivate() throws Exception {
	Json login = MaiKuHttpApiV3.userLogin("notes", "auth-1");
	final String userId = login.getString("userId");
	// The product login's user is made current before userActivate stores the nickname. A later
	// login naming the same userId reads that nickname back, while one naming another id is
	// refused with 403.
	Inote.instance.setUser(new User(userId, login.getString("token")));
	MaiKuHttpApiV3.userActivate("Ann", 0, login.getString("token"));
	assertEquals("Ann", MaiKuHttpApiV3.userLoginWithUserId("notes", "auth-1", userId)
		.getString("nickname"));
	assertRefused("403", new Call() {
	    public void run() throws Exception {
		MaiKuHttpApiV3.userLoginWithUserId("notes", "auth-1", userId + "0");
	    }
	});
    }

    @Test
    public void encryptedNoteContentNeedsItsPassword() throws Exception {
	User user = TestApp.login("secret");
	// The note is created directly on the server with password pw, so only the content call is
	// under test.
	final String rid = server.createNote(user.getSndaID(), null, "diary", "dear diary", "pw");
	assertEquals("dear diary", MaiKuHttpApiV3.getNoteContentByPwd(rid, "pw"));
	assertRefused("403", new Call() {
	    public void run() throws Exception {
		MaiKuHttpApiV3.getNoteContentByPwd(rid, "nope");
	    }
	});
    }
}
