package com.cyrazo.androidtmobile.util;

import java.util.Calendar;
import java.util.Date;

/**
 * A time of day with hours, minutes and seconds.
 */
public class Time {

    private static final String COLON = ":";
    private static final int MINUTES_PER_DAY = 24 * 60;

    // Data members
    private int mHours;
    private int mMinutes;
    private int mSeconds;

    // Constructors
    public Time(String timeStr) {
        // Accepts "h:mm" or "h:mm:ss", with seconds defaulting to 0. A string without a colon
        // throws ArrayIndexOutOfBoundsException; non-numeric parts throw NumberFormatException.
        String[] nums = timeStr.split(COLON);
        mHours = Integer.parseInt(nums[0]);
        mMinutes = Integer.parseInt(nums[1]);
        if (nums.length > 2) {
            mSeconds = Integer.parseInt(nums[2]);
        }
    }

    public Time(int hours, int minutes, int seconds) {
        mHours = hours;
        mMinutes = minutes;
        mSeconds = seconds;
    }

    public Time(int hours, int minutes) {
        this(hours, minutes, 0);
    }

    public Time() {
        // Current time of day in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date()); // Throw away the Date, just get time

        mHours = cal.get(Calendar.HOUR_OF_DAY);
        mMinutes = cal.get(Calendar.MINUTE);
        mSeconds = cal.get(Calendar.SECOND);
    }

    /**
     * Truncate this time to just the hour. (Basically sets minutes and seconds
     * to zero.)
     */
    public void truncToHour() {
        mMinutes = 0;
        mSeconds = 0;
    }

    /**
     * Add some number of hours to the time. Will not roll-over to the next
     * day.
     */
    public void addHours(int hours) {
        // Wraps within the day, e.g. 22 plus 3 gives 1.
        mHours += hours;
        mHours = ((mHours % 24) + 24) % 24; // Don't change the day
    }

    // Other methods
    /**
     * Is this time after other, or equal to it?
     */
    public boolean onOrAfter(Time other) {
        // A null other gives false, since both equals and after reject null.
        return (this.equals(other) || this.after(other));
    }

