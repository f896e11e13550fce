/*
 * Formats an epoch-millisecond timestamp, passed as text or as a Long, with a pattern via
 * DateUtils.formatTimestampInZone. It uses the named zone, or the device default when zoneID is
 * null.
 */
package com.galberex.hp.util.timer;

import com.galberex.hp.util.DateUtils;

import java.util.TimeZone;

public class TimeFormatUtils {
	public static String formatTimestamp(String zoneID,String timestamp,String pattern) {
		String dateString = null;
		// Null, empty or "0" text returns null, and other non-numeric text makes Long.parseLong
		// throw. An unknown zone ID falls back to GMT, as TimeZone.getTimeZone does.
		if (timestamp != null && !timestamp.equals("") && !timestamp.equals("0")) {
			TimeZone timezone;
			if (zoneID == null)
				timezone = TimeZone.getDefault();
			else
				timezone = TimeZone.getTimeZone(zoneID);
			
			dateString = DateUtils.formatTimestampInZone(Long.parseLong(timestamp), timezone, pattern);
		}
		return dateString;	
	}
	
	public static String formatTimestamp(String zoneID,Long timestamp,String pattern) {
		String dateString = null;
		if (timestamp != null && !timestamp.equals("") && !timestamp.equals("0")) {
			TimeZone timezone;
			if (zoneID == null)
				timezone = TimeZone.getDefault();
			else
				timezone = TimeZone.getTimeZone(zoneID);
			
			dateString = DateUtils.formatTimestampInZone(timestamp, timezone, pattern);
		}
		return dateString;	
	}

}
