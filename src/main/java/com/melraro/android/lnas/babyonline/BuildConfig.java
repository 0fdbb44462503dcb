package com.melraro.android.lnas.babyonline;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melraro.android.icarebaby.master";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "master";
    public static final int VERSION_CODE = 65;
    public static final String VERSION_NAME = "2.0.15.0804";
}
