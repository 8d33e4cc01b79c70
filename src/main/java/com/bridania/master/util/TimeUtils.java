/*
 * Converts epoch times between the device time zone and three others: a fixed server zone
 * (America/Chicago), the UTC timeline zone and a per-app festival zone. Conversions work in
 * seconds and take offsets from TimeZone.getOffset in milliseconds at a given instant, dividing
 * them by 1000 before applying them. compareTime and the getCurrent methods build on
 * convertUserToServerTime, and the CURRENT_TIME sentinel lets callers compare against the
 * converted present.
 */
package com.bridania.master.util;

import com.bridania.master.preferences.PreferencesFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class TimeUtils {

    public static final TimeZone TIMELINE_TIMEZONE = TimeZone.getTimeZone("UTC");
    public static final TimeZone SERVER_TIMEZONE = TimeZone.getTimeZone("America/Chicago");

    public static final int MODE_MILLIS = 0;
    public static final int MODE_SEC = 1;

    /**
     * Sentinel passed to compareTime in place of a time; it is replaced by the converted current
     * time rather than treated as a timestamp.
     */
    public static final long CURRENT_TIME = -222;

    public enum Comparator {
        EQUALS,
        LESS_THAN,
        GREATER_THAN,
        LESS_THAN_OR_EQUALS,
        GREATER_THAN_OR_EQUALS
    }

    /**
     * Checks if the time match based on the comparator mode.
     */
    public static boolean compareTime(long time1, Comparator comparator, long time2, boolean isTime1Mils, boolean isTime2Mils) {
        // When the flag is set, the value goes through convertUserToServerTime, which works in
        // seconds; an unflagged value or the sentinel passes through unchanged to the overload
        // below.
        long server_time1 = (isTime1Mils && time1 != CURRENT_TIME) ? convertUserToServerTime(time1) : time1;
        long server_time2 = (isTime2Mils && time2 != CURRENT_TIME )? convertUserToServerTime(time2) : time2;

        return compareTime(server_time1, comparator, server_time2);
    }

    public static boolean compareTime(long time1, Comparator comparator, long time2) {
        // Sentinel arguments become the current time converted to server time; other values are
        // compared as given. All five comparators return inside the switch.
        long server_time1 = (time1 == CURRENT_TIME) ? convertUserToServerTime(getCurrentUserTime()) : time1;
        long server_time2 = (time2 == CURRENT_TIME) ? convertUserToServerTime(getCurrentUserTime()) : time2;

        switch (comparator) {
            case EQUALS:
                return server_time1 == server_time2;
            case LESS_THAN:
                return server_time1 < server_time2;
            case GREATER_THAN:
                return server_time1 > server_time2;
            case LESS_THAN_OR_EQUALS:
                return server_time1 <= server_time2;
            case GREATER_THAN_OR_EQUALS:
                return server_time1 >= server_time2;
        }
        return false;
    }

    public static long getCurrentTimeMillis() {
        // Built from seconds, so the result is always a multiple of 1000.
        return getCurrentTime() * 1000;
    }

    public static long getCurrentTime() {
        return convertUserToServerTime(getCurrentUserTime());
    }

    public static long getTime(long unixTime) {
        return convertUserToServerTime(unixTime);
    }

    public static long getCurrentUserTimeAsFestivalTime() {
        long current_user_time_as_server_time = convertUserToServerTime(getCurrentUserTime());
        Timber.d("STEP 3: Find the user's equivalent server time | TimeUtils - Current user time (CST): " + Utils.getHhMmXMMMdd(current_user_time_as_server_time));

        long now = System.currentTimeMillis() / 1000;

        int festival_offset = getFestivalOffset(now);
        int user_offset = getUserOffset(now);

        // Offsets are in milliseconds: a festival zone at +1h against a user at UTC gives
        // 3,600,000, which adds 3600 seconds to the converted current time.
        long user_to_festival_offset = festival_offset - user_offset;

        Timber.d("STEP 4: Get the user to festival offset | TimeUtils - User to festival offset: " + (user_to_festival_offset / 1000 / 60 / 60));

        // This millisecond value is only logged; the seconds value on the next line is the one
        // returned.
        long current_user_time_with_festival_offset = (current_user_time_as_server_time * 1000) + user_to_festival_offset;
        long current_user_time_with_festival_offset_seconds = (current_user_time_as_server_time * 1000 + user_to_festival_offset) / 1000;

        Timber.d("STEP 5: Add the festival offset to the user time | TimeUtils - Combined time: " + current_user_time_with_festival_offset + " " + Utils.getHhMmXMMMdd(current_user_time_with_festival_offset_seconds));

        return current_user_time_with_festival_offset_seconds;
    }

    public static Date getCurrentDate() {
        return new Date(convertUserToServerTime(getCurrentUserTime()) * 1000);
    }

    public static Date getDateFromTime(long time, boolean isMillis) {
        // Only flagged values are converted; unflagged ones are used directly as seconds.
        long convertedTime = isMillis ? convertUserToServerTime(time) : time;
        // The time in seconds is multiplied by 1000, as Date expects milliseconds.
        return new Date(convertedTime * 1000);
    }

    public static Calendar getCurrentCalendar() {
        // The calendar uses the server zone but holds the shifted current instant from
        // getCurrentDate.
        Calendar calendar = Calendar.getInstance(SERVER_TIMEZONE, Locale.getDefault());

        Date date = getCurrentDate();
        calendar.setTime(date);

        return calendar;
    }

    private static long convertUserToServerTime(long user_time_in_seconds) {
        int server_offset = getServerOffset(user_time_in_seconds);
        int user_offset = getUserOffset(user_time_in_seconds);

        // Example: a user at UTC (offset 0) and a server on Chicago summer time (-18,000,000 ms)
        // give -18,000,000, so 18000 seconds are added to the input.
        long server_to_user_offset = server_offset - user_offset;

        Timber.d("STEP 2: Get server to user offset | TimeUtils - Offset: " + (server_to_user_offset / 1000 / 60 / 60));

        return user_time_in_seconds - (server_to_user_offset / 1000);
    }

    public static long convertServerTimeToUserTime(long server_time_in_seconds) {
        int server_offset = getServerOffset(server_time_in_seconds);
        int user_offset = getUserOffset(server_time_in_seconds);

        // The difference has the opposite sign to convertUserToServerTime, so for equal offsets it
        // reverses that shift: with the example there, 18000 seconds are subtracted.
        long server_to_user_offset = user_offset - server_offset;

        return server_time_in_seconds - (server_to_user_offset / 1000);
    }

    /**
     * Takes seconds but returns milliseconds; the UTC offset is 0, so for a user at +2h the result
     * is t*1000 + 7,200,000.
     */
    public static long convertTimelineTimeToUserTime(long timeline_time_in_seconds) {
        long timeline_time_in_milliseconds = timeline_time_in_seconds * 1000;

        int user_offset = getUserOffset(timeline_time_in_seconds);
        int timeline_offset = TIMELINE_TIMEZONE.getOffset(timeline_time_in_milliseconds);

        long timeline_to_user_offset = user_offset - timeline_offset;

        return timeline_time_in_milliseconds + timeline_to_user_offset;
    }

    public static long getCurrentUserTime() {
        Timber.d("STEP 1: Get the current user time | TimeUtils - User time: " + Utils.getHhMmXMMMdd(System.currentTimeMillis() / 1000));
        return (System.currentTimeMillis() / 1000);
    }

    public static TimeZone getUserTimeZone() {
        return TimeZone.getDefault();
    }

    private static int getServerOffset(long time_in_seconds) {
        return SERVER_TIMEZONE.getOffset(time_in_seconds * 1000);
    }

    private static int getUserOffset(long time_in_seconds) {
        return getUserTimeZone().getOffset(time_in_seconds * 1000);
    }

    private static int getFestivalOffset(long time_in_seconds) {
        return PreferencesFactory.getActiveAppPreferences().getFestTimezone().getOffset(time_in_seconds * 1000);
    }

    public static long getUTCFestivalTimeFromServerTime(long server_time_in_seconds) {
        long current_server_time = System.currentTimeMillis() / 1000;
        // The festival-to-server offset is taken at the current moment, not at the given time: a
        // festival one hour ahead of the server subtracts 3600 seconds, and a festival in the
        // server zone returns the input unchanged.
        long offset =  (server_time_in_seconds * 1000) - (getFestivalOffset(current_server_time) - getServerOffset(current_server_time));
        long UTC_time = offset / 1000;

        return UTC_time;
    }


}
