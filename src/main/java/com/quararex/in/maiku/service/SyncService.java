/*
 * Runs one synchronization pass per intent on the IntentService worker thread: the local executor
 * first, then the remote executor. Progress is broadcast under the action "com.mknote.sync" with
 * an int "status" extra. After both executors succeed, it resets the background sync alarm,
 * records the sync time under a per-user preference key and sends STATUS_FINISHED. If an exception
 * occurs, it instead sends STATUS_ERROR with the exception text in EXTRA_TEXT and skips those
 * steps.
 */
package com.quararex.in.maiku.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.api.LocalExecutor;
import com.quararex.in.maiku.api.RemoteExecutor;

public class SyncService extends IntentService {

    /**
     * These values are carried in the "status" extra; this class never sends
     * STATUS_CATEGORY_NEED_RELOAD.
     */
    public static final int STATUS_RUNNING = 0x01;
    public static final int STATUS_ERROR = 0x02;
    public static final int STATUS_FINISHED = 0x03;
    public static final int STATUS_CATEGORY_NEED_RELOAD = 0x04;

    private LocalExecutor mLocalExecutor;
    private RemoteExecutor mRemoteExecutor;
    boolean isRunning = false;

    public SyncService() {
	super("Maiku_SYNC_SERVICE");
    }

    @Override
    public void onCreate() {
	super.onCreate();
	// Both executors are built once per service instance and share the one resolver.
	final ContentResolver resolver = getContentResolver();
	mLocalExecutor = new LocalExecutor(resolver);
	mRemoteExecutor = new RemoteExecutor(resolver);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (isRunning == false) {
	    isRunning = true;
	    sendMessageStatus(STATUS_RUNNING,null);
	    try {
		mLocalExecutor.execute(this);
		mRemoteExecutor.execute(this);
	    } catch (Exception e) {
		e.printStackTrace();
		sendMessageStatus(STATUS_ERROR,e.toString());
		isRunning = false;
		return;
	    }
	    Inote.instance.resetBgSyncAlarmService();
	    updateLastSyncTime();
	    sendMessageStatus(STATUS_FINISHED,null);
	    isRunning = false;
	}

    }

    private void updateLastSyncTime() {
	SharedPreferences sharedPreferences = PreferenceManager
		.getDefaultSharedPreferences(SyncService.this);
	// Each user id gets its own key, for example id 42 gives "lastSyncTime_prefix42". commit()
	// writes synchronously, which blocks only the worker thread.
	String lastTimeKeyByUserID = "lastSyncTime_prefix"
		+ Inote.getUserSndaID();
	sharedPreferences.edit()
		.putLong(lastTimeKeyByUserID, System.currentTimeMillis())
		.commit();
    }

    private void sendMessageStatus(int status,String errMsg) {
	Intent intent = new Intent("com.mknote.sync");
	// EXTRA_TEXT is set only for errors; the running and finished broadcasts carry just the
	// status.
	if (errMsg != null)
	    intent.putExtra(Intent.EXTRA_TEXT, errMsg);
	intent.putExtra("status", status);
	sendBroadcast(intent);
    }
}
