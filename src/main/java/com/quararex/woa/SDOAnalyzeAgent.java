/*
 * Collects session lifecycle and tagged events for the host app and posts them in batches to a
 * collection server. onResume starts a session when the last pause is more than 30 s old and
 * otherwise extends it; a new session queues a start event. onPause closes the session and adds
 * its running time to the stored duration. Events and flushes become small JSON messages posted to
 * the handler thread. There sendCachedMessages merges each one into the cache file by type, wraps
 * the batch with a header, and then either posts it and deletes the file or writes it back.
 */
package com.quararex.woa;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics agent with one shared instance. Session state lives in SharedPreferences and unsent
 * messages live in a private file, both named after the host package. Every send runs on one
 * background handler thread through SendTask.
 */
class SDOAnalyzeAgent {

	/**
	 * Last context seen by resumeSession or endSession. endSession compares it by identity to
	 * detect a pause without a matching resume.
	 */
	private static Context appContext;

	// /////////// Configurations ////////////
	protected static String flushPath = "/woa/datacollect/sendBase64.shtm";
	/**
	 * postPath is used for single messages sent by sendIfAllowed and sendUnchecked, and flushPath
	 * for merged batches from sendCachedMessages. Both hold the same path.
	 */
	protected static String postPath = "/woa/datacollect/sendBase64.shtm";
	/**
	 * Read only by shouldSend. Nothing in this class changes it from 0.
	 */
	private static int filterMode = 0;

	// //////////////////////////////////////

	static final SDOAnalyzeAgent instance = new SDOAnalyzeAgent();
	/**
	 * Supplies the session id prefix and suffix and builds the header for every batch. A null
	 * header makes sendCachedMessages drop the batch.
	 */
	private static HeaderProvider headerProvider = new DefaultHeaderProvider();
	// Whether the session-start event still has to be sent
	private static boolean firstEvent = true;
	/**
	 * The looper thread behind this handler is never quit, so it lasts as long as the process.
	 */
	private final Handler handler;

	/**
	 * The HandlerThread makes posted SendTasks run one at a time, in the order they were posted,
	 * off the caller's thread.
	 */
	private SDOAnalyzeAgent() {
		HandlerThread thread = new HandlerThread("SDOAnalyzeAgent");
		thread.start();
		this.handler = new Handler(thread.getLooper());
	}

	public static HeaderProvider getHeaderProvider() {
		return headerProvider;
	}

	/**
	 * Start a new session, and send session-start message to server.
	 */
	private String startNewSession(Context context, SharedPreferences prefs) {
		// start new session and save to settings
		long now = System.currentTimeMillis();
		// Here use system current time to generate session id, there may be
		// overlap in session id.
		String session = headerProvider.getPrefix()
				+ headerProvider.getSuffix() + String.valueOf(now);
		// The session id is prefix + suffix + start millis, e.g. "ab" + "c" + 12345 gives
		// "abc12345". Two sessions started in the same millisecond get the same id.
		SharedPreferences.Editor edit = prefs.edit();

		// Stores prefix plus suffix alone, without the start time that the session id appends.
		edit.putString(EventKeys.sessionPrefixKey, headerProvider.getPrefix()
				+ headerProvider.getSuffix());
		edit.putString(EventKeys.sessionIdKey, session);
		// endSession subtracts this start time from the pause time to get the running time.
		edit.putLong(EventKeys.sessionStartKey, now);
		// An end of -1 marks the session as running. Duration restarts at 0 so endSession
		// accumulates it from scratch.
		edit.putLong(EventKeys.sessionEndKey, -1);
		edit.putLong(EventKeys.sessionDurationKey, 0);
		// commit() writes synchronously. sendSessionStart reads the session id back from prefs, so
		// the commit must come first or the start event is dropped as having no session.
		edit.commit();

		sendSessionStart(context, prefs);
		return session;
	}

