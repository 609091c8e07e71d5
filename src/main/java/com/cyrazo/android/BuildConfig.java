package com.cyrazo.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
