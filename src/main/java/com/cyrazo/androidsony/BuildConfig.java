package com.cyrazo.androidsony;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
