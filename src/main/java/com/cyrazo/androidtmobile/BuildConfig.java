package com.cyrazo.androidtmobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
