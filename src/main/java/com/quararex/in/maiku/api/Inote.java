/*
 * Process-wide application object that keeps static session state: the lock flag, the sync flag,
 * the cached current user, and a static reference to itself that the static helpers read. On
 * startup it registers a screen-off receiver that re-arms the lock and schedules a repeating alarm
 * that fires AutoSyncService. The three sync entry points start SyncService only for a logged-in,
 * non-offline user. Each one reacts differently otherwise. onReceiveResult tracks sync progress in
 * mSyncing, and toasts are routed through a Handler so any thread can show them.
 */
package com.quararex.in.maiku.api;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.model.User;
import com.quararex.in.maiku.service.AutoSyncService;
import com.quararex.in.maiku.service.SyncService;
import com.quararex.in.maiku.ui.phone.WelcomeActivity;
import com.quararex.in.maiku.util.DetachableResultReceiver;
import com.quararex.in.maiku.util.Setting;
import com.quararex.in.maiku.util.StringUtil;

import java.io.File;

public class Inote extends Application implements DetachableResultReceiver.Receiver {
    /**
     * Set back to true on every screen-off. checkNeedShowLockActivity reports a lock only while
     * this is true.
     */
    public static boolean      needLock          = true;
    /**
     * Written only by onReceiveResult from SyncService status codes.
     */
    public static boolean      mSyncing          = false;
    public static String       clientVesion      = "2.2";
    public static String       needUpdateAppURL;
    public static String       newAppPath;
    public static String       newVersion;
    public static long      selectNoteID;
    public static String   selectNoteRID;

    public static Inote       instance;
    /**
     * In-memory copy of the user kept by Setting. setUser and deleteUser update both copies
     * together, and getCurrentUser reloads it lazily when it is null.
     */
    private static User        user;

    private Toast              mToast;

    private BroadcastReceiver  screenLockReceiver;

