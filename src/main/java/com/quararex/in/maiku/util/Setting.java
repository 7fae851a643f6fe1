/*
 * Stores the user's sndaID and token in the private "user" preferences and reads them back as a
 * User. setUser writes both values, and deleleUserStatus wipes the preferences on sign-out.
 */
package com.quararex.in.maiku.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.in.maiku.model.User;

/**
 * Keeps the signed-in user across starts.
 */
public class Setting {
	private static final String PREFS_USER = "user";

	public static void setUser(Context context, User user) {
		// commit writes synchronously, so the values are on disk before setUser returns.
		context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE).edit()
				.putString("sndaID", user.getSndaID())
				.putString("token", user.getToken()).commit();
	}

	public static void deleleUserStatus(Context context) {
		context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE).edit()
				.clear().commit();
	}

	/**
	 * Never null: with nobody saved it is the offline user "-1".
	 */
	public static User getUser(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_USER,
				Context.MODE_PRIVATE);
		// The token defaults to null, so the offline user has none.
		return new User(sp.getString("sndaID", "-1"), sp.getString("token",
				null));
	}
}
