package com.norvazo.assai;

/**
 * Constantes de compilation.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.norvazo.assai";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String SITE_URL = "";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "0.520";
}
