/*
 * Declares a typed key-value cache contract over Serializable keys and values: puts with an
 * optional time, lookups wrapped in CacheEntity results, string-based key queries and deletion,
 * list push and pop, sorted reads, counters and hash field operations. Lookups return a
 * CacheEntity so a caller can test isAvailable and chain ifUnavailable to supply a value another
 * way.
 */
package org.rensavik.common.base;

import com.google.common.base.Function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Cache<K extends Serializable, V extends Serializable> {
	/**
	 * A lookup result that doubles as a Map.Entry; ifUnavailable takes a function of the key to
	 * use when no value was found, and returns an entity either way so calls can be chained.
	 */
	public interface CacheEntity<K extends Serializable, V> extends Map.Entry<K, V>{
		public K key();
		public V value();
		public boolean isAvailable();
		public CacheEntity<K, V> ifUnavailable(Function<K, V> aFallbackGetter);
	}

	public void put(K aKey, V aValue);
	
	public void put(K aKey, V aValue, int time);

	public void putJson(K aKey, V aValue);
	
	public void putJson(K aKey, V aValue, int time);

	public Cache.CacheEntity<K,V> get(K aKey) throws Exception;

	public Cache.CacheEntity<K,V> get(K aKey, Class<?> clazz) throws Exception;

	public Cache.CacheEntity<K,V> getToList(K aKey, Class<?> clazz) throws Exception;

	public void delete(K aKey);

	public boolean isKeyExist(K aKey);

	public long setnx(K aKey, V aValue);

	public void expire(K aKey, V aValue);

	public Set<String> keys(String key);

	public void delKeys(String key);

	public void putKeys(Map<String, Object> map);

	public void putKeys(Map<String, Object> map, int time);

	public List<Object> getValues(K... aKeys);

	public void lpush(K aKey,V aValue);

	public void rpush(K aKey,V aValue);

	public void lpushList(K aKey, ArrayList<Object> aValues);

	public void rpushList(K aKey, ArrayList<Object> aValues);

	public CacheEntity<K,V> lpop(K aKey) throws Exception;

	public CacheEntity<K,V> rpop(K aKey) throws Exception;

	public List<Object> lget(K aKey);

	public CacheEntity<K,V> lLength(K aKey);

	List<Object> sort(K key, Serializable byField, boolean desc, int start ,int end,  String... getField);

	Long lremove(K aKey, V aValue);

	Long incrByLong(K key, long value);

	/**
	 * The hash methods take plain String keys and fields rather than K, so they sit outside the
	 * key type parameter.
	 */
	void hset(String key, String field, Serializable value);

	Object hget(String key, String field);

	Set<Object> hkeys(String key);

	List<Object> hmget(String key, String... fields);

	Map<String, Object> hgetAll(String key);

	int hdel(String key,String field);

	void  hset_has_expire(String key,String field, Serializable value,int expireTime);

	public void mhmset(Map<String, Map<String, Object>> keyfieldvalues);

	void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires);
}
