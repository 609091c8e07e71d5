/*
 * Static text helpers: a null-or-empty check, zero padding, list joining with a localized and, and
 * English ordinal suffixes that the recurrence and time labels build on.
 */
package com.cyrazo.android.util;

import android.content.res.Resources;

import com.cyrazo.android.R;

import java.util.List;

public class StringUtils
{
	private static final String SUFFIX_ND = "nd";
	private static final String SUFFIX_TH = "th";
	private static final String SUFFIX_ST = "st";
	private static final String SUFFIX_RD = "rd";
	private static final String COMMA_SPACE = ", ";
	private static final char SPACE = ' ';
	
	
	private StringUtils()
	{
		
	}
	
	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.compareTo("") == 0 ? true : false;
	}
	
	/**
	 * Pads on the left with zeros up to padTo characters and never truncates: (5, 2) gives 05 and
	 * (123, 2) gives 123.
	 */
	public static String padZeroes(int i, int padTo)
	{
		StringBuilder ret = new StringBuilder();
		
		ret.append(String.valueOf(i));
		
		while (ret.length() < padTo) ret.insert(0, "0");
		
		return ret.toString();
	}
	
	/**
	 * Joins with commas and puts the message_and word before the last item, with no comma before
	 * it: [a, b, c] gives a, b and c. Two items give a and b, one item gives just itself, and an
	 * empty list gives an empty string.
	 */
	public static String join(Resources resources, List objects)
	{
		StringBuilder sb = new StringBuilder();
		int size = objects.size();
		for (int index = 0; index < size; ++index)
		{
			sb.append(objects.get(index).toString());
			if (index + 2 == size)
			{
				sb.append(SPACE).append(resources.getString(R.string.message_and)).append(SPACE);
			}
			else if (index + 1< size)
			{
				sb.append(COMMA_SPACE);
			}
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Values 4 to 20 take th first, so 11th, 12th and 13th come out right; other values go by
	 * their last digit, as in 21st, 22nd, 23rd and 24th. -1 gives the word last rather than a
	 * number.
	 */
	public static String getFancyNumber(int x)
	{
		String suffix = "";
		
		if (x == -1)
		{
			suffix = "last";
		}
		else if (x >= 4 && x <= 20)
		{
			suffix = x + SUFFIX_TH;
		}
		else
		{
			switch(x % 10)
			{
				case 1:
		
					suffix = x + SUFFIX_ST;
					break;
					
				case 2:
		
					suffix = x + SUFFIX_ND;
					break;
					
				case 3:
		
					suffix = x + SUFFIX_RD;
					break;
					
				default :
					
					suffix = x + SUFFIX_TH;
					
					break;
			}
		}
		
		return suffix;
	}
	
	
}
