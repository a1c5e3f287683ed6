package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar-day helpers in the default time zone (the app sets Europe/Berlin).
 */
public class DateUtils {

    /**
     * @return the date the given number of calendar days later (earlier when negative), same time
     * of day
     */
    public static Date addDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /**
     * @return the number of calendar days from the day of from to the day of to (negative when to
     * lies before from); daylight saving changes do not count
     */
    public static int calcDays(Calendar from, Calendar to) {
        long a = dayNumber(from);
        long b = dayNumber(to);
        return (int) (b - a);
    }

    /**
     * Counts whole local days since the epoch. Adding the zone and daylight saving offsets turns
     * the instant into local wall-clock time, so the day changes at local midnight, not UTC
     * midnight. In Berlin summer time, 00:30 local is 22:30 UTC the evening before, and plus 2 h
     * it lands in the local day.
     */
    private static long dayNumber(Calendar c) {
        long local = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        long day = 24L * 60 * 60 * 1000;
        long n = local / day;
        // Division truncates toward zero, so times before the epoch are floored by hand. For
        // example, -1 ms gives quotient 0 but day -1.
        return local % day < 0 ? n - 1 : n;
    }

    /**
     * @return the date cut down to the last full 10 minutes, e.g. 12:37:15 gives 12:30:00
     */
    public static Date getLastRound10minutesDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Integer division drops the last digit: minute 37 gives 37 / 10 * 10 = 30.
        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) / 10 * 10);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Sets the calendar to the start (00:00:00.000) of its day.
     *
     * @return the new time of the calendar
     */
    public static Date normalizeToDayStart(Calendar cal) {
        // This changes the caller's calendar, not a copy.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * @return the start (00:00:00.000) of the day of the date, or null for null
     */
    public static Date normalizeToDayStart(Date date) {
        if (date == null)
            return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return normalizeToDayStart(cal);
    }

    /**
     * @return whether both dates fall on the same calendar day; false when either is null
     */
    public static boolean isSameDay(Date d1, Date d2) {
        if (d1 == null || d2 == null)
            return false;
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        // Both calendars use the default zone, so "same day" means the same local day.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
