/* Stand-in base of the unavailable sign-in SDK's analytics agents: the ids the service would issue
 * (none here), the agent's preferences and a JSON put. */
package com.quararex.woa;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AnalyzeAgent {
	String clientId;
	String channelId;
	String appKey;
	String deviceUid;
	String sessionId;

	public abstract JSONObject collect(Context context);

	SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("SDO_agent_info_" + context.getPackageName(), Context.MODE_PRIVATE);
	}

	void put(JSONObject json, String key, Object value) throws JSONException {
		json.put(key, value);
	}
}
