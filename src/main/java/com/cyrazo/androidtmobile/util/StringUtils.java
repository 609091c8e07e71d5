package com.cyrazo.androidtmobile.util;

import android.content.res.Resources;

import com.cyrazo.androidtmobile.R;

import java.util.List;

public class StringUtils {

    private static final String COMMA_SPACE = ", ";
    private static final char SPACE = ' ';
    private static final String SUFFIX_ST = "st";
    private static final String SUFFIX_ND = "nd";
    private static final String SUFFIX_RD = "rd";
    private static final String SUFFIX_TH = "th";

    private StringUtils() {
        // do nothing
    }

    /**
     * True for null or a zero-length string; whitespace alone counts as non-empty.
     */
    public static boolean isNullOrEmpty(String str) {
        return (str == null || str.compareTo("") == 0);
    }

    /**
     * Helper function to pad a number with leading zeroes.
     */
    public static String padZeroes(int n, int width) {
        // Width is a minimum: 7 with width 2 gives "07", while 123 with width 2 stays "123".
        StringBuilder ret = new StringBuilder();
        ret.append(String.valueOf(n));
        while (ret.length() < width) {
            ret.insert(0, "0");
        }
        return ret.toString();
    }

    /**
     * Combines a list of objects into one string, separating the entries by
     * commas and adding the word "and" next for last list entry.  The objects'
     * toString() method will be called to form their string representations.
     **/
    public static String join(Resources resources, List objects) {
        // E.g. [a, b, c] gives "a, b and c", [a, b] gives "a and b", one item gives just that item
        // and an empty list gives "".
        StringBuilder sb = new StringBuilder();
        int size = objects.size();
        for (int i = 0; i < size; ++i) {

            sb.append(objects.get(i).toString());
            if (i + 2 == size) {
                sb.append(SPACE);
                sb.append(resources.getString(R.string.message_and));
                sb.append(SPACE);
            } else if ((i + 1) < size) {
                sb.append(COMMA_SPACE);
            }
        }

        return sb.toString();
    }

    /**
     * -1 gives "last". 4 to 20 always take "th", which keeps 11, 12 and 13 from becoming "11st",
     * "12nd" and "13rd"; otherwise the last digit decides, e.g. 22 gives "22nd".
     */
    public static String getFancyNumber(int number) {
        String ret = null;
        if (number == -1) {
            ret = "last";
        } else if (number >= 4 && number <= 20) {
            ret = number + SUFFIX_TH;
        } else {
            switch (number % 10) {
            case 1:
                ret = number + SUFFIX_ST;
                break;
            case 2:
                ret = number + SUFFIX_ND;
                break;
            case 3:
                ret = number + SUFFIX_RD;
                break;
            default:
                ret = number + SUFFIX_TH;
            }
        }
        return ret;
    }
}
