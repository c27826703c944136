/*
 * Describes a string rewriter that is set up with literal key-to-value replacements and
 * whole-string operations, then applied with replace. MapOperation holds those operations: ToLower
 * and ToUpper use the given locale, and Trim ignores it.
 */
package com.pelmevex.android.workflow;

import java.util.Locale;

public interface CharacterMapper {

    /**
     * Immutable pair of a search string and its replacement.
     */
    public static class KeyValue {

        public final String key;
        public final String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public enum MapOperation {

        ToLower() {
            @Override
            public String invoke(String x, Locale locale) {
                return x.toLowerCase(locale);
            }
        },
        ToUpper() {
            @Override
            public String invoke(String x, Locale locale) {
                return x.toUpperCase(locale);
            }
        },
        Trim() {
            @Override
            public String invoke(String x, Locale locale) {
                return x.trim();
            }
        };

        public abstract String invoke(String x, Locale locale);
    }

    void add(String key, String value);

    void add(MapOperation op);

    String replace(String original);
}
