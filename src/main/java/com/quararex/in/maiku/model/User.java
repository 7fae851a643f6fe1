/*
 * Carries the account id and token given at construction, with no setters, and tells the offline
 * account apart by its id alone.
 */
package com.quararex.in.maiku.model;

/**
 * The signed-in account: sndaID is the server's userId, token goes with each request. Someone
 * who has not signed in uses the app as the offline user, sndaID "-1".
 */
public class User {
	private String sndaID;
	private String token;

	public User(String sndaID, String token) {
		this.sndaID = sndaID;
		this.token = token;
	}

	public String getSndaID() {
		return sndaID;
	}

	public String getToken() {
		return token;
	}

	public boolean isOffLineUser() {
		// Comparing from the literal side means a null id gives false rather than throwing.
		return "-1".equals(sndaID);
	}
}
