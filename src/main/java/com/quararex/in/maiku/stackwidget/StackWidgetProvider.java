package com.quararex.in.maiku.stackwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RemoteViews;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.MaiKuStorageV3;
import com.quararex.in.maiku.provider.MaikuContract;
import com.quararex.in.maiku.ui.phone.QuickNoteEditActivity;
import com.quararex.in.maiku.ui.phone.WelcomeActivity;
import com.quararex.in.maiku.ui.tablet.MainMultiPaneActivity;
import com.quararex.in.maiku.ui.tablet.NoteEditMultiPaneActivity;

/**
 * Home-screen widget showing a stack of notes, the note count and shortcut buttons. Taps on the
 * stack and on the quick-note field come back as broadcasts handled in onReceive.
 */
public class StackWidgetProvider extends AppWidgetProvider {
    public static final String TOAST_ACTION = "com.quararex.in.maiku.stackwidget.TOAST_ACTION";

    private static NoteDataProviderObserver sDataObserver;

    /** The queue of the one worker thread, shared by every provider instance and the observer. */
    private static Handler sWorkerQueue;

    /**
     * The system creates a provider instance for each broadcast, so only the first one starts the
     * HandlerThread.
     */
    public StackWidgetProvider() {
        if (sWorkerQueue == null) {
            HandlerThread workerThread = new HandlerThread("Stack_widgetNotifaction");
            workerThread.start();
            sWorkerQueue = new Handler(workerThread.getLooper());
        }
    }

    @Override
    public void onEnabled(Context context) {
        // A widget has been created, create the data observer if we don't already have one
        initDataObserver(context);
    }

    // Initializes the data observer if it hasn't yet been created
    private void initDataObserver(Context context) {
        ContentResolver r = context.getContentResolver();
        // Only one observer is registered per process; later onEnabled calls reuse it. Passing
        // true to the registration also reports changes to URIs below the notes URI.
        if (sDataObserver == null) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, StackWidgetProvider.class);
            sDataObserver = new NoteDataProviderObserver(mgr, cn, sWorkerQueue);
            r.registerContentObserver(MaikuContract.Notes.CONTENT_URI, true, sDataObserver);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // The last widget is gone: stop watching the notes until a widget is created again.
        if (sDataObserver != null) {
            context.getContentResolver().unregisterContentObserver(sDataObserver);
            sDataObserver = null;
        }
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(TOAST_ACTION)) {
            // A missing "_id" extra gives 0. The id arrives through the stack item's fill-in
            // intent, which is merged into the template set in onUpdate.
            long note_id = intent.getLongExtra("_id", 0);
            MainMultiPaneActivity.show(context, note_id);
        }
        // This check is not chained to the TOAST_ACTION one, so a TOAST_ACTION broadcast also
        // falls into the else branch and reaches super.onReceive.
        if ("com.sdo.note.edit_wiget_begin".equals(action)) {
            QuickNoteEditActivity.showAddNote(context);
        } else {
            if ("com.sdo.note.widget_reload".endsWith(action)) {
                // Pending messages with what 0 are dropped first. The work is posted so the count
                // query runs on the worker thread, not the main thread.
                sWorkerQueue.removeMessages(0);
                sWorkerQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                        ComponentName cn = new ComponentName(context, StackWidgetProvider.class);
                        // The stack factory reloads its items before the count label is refreshed.
                        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn),
                                R.id.stack_view);
                        // A full update replaces each widget's whole view, so it is built again
                        // whole (adapter, click intents, new count), not the count label alone.
                        onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
                    }
                });
            }
            super.onReceive(context, intent);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            Intent intent = new Intent(context, StackWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intent.filterEquals ignores extras. Putting the intent's own URI into its data makes
            // each widget id's intent distinct, so each instance gets its own adapter binding.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_stack_layout);
            remoteViews.setRemoteAdapter(appWidgetIds[i], R.id.stack_view, intent);

            // Here we setup the a pending intent template. Individuals items of
            // a collection
            // cannot setup their own pending intents, instead, the collection
            // as a whole can
            // setup a pending intent template, and the individual items can set
            // a fillInIntent
            // to create unique behavior on an item to item basis.
            Intent toastIntent = new Intent(context, StackWidgetProvider.class);
            toastIntent.setAction(StackWidgetProvider.TOAST_ACTION);
            toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            toastIntent.setData(Uri.parse(toastIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // The data makes each widget id's template a PendingIntent of its own, so
            // FLAG_UPDATE_CURRENT does not overwrite one widget's id with another's.
            PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, 0, toastIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setPendingIntentTemplate(R.id.stack_view, toastPendingIntent);

            updateBtnActionEvent(context, remoteViews);
            // editor
            Intent intentSub = new Intent("com.sdo.note.edit_wiget_begin");
            // Handled by the edit_wiget_begin branch of onReceive, which opens the quick note
            // editor.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentSub, 0);
            remoteViews.setOnClickPendingIntent(R.id.quicknote_content, pendingIntent);

            Intent noteCountIntent = new Intent("com.sdo.note.edit_widget_count_click");
            PendingIntent countPendIntent = PendingIntent.getBroadcast(context, 0, noteCountIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.note_count_label, countPendIntent);
            // The count is queried on the calling thread, once per widget id.
            int totalNoteCount = MaiKuStorageV3.getTotalNoteCount(context
                    .getContentResolver());
            remoteViews.setTextViewText(R.id.note_count_label, String.valueOf(totalNoteCount));

            appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Photo and audio both target NoteEditMultiPaneActivity with request code 0. Their different
     * actions keep the two PendingIntents apart.
     */
    private void updateBtnActionEvent(Context context, RemoteViews remoteViews) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.logo, pendingIntent);

        Intent widgetNoteIntent = new Intent(context, NoteEditMultiPaneActivity.class);
        widgetNoteIntent.setAction("com.note.sdo.WIDGET_PHOTO");
        PendingIntent widgetNotePendingIntent = PendingIntent.getActivity(context, 0,
                widgetNoteIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_photo, widgetNotePendingIntent);

        Intent widgetNoteSoundIntent = new Intent(context, NoteEditMultiPaneActivity.class);
        widgetNoteSoundIntent.setAction("com.note.sdo.WIDGET_AUDIO");
        PendingIntent widgetNoteSoundPendingIntent = PendingIntent.getActivity(context, 0,
                widgetNoteSoundIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_sound, widgetNoteSoundPendingIntent);

        Intent widgetSearchBtnIntent = new Intent(context, MainMultiPaneActivity.class);
        widgetSearchBtnIntent.setAction("com.note.sdo.WIDGET_SEARCH");
        // The search request travels as the action_type extra. Because the target class differs,
        // its PendingIntent stays distinct from the photo and audio ones.
        widgetSearchBtnIntent.putExtra("action_type", "com.note.sdo.WIDGET_SEARCH");
        PendingIntent widgetSearchBtnPendingIntent = PendingIntent.getActivity(context, 0,
                widgetSearchBtnIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_search_btn, widgetSearchBtnPendingIntent);

    }
}
