/*
 * Holds the permission name string for the application's provider.
 */
package com.cyrazo.androidtmobile;

public final class Manifest {

    public static final class permission {
        public static final String provider = "com.cyrazo.androidtmobile.provider";
    }
}
