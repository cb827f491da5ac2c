/*
 * Declares three int constants, named for cache size, refresh and write expiry.
 */
package org.rensavik.common.cache.guava;

@SuppressWarnings("ALL")
public interface CacheConfig {
    static final int maximumSize = 10;
    static final int refreshAfterWrite = 12;
    static final int expireAfterWrite = 12;
}
