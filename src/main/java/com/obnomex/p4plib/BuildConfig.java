package com.obnomex.p4plib;

import com.obnomex.p4p.C;

public final class BuildConfig {
    public static final C.HOCKEY_APPID HOCKEY = C.HOCKEY_APPID.LIVE;
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "api15Compat";
    public static final String VERSION_NAME = "2.1.2";
    public static final int VERSION_CODE = 8;
    public static final String LIBRARY_PACKAGE_NAME = "com.obnomex.p4plib";
    // Fields from default config.
    public static final boolean STAGING = false;
    public static final int AppBuildType = 0;
}
