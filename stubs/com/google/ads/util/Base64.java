/*
 * Stand-in for com.google.ads.util.Base64 of the AdMob SDK, outside code that no registry serves.
 * It hands on to android.util.Base64, whose flags mean the same (2 = NO_WRAP).
 * Members: those RestCaller calls.
 */
package com.google.ads.util;

public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
