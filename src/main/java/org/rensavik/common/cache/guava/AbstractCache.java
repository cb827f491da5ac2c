/*
 * Wraps a Guava Cache built by GuavaCacheBuilder from a size limit and optional minute timeouts,
 * with subclasses supplying getData as the source for missing values. With ifLoading true the
 * cache gets a loader that calls getData; either way get passes getData as the Callable, so a miss
 * is filled from it. The other methods delegate to the cache or its map view, and getCache hands
 * out the cache itself.
 */
package org.rensavik.common.cache.guava;

import com.google.common.base.Function;
import com.google.common.cache.Cache;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

@SuppressWarnings("ALL")
public abstract class AbstractCache<K extends Serializable,V extends Serializable> {
	private Cache<K, V> cache = null;

	protected AbstractCache(boolean ifLoading, long size) {
		// Each -1 leaves that timeout off, since GuavaCacheBuilder applies only positive values.
		this(ifLoading, size, -1);
	}
	protected AbstractCache(boolean ifLoading, long size, long expireTimeout) {
		this(ifLoading,size,expireTimeout,-1);
	}

	protected AbstractCache(boolean ifLoading, long size, long expireAfterWriteTimeout, long expireAfterAccessTimeout) {
		this(ifLoading,size,expireAfterWriteTimeout,expireAfterAccessTimeout,-1);
	}

	protected AbstractCache(boolean ifLoading, long size, long expireAfterWriteTimeout, long expireAfterAccessTimeout, long refreshAfterWriteTimeout){
		final GuavaCacheBuilder guavaCacheBuilder = GuavaCacheBuilder.newBuilder();
		if(ifLoading) {
			cache = guavaCacheBuilder.maxSize(size).expireAfterAccessTimeout(expireAfterAccessTimeout).expireAfterWriteTimeout(expireAfterWriteTimeout).refreshAfterWriteTimeout(refreshAfterWriteTimeout).builder(new Function<K, V>() {
				@Override
				public V apply(K k) {
					return getData(k);
				}
			});
		}else {
			cache = guavaCacheBuilder.maxSize(size).expireAfterAccessTimeout(expireAfterAccessTimeout).expireAfterWriteTimeout(expireAfterWriteTimeout).refreshAfterWriteTimeout(refreshAfterWriteTimeout).builder();
		}
	}
	
	protected abstract V getData(K key);

	public V get(final K k) throws ExecutionException {
		// Guava throws an unchecked exception if the Callable returns null.
		return cache.get(k, new Callable<V>() {
			@Override
			public V call() throws Exception {
				return getData(k);
			}
		});
	}

	public void put(K k, V v){
		cache.put(k,v);
	}

	public void remove(K k){
		cache.invalidate(k);
	}

	/**
	 * 清空
	 */
	public void removeAll(){
		cache.invalidateAll();
	}

	public Set<K> keys(){
		return cache.asMap().keySet();
	}

	public boolean hasKey(K k){
		return cache.asMap().containsKey(k);
	}

	public Cache<K,V> getCache() {
		return cache;
	}
}
