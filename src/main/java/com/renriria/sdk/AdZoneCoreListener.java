package com.renriria.sdk;

import java.util.Map;

/**
 * A listener to allow core events during ad request processing.
 *
 * <p>
 * Corresponds to messages from AdZone Core components.
 */
public interface AdZoneCoreListener {
    /**
     * A message from AdZone core components and its optional payload {@code dataMap}.
     *
     * @param eventType Core event type.
     * @param dataMap payload received for corresponding eventType
     */
    void onCoreEvent(AdZoneCoreEvent eventType, Map<String, Object> dataMap);
}
