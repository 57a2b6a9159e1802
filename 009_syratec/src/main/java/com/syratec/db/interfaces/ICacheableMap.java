package com.syratec.db.interfaces;

/**
 * An API to retrieve a cached element from a map
 *
 */
public interface ICacheableMap<K, V> {

    /**
     * Retrieve a cacheable value for the specified key from the given map.<p>
     * This will return <code>null</code> if the key is not present in the table.
     *
     * @param key id of the map entry to retrieve.
     * @return the cached entry, or <code>null</code> if not found in the table.
     */
    V getCachedEntry(final K key);

}
