/*
 * Static text helpers for display: an emptiness check, zero padding, joining a list into a phrase
 * such as a, b and c, and turning numbers into English ordinals like 1st or 22nd, with -1 meaning
 * last.
 */
package com.cyrazo.androidfree.util;

import android.content.res.Resources;

import com.cyrazo.androidfree.R;

import java.util.List;

public class StringUtils {
    private static final String COMMA_SPACE = ", ";
    private static final char SPACE = ' ';
    private static final String SUFFIX_ST = "st";
    private static final String SUFFIX_ND = "nd";
    private static final String SUFFIX_RD = "rd";
    private static final String SUFFIX_TH = "th";

    private StringUtils() {
        // this class contains nothing but static methods that encapsulate string utilities
    }

    /**
     * Whitespace-only text is not treated as empty.
     */
    public static boolean isNullOrEmpty(final String str) {
        return str == null || str.compareTo("") == 0;
    }

    /**
     * Prepends zeros until the text reaches padToLength, and returns longer numbers whole.
     * padZeroes(7, 3) gives 007, while padZeroes(1234, 2) gives 1234.
     */
    public static String padZeroes(int i, int padToLength) {
        StringBuilder ret = new StringBuilder();
        ret.append(String.valueOf(i));
        while (ret.length() < padToLength) {
            ret.insert(0, "0");
        }
        return ret.toString();
    }

    /**
     * Puts commas between items and the localized and word before the last one. Three items give
     * a, b and c; two give a and b; one gives just a; an empty list gives an empty string. Items
     * are shown through their toString, so the option classes in RecurrenceUtils can be passed
     * directly.
     */
    public static String join(final Resources resources, final List list) {
        StringBuilder sb = new StringBuilder();
        int size = list.size();

        for (int i = 0; i < size; i++) {
            sb.append(list.get(i).toString());
            if (i + 2 == size) {
                sb.append(SPACE);
                sb.append(resources.getString(R.string.message_and));
                sb.append(SPACE);
            } else if (i + 1 < size) {
                sb.append(COMMA_SPACE);
            }
        }
        return sb.toString();
    }

    /**
     * -1 is the sentinel for last. The 4 to 20 range is tested before the last-digit switch, so
     * 11, 12 and 13 get th instead of st, nd and rd.
     */
    public static String getFancyNumber(final int number) {
        String fanceNumber;

        if (number == -1) {
            fanceNumber = "last";
        } else if (number >= 4 && number <= 20) {
            //4th 5th 6th ...
            fanceNumber = number + SUFFIX_TH;
        } else {
            //suffix chosen by the last digit, e.g. 1st 2nd 3rd 21st
            switch (number % 10) {
                case 1:
                    fanceNumber = number + SUFFIX_ST;
                    break;
                case 2:
                    fanceNumber = number + SUFFIX_ND;
                    break;
                case 3:
                    fanceNumber = number + SUFFIX_RD;
                    break;
                default:
                    fanceNumber = number + SUFFIX_TH;
                    break;
            }
        }

        return fanceNumber;
    }
}
