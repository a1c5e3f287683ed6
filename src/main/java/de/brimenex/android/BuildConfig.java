package de.brimenex.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.brimenex.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "RHP";
    public static final int VERSION_CODE = 232;
    public static final String VERSION_NAME = "3.0.4";
}
