/*
 * Drives the home-screen widget through Robolectric's ShadowAppWidgetManager and checks what
 * StackWidgetProvider and StackWidgetService build from notes in the local store. Each test gets
 * its Application from TestApp.reset() and adds notes with note(). It then creates a widget with
 * the stack layout and reads the view the shadow inflated, clicks its buttons, or sends
 * broadcasts. Clicks and broadcasts are delivered on the main looper, so every step idles it
 * before reading started activities or labels. The reload test polls instead of idling once,
 * because the count label changes only after the asynchronous refresh has ended.
 */
package com.quararex.in.maiku.stackwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.TestApp;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.model.Note;
import com.quararex.in.maiku.ui.phone.QuickNoteEditActivity;
import com.quararex.in.maiku.ui.phone.WelcomeActivity;
import com.quararex.in.maiku.ui.tablet.MainMultiPaneActivity;
import com.quararex.in.maiku.ui.tablet.NoteEditMultiPaneActivity;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget as a launcher hosts it: its views and buttons, the stack's items from
 * StackWidgetService, the reload broadcast and a tap on a stack item.
 */
@RunWith(RobolectricTestRunner.class)
public class StackWidgetProviderTest {
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
	app = TestApp.reset();
	widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Saves a note that is not marked deleted, with an update time updatedAgo milliseconds in the
     * past. For example, note("older", 60000) is one minute older than note("newest", 0), and the
     * stack is expected to list "newest" first.
     */
    private Note note(String title, long updatedAgo) {
	Note note = Note.newNote();
	note.setDelete(0);
	note.setTitle(title);
	note.setContent(title + "<br />body");
	note.setUpdateTime(new Date(System.currentTimeMillis() - updatedAgo));
	MaiKuStorageV3.addNote(app.getContentResolver(), note);
	return note;
    }

    private String count(int widgetId) {
	// Reads the label from the view the shadow manager built from the RemoteViews the provider
	// last sent for this id.
	return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.note_count_label))
		.getText().toString();
    }

    /** Clicks a widget button and returns the activity it starts. */
    private Intent click(View widget, int buttonId) {
	widget.findViewById(buttonId).performClick();
	// The click's pending intent is delivered through the main looper, so nothing is started until
	// it idles.
	shadowOf(Looper.getMainLooper()).idle();
	// getNextStartedActivity removes the intent it returns, so each click yields its own activity
	// or null.
	return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void onUpdateGivesTheWidgetItsViewsAndTheStackListsTheNotes() {
	note("older", 60000);
	Note newest = note("newest", 0);
	// createWidget runs the provider's update for the new id, so the returned view already holds
	// the count and the button intents.
	int widgetId = widgets.createWidget(StackWidgetProvider.class, R.layout.widget_stack_layout);
	View widget = widgets.getViewFor(widgetId);
	// Two notes were added, neither deleted, so the label reads "2".
	assertEquals("2", count(widgetId));
	assertEquals(WelcomeActivity.class.getName(), click(widget, R.id.logo).getComponent()
		.getClassName());
	Intent photo = click(widget, R.id.widget_photo);
	assertEquals(NoteEditMultiPaneActivity.class.getName(), photo.getComponent().getClassName());
	// The photo and audio buttons are told apart only by their actions; the search button carries
	// its kind in the "action_type" extra instead.
	assertEquals("com.note.sdo.WIDGET_PHOTO", photo.getAction());
	assertEquals("com.note.sdo.WIDGET_AUDIO", click(widget, R.id.widget_sound).getAction());
	Intent search = click(widget, R.id.widget_search_btn);
	assertEquals(MainMultiPaneActivity.class.getName(), search.getComponent().getClassName());
	assertEquals("com.note.sdo.WIDGET_SEARCH", search.getStringExtra("action_type"));
	assertEquals(QuickNoteEditActivity.class.getName(), click(widget, R.id.quicknote_content)
		.getComponent().getClassName());

	// The launcher binds the service of the stack's adapter and reads its factory.
	Intent intent = new Intent(app, StackWidgetService.class);
	// The service is created and asked for its factory with the same intent the stack's adapter
	// uses.
	RemoteViewsFactory factory = Robolectric.buildService(StackWidgetService.class, intent)
		.create().get().onGetViewFactory(intent);
	// The factory is driven in the host's order: onCreate, then onDataSetChanged, before count or
	// views are read.
	factory.onCreate();
	factory.onDataSetChanged();
	assertEquals(2, factory.getCount());
	RemoteViews item = factory.getViewAt(0);
	// Without this flag, apply would not treat the item as a collection child, and the view's tag
	// would not hold the fill-in response read below.
	item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
	View itemView = item.apply(app, new FrameLayout(app));
	assertEquals("newest", ((TextView) itemView.findViewById(R.id.note_title)).getText()
		.toString());
	// A tap fills the item's intent into the stack's TOAST_ACTION template.
	Intent fillIn = ((RemoteViews.RemoteResponse) itemView.getTag(
		com.android.internal.R.id.fillInIntent)).getLaunchOptions(itemView).first;
	// Item 0 is the newest note, so its fill-in intent must carry that note's id.
	assertEquals(newest.get_ID(), fillIn.getLongExtra("_id", 0));
    }

    @Test
    public void reloadRefreshesTheCountAndKeepsTheButtons() throws Exception {
	// The widget is created before any note exists, so only the reload broadcast can bring the
	// label to "1".
	int widgetId = widgets.createWidget(StackWidgetProvider.class, R.layout.widget_stack_layout);
	note("new", 0);
	app.sendBroadcast(new Intent("com.sdo.note.widget_reload"));
	// Polls at most 100 times, idling and sleeping 20 ms each time (about two seconds), and stops
	// as soon as the label reads "1".
	for (int i = 0; i < 100 && !"1".equals(count(widgetId)); i++) {
	    shadowOf(Looper.getMainLooper()).idle();
	    Thread.sleep(20);
	}
	assertEquals("1", count(widgetId));
	// The launcher builds the widget again from the last views it was given.
	widgets.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
	assertEquals(WelcomeActivity.class.getName(), click(widgets.getViewFor(widgetId), R.id.logo)
		.getComponent().getClassName());
	// A device makes a provider for each broadcast; they all share the one worker thread.
	int threads = workerThreads();
	new StackWidgetProvider().onReceive(app, new Intent("com.sdo.note.widget_reload"));
	new StackWidgetProvider().onReceive(app, new Intent("com.sdo.note.widget_reload"));
	assertEquals(threads, workerThreads());
    }

    private static int workerThreads() {
	int threads = 0;
	for (Thread thread : Thread.getAllStackTraces().keySet()) {
	    // Only threads with exactly this name are counted.
	    threads += "Stack_widgetNotifaction".equals(thread.getName()) ? 1 : 0;
	}
	return threads;
    }

    @Test
    public void tappedStackItemOpensItsNoteOnTheMainScreen() {
	Note note = note("tapped", 0);
	// Sends the same explicit broadcast a tapped stack item fills in: TOAST_ACTION with the note's
	// "_id".
	app.sendBroadcast(new Intent(app, StackWidgetProvider.class).setAction(
		StackWidgetProvider.TOAST_ACTION).putExtra("_id", note.get_ID()));
	shadowOf(Looper.getMainLooper()).idle();
	Intent started = shadowOf(app).getNextStartedActivity();
	assertEquals(MainMultiPaneActivity.class.getName(), started.getComponent().getClassName());
	// The provider passes the tapped "_id" on as the "note_id" extra of the main screen.
	assertEquals(note.get_ID(), started.getLongExtra("note_id", 0));
    }
}
