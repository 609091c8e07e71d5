/*
 * Holds one permission name constant, called provider, as a string.
 */
package com.cyrazo.androidsony;

public final class Manifest {
    public static final class permission {
        public static final String provider="com.cyrazo.androidsony.provider";
    }
}
