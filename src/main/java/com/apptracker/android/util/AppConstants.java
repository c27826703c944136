/*
 * Holds the tracker library's shared constants: connection status codes, retry and timeout limits,
 * module result messages, request paths, storage file names and cache ages. Most values are fixed
 * literals. The domain, framework, age and gender arrays and the SDK version instead come from
 * calls to xorDecode on AppFileEncryption and AppExceptionHandler, so using them ties AppConstants
 * to both of those classes.
 */
package com.apptracker.android.util;

public class AppConstants
{
    public static final int MAX_TRY = 1;
    
    /**
     * Connection outcomes span 0 to 4, where 0 is success and 1 through 4 are separate error
     * codes, so any nonzero status from this set means failure.
     */
    public static final int CONN_STATUS_SUCCESS = 0;
    
    public static final int CONN_STATUS_ERROR1 = 1;

    public static final int CONN_STATUS_ERROR2 = 2;

    public static final int CONN_STATUS_ERROR3 = 3;

    public static final int CONN_STATUS_ERROR4 = 4;

    public static final int DEFAULT_TIMER = 60;
    
    public static final int TIMEOUT_CONNECTION = 5000;
    
    public static final int TIMEOUT_SOCKET = 5000;
    
    public static final int TIMEOUT_MODULE_LOAD = 10000;
    
    public static final int TIMEOUT_MODULE_CLICK = 15000;
    
    /**
     * 17 is the Android API level of release 4.2, so comparing Build.VERSION.SDK_INT against it
     * separates devices below and from that release.
     */
    public static final int JELLY_BEAN_4_2 = 17;

    public static final String KEY = "";
    
    public static final String APPLOGTAG = "";
    
    public static final String APPLOGTAGUSER = "AppTracker";
    
    public static final String SDK_LEVEL = "";
    
    public static final String SDK_VERSION = "";
    
    public static final String MODULE_WELCOME = "welcome";

    public static final String MODULE_ERROR_TIMEOUT = "connection timeout";

    public static final String MODULE_ERROR_DATA = "data error";

    public static final String MODULE_ERROR_NETWORK = "network unavailable";

    public static final String MODULE_ERROR_NO_FILL = "no fill";

    public static final String MODULE_ERROR_NO_STORAGE = "storage error";

    public static final String MODULE_ERROR_NOT_AVAILABLE = "ad not ready";

    public static final String MODULE_ERROR_VIDEO = "video error";

    public static final String MODULE_RESPONSE_ERROR = "error";
    
    public static final String MODULE_DOWNLOAD_OK = "ad download ok";

    /**
     * Shares its text with MODULE_ERROR_DATA, so a string comparison cannot tell a failed download
     * from a data error.
     */
    public static final String MODULE_DOWNLOAD_FAILED = "data error";

    public static final String MODULE_ERROR_UNAVAILABLE = "ad unavailable";

    public static final String URL_SCHEME = "https://";

    /**
     * Built once when AppConstants is first initialized; if xorDecode throws in either helper
     * class, initialization fails with ExceptionInInitializerError and every later use of
     * AppConstants fails too.
     */
    public static final String[] DOMAINS = {AppFileEncryption.xorDecode(""),AppExceptionHandler.xorDecode("")};
    
    public static final String INSTALL_URL = "install";
    
    public static final String CRASH_URL = "crash";
    
    public static final String EVENT_URL = "";

    public static final String MODULE_URL = "appmodule?json=1";
    
    public static final String RE_URL = "";
    
    public static final String INSTALL_PREFIX = "";
    
    public static final String CRASH_PREFIX = "";
    
    public static final String EVENT_PREFIX = "";

    public static final String MODULE_PREFIX = "";
    
    public static final String RE_PREFIX = "";

    public static final String STOREFILENAME = "AppData_";

    public static final String CRASHFILENAME = "CrashData_";

    public static final String ACTIONFILENAME = "ActionData_";

    public static final String STOREPATH = "/AppData/";

    public static final String DATASEPERATOR = "";
    
    public static final String CRASHDATASEPERATOR = "";
    
    /**
     * 259200 equals 3 × 24 × 60 × 60, which is three days when read as seconds, the same form as
     * FILE_IGNORE_TIME.
     */
    public static final int CACHE_EXPIRY = 259200;
    
    public static final String WDATASEPARATOR = "";
    
    /**
     * Fifteen entries alternate between the two decoders, starting and ending with
     * AppFileEncryption.
     */
    public static final String[] ALLOWED_FRAMEWORKS = {
            AppFileEncryption.xorDecode(""),
            AppExceptionHandler.xorDecode(""),
            AppFileEncryption.xorDecode(""),
            AppExceptionHandler.xorDecode(""), 
            AppFileEncryption.xorDecode(""),
            AppExceptionHandler.xorDecode(""), 
            AppFileEncryption.xorDecode(""),
            AppExceptionHandler.xorDecode(""),
            AppFileEncryption.xorDecode(""),
            AppExceptionHandler.xorDecode(""),
            AppFileEncryption.xorDecode(""),
            AppExceptionHandler.xorDecode(""),
            AppFileEncryption.xorDecode(""),
            AppExceptionHandler.xorDecode(""),
            AppFileEncryption.xorDecode("") };
    
    /**
     * Five entries alternate between the decoders, starting with AppExceptionHandler.
     */
    public static final String[] ALLOWED_AGE_RANGE = { AppExceptionHandler.xorDecode(""),
            AppFileEncryption.xorDecode(""),
            AppExceptionHandler.xorDecode(""), AppFileEncryption.xorDecode(""),AppExceptionHandler.xorDecode("")};

    public static final String[] ALLOWED_GENDER = { AppFileEncryption.xorDecode(""),
            AppExceptionHandler.xorDecode("") };

    public static final String CLOSEKEYWORD = "afclose";
    
    /**
     * 21 × 24 × 60 × 60 gives 1,814,400, which is three weeks when counted in seconds.
     */
    public static final int FILE_IGNORE_TIME = 21 * 24 * 60 * 60;
    
    public static final int MAX_CACHED_VIDEO = 10;
    
    /**
     * Decodes again on every call rather than reading a stored field, and does not return
     * SDK_VERSION.
     */
    public static final String getSdkVersion()
    {
        return AppFileEncryption.xorDecode("");
    }
}
