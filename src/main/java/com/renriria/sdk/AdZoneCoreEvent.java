/*
 * Names the core event types, each holding a lowercase event name that toString returns instead of
 * the constant name.
 */
package com.renriria.sdk;

public enum AdZoneCoreEvent {
    LOADSUCCESS("loadsuccess"),
    LOADFAILURE("loadfailure"),
    LOADADSUCCESS("loadadsuccess"),
    LOADADFAILURE("loadadfailure");

    private final String eventName;
    AdZoneCoreEvent(String name)
    {
        eventName = name;
    }

    @Override
    public String toString() {
        return this.eventName;
    }
}