    /**
     * The same PendingIntent is used to set and to cancel the alarm, so cancel matches the alarm
     * that was set.
     */
    private PendingIntent      mAlarmSender;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static helpers such as isConnected, getCurrentUser and checkNeedShowLockActivity read
        // instance, so they depend on this having run.
        if (instance == null) {
            instance = this;
        }
        screenLockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                needLock = true;
            }
        };
        // Screen-off broadcasts reach only receivers registered at runtime, which is why this one
        // is registered in code and unregistered in onTerminate.
        registerReceiver(screenLockReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        if (mAlarmSender == null) {
            mAlarmSender = PendingIntent.getService(getApplicationContext(), 0, new Intent(
                    getApplicationContext(), AutoSyncService.class), 0);
        }

        startBgSyncAlarmService();
    }

    @Override
    public void onTerminate() {
        unregisterReceiver(screenLockReceiver);
        super.onTerminate();
    }

    /**
     * Starts out optimistic. It reports false only when there is no active network or the network
     * is not available, so an exception while querying still returns true.
     */
    public static boolean isConnected() {
        boolean isNetworkOk = true;
        try {
            ConnectivityManager cManager = (ConnectivityManager) instance
                    .getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = cManager.getActiveNetworkInfo();
            if (info == null || !info.isAvailable()) {
                isNetworkOk = false;
            }
        } catch (Exception e) {

        }
        return isNetworkOk;
    }

    /**
     * When there is no user, or the user is offline, it shows a rotating tip instead of syncing.
     */
    public void startSync() {
        if (user != null && !user.isOffLineUser()) {
            Intent intent = new Intent(this, SyncService.class);
            //是登录用户才进行同步
            intent.putExtra("isByNormalAuto", true);
            startService(intent);
        }
        else {
            showLocalUserADTip();
        }
    }

    /**
     * Same check as startSync, but a missing or offline user is sent to the welcome screen with a
     * login prompt.
     */
    public void startSyncManual() {
        if (user != null && !user.isOffLineUser()) {
            Intent intent = new Intent(this, SyncService.class);
            //是登录用户才进行同步
            intent.putExtra("isByNormalAuto", true);
            startService(intent);
        }
        else {
            WelcomeActivity.show(this);
            Toast.makeText(getBaseContext(), R.string.unlogin_sync, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used by the alarm path. It also requires the auto_save preference, which is on when unset,
     * and passes a different extra key so SyncService can tell the trigger apart. It does nothing
     * for offline users.
     */
    public void startSyncByAutoService() {
        if (user != null && !user.isOffLineUser()) {
            boolean ok = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    "auto_save", true);
            if (ok) {
                Intent intent = new Intent(this, SyncService.class);
                intent.putExtra("isByServceAuto", true);
                startService(intent);
            }
        }
    }

    /**
     * showToast posts here so the toast is built on the thread that owns this handler. The
     * previous toast is cancelled so messages replace each other instead of queuing.
     */
    final Handler handler = new Handler() {
                              @Override
                              public void handleMessage(Message msg) {
                                  if (mToast != null) {
                                      mToast.cancel();
                                  }
                                  mToast = Toast.makeText(getBaseContext(), msg.getData()
                                          .getString("msg"), Toast.LENGTH_LONG);
                                  mToast.show();
                              }
                          };

    private void showLocalUserADTip() {
        // Picks one of four tips from the total note count modulo 4. For example, 10 notes gives
        // 2, which shows the third tip. A negative count gives a negative remainder that matches
        // no case, so no toast appears.
        int count = MaiKuStorageV3.getTotalNoteCount(getContentResolver())%4;
        switch (count) {
            case 0:
                showToast(getString(R.string.local_user_tip_one));
                break;
            case 1:
                showToast(getString(R.string.local_user_tip_two));
                break;
            case 2:
                showToast(getString(R.string.local_user_tip_three));
                break;
            case 3:
                showToast(getString(R.string.local_user_tip_four));
                break;
        }
    }

    //// User related

    public void loginOut() {
        // Local user state is cleared before the logout and widget reload broadcasts go out.
        deleteUser();
        sendBroadcast(new Intent("com.sdo.note.loginout"));
        sendBroadcast(new Intent("com.sdo.note.widget_reload"));
    }

    public void setUser(User u) {
        Setting.setUser(this, u);
        user = u;
    }

    public void deleteUser() {
        Setting.deleleUserStatus(this);
        user = null;
    }

    /**
     * Falls back to Setting whenever the cache is null. If Setting also yields null, every later
     * call asks Setting again.
     */
    public static User getCurrentUser() {
        if (user == null) {
            user = Setting.getUser(instance);
        }
        return user;
    }

    public static String getUserToken() {
        // Requires a current user, because a null from getCurrentUser is dereferenced directly
        // here and in getUserSndaID.
        return getCurrentUser().getToken();
    }

    public static String getUserSndaID() {

        return getCurrentUser().getSndaID();
    }

    /**
     * Safe to call from a worker thread: the text travels in a Message bundle to the handler,
     * which builds the Toast on its own thread.
     */
    public void showToast(String content) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("msg", content);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Does nothing when the file is missing. Otherwise it looks up the text after the last dot,
     * lowercased, in Consts.extensionAndMime. For example, "scan.PDF" looks up "pdf". A name with
     * no dot, or an extension the map lacks, is opened as image/jpeg.
     */
    public void openAttachFile(File file) {
        if (file.exists()) {
            // 附件要进行打开
            Uri uri = Uri.fromFile(file);
            String fileName = uri.getLastPathSegment();
            String extension = "";
            int index = fileName.lastIndexOf(".");
            if (index == -1) {
                extension = "";
            }
            else {
                extension = fileName.substring(index + 1);
            }
            String mimeType = Consts.extensionAndMime.get(extension.toLowerCase());
            Intent it = new Intent(Intent.ACTION_VIEW);
            if (!StringUtil.hasText(mimeType)) {
                it.setDataAndType(uri, "image/jpeg");
            }
            else {
                it.setDataAndType(uri, mimeType.toLowerCase());
            }
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A failure to launch, such as no app handling the type, is only logged.
            try {
                startActivity(it);
            } catch (Exception ee) {
                ee.printStackTrace();
            }

        }

    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Status codes other than these three leave mSyncing unchanged.
        switch (resultCode) {
            case SyncService.STATUS_RUNNING: {
                mSyncing = true;
                break;
            }
            case SyncService.STATUS_ERROR: {
                mSyncing = false;
                break;
            }
            case SyncService.STATUS_FINISHED: {
                mSyncing = false;
                break;
            }
        }

    }

    private void startBgSyncAlarmService() {
        // Elapsed-realtime time keeps counting through sleep and is not affected by wall-clock
        // changes. The WAKEUP alarm type wakes the device when the alarm fires.
        long firstTime = SystemClock.elapsedRealtime();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        SharedPreferences bgSync = PreferenceManager.getDefaultSharedPreferences(instance);
        int timeBgSync = -1;
        // The interval is stored per user, in minutes. 0 turns background sync off, and a missing
        // value (-1) means 60. For example, 30 gives 30 * 60 * 1000 = 1,800,000 ms. The first
        // trigger is one interval from now, so a sync, which resets the alarm, rests that long.
        String timeKey = "background_sync_time" + getUserSndaID();
        timeBgSync = bgSync.getInt(timeKey, -1); // default to sync every hour
        if (timeBgSync == 0) {
            // background sync off
        }
        else {
            if (timeBgSync == -1) { // default backg sync 1 hour
                timeBgSync = 60;
            }
            // The millisecond values use int arithmetic, which fits intervals up to 35,791 minutes
            // (2,147,460,000 ms).
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime + timeBgSync * 60 * 1000, timeBgSync * 60 * 1000, mAlarmSender);
        }
    }

    private void stopBgSyncAlarmService() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(mAlarmSender);
    }

    // restart alarm when changing time setting
    public void resetBgSyncAlarmService() {
        // Cancelling first is what turns sync off when the new interval is 0, because start then
        // sets no alarm.
        stopBgSyncAlarmService();
        startBgSyncAlarmService();
    }

    /**
     * The lock PIN is stored per user under "key_" plus the user's SndaID. The lock shows only for
     * a stored value of exactly four characters while needLock is true. For example, "1234" after
     * a screen-off gives true, while the empty default gives false.
     */
    public static boolean checkNeedShowLockActivity() {
        SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(instance);
        String key = "key" + "_"+Inote.getUserSndaID();
        String password = def.getString(key, "");
        return password != null && password.length() == 4 && needLock;
    }
}
