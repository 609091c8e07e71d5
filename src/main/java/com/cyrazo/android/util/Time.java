/*
 * Represents a time of day as separate hour, minute and second fields, with no date. Values come
 * from a colon-separated string, explicit numbers or the current clock, and getStorableString
 * writes the H:MM:SS form that the string constructor reads back. The display methods turn hours
 * into 12-hour form through getHoursDisplay and add an a or p marker. after, subtractMinutes and
 * getDurationMinutes compare or measure against another Time. Setters store values without range
 * checks.
 */
package com.cyrazo.android.util;

import java.util.Calendar;
import java.util.Date;

public class Time
{
	private static final String		COLON	= ":";
	private static final int MINUTES_PER_DAY = 60 * 24;
	

	private int mHours;
	private int mMinutes;
	private int mSeconds;
	
	
	/**
	 * Needs at least hours and minutes, and seconds stay 0 when absent; fewer than two parts or
	 * non-numeric text throws.
	 */
	public Time(String time)
	{
		String[] splits = time.split(COLON);
		
		mHours = Integer.parseInt(splits[0]);
		mMinutes = Integer.parseInt(splits[1]);
		
		if (splits.length > 2)
		{
			mSeconds = Integer.parseInt(splits[2]);
		}
	}
	
	public Time(int hours, int minutes, int seconds)
	{
		mHours = hours;
		mMinutes = minutes;
		mSeconds = seconds;
	}
	
	public Time(int hours, int minutes)
	{
		this(hours, minutes, 0);
	}
	
	/**
	 * Reads the current time in the default time zone.
	 */
	public Time()
	{
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(new Date());
		
		mHours = cal.get(Calendar.HOUR_OF_DAY);
		mMinutes = cal.get(Calendar.MINUTE);
		mSeconds = cal.get(Calendar.SECOND);
	}
	
	public void truncToHour()
	{
		mMinutes = 0;
		mSeconds = 0;
	}

	public void addHours(int hourDelta)
	{
		mHours += hourDelta;
		// Wraps into 0 to 23 with no day carry; the extra + 24 handles negatives, so 2 - 5 = -3
		// becomes 21, and 23 + 2 becomes 1.
		mHours = ((mHours % 24) + 24) % 24;
	}
	
	/**
	 * Returns boolean if this time object occurs on or after the one passed
	 * @param otherTime
	 */
	public boolean onOrAfter(Time otherTime)
	{
		return this.equals(otherTime) || after(otherTime);
	}
	
