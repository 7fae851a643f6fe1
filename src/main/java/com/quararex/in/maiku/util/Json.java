/*
 * Parses a server answer once and reads its fields by name.
 */
package com.quararex.in.maiku.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer. getString gives null for a missing or null field; getInt and getBoolean need
 * the field.
 */
public class Json {
	private JSONObject json;

	public Json(String result) throws JSONException {
		this(new JSONObject(result));
	}

	public Json(JSONObject json) {
		this.json = json;
	}

	public JSONObject getJson() {
		return json;
	}

	public String getString(String name) {
		// isNull catches both a missing field and a JSON null first, because optString would turn
		// a JSON null into the text "null".
		return json.isNull(name) ? null : json.optString(name);
	}

	public int getInt(String name) throws JSONException {
		return json.getInt(name);
	}

	public boolean getBoolean(String name) throws JSONException {
		return json.getBoolean(name);
	}
}
