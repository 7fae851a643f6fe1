/* Stand-in for the unavailable sign-in SDK's stopwatch: the start and the length in ms of one step
 * of a task, for its records. */
package com.quararex.woa;

public class SessionManager {
	private long startTime;
	private long duration;

	public static SessionManager newInstance() {
		return new SessionManager();
	}

	public SessionManager start() {
		startTime = System.currentTimeMillis();
		return this;
	}

	public void stop() {
		duration = System.currentTimeMillis() - startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getDuration() {
		return duration;
	}
}
