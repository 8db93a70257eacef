/*
 * Turns dates into short labels for display. Recent times become relative text from string
 * resources; older ones become a date formatted with the date_format resource in Locale.US. Needs
 * SheeApplication's context.
 */
package com.melvavan.shee.utils;

import com.melvavan.shee.R;
import com.melvavan.shee.SheeApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
	private TimeUtils() {}
	
	public static String toShowTime(Date createdAt) {
		String show = null;
		Date currentTime = new Date();
		long pastTime = currentTime.getTime() - createdAt.getTime();
		long minutes = TimeUnit.MILLISECONDS.toMinutes(pastTime);
		// Buckets by whole elapsed minutes, truncated: 150 minutes gives "2" plus hours_ago, and
		// 3000 gives "2" plus days_ago. From 5760 minutes (four days) on, the date is shown.
		// Future dates give a negative count and show just_now.
		if (minutes < 1) {
			show = SheeApplication.getAppContext().getString(R.string.just_now);
		} else if (minutes < 60) {
			show = minutes + SheeApplication.getAppContext().getString(R.string.minutes_ago);
		} else if (minutes < 24 * 60) {
			show = minutes / 60 + SheeApplication.getAppContext().getString(R.string.hours_ago);
		} else if (minutes < 24 * 60 * 4) {
			show = minutes / (24 * 60) + SheeApplication.getAppContext().getString(R.string.days_ago);
		} else {
			String formater = SheeApplication.getAppContext().getString(R.string.date_format);
			show = new SimpleDateFormat(formater, Locale.US).format(createdAt);
		}
		return show;
	}
	
	public static String toShowDay(Date createdAt) {
		String show = null;
		Date currentTime = new Date();
		// Days are whole local days, so the day changes at local midnight.
		long pastDay = toLocalDay(currentTime) - toLocalDay(createdAt);
		// Example: a creation time of 23:50 yesterday, seen at 00:10, counts as 1 day. Future days
		// also fall below 1 and show today.
		if (pastDay < 1) {
			show = SheeApplication.getAppContext().getString(R.string.today);
		} else if (pastDay < 4) {
			show = pastDay + SheeApplication.getAppContext().getString(R.string.days_ago);
		} else {
			String formater = SheeApplication.getAppContext().getString(R.string.date_format);
			show = new SimpleDateFormat(formater, Locale.US).format(createdAt);
		}
		return show;
	}
	
	/**
	 * Whole days since the epoch in the default time zone, so dates of one local day give one
	 * number.
	 */
	public static long toLocalDay(Date date) {
		long time = date.getTime();
		// The zone offset at that instant is added before truncating, so 20:00 UTC in a UTC+8 zone
		// falls on the next day.
		return TimeUnit.MILLISECONDS.toDays(time + TimeZone.getDefault().getOffset(time));
	}
	
	public static String toFormatDay(Date date) {
		String formater = SheeApplication.getAppContext().getString(R.string.date_format);
		return new SimpleDateFormat(formater, Locale.US).format(date);
	}
}
