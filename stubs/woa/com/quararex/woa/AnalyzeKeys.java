/* Stand-in for the unavailable sign-in SDK's analytics header keys; the service's own names are
 * unknown, so these are plain ones. */
package com.quararex.woa;

class AnalyzeKeys {
	static final String lastCollectKey = "last_collect";
	static final String cacheKey = "header";
	static final String imeiKey = "imei";
	static final String modelKey = "model";
	static final String simSerialKey = "sim_serial";
	static final String phoneKey = "phone";
	static final String clientIdKey = "client_id";
	static final String channelKey = "channel";
	static final String appKeyKey = "app_key";
	static final String deviceUidKey = "device_uid";
	static final String sdkVersionKey = "sdk_version";
	static final String sessionKey = "session";
	static final String appVersionKey = "app_version";
	static final String platformKey = "platform";
	static final String platformValue = "android";
	static final String sdkIntKey = "sdk_int";
	static final String releaseKey = "release";
	static final String countryKey = "country";
	static final String localeKey = "locale";
	static final String timezoneKey = "timezone";
	static final String screenKey = "screen";
	static final String networkKey = "network";
	static final String ipKey = "ip";
	static final String operatorKey = "operator";
	static final String latitudeKey = "latitude";
	static final String longitudeKey = "longitude";
	static final String cpuKey = "cpu";
	static final String orientationKey = "orientation";
	static final String cidKey = "cid";
	static final String lacKey = "lac";
	static final String mccKey = "mcc";
	static final String mncKey = "mnc";
	static final String simCountryKey = "sim_country";
	static final String unknownNetworkValue = "Unknown";
}
