package com.cyvolio.common.util;

/**
 * String checks shared by the pay channels.
 */
public class StringTools {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

}
