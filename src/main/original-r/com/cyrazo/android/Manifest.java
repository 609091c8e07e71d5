package com.cyrazo.android;

public final class Manifest {

  public static final class permission {
    /**
     * The full permission name, prefixed with the com.cyrazo.android package.
     */
    public static final String provider = "com.cyrazo.android.provider";
  }
}
