/*
 * Stand-in for the ObjectML library's org.objectml.util.Misc, which cannot be had:
 * identifiers and date formats.
 */
package org.objectml.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Misc {

	public static String uuid() {
		return UUID.randomUUID().toString();
	}

	public static String formatDateRFC822(Date date) {
		return format("EEE, dd MMM yyyy HH:mm:ss zzz", date);
	}

	public static String formatTimestamp(Date date) {
		return format("yyyyMMddHHmmssSSS", date);
	}

	public static String formatDate(Date date) {
		return format("yyyy-MM-dd'T'HH:mm:ss'Z'", date);
	}

	private static String format(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}
}