	/**
	 * Compares hours, then minutes, then seconds; equal times and a null argument both give false.
	 */
	public boolean after(Time otherTime)
	{
		boolean result = false;
		
		if (otherTime != null)
		{
			if (getHours() > otherTime.getHours())
			{
				result = true;
			}
			else if (getHours() == otherTime.getHours())
			{
				if (getMinutes() > otherTime.getMinutes())
				{
					result = true;
				}
				else if (getMinutes() == otherTime.getMinutes())
				{
					if (getSeconds() > otherTime.getSeconds())
					{
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	
	// constant method
	public boolean isAm()
	{
		return mHours < 12;
	}
	
	/**
	 * 00:30 displays as 12:30 am
	 * 6:00 displays as 6:00am
	 * 12:00 displays as 12:00 pm
	 * 23:30 displays as 11:30 pm
	 */
	public int getHoursDisplay(boolean show24Hour)
	{
		return show24Hour ? mHours : mHours < 1 ? mHours + 12 : mHours > 12 ? mHours - 12 : mHours;
	}
	
	public String getStorableString()
	{
		// Hours are unpadded while minutes and seconds get two digits, as in 9:05:00, which the
		// string constructor parses back.
		return mHours + COLON + StringUtils.padZeroes(mMinutes, 2) + COLON + StringUtils.padZeroes(mSeconds, 2);
	}
	
	public String getDisplayString(boolean show24Hour, boolean showMinutesAndSeconds)
	{
		// true picks getDisplayStringShort, which drops zero minutes; false picks the full H:MM
		// form.
		return showMinutesAndSeconds ? getDisplayStringShort(show24Hour) : getDisplayString(show24Hour);
	}
	
	public String getDisplayString(boolean show24Hour)
	{
		StringBuilder ret = new StringBuilder();
		
		// Example: 13:05 gives 1:05 p in 12-hour mode and 13:05 in 24-hour mode.
		ret.append(getHoursDisplay(show24Hour)).append(COLON).append(StringUtils.padZeroes(mMinutes, 2));
		
		if (!show24Hour)
		{
			ret.append(" ");
			
			if (isAm())
			{
				ret.append("a");
			}
			else
			{
				ret.append("p");
			}
		}
		
		return ret.toString();
	}
	
	// Omits the minutes when they are zero
	public String getDisplayStringShort(boolean show24Hour)
	{
		StringBuilder ret = new StringBuilder();
		
		// Example: 13:00 gives 1p and 13:05 gives 1:05p, with no space before the marker.
		ret.append(getHoursDisplay(show24Hour));
		if (mMinutes != 0)
		{
			ret.append(COLON).append(StringUtils.padZeroes(mMinutes, 2));
		}
		
		if (!show24Hour)
		{
			if (isAm())
			{
				ret.append("a");
			}
			else
			{
				ret.append("p");
			}
			
		}
		
		
		return ret.toString();
	}
	
	
	public String toStringWithSeconds(boolean show24Hour)
	{
		String withSeconds = getHoursDisplay(show24Hour) + COLON + StringUtils.padZeroes(mMinutes, 2) + COLON + StringUtils.padZeroes(mSeconds, 2);
		// Example: 00:07:09 gives 12:07:09 a in 12-hour mode.
		return show24Hour ? withSeconds : withSeconds + (isAm() ? " a" : " p");
	}
	
	
	public void setHours(int hours)
	{
		mHours = hours;
	}
	
	public int getHours()
	{
		return mHours;
	}
	
	public void setMinutes(int minutes)
	{
		mMinutes = minutes;
	}
	
	public int getMinutes()
	{
		return mMinutes;
	}
	
	public void setSeconds(int seconds)
	{
		mSeconds = seconds;
	}
	
	public int getSeconds()
	{
		return mSeconds;
	}
	
	public boolean isMidnight()
	{
		return mHours == 0 && mMinutes == 0 && mSeconds == 0;
	}
	
	/*
	 * Returns the difference in minutes between the two times. NOT stripped to 0
	 */
	public int subtractMinutes(Time other)
	{
		// Seconds are ignored and the result may be negative: 9:15 minus 10:45 gives -60 - 30 =
		// -90.
		int minDiff = getMinutes() - other.getMinutes();
		int hourDiff = getHours() - other.getHours();
		
		return hourDiff * 60 + minDiff;
	}
	
	/**
	 * Get the duration minutes between two times plus a given number of full days
	 * @param start
	 * @param numFullDays
	 */
	public int getDurationMinutes(Time start, int numFullDays)
	{
		// A negative day count is treated as 0. Example: end 01:30, start 22:00 and one full day
		// give 1440 - 1230 = 210.
		return Math.max(0, numFullDays) * MINUTES_PER_DAY + subtractMinutes(start);
	}


	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + mHours;
		result = prime * result + mMinutes;
		result = prime * result + mSeconds;
		return result;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Time other = (Time) obj;
		// Fields are compared as stored, so unnormalized values such as 24:00:00 and 0:00:00
		// differ; hashCode uses the same three fields, so equal objects hash alike.
		if (mHours != other.mHours)
			return false;
		if (mMinutes != other.mMinutes)
			return false;
		if (mSeconds != other.mSeconds)
			return false;
		return true;
	}

}
