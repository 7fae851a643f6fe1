/*
 * Walks the chain of started activities, beginning with the launch intent. Each activity is built
 * and set up. Then, for 40 rounds, the main looper advances 50 ms and 50 ms of real time pass,
 * while one started service per round is created and started. The loop ends when the last activity
 * has started nothing with a component, and that screen is printed and drawn.
 */
package com.quararex.in.maiku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.in.maiku.stub.NotesServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start command (README): the launcher activity under Robolectric, its host, with the
 * notes-server stand-in as the HTTP proxy, and a user signed in when -Dstart.session names one.
 * The host starts the activities and services the app starts; the texts of the screen it reaches
 * are printed and the screen is drawn to target/start.png. Outside the normal test run
 * (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class Start {

    @Test
    public void start() throws Exception {
	NotesServer server = TestApp.server();
	try {
	    String session = System.getProperty("start.session");
	    if (session != null) {
		TestApp.login(session);
	    }
	    ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
	    Activity screen = null;
	    Intent next = RuntimeEnvironment.getApplication().getPackageManager()
		    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	    // A missing or implicit intent ends the chain, since the class to build comes from the
	    // intent's component.
	    while (next != null && next.getComponent() != null) {
		screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
			.asSubclass(Activity.class), next).setup().get();
		for (int i = 0; i < 40; i++) {
		    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		    // Services are taken in start order, one per round, so services started by services
		    // are picked up in later rounds.
		    Intent service = host.getNextStartedService();
		    if (service != null) {
			// The service is created and then given one start command, with flags 0 and start id
			// 1.
			Robolectric.buildService(Class.forName(service.getComponent().getClassName())
				.asSubclass(Service.class), service).create().startCommand(0, 1);
		    }
		    Thread.sleep(50);
		}
		// Only the next started activity is followed. Any others stay queued.
		next = host.getNextStartedActivity();
	    }
	    System.out.println("Screen: " + screen.getClass().getName());
	    View root = screen.getWindow().getDecorView();
	    printTexts(root);
	    // The bitmap takes the decor view's laid-out size under the xlarge-land qualifiers.
	    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
	    root.draw(new Canvas(shot));
	    FileOutputStream out = new FileOutputStream("target/start.png");
	    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
	    out.close();
	    System.out.println("Screenshot: target/start.png");
	} finally {
	    server.stop();
	}
    }

    private static void printTexts(View view) {
	// A hidden view skips its whole subtree, so only texts on screen are printed.
	if (!view.isShown()) {
	    return;
	}
	if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
	    System.out.println("  " + ((TextView) view).getText());
	}
	if (view instanceof ViewGroup) {
	    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		printTexts(((ViewGroup) view).getChildAt(i));
	    }
	}
    }
}
