// Stand-in for the foundation's cache of system disposition names: the names of the DispositionType constants.
package com.syratec.foundation.cache;

import java.util.HashMap;
import java.util.Map;

import com.syratec.text.common.DispositionType;

public final class SystemDispositionsCache {

    private static final SystemDispositionsCache INSTANCE = new SystemDispositionsCache();

    private final Map<Long, String> namesById = new HashMap<>();

    private SystemDispositionsCache() {
        for (DispositionType type : DispositionType.values()) {
            namesById.put(type.getId(), type.name());
        }
    }

    public static SystemDispositionsCache getInstance() {
        return INSTANCE;
    }

    /** The name of the disposition, or null when no system disposition has this id. */
    public String getDispositionName(long dispositionId) {
        return namesById.get(dispositionId);
    }
}
