/*
 * Log levels ranked by an integer from OFF at 0 to DEBUG at 5, with lookups from either an integer
 * or a name.
 */
package com.renriria.sdk;

import android.text.TextUtils;

public enum ELogLevel {

    DEBUG("DEBUG", 5),
    LOG("LOG", 4),
    INFO("INFO", 3),
    WARNING("WARNING", 2),
    ERROR("ERROR", 1),
    OFF("OFF", 0);

    private String name;
    private int value;

    ELogLevel(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Any value outside 0 to 5, such as 9 or -1, falls back to WARNING.
     */
    public static ELogLevel fromInteger(int value) {
        switch(value) {
            case 0:
                return OFF;
            case 1:
                return ERROR;
            case 2:
                return WARNING;
            case 3:
                return INFO;
            case 4:
                return LOG;
            case 5:
                return DEBUG;
        }
        return WARNING;
    }

    /**
     * Matching ignores case, so "debug" gives DEBUG. Null, empty or unknown names, such as
     * "verbose", give WARNING.
     */
    public static ELogLevel fromString(String s) {
        if (TextUtils.isEmpty(s)){
            return WARNING;
        }
        String valueUpCase = s.toUpperCase();
        switch(valueUpCase) {
            case "DEBUG":
                return DEBUG;
            case "LOG":
                return LOG;
            case "INFO":
                return INFO;
            case "WARNING":
                return WARNING;
            case "ERROR":
                return ERROR;
            case "OFF":
                return OFF;
        }
        return WARNING;
    }

    public int getIntValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }

}
