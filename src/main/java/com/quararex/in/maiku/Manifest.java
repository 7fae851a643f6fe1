/*
 * Holds the app's custom permission name as a string constant.
 */
package com.quararex.in.maiku;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String WRITE_SCHEDULE = "com.quararex.in.maiku.permission.WRITE_SCHEDULE";
	}
}
