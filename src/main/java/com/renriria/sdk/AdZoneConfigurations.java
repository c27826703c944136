package com.renriria.sdk;

import android.os.Handler;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * AdZone SDK configurations and constants for server urls, keyword constants
 * registered callbacks and utilities for fluent logging.
 */

public class AdZoneConfigurations {
    /**
     * Option keys read from the map passed to AdZone.Start.
     */
    public static final String GLOBAL_LOG_LEVEL = "logging.globalLogLevel";
    public static final String SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE = "optimization.shouldPauseWebViewTimersOnAdClose";
    public static final String CUSTOM_BOOT_URL = "server.boot";
    public static final String CUSTOM_MANIFEST_URL = "server.manifest";
    public static final String CUSTOM_SERVER_URL = "server.url";
    /**
     * Each default is used whenever the matching custom URL was not supplied.
     */
    public static final String DEFAULT_BOOT_URL = "https://adsdk.example/boot.html";
    public static final String DEFAULT_MANIFEST_URL = "https://adsdkconfig.example/manifest.json";
    public static final String DEFAULT_SERVER_URL = "https://adserver.example/ad_server";
    public static final String BOOT_LOADER = "bootloader.min.js";
    //  supported keyword constants
    public static final String KEYWORDS_GENDER = "gender";
    public static final String KEYWORDS_YOB = "yob";
    public static final String KEYWORDS_LATITUDE = "lat";
    public static final String KEYWORDS_LONGITUDE = "lon";
    /**
     * Created eagerly; every caller shares this instance and its state.
     */
    private static final AdZoneConfigurations instance = new AdZoneConfigurations();
    /**
     * Keys are stored in lowercase and values held weakly, so a callback disappears once nothing
     * else references it.
     */
    private HashMap<String, WeakReference<Handler.Callback>> callbacks;
    private boolean pauseWebViewTimersOnAdClose = false;
    private HashMap<String, ELogLevel> groupLogLevels;
    /**
     * Initial level until a valid ELogLevel is supplied through the start options.
     */
    private ELogLevel globalLogLevel = ELogLevel.WARNING;
    private Map<String, Object> customKeywords = new HashMap<String, Object>();
    private Map<String, String> customServerParams = new HashMap<String, String>();
    //    a private constructor to support singleton design
    private AdZoneConfigurations() {
    }

    /**
     * Only a Boolean changes the flag. A string such as "true", or null, leaves the previous
     * value. The value is logged either way.
     */
    private void applyPauseWebViewTimers(Object object) {
        if (object != null && object instanceof Boolean) {
            pauseWebViewTimersOnAdClose = (Boolean) object;
        }
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations optimization.shouldPauseWebViewTimersOnAdClose:" + pauseWebViewTimersOnAdClose);
    }

