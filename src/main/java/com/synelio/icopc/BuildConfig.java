package com.synelio.icopc;

/** Compile constants of this app's build. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.synelio.icopc";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "v0.11.14";
    public static final int VERSION_CODE = 10867;
    public static final boolean DEBUG = false;
    public static final boolean RC_TOOLS = false;
}
