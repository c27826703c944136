package com.renriria.sdk;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * AdZone SDK utility class to provide methods to support conditional logging based registered log groups,
 * {@link AdZoneConfigurations#registerGroupForLogLevel(String, ELogLevel)} and supported by the
 * global log level, {@link AdZoneConfigurations#setGlobalLogLevel(Object)}.
 *
 */

public class AdZoneLogger {

    /**
     * Eager singleton; all logging goes through this instance.
     */
    private static final AdZoneLogger instance = new AdZoneLogger();

    //    a private Constructor to support singleton usage
    private AdZoneLogger() {
    }

    public static AdZoneLogger sharedLogger() {
        return instance;
    }

    /**
     * Get the effective log level for logging based on registered
     * logging levels from configuration.
     *
     * @param tag Format indicator for the log message.
     *
     * @return Effective log level for this tag.
     */
    ELogLevel getEffectiveLogLevel(String tag) {
        // The effective level is whichever of the global and group levels has the larger int
        // value. A group can therefore only widen what the global level lets through, never narrow
        // it.
        ELogLevel globalLogLevel = AdZoneConfigurations.sharedConfigurations().getGlobalLogLevel();
        ELogLevel groupLogLevel = AdZoneConfigurations.sharedConfigurations().getRegisteredGroupLogLevel(tag);
        if (groupLogLevel == null)
            return globalLogLevel;

        if (groupLogLevel.getIntValue() <= globalLogLevel.getIntValue())
            return globalLogLevel;
        else
            return groupLogLevel;
    }

    /** Format a log message if its level is allowed for the tag.
     *
     * @param  level Log level.
     * @param  message log message.
     * @param  tag Format indicator for the log message.
     *
     * @return formatted string containing tag, level & message, or null.
     * */
    String formatMessage(ELogLevel level, String tag, String message) {
        // An empty tag or message yields null, which every public method treats as "do not log".
        if (!hasContent(tag, message))
            return null;

        if (level == null)
            return null;

        ELogLevel effectiveLogLevel = getEffectiveLogLevel(tag);
        // A message passes when its level's int value is at most the effective one.
        if (level.getIntValue() > effectiveLogLevel.getIntValue())
            return null;
        // Gives text such as "[<level> - AdZoneSDKInit] Initializing AdZone: v...".
        return String.format("[%s - %s] %s", level.toString(), tag, message);
    }

    /** Return true if message and tag are valid string value */
    boolean hasContent(String tag, String message) {
        return (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message));
    }

    /** Dispatch message to AdZoneConfiguration registered console callback,
     * (registered key) "privateCallbacks.consoleLogCallback". */
    void dispatchToCallback(String level, String message){
        if (!hasContent(level, message))
            return;

        // The callback is held weakly. Once it is collected, messages go only to the Android log.
        Handler.Callback callback = AdZoneConfigurations.sharedConfigurations().getRegisteredCallback("privateCallbacks.consoleLogCallback");
        if (callback == null)
            return;

        // construct message object to send

        HashMap<String, String> map = new HashMap<>();
        map.put("level", level);
        map.put("message", message);

        // Delivered synchronously on the calling thread through handleMessage, not posted to a
        // Handler. obj carries a map with "level" and "message", where the message is already
        // formatted.
        Message messageObj = new Message();
        messageObj.obj = map;

        callback.handleMessage(messageObj);
    }

    /**
     * Post a DEBUG message if allowed by the effective log level.
     *
     * @param  message message to log.
     * @param  tag Format indicator for the log message.
     * */
    public void debug(String tag, String message) {
        final String formattedMessage = formatMessage(ELogLevel.DEBUG, tag, message);

        if (TextUtils.isEmpty(formattedMessage))
            return;
        // Unlike the other levels, debug output uses the fixed Android tag "AdZone"; the caller's
        // tag appears only inside the formatted text.
        dispatchToCallback(ELogLevel.DEBUG.toString(), formattedMessage);
        // Android log
        Log.d("AdZone", formattedMessage);
    }

    /**
     * Post an ERROR message if allowed by the effective log level.
     *
     * @param  message the message to log
     * @param  tag Format indicator for the log message.
     */
    public void error(String tag, String message) {
        final String formattedMessage = formatMessage(ELogLevel.ERROR, tag, message);

        if (TextUtils.isEmpty(formattedMessage))
            return;
        dispatchToCallback(ELogLevel.ERROR.toString(), formattedMessage);
        // Android log
        Log.e(tag, formattedMessage);
    }

    /**
     * Post an INFO message.
     *
     * @param  message the message to log
     * @param  tag Format indicator for the log message.
     *
     * @see AdZoneConfigurations
     */
    public void info(String tag, String message) {
        // Also filtered by level. Start registers its tags at INFO, so info messages under those
        // tags always pass.
        final String formattedMessage = formatMessage(ELogLevel.INFO, tag, message);
        if (TextUtils.isEmpty(formattedMessage))
            return;

        dispatchToCallback(ELogLevel.INFO.toString(), formattedMessage);
        Log.i(tag, formattedMessage);
    }

    /**
     * Post a VERBOSE message if allowed by the effective log level.
     *
     * @param  tag Format indicator for the log message.
     * @param  message the message to log.
     */
    public void log(String tag, String message) {

        final String formattedMessage = formatMessage(ELogLevel.LOG, tag, message);
        if (TextUtils.isEmpty(formattedMessage))
            return;

        dispatchToCallback(ELogLevel.LOG.toString(), formattedMessage);
        Log.v(tag, formattedMessage);
    }

    /**
     * Post a WARN message if allowed by the effective log level.
     *
     * @param  tag Format indicator for the log message.
     * @param  message the message to log
     */
    public void warning(String tag, String message) {

        final String formattedMessage = formatMessage(ELogLevel.WARNING, tag, message);
        if (TextUtils.isEmpty(formattedMessage))
            return;

        dispatchToCallback(ELogLevel.WARNING.toString(), formattedMessage);
        Log.w(tag, formattedMessage);
    }
}
