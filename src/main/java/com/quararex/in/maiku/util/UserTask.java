/*
 * Each execute call submits one job to a single static cached pool that all tasks share. execute
 * returns this task at once, before the background step has finished.
 */
package com.quararex.in.maiku.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask with public steps: onPreExecute on the caller's thread, doInBackground on a pool
 * thread, then onPostExecute on the main thread. Tasks run side by side, so a download never
 * waits for a save.
 */
public abstract class UserTask<Params, Progress, Result> {
	private static final ExecutorService sExecutor = Executors
			.newCachedThreadPool();

	public void onPreExecute() {
	}

	public abstract Result doInBackground(Params... params);

	public void onPostExecute(Result result) {
	}

	public final UserTask<Params, Progress, Result> execute(
			final Params... params) {
		final Handler handler = new Handler(Looper.getMainLooper());
		onPreExecute();
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// If doInBackground throws, the pool thread ends the job and onPostExecute is
				// never posted.
				final Result result = doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}