    /**
     * Is this time after other?
     */
    public boolean after(Time other) {
        boolean ret = false;
        // Compares hours, then minutes, then seconds; a null other counts as not after.
        if (other != null) {
            if (this.getHours() > other.getHours()) {
                ret = true;
            } else if (this.getHours() == other.getHours()) {
                if (this.getMinutes() > other.getMinutes()) {
                    ret = true;
                } else if (this.getMinutes() == other.getMinutes()) {
                    if (this.getSeconds() > other.getSeconds()) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns true if this time occurs BEFORE noon.
     */
    public boolean isAm() {
        return mHours < 12;
    }

    /**
     * Returns the hour of this time; unless 24-hour format is requested, in
     * the range 1-12 (12pm as 12).
     */
    public int getHoursDisplay(boolean is24HourFormat) {
        // In 12-hour form 0 becomes 12 and 13 to 23 become 1 to 11, so midnight shows as 12 and 1
        // pm as 1; 12 stays 12.
        return is24HourFormat ? mHours
                : mHours < 1 ? mHours + 12 : mHours > 12 ? mHours - 12 : mHours;
    }

    /**
     * Returns a string of the format "h:mm:ss" that this class understands.
     */
    public String getStorableString() {
        // Minutes and seconds are padded to two digits, e.g. "9:05:00", which the String
        // constructor parses back.
        return mHours + COLON + StringUtils.padZeroes(mMinutes, 2) + COLON + StringUtils.padZeroes(mSeconds, 2);
    }

    public String getDisplayString(boolean is24HourFormat, boolean shortFormat) {
        return shortFormat ? getDisplayStringShort(is24HourFormat) : getDisplayString(is24HourFormat);
    }

    /**
     * Returns a string in the format "h:mm a/p" that is suitable for
     * displaying to the user.
     */
    public String getDisplayString(boolean is24HourFormat) {
        StringBuilder ret = new StringBuilder();
        ret.append(getHoursDisplay(is24HourFormat));
        ret.append(COLON);
        ret.append(StringUtils.padZeroes(mMinutes, 2));
        if (!is24HourFormat) {
            ret.append(" ");
            if (isAm()) {
                ret.append("a");
            } else {
                ret.append("p");
            }
        }

        return ret.toString();
    }

    /**
     * Returns a string in the format "h(:mm)" that is suitable for
     * displaying to the user, omitting the minutes if they are zero.
     */
    public String getDisplayStringShort(boolean is24HourFormat) {
        StringBuilder ret = new StringBuilder();
        ret.append(getHoursDisplay(is24HourFormat));
        // E.g. 9:00 pm gives "9p" and 9:30 am "9:30a", with no space before the marker, unlike
        // getDisplayString.
        if (mMinutes != 0) {
            ret.append(COLON);
            ret.append(StringUtils.padZeroes(mMinutes, 2));
        }
        if (!is24HourFormat) {
            if (isAm()) {
                ret.append("a");
            } else {
                ret.append("p");
            }
        }

        return ret.toString();
    }

    /**
     * Returns "h:mm:ss", followed by " a" or " p" unless in 24-hour format.
     */
    public String toStringWithSeconds(boolean is24HourDisplay) {
        String withSeconds = getHoursDisplay(is24HourDisplay) + COLON + StringUtils.padZeroes(mMinutes, 2) + COLON + StringUtils.padZeroes(mSeconds, 2);
        return is24HourDisplay ? withSeconds : withSeconds + (isAm() ? " a" : " p");
    }

    // Getters and Setters
    /**
     * @param hours
     *            the hours to set
     */
    public void setHours(int hours) {
        mHours = hours;
    }

    /**
     * @return the hours
     */
    public int getHours() {
        return mHours;
    }

    /**
     * @param minutes
     *            the minutes to set
     */
    public void setMinutes(int minutes) {
        mMinutes = minutes;
    }

    /**
     * @return the minutes
     */
    public int getMinutes() {
        return mMinutes;
    }

    /**
     * @param seconds
     *            the seconds to set
     */
    public void setSeconds(int seconds) {
        mSeconds = seconds;
    }

    /**
     * @return the seconds
     */
    public int getSeconds() {
        return mSeconds;
    }

    public boolean isMidnight() {
        return (mHours == 0 && mMinutes == 0 && mSeconds == 0);
    }

    /**
     * Returns the number of minutes by which this time exceeds that of a given
     * subtrahend.
     */
    public int subtractMinutes(Time subTime) {
        // Ignores seconds and is negative when this is earlier; 10:15 minus 9:45 is 1 * 60 - 30 =
        // 30.
        int minDiff = this.getMinutes() - subTime.getMinutes();
        int hourDiff = this.getHours() - subTime.getHours();
        return hourDiff * 60 + minDiff;
    }

    /**
     * Finds the duration of the time span from startTime to this (interpreted as
     * an end time).
     *
     * @param dateSpan
     *            ::= The number days from 'startTime' to 'this'
     */
    public int getDurationMinutes(Time startTime, int dateSpan) {
        // Negative spans count as 0. Start 23:00, end 01:00, span 1: 1440 + (60 - 1380) = 120.
        return Math.max(0, dateSpan) * MINUTES_PER_DAY + this.subtractMinutes(startTime);
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mHours;
        result = prime * result + mMinutes;
        result = prime * result + mSeconds;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = true;
        if (this == obj) {
        } else if (obj == null) {
            ret = false;
        } else if (getClass() != obj.getClass()) {
            ret = false;
        } else {
            Time other = (Time) obj;
            if (mHours != other.mHours) {
                ret = false;
            } else if (mMinutes != other.mMinutes) {
                ret = false;
            } else if (mSeconds != other.mSeconds) {
                ret = false;
            }
        }
        return ret;
    }
}
