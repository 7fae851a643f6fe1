/* Stand-in for the unavailable sign-in SDK's feedback flag: set once a login feedback is given. */
package com.quararex.woa;

public class FeedbackState {
	public static boolean pending;
}
