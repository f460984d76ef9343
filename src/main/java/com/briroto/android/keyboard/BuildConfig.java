package com.briroto.android.keyboard;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