	/**
	 * Use http post method to send message to the server and log the
	 * response.
	 * 
	 * @param json
	 *            The json message to be sent
	 * @param path
	 *            Url path of the post method
	 * @return always null.
	 */
	private synchronized String sendToServer(Context context, JSONObject json,
			String path) {
		// Compression, encoding and network failures are all caught and only logged. The caller
		// gets no signal either way.
		try {
			String data = json.toString();
			Logger.debug("SDOAnalyzeAgent", "Log is " + data);
			// The compressed string becomes bytes one char per byte via ISO-8859-1. It is then
			// Base64- and URL-encoded because it travels as the value of the form field msg.
			byte[] buf = ZipUtils.gzipCompress(data).getBytes("ISO-8859-1");
			// NO_WRAP keeps the Base64 text on one line, with no line breaks inside the form
			// value.
			String msg = Base64.encodeToString(buf, 0, buf.length, Base64.NO_WRAP);
			// Always posts to the first entry of the default hosts, with GB2312 as the charset
			// argument. The response is only logged.
			String resp = HttpClient.post(context, WoaConfig.defaultHosts[0],
					path, "msg=" + URLEncoder.encode(msg, "UTF-8"),
					"GB2312");
			Logger.debug("SDOAnalyzeAgent", "数据采集 resp：" + resp);
		} catch (Exception e) {
			Logger.warn("SDOAnalyzeAgent", "数据采集 error:", e);
		}
		// Returns null whether the post succeeded or failed, so sendCachedMessages decides about
		// the cache from the network state alone.
		return null;
	}

	/**
	 * Any exception from session handling is caught and logged, so the host's onResume does not
	 * fail because of analytics.
	 */
	protected static void onResume(Context context) {
		try {
			if (context == null) {
				Logger.error("SDOAnalyzeAgent",
						"unexpected null context");
			} else {
				// Session bookkeeping runs here on the caller's thread. Only the start event that
				// a new session creates is handed to the handler thread.
				instance.resumeSession(context);
			}
		} catch (Exception e) {
			Logger.error("SDOAnalyzeAgent",
					"Exception occurred in SDO.onResume(). ");
		}
	}

	/**
	 * If building the JSON fails, the event is dropped without logging. Sending happens later on
	 * the handler thread.
	 */
	private void enqueueEvent(Context context, SharedPreferences prefs,
			String tag, String label, int acc) {
		JSONObject eventMessage = new JSONObject();
		try {
			// Every custom event gets the same fixed type, so all of them share one array in the
			// cache.
			eventMessage.put(EventKeys.eventTypeKey,
					EventKeys.defaultEventType);
			eventMessage.put(EventKeys.timestampKey,
					System.currentTimeMillis()); // 时间到毫秒
			eventMessage.put(EventKeys.tagKey, tag);
			eventMessage.put(EventKeys.labelKey, label);
			// acc is the count given to onEventWithAcc. It is at least 1, and 1 for every onEvent
			// call.
			eventMessage.put(EventKeys.accKey, acc);
		} catch (JSONException e) {
			return;
		}

		// The SendTask holds the context until the handler thread runs it, so the message is
		// merged, and maybe sent, after this call returns.
		handler.post(new SendTask(this, context, eventMessage));
	}

	protected static void onEvent(Context context, String tag, String label) {
		onEventWithAcc(context, tag, label, 1);
	}

	/**
	 * Rejected calls are only logged. A valid event needs a non-empty tag and label and acc of at
	 * least 1; onEvent always passes 1.
	 */
	protected static void onEventWithAcc(Context context, String tag,
			String label, int acc) {
		// The checks run in order and stop at the first failure, so at most one problem is logged
		// per call.
		if (context == null) {
			Logger.error("SDOAnalyzeAgent",
					"unexpected null context");
		} else if (tag == null || tag.length() == 0) {
			Logger.error("SDOAnalyzeAgent", "tag is null or empty");
		} else if (label == null || label.length() == 0) {
			Logger.error("SDOAnalyzeAgent", "label is null or empty");
		} else if (acc <= 0) {
			Logger.error("SDOAnalyzeAgent",
					"Illegal value of acc");
		} else {
			instance.recordEvent(context, tag, label, acc);
		}
	}

	/**
	 * Sends one message straight to postPath on the caller's thread, skipping the cache file and
	 * the handler queue.
	 */
	private void sendIfAllowed(Context context, JSONObject eventMessage) {

		// The message is checked as the instant type, which shouldSend accepts whenever the
		// network test passes, whatever the length.
		if (shouldSend(EventKeys.instantEventType, context,
				eventMessage.toString().length())) {
			sendToServer(context, eventMessage, postPath);
		}
	}

	/**
	 * The session counts as expired once more than 30000 ms have passed since the last pause. E.g.
	 * paused at 100000 and resumed at 125000 is 25000, so the session is extended. While a session
	 * runs, end is -1, so a resume with no pause in between starts a new session.
	 */
	private boolean isSessionExpired(SharedPreferences prefs) {
		// When no end is stored, the default is also -1. Now minus -1 then far exceeds 30000, so
		// the first resume after install starts a session.
		long last = prefs.getLong(EventKeys.sessionEndKey, -1);
		long now = System.currentTimeMillis();
		return (now - last) > 30000L;
	}

