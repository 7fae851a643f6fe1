/*
 * Holds the text and contact address of a feedback message and turns them into the JSON object
 * posted as its data field.
 */
package com.quararex.in.maiku.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback {
	private String desc;
	private String email;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * The form field "data" of a feedback post.
	 */
	public JSONObject feedbackToJson() throws JSONException {
		JSONObject json = new JSONObject();
		// org.json drops a key whose value is null, so an unset desc or email is left out of the
		// object rather than sent as null.
		json.put("desc", desc);
		json.put("email", email);
		return json;
	}
}
