package com.zenderel.android.copyscreentextfull;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