	/**
	 * Returning false means the caller keeps the batch in the cache for a later try. E.g. with the
	 * network up, a 300-character batch of a type other than the four listed below gives false. A
	 * 1200-character batch of that type, or a flush of any length, gives true.
	 */
	private static boolean shouldSend(String eventType, Context context,
			int msgLength) {
		boolean ret = false;
		Logger.debug("SDOAnalyzeAgent", "Log Message Lenth is " + msgLength
				+ " event type=" + eventType);
		// Without ACCESS_NETWORK_STATE the connectivity query cannot be made, so the check is
		// skipped and sending is attempted. With the permission, mobile or Wi-Fi must be
		// connected.
		if (context.getPackageManager().checkPermission(
				"android.permission.ACCESS_NETWORK_STATE",
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED
				|| isNetworkAvailable(context)) {
			// Short messages of ordinary event types are held back; long
			// messages and the special event types are sent.
			if (msgLength < 1000
					&& !EventKeys.instantEventType.equals(eventType)
					&& !EventKeys.immediateEventType.equals(eventType)
					&& !EventKeys.urgentEventType.equals(eventType)
					&& !EventKeys.flushEventType.equals(eventType)) {
				if (filterMode == 1
						&& EventKeys.sessionStartEventType.equals(eventType)
						&& msgLength >= 1000) {
					ret = true;
				} else if (filterMode == 2
						&& EventKeys.customEventType.equals(eventType)
						&& msgLength >= 1000) {
					ret = true;
				} else if (filterMode == 3
						&& (EventKeys.customEventType.equals(eventType) || EventKeys.sessionStartEventType
								.equals(eventType))
						&& msgLength >= 1000) {
					ret = true;
				} else if (filterMode == 0
						&& msgLength >= 1000) {
					ret = true;
				}
			} else {
				// Reached by any batch of 1000 characters or more, and by the four listed types
				// whatever their length.
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Extend an existing session.
	 * 
	 * @return current session id, or <code>null</code> if none is stored.
	 */
	private String extendSession(Context context, SharedPreferences prefs) {
		// extend existing session and save to settings
		Long now = System.currentTimeMillis();
		// Restarts the running-time clock while keeping the session id and the accumulated
		// duration.
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong(EventKeys.sessionStartKey, now);
		editor.putLong(EventKeys.sessionEndKey, -1);
		editor.commit();

		// The id is used only for logging, so null is harmless here.
		return prefs.getString(EventKeys.sessionIdKey, null);
	}

	/**
	 * Explicitly called by onPause event to enter background mode.
	 */
	protected static void onPause(Context context) {
		try {
			if (context == null) {
				Logger.error("SDOAnalyzeAgent",
						"unexpected null context");
			} else {
				instance.endSession(context);
			}
		} catch (Exception e) {
			Logger.error("SDOAnalyzeAgent",
					"Exception occurred in SDOAnalyzeAgent.onRause().");
		}
	}

	/**
	 * Synchronized like resumeSession and endSession, so an event is queued only between session
	 * updates, never during one.
	 */
	private synchronized void recordEvent(Context context, String tag,
			String label, int acc) {
		SharedPreferences prefs = getPrefs(context);
		if (prefs != null) {
			enqueueEvent(context, prefs, tag, label, acc);
		}
	}


	/**
	 * Sends on the caller's thread without shouldSend, the cache or the handler. A failure is only
	 * logged inside sendToServer.
	 */
	private void sendUnchecked(Context context, JSONObject eventMessage) {
		sendToServer(context, eventMessage, postPath);
	}

	protected static void flush(Context context) {
		try {
			if (context == null) {
				Logger.error("SDOAnalyzeAgent",
						"unexpected null context");
			}
			instance.flushInternal(context);
		} catch (Exception e) {
			Logger.error("SDOAnalyzeAgent",
					"Exception occurred in SDO.flush(). ");
		}
	}

	/**
	 * Queues the start message for the session id that startNewSession has just committed.
	 */
	private void sendSessionStart(Context context, SharedPreferences prefs) {
		// get current session
		String session = prefs.getString(EventKeys.sessionIdKey, null);
		// Without a stored session id, no start message is queued.
		if (session == null) {
			Logger.error("SDOAnalyzeAgent",
					"Missing session_id, ignore message");
			return;
		}

		JSONObject eventMessage = new JSONObject();

		try {
			// firstEvent is static and only ever set to false. So only the first session started
			// in the process gets a typed, timestamped start message.
			if (firstEvent) {
				eventMessage.put(EventKeys.eventTypeKey,
						EventKeys.sessionStartEventType);
				eventMessage.put(EventKeys.timestampKey,
						System.currentTimeMillis()); // 时间到毫秒
				firstEvent = false;
			}
		} catch (JSONException e) {
			return;
		}
		handler.post(new SendTask(this, context, eventMessage));
	}

	/**
	 * Merges the current message into the cached messages, grouped by event type with one array
	 * per type. E.g. cache {"a":[m1]} plus m2 of type "a" gives {"a":[m1,m2]}, and a message of
	 * type "b" adds "b":[m3]. The result is wrapped with the header and then either sent or
	 * written back.
	 */
	private void sendCachedMessages(Context context, JSONObject sendingMessage) {

		// The header is built on the handler thread for every batch, at send time rather than when
		// the event was recorded.
		JSONObject header = headerProvider.buildHeader(context);
		if (header == null) {
			// Without a header, nothing is sent. The cache file stays as it was and the current
			// message is lost.
			Logger.error("SDOAnalyzeAgent",
					"Fail to construct message header");
			return;
		}

		// Null when the cache file is missing, empty or unparsable. In that case the current
		// message starts a fresh cache below.
		JSONObject cachedMessage = loadCache(context);
		JSONObject jsonMessage = new JSONObject();

		String eventType;
		try {
			eventType = sendingMessage.getString(EventKeys.eventTypeKey);
			if (eventType == null)
				return;
			// A flush message is not added to the cache. It only triggers sending what the file
			// already holds.
			if (eventType != EventKeys.flushEventType) {
				// Append current message to cachedMessage
				if (cachedMessage != null) {
					if (cachedMessage.isNull(eventType)) {
						JSONArray cachedmsgs = new JSONArray();
						cachedmsgs.put(sendingMessage);
						cachedMessage.put(eventType, cachedmsgs);

					} else {
						JSONArray cachedmsgs = cachedMessage
								.getJSONArray(eventType);
						// getJSONArray returns the array held inside cachedMessage, so this append
						// updates the cache object in place.
						cachedmsgs.put(sendingMessage);
					}
				} else {
					cachedMessage = new JSONObject();
					JSONArray cachedmsgs = new JSONArray();
					cachedmsgs.put(sendingMessage);
					cachedMessage.put(eventType, cachedmsgs);
				}
			}
			// Only a flush can get here with no cache, since every other type has just created or
			// extended it.
			if (cachedMessage == null) {
				Logger.info("SDOAnalyzeAgent",
						"No cache message to flush");
				return;
			}

			// The batch is one object: the header under headerKey, and all cached messages,
			// grouped by type, under cacheKey.
			jsonMessage.put(EventKeys.headerKey, header);
			jsonMessage.put(EventKeys.cacheKey, cachedMessage);

		} catch (JSONException e) {
			// A JSON error here, such as a message without a type, deletes the whole cache file,
			// not just the current message.
			Logger.error("SDOAnalyzeAgent",
					"Fail to construct json message.");
			clearCache(context);
			return;
		}

		try {
			// The length tested is that of the whole batch, header included. Ordinary events
			// therefore build up in the file until the serialized batch reaches 1000 characters.
			if (shouldSend(eventType, context, jsonMessage.toString().length())) {
				// Try to send; the cache is dropped while the network is up,
				// else it is saved
				if (sendToServer(context, jsonMessage, flushPath) != null
						|| SDOAnalyzeAgent.isNetworkAvailable(context)) {
					clearCache(context);
					return;
				}
			}
		} catch (Exception e) {
			// Ignore
		}

		// Any path that did not clear the cache, including an exception during sending, rewrites
		// the file with the merged contents. The current message is thereby kept for a later send.
		saveToCache(context, cachedMessage);

	}

	/**
	 * Explicitly called by onResume event to start a new session or resume from
	 * background.
	 */
	private synchronized void resumeSession(Context context) {
		// Remembered so endSession can check that a pause pairs with the same context.
		appContext = context;
		SharedPreferences prefs = getPrefs(context);
		if (prefs != null) {
			if (isSessionExpired(prefs)) {
				String session = startNewSession(context, prefs);
				Logger.debug("SDOAnalyzeAgent", "Start new session: "
						+ session);
			} else {
				String session = extendSession(context, prefs);
				Logger.debug("SDOAnalyzeAgent", "Extend current session: "
						+ session);
			}
		}
	}

	private static void saveToCache(Context context, JSONObject cache) {
		String filename = getCacheFileName(context);

		FileOutputStream fos;
		try {
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// Replaces the whole file rather than appending. The default charset is used, matching
			// loadCache. Write errors are ignored, so a failed write loses what was merged.
			fos.write(cache.toString().getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

	}

	/**
	 * Explicitly called by onPause event to enter background mode.
	 */
	private synchronized void endSession(Context context) {
		// A mismatched context is only logged; the pause is still applied.
		if (appContext != context) {
			Logger.error("SDOAnalyzeAgent",
					"onPause() called without context from corresponding onResume()");
		}
		// Stored even after a mismatch, so the next check compares against this pause's context.
		appContext = context;

		SharedPreferences prefs = getPrefs(context);
		if (prefs != null) {
			long start = prefs.getLong(EventKeys.sessionStartKey, -1);
			// A start of -1 means no session is running, either never resumed or already paused. A
			// second pause therefore adds no time.
			if (start == -1) {
				Logger.error("SDOAnalyzeAgent",
						"onEndSession called before onStartSession");
			} else {
				long now = System.currentTimeMillis();
				long duration = prefs.getLong(EventKeys.sessionDurationKey, 0);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(EventKeys.sessionStartKey, -1);
				editor.putLong(EventKeys.sessionEndKey, now);
				// Duration adds up across extensions. E.g. stored 5000, start 20000, now 27000
				// gives 12000. The end stamp is what isSessionExpired measures from.
				editor.putLong(EventKeys.sessionDurationKey, duration
						+ (now - start));
				editor.commit();
			}
		}
	}

	/**
	 * The lock covers only queuing. The merge and send run later on the handler thread.
	 */
	private synchronized void flushInternal(Context context) {
		postFlushEvent(context);
	}

	private void postFlushEvent(Context context) {
		JSONObject eventMessage = new JSONObject();
		try {
			// A flush message carries only its type. It goes through the same handler queue, so it
			// runs after events posted earlier.
			eventMessage.put(EventKeys.eventTypeKey, EventKeys.flushEventType);
		} catch (JSONException e) {
			return;
		}
		handler.post(new SendTask(this, context, eventMessage));

	}

	/**
	 * Load message from cache
	 * 
	 * @return null if no message.
	 */
	private static JSONObject loadCache(Context context) {
		String filename = getCacheFileName(context);
		FileInputStream fis;

		JSONObject ret = null;
		try {
			// openFileInput throws FileNotFoundException when nothing has been cached yet. It is
			// caught below and gives null.
			fis = context.openFileInput(filename);
			// Reads the whole file in 16 KB chunks. A missing or empty file gives null. Unparsable
			// content deletes the file and also gives null.
			byte[] buffer = new byte[16384];
			String content = "";

			while (true) {
				int ch = fis.read(buffer);
				if (ch == -1) {
					break;
				}
				content += new String(buffer, 0, ch);
			}
			fis.close();

			if (content.length() == 0)
				return ret;

			try {
				ret = new JSONObject(content);
			} catch (JSONException e) {
				fis.close();
				clearCache(context);
				return ret;
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return ret;
	}

	private static void clearCache(Context context) {
		// Deletes the whole cache file. deleteFile just returns false when there is none.
		context.deleteFile(getCacheFileName(context));
	}

	/**
	 * Get or create SharedPreferances
	 * 
	 * @return the SharedPreferences instance
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("SDO_agent_state_"
				+ context.getPackageName(), Context.MODE_PRIVATE);
	}

	private static String getCacheFileName(Context context) {
		return "SDO_agent_cached_" + context.getPackageName();
	}

	/**
	 * Only mobile and Wi-Fi connections count; any other network type, or no ConnectivityManager,
	 * gives false.
	 */
	private static boolean isNetworkAvailable(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// Mobile is tested before Wi-Fi, and the first that reports CONNECTED returns true. A
			// missing NetworkInfo for a type counts as not connected.
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Runs one queued message through sendCachedMessages on the handler thread.
	 */
	static class SendTask implements Runnable {
		/**
		 * The context captured when the message was queued. On the handler thread it is used for
		 * the header, the cache file, the network check and the post.
		 */
		private final SDOAnalyzeAgent agent;
		private final Context context;
		private final JSONObject message;

		SendTask(SDOAnalyzeAgent agent, Context context, JSONObject message) {
			this.agent = agent;
			this.context = context;
			this.message = message;
		}

		/**
		 * sendCachedMessages is called only from here. With the single handler thread, cache
		 * merges therefore never overlap.
		 */
		public void run() {
			agent.sendCachedMessages(context, message);
		}
	}

}
