/*
 * Static date helpers that work in the device's default time zone.
 */
package com.belrelia.sdk.core.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Returns the default zone's ID string as Java's TimeZone reports it.
     */
    public static String getFlashSeatsCurrentTimezoneId() {
        return TimeZone.getDefault().getID();
    }

    public static boolean isToday(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        // Compares year and day of year in the default zone, so two times on the same calendar day
        // match even hours apart.
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }
}
