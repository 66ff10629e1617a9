/*
 * Shifts the current date by -1, 0 or 1 days, in the default time zone, and formats it.
 */
package com.cyvolio.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Dates as yyyy-MM-dd, counted from today.
 */
public class DatetimeUtil {

	public static String today() {
		return day(0);
	}

	public static String yesterday() {
		return day(-1);
	}

	public static String tomorrow() {
		return day(1);
	}

	private static String day(int offset) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add carries across month and year ends, so the 1st minus one day gives the
		// previous month's last day.
		calendar.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

}
