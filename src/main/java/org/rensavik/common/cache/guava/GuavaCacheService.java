/*
 * Keeps entries in an AbstractCache built without a loader, reading through getIfPresent. Timed
 * entries rely on one shared daemon Timer: each expire schedules a task that removes the key only
 * while it still maps to the value seen at scheduling, so a later overwrite survives the earlier
 * timer. keys turns a glob pattern into a regex and scans the key set, and deleteMatchKey removes
 * whatever keys found.
 */
package org.rensavik.common.cache.guava;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.rensavik.common.base.CacheService;

/**
 * In-process CacheService backed by a non-loading AbstractCache. Only set, get, delete, hasKey,
 * flushAll, keys, deleteKeys, deleteMatchKey, setnx and expire do work; the other methods are empty
 * or return null or 0.
 */
public class GuavaCacheService implements CacheService {
	/**
	 * Daemon timer shared by all instances, so pending expiries never keep the JVM running; its
	 * single thread runs every removal task one at a time.
	 */
	private static final Timer expireTimer = new Timer(true);

	private AbstractCache abstractCache;

	protected GuavaCacheService(long size) {
		// Each -1 leaves that timeout unset, since GuavaCacheBuilder applies only positive values,
		// in minutes.
		this(size,-1);
	}

	public GuavaCacheService(long size, long expireTimeout) {
		this(size, expireTimeout, -1);
	}

	protected GuavaCacheService(long size, long expireAfterWriteTimeout, long expireAfterAccessTimeout) {
		this(size, expireAfterWriteTimeout, expireAfterAccessTimeout, -1);
	}

	/**
	 * getData returns null; get reads without loading, so a miss gives null.
	 */
	protected GuavaCacheService(long size, long expireAfterWriteTimeout, long expireAfterAccessTimeout, long refreshAfterWriteTimeout) {
		abstractCache = new AbstractCache(false, size, expireAfterWriteTimeout, expireAfterAccessTimeout, refreshAfterWriteTimeout) {
			@Override
			protected Serializable getData(Serializable serializable) {
				return null;
			}
		};
	}

	@Override
	public void set(Serializable key, Serializable value) {
		abstractCache.put(key,value);
	}

	@Override
	public void expire(Serializable key, Serializable value, int time) {
		set(key, value);
		expireLater(key, value, time);
	}

	@Override
	public void expire(Serializable key, Serializable time) {
		// Reuses the value currently held, so only that value is timed out; time must be an
		// Integer of seconds or the cast throws ClassCastException, and an absent key passes null
		// as the value.
		expireLater(key, (Serializable) abstractCache.getCache().getIfPresent(key), (Integer) time);
	}

	/**
	 * Removes the key after the given seconds, only while it still holds the value.
	 */
	private void expireLater(final Serializable key, final Serializable value, int time) {
		// E.g. time 30 gives a 30000 ms delay; the long literal keeps the product from overflowing
		// int, and Timer rejects a negative delay with IllegalArgumentException.
		expireTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// asMap is a live view, so this removal acts on the cache itself.
				abstractCache.getCache().asMap().remove(key, value);
			}
		}, time * 1000L);
	}

	@Override
	public Serializable get(Serializable key) throws ExecutionException {
		return (Serializable) abstractCache.getCache().getIfPresent(key);
	}

	@Override
	public void delete(String key) {
		abstractCache.remove(key);
	}

	@Override
	public boolean hasKey(String key) {
		return abstractCache.hasKey(key);
	}

	@Override
	public void unExpire(Serializable key) {

	}

	@Override
	public void flushAll() {
		abstractCache.removeAll();
	}

	/**
	 * Returns the keys matching a Redis-style pattern: * any run, ? one character.
	 */
	@Override
	public Set<String> keys(String key) {
		StringBuilder regex = new StringBuilder();
		for (char c : key.toCharArray()) {
			// Each other character is quoted on its own, so "user:*" matches "user:1" and "user:"
			// but not "xuser:1", since matches needs the whole key, and "a?c" matches "abc".
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		Pattern pattern = Pattern.compile(regex.toString());
		Set<String> keys = new HashSet<String>();
		for (Object k : abstractCache.keys()) {
			// Keys are compared by their String.valueOf form, so non-String keys can match and
			// come back as text.
			String name = String.valueOf(k);
			if (pattern.matcher(name).matches()) {
				keys.add(name);
			}
		}
		return keys;
	}

	@Override
	public void deleteKeys(String... keys) {
		for (String key : keys) {
			delete(key);
		}
	}

	public void deleteMatchKey(String key) {
		// Matches are collected first, then deleted, so the key-set scan ends before any entry is
		// removed.
		deleteKeys(keys(key).toArray(new String[0]));
	}

	@Override
	public long setnx(Serializable key, Serializable value) {
		// putIfAbsent on the map view is atomic: 1 when this call stored the value, 0 when a value
		// was already present and left unchanged.
		return abstractCache.getCache().asMap().putIfAbsent(key, value) == null ? 1 : 0;
	}

	@Override
	public long setnxWithExpire(Serializable key, Serializable value, Serializable time) {
		return 0;
	}

	@Override
	public List<Object> sort(Serializable key, Serializable byField, boolean desc, int start, int end, String... getField) {
		return null;
	}

	@Override
	public void setKeys(Map<String, Object> map) {

	}

	@Override
	public void setKeys(Map<String, Object> map, int time) {

	}

	@Override
	public void lpush(Serializable aKey, Serializable aValue) {

	}

	@Override
	public void rpush(Serializable aKey, Serializable aValue) {

	}

	public Serializable lpop(Serializable aKey) {
		return null;
	}

	public Serializable rpop(Serializable aKey) {
		return null;
	}

	@Override
	public List<Object> getValues(Serializable... aKeys) {
		return null;
	}

	public void lpushList(Serializable aKey, ArrayList<Object> aValues) {

	}

	public void rpushList(Serializable aKey, ArrayList<Object> aValues) {

	}

	public List<Object> lget(Serializable aKey) {
		return null;
	}

	public Serializable lLength(Serializable aKey) {
		return null;
	}

	@Override
	public Long lremove(Serializable aKey, Serializable aValue) {
		return null;
	}

	@Override
	public Long incrByLong(Serializable key, long value) {
		return null;
	}

	@Override
	public void hset(Serializable key, Serializable field, Serializable value) {

	}

	@Override
	public Object hget(Serializable key, Serializable field) {
		return null;
	}

	@Override
	public Set<Object> hkeys(Serializable key) {
		return null;
	}

	@Override
	public List<Object> hmget(Serializable key, Serializable... fields) {
		return null;
	}

	@Override
	public Map<String, Object> hgetAll(Serializable key) {
		return null;
	}

	@Override
	public int hdel(Serializable key, Serializable field) {
		return 0;
	}

	@Override
	public void hset_has_expire(Serializable key, Serializable field, Serializable value, int expireTime) {

	}

	@Override
	public void mhmset(Map<String, Map<String, Object>> keyfieldvalues) {

	}

    @Override
    public void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires) {

    }
}
