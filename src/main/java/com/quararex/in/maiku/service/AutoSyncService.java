/*
 * Runs one sync request per start: each start command asks Inote for a sync and then stops the
 * service.
 */
package com.quararex.in.maiku.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quararex.in.maiku.api.Inote;

/**
 * Started by the background sync alarm that Inote sets: it asks Inote for a sync, which runs
 * only for a signed-in user with auto sync on, and stops.
 */
public class AutoSyncService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Inote.instance.startSyncByAutoService();
		// stopSelf with the start id stops only if no newer start has arrived since.
		// START_NOT_STICKY keeps the system from recreating the service after it is killed, so the
		// next sync waits for the next start.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
