/*
 * Declares the raw cache operations that typed adapters such as GuavaBasicCacheService forward to,
 * using plain Serializable keys and values and returning bare values instead of CacheEntity
 * wrappers. It covers set and get with timed expiry, key queries and deletion, set-if-absent, list
 * push and pop, sorted reads, counters and hash field operations; each implementation decides
 * which of these do real work.
 */
package org.rensavik.common.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public interface CacheService {
	/**
	 * set
	 */
	public void set(Serializable key, Serializable val);
	
	/**
	 * set
	 */
	public void expire(Serializable key, Serializable value, int time);
	
	/**
	 * set
	 */
	public void expire(Serializable key, Serializable time);
	/**
	 * get
	 */
	public Serializable get(Serializable key) throws ExecutionException;

	/**
	 *  delete 
	 */
	public void delete(String key);

	/**
	 *  has key
	 */
	public boolean hasKey(String key);

	/**
	 * Resume key validity
	 */
	public void unExpire(Serializable key);

	/**
	 *  Clean cache
	 */
	public void flushAll();

	/**
	 * key
	 */
	public Set<String> keys(String key);
	
	/**
	 * delete keys
	 */
	public void deleteKeys(String... keys);

	public void deleteMatchKey(String key);//删除匹配的key

	/**
	 * setnx reports its outcome as a long; GuavaCacheService returns 1 when it stored the value
	 * and 0 when the key already had one.
	 */
	public long setnx(Serializable key,Serializable value);

	/**
	 * Here the time is a Serializable rather than an int, so its type and unit are left to the
	 * implementation.
	 */
	public long setnxWithExpire(Serializable key,Serializable value,Serializable time);

	List<Object> sort(Serializable key, Serializable byField, boolean desc, int start ,int end,String... getField);

	public void setKeys(Map<String, Object> map);

	public void setKeys(Map<String, Object> map, int time);

	public void lpush(Serializable aKey, Serializable aValue);

	public void rpush(Serializable aKey, Serializable aValue);

	public Serializable lpop(Serializable aKey);

	public Serializable rpop(Serializable aKey);

	public List<Object> getValues(Serializable... aKeys);

	public void lpushList(Serializable aKey, ArrayList<Object> aValues);

	public void rpushList(Serializable aKey, ArrayList<Object> aValues);

	public List<Object> lget(Serializable aKey);

	public Serializable lLength(Serializable aKey);

	Long lremove(Serializable aKey, Serializable aValue);

	Long incrByLong(Serializable key, long value);

	void hset(Serializable key, Serializable field, Serializable value);

	Object hget(Serializable key, Serializable field);

	Set<Object> hkeys(Serializable key);

	List<Object> hmget(Serializable key, Serializable... fields);

	Map<String, Object> hgetAll(Serializable key);

	int hdel(Serializable key, Serializable field);

	void hset_has_expire(Serializable key, Serializable field, Serializable value,int expireTime);

	/**
	 * Both bulk hash setters take, for each String key, a map of fields to values; mehmset also
	 * takes a map of Integer values keyed by String.
	 */
	void mhmset(Map<String, Map<String, Object>> keyfieldvalues);

    void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires);
}
