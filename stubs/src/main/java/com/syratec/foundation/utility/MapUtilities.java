// Stand-in for the foundation's map helpers.
package com.syratec.foundation.utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MapUtilities {

    private MapUtilities() {
    }

    /** For computeIfAbsent: a new empty map, whatever the key. */
    public static <K, V> Map<K, V> createConcurrentHashMap(Object ignoredKey) {
        return new ConcurrentHashMap<>();
    }
}
