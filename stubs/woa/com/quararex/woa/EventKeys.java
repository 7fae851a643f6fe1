/* Stand-in for the unavailable sign-in SDK's analytics event keys and types; the service's own
 * names are unknown, so these are plain ones. */
package com.quararex.woa;

class EventKeys {
	static final String sessionPrefixKey = "session_prefix";
	static final String sessionIdKey = "session_id";
	static final String sessionStartKey = "session_start";
	static final String sessionEndKey = "session_end";
	static final String sessionDurationKey = "session_duration";
	static final String eventTypeKey = "type";
	static final String timestampKey = "time";
	static final String tagKey = "tag";
	static final String labelKey = "label";
	static final String accKey = "acc";
	static final String headerKey = "header";
	static final String cacheKey = "events";
	static final String defaultEventType = "event";
	static final String instantEventType = "instant";
	static final String immediateEventType = "immediate";
	static final String urgentEventType = "urgent";
	static final String flushEventType = "flush";
	static final String sessionStartEventType = "start";
	static final String customEventType = "custom";
}
