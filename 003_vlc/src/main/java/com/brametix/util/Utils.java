/*
 * Treats null and the zero-length string alike as empty; a string of only whitespace is not empty.
 */
package com.brametix.util;

public class Utils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
