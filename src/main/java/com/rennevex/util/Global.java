package com.rennevex.util;

/**
 * Compile-time switches. Because these are constants, code guarded by a false flag is compiled
 * out.
 */
public class Global {

    public static final boolean DEBUG = false;

    /** FACEBOOK_SDK_DEBUG - Enable logging and various debug helpers */
    public static final boolean FACEBOOK_SDK_DEBUG = false;
    public static final boolean LOCALYTICS_LOGGING = false;

    /** PICASSO_DEBUGGING - Enable logging and various HTTP cache frettings */
    public static final boolean PICASSO_DEBUGGING = false;
    /** LOG_PERFORMANCE - Enable performance metric logging */
    public static final boolean LOG_PERFORMANCE = false;

    public final static boolean STETHO_ENABLED = false;

    public static final boolean TAPJOY_ENABLED = false;
    /**
     * Read once, in the AnalyticsWrapper constructor.
     */
    public static final boolean APPBRAIN_ENABLED = true;
    public static final boolean APPSFLYER_ENABLED = false;

    public static final boolean ENABLE_VIEW_SERVER = false;

    public static final boolean ENABLE_SCREEN_INACTIVE_RESTART = false;
}
