/*
 * Creates an empty ArrayList, with the element type inferred from the caller.
 */
package com.quararex.in.maiku.util;

import java.util.ArrayList;

public class Lists {

	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}
}
