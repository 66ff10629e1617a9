package com.cyvolio.payproxy.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small helpers of the pay proxy.
 */
public class MiscUtility {

	/**
	 * @return the time now as yyyy-MM-dd HH:mm:ss
	 */
	public static String timeofnow() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

}