    public static AdZoneConfigurations sharedConfigurations() {
        return instance;
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<String, Object> getCustomKeywords(){
        return customKeywords;
    }

    /**
     * Apply keywords to customKeywords internal data structure.
     *
     * @return void No value is returned.
     */
    void applyKeywords(@Nullable Map<String, Object> params) {
        // Each keyword is parsed in its own try, so one bad value does not stop the others.
        if (params == null || params.isEmpty())
            return;
        try {
            // Any object is accepted and stored as its string form.
            if (params.containsKey(KEYWORDS_GENDER))
                customKeywords.put(KEYWORDS_GENDER,String.valueOf(params.get(KEYWORDS_GENDER).toString()));
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations","fm:  Gender not available from Pub " + e.toString());
        }

        try {
            // Stored as an Integer parsed from the value's string form: 1990 or "1990" gives 1990.
            // "1990.5" fails, is logged and leaves any earlier value.
            if (params.containsKey(KEYWORDS_YOB))
                customKeywords.put(KEYWORDS_YOB, Integer.valueOf(params.get(KEYWORDS_YOB).toString()));
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations","fm:  Year of birth not available from Pub " + e.toString());
        }

        // There is no containsKey check, so a missing latitude throws and neither coordinate is
        // stored. If only the longitude fails, the new latitude is kept beside the old longitude.
        try {
            customKeywords.put(KEYWORDS_LATITUDE, Double.valueOf(params.get(KEYWORDS_LATITUDE).toString()));
            customKeywords.put(KEYWORDS_LONGITUDE, Double.valueOf(params.get(KEYWORDS_LONGITUDE).toString()));
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations","fm:  Longitude not available from Pub " + e.toString());
        }
    }

    /** Empty all internal structures to default status. */
    public void clear() {
        // Keywords are cleared too, and the global level goes back to the initial WARNING.
        // Dropping the group levels also removes the groups registered by Start.
        clearRegisteredCallbacks();

        clearServerParams();

        customKeywords.clear();
        groupLogLevels = null;
        pauseWebViewTimersOnAdClose = false;
        globalLogLevel = ELogLevel.WARNING;
    }

    /**
     * Clear individual {@code callback} for a callback interface implementation.
     *
     * @param callback Callback interface for which callback is to be removed.
     * @return void No value is returned.
     */
    public void clearRegisteredCallback(String callback) {
        // The key is lowercased, so removal matches however the callback was registered.
        if (callbacks == null)
            return;

        if (callback == null)
            return;

        // Cast all keys to lowercase for uniformity

        callbacks.remove(callback.toLowerCase());
    }

    /**
     * Clear all registered callback objects.
     *
     * @return void No value is returned.
     */
    public void clearRegisteredCallbacks() {
        if (callbacks == null)
            return;

        callbacks.clear();
    }

    /**
     * Clear all individual entities stored the server parameter collections.
     *
     * @return void No value is returned.
     */
    public void clearServerParams() {
        customServerParams.clear();
    }

    /**
     * Retrieve Boot URL configured.
     *
     * @return String Boot URL configured.
     */
    public String getBootUrl() {
        // A missing or empty boot URL falls back to the default.
        if (TextUtils.isEmpty(customServerParams.get(CUSTOM_BOOT_URL)))
            return DEFAULT_BOOT_URL;

        return customServerParams.get(CUSTOM_BOOT_URL);
    }

    /**
     * Retrieve valid stored value for keyword {@code key}.
     *
     * @param key Keyword string which uniquely identify a keyword entity.
     * @return Object Valid object which corresponds to {@code key} builtin or known custom keys.
     * Null if invalid {@code key}
     */
    public Object getCustomKeywordValue(String key) {
        if (TextUtils.isEmpty(key))
            return null;

        return customKeywords.get(key);
    }

    /**
     * Retrieve custom registered server params.
     *
     * @return Map of string keys and values of server parameters registered using method,
     * {@link #initializeConfig(Map)} .
     */
    public Map<String, String> getCustomServerParams() {
        // Returns the live map; changes made through it affect the URL getters.
        return customServerParams;
    }

    /**
     * Retrieve Global logging level for all SDK log messages.
     *
     * @return ELogLevel Valid log level.
     * @see com.renriria.sdk.ELogLevel
     */
    public ELogLevel getGlobalLogLevel() {
        return globalLogLevel;
    }

    /**
     * Retrieve Manifest url configured.
     *
     * @return String Manifest URL configured.
     */
    public String getManifestUrl() {
        // Only a missing entry falls back to the default; a stored empty string is returned as it
        // is.
        if (customServerParams.get(CUSTOM_MANIFEST_URL) == null)
            return DEFAULT_MANIFEST_URL;
        return customServerParams.get(CUSTOM_MANIFEST_URL);
    }

    /**
     * Retrieve registered callback interface for {@code key}
     *
     * @param key Valid key to identify a registered callback interface.
     * @return Callback Instance of Callback, null if there is not matching callback or invalid {@code key}.
     */
    public Handler.Callback getRegisteredCallback(String key) {
        if (callbacks == null)
            return null;

        if (TextUtils.isEmpty(key))
            return null;

        // Cast all keys to lowercase for uniformity

        WeakReference<Handler.Callback> callback = callbacks.get(key.toLowerCase());

        if (callback == null)
            return null;

        // May be null once the callback has been garbage collected.
        return callback.get();
    }

    /**
     * Retrieve the registered log level for specific group identifier, {@code key}.
     *
     * @param key Valid group identifier to fetch the log level.
     * @return ELogLevel Valid log level, else null.
     * @see com.renriria.sdk.ELogLevel
     */
    public ELogLevel getRegisteredGroupLogLevel(String key) {
        if (groupLogLevels == null)
            return null;

        if (TextUtils.isEmpty(key))
            return null;

        // Cast all keys to lowercase for uniformity

        return groupLogLevels.get(key.toLowerCase());
    }

    /**
     * Retrieve server url configured.
     *
     * @return String server URL configured.
     */
    public String getServerUrl() {
        if (customServerParams.get(CUSTOM_SERVER_URL) == null)
            return DEFAULT_SERVER_URL;
        return customServerParams.get(CUSTOM_SERVER_URL);
    }

    /**
     * Apply the initialization configuration parameters.
     *
     * @param initParams Config params as passed to {@link AdZone#Start}
     */
    public void initializeConfig(@Nullable Map<String, Object> initParams) {
        // A null map leaves every setting unchanged.
        if (initParams == null)
            return;

        // Try to set if these optional params exist
        Object temp = initParams.get(SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE);
        // Applied in this order: flag, log level, server URLs, keywords, then the console
        // callback. The callback comes last, so debug lines from the earlier steps are not passed
        // to it.
        applyPauseWebViewTimers(temp);

        temp = initParams.get(GLOBAL_LOG_LEVEL);
        // Set early, so debug lines from the later steps are filtered by the new level.
        setGlobalLogLevel(temp);

        setCustomServerParams(initParams);

        applyKeywords(initParams);

        temp = initParams.get("privateCallbacks.consoleLogCallback");
        registerCallback("privateCallbacks.consoleLogCallback", temp);
    }

    /**
     * Check if it is required to pause webviews when closing an ad.
     *
     * @return boolean {@code true} to indicate it is required to pause
     */
    public boolean needToPauseWebviewTimersOnAdClose() {
        return pauseWebViewTimersOnAdClose;
    }

    /**
     * Register a callback for interested parties like callback functions for console logs.
     *
     * @param key unique string as key to identify
     * @param callback Callback interface to receive an instance reference for {@code key}
     * @return boolean {@code true} if successfully registered.
     */
    public boolean registerCallback(String key, Object callback) {
        // Returns false, and keeps any existing entry, for an empty key or a value that is not a
        // Handler.Callback.
        if (TextUtils.isEmpty(key))
            return false;

        if (callback == null || !(callback instanceof Handler.Callback))
            return false;

        if (callbacks == null)
            callbacks = new HashMap<String, WeakReference<Handler.Callback>>();

        callbacks.put(key.toLowerCase(), new WeakReference<>((Handler.Callback) callback));
        return true;
    }

    /**
     * Register a group for a specific logging level.
     *
     * @param key   unique string as key to identify
     * @param level Level for which log level must be restricted.
     * @return boolean {@code true} if successfully registered.
     */
    public boolean registerGroupForLogLevel(String key, ELogLevel level) {
        // Group keys are lowercased, and getRegisteredGroupLogLevel lowercases too, so lookup
        // ignores case.
        if (TextUtils.isEmpty(key))
            return false;

        if (level == null)
            return false;

        if (groupLogLevels == null)
            groupLogLevels = new HashMap<String, ELogLevel>();

        groupLogLevels.put(key.toLowerCase(), level);
        return true;
    }

    /**
     * Set server parameters for AdZone SDK Engine.
     *
     * @param params Map of valid string configuration values.
     */
    public void setCustomServerParams(@Nullable Map<String, Object> params) {
        // Only String values are stored, empty ones included. A missing or non-string entry keeps
        // the earlier value.
        if (params == null || params.isEmpty())
            return;

        Object temp = params.get(CUSTOM_SERVER_URL);
        if (temp != null && temp instanceof String) {
            customServerParams.put(CUSTOM_SERVER_URL, String.valueOf(temp));
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + CUSTOM_SERVER_URL + ":" + temp);
        }

        temp = params.get(CUSTOM_MANIFEST_URL);
        if (temp != null && temp instanceof String) {
            customServerParams.put(CUSTOM_MANIFEST_URL, String.valueOf(temp));
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + CUSTOM_MANIFEST_URL + ":" + temp);
        }

        temp = params.get(CUSTOM_BOOT_URL);
        if (temp != null && temp instanceof String) {
            customServerParams.put(CUSTOM_BOOT_URL, String.valueOf(temp));
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + CUSTOM_BOOT_URL + ":" + temp);
        }
    }

    /**
     * Set global log level for all SDK log messages. SDK uses the {@link AdZoneLogger} as utility to filter.
     *
     * @param level ELogLevel instance to indicate valid log level.
     * @return void No value is returned.
     * @see com.renriria.sdk.ELogLevel
     */
    public void setGlobalLogLevel(Object level) {
        // A value that is not an ELogLevel, such as the string "DEBUG", is ignored. The level in
        // force is logged either way.
        if (level != null && level instanceof ELogLevel)
            globalLogLevel = (ELogLevel) level;

        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + GLOBAL_LOG_LEVEL + ":" + globalLogLevel.toString());
    }
}
