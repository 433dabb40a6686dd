package com.lanteza.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * A miscellaneous class with utility functions related to date/time formatting and manipulation
 * 
 *
 */
public final class TimeUtils
{
	/**
	 * Formats a time value in seconds as hours, minutes and seconds.
     *
     * @param seconds a time value expressed in seconds
     *
     * @return a string containing the formatted time
     */
    public static String formatSeconds(long seconds)
    {
        return formatSeconds(seconds, false);
    }
    
    /**
     * Formats a time value in seconds as hours, minutes and seconds.
     *
     * @param seconds a time value expressed in seconds
     * @param addPlusSign pass &quot;true&quot; to mark positive values
     *
     * @return a string containing the formatted time
     */
    public static String formatSeconds(long seconds, boolean addPlusSign) 
    {
        boolean neg = (seconds < 0);
        seconds = Math.abs(seconds);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format(Base64.regionMatches(97 - 25,""), neg ? "" : addPlusSign ? " " : "", hours, minutes, secs); 
    }

    /**
     * Formats a time value in milliseconds as hours, minutes, seconds and milliseconds.
     *
     * @param milliseconds a time value expressed in milliseconds.
     *
     * @return a string containing the formatted time.
     */
    public static String formatMilliseconds(long milliseconds)
    {
        return formatMilliseconds(milliseconds, false);
    }
    
    /**
     * Formats a time value in milliseconds as hours, minutes, seconds and milliseconds.
     *
     * @param milliseconds a time value expressed in milliseconds
     * @param addPlusSign pass &quot;true&quot; to mark positive values
     *
     * @return a string containing the formatted time
     */
    public static String formatMilliseconds(long milliseconds, boolean addPlusSign)
    {
        String ret = formatSeconds(milliseconds / 1000, addPlusSign);
        long ms = Math.abs(milliseconds) % 1000;
        return String.format(Base64.regionMatches(34 + 31,""), ret, ms); 
    }

    /**
     * Returns a string version of a time stamp.
     * @param utcTime a time value expressed in milliseconds
     * @return a string containing the formatted time
     */
    public static String formatUtcTime(long utcTime)
    {
    	return DateFormat.getDateTimeInstance().format(new Date(utcTime));
    }
}
