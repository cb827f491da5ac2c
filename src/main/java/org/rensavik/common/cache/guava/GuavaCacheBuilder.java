/*
 * Fluent wrapper over Guava's CacheBuilder: each setter records its argument in a field and
 * applies it to one shared CacheBuilder, the timeouts only when positive and always in minutes.
 * builder() then builds a plain Cache, or, given a Function, a loading cache whose loader calls
 * that function for a missing key. Setters must run before builder, since they configure the same
 * CacheBuilder it builds from.
 */
package org.rensavik.common.cache.guava;

import com.google.common.base.Function;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class GuavaCacheBuilder<K extends Serializable,V extends Serializable> {
	
	private GuavaCacheBuilder(){
		
	}
	
	public static GuavaCacheBuilder newBuilder() {
		return new GuavaCacheBuilder();
	}
	
	public GuavaCacheBuilder maxSize(long size) {
		size_ = size;
		// Guava rejects a negative size with IllegalArgumentException and a second call with
		// IllegalStateException.
		cacheBuilder_.maximumSize(size);
		return this;
	}

	/**
	 * 过期时间
	 */
	public GuavaCacheBuilder expireAfterWriteTimeout(final long expireAfterWriteTimeout) {
		expireAfterWriteTimeout_ = expireAfterWriteTimeout;
		if(expireAfterWriteTimeout_ > 0) {
			cacheBuilder_.expireAfterWrite(expireAfterWriteTimeout_,TimeUnit.MINUTES);
		}
		return this;
	}

	/**
	 * 最后一次访问后过期时间
	 */
	public GuavaCacheBuilder expireAfterAccessTimeout(final long expireAfterAccessTimeout) {
		expireAfterAccessTimeout_ = expireAfterAccessTimeout;
		if(expireAfterAccessTimeout_ > 0) {
			cacheBuilder_.expireAfterAccess(expireAfterAccessTimeout,TimeUnit.MINUTES);
		}
		return this;
	}
	
	public GuavaCacheBuilder refreshAfterWriteTimeout(long refreshAfterWriteTimeout) {
		refreshAfterWriteTimeout_ = refreshAfterWriteTimeout;
		if(refreshAfterWriteTimeout > 0) {
			// Guava allows refreshAfterWrite only on loading caches; the no-argument builder()
			// throws IllegalStateException when it is set.
			cacheBuilder_.refreshAfterWrite(refreshAfterWriteTimeout,TimeUnit.MINUTES);
		}
		return this;
	}
	
	public Cache builder() {
		return cacheBuilder_.build();
	}
	
	public Cache builder(final Function aFunction) {
		return cacheBuilder_.build(new CacheLoader<K, V>() {

			@Override
			public V load(K k) throws Exception {
				return (V)aFunction.apply(k);
			}
		});
	}
	
	private CacheBuilder cacheBuilder_ = CacheBuilder.newBuilder();
	private long size_;
	private long expireAfterWriteTimeout_;
	private long expireAfterAccessTimeout_; 
	private long refreshAfterWriteTimeout_;
	
}
