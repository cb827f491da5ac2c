/*
 * Adapts the CacheService contract to the Redis handler by casting each Serializable key, field or
 * time to the type the handler expects and forwarding the call. Most methods are a single forward;
 * the three-argument expire combines two handler calls, and deleteKeys and deleteMatchKey loop
 * over single deletes. No state is kept apart from the static handler, so every instance talks to
 * the same handler object.
 */
package org.rensavik.common.cache.redis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dacell.redis.servicemanager.RedisServiceHandler;
import org.rensavik.common.base.CacheService;

/**
 * CacheService backed by the shared RedisServiceHandler singleton. Every key and hash field is
 * cast to String, so passing a non-String key throws ClassCastException (ArrayStoreException in
 * getValues and hmget).
 */
public class RedisJedisService implements CacheService {


    /**
     * Fetched once when the class loads and shared by all instances; being public and not final,
     * it can be reassigned, which changes the target of every instance at once.
     */
    public static RedisServiceHandler redisServiceHandler = RedisServiceHandler.getInstance();

    @Override
    public void set(Serializable key, Serializable value) {
        redisServiceHandler.set((String) key, value);

    }

    @Override
    public Serializable get(Serializable key) {
        // The handler's result is cast to Serializable, so a returned object that is not
        // Serializable throws ClassCastException here; lpop and rpop do the same.
        return (Serializable) redisServiceHandler.get((String) key);
    }

    @Override
    public void delete(String key) {
        redisServiceHandler.del(key);

    }

    @Override
    public void flushAll() {
        redisServiceHandler.flushAll();

    }

    @Override
    public Set<String> keys(String key) {
        return redisServiceHandler.keys(key);
    }

    @Override
    public boolean hasKey(String key) {
        return redisServiceHandler.exists(key);
    }

    @Override
    public void deleteKeys(String... keys) {
        // One del call per key; an empty array deletes nothing.
        for (String key : keys)
            delete(key);
    }

    @Override
    public void deleteMatchKey(String key) {
        // keys(key) is a pattern lookup, so matches are read first and each one deleted
        // separately; keys created between the two steps are not deleted. A null or empty set
        // deletes nothing.
        Set<String> keySet = keys(key);
        if (keySet != null && keySet.size() > 0) {
            for (String del_key : keySet)
                delete(del_key);
        }
    }

    @Override
    public void expire(Serializable key, Serializable value, int time) {
        // Set and expire are separate handler calls, so the key exists without a time limit until
        // the second call, and keeps none if that call fails.
        redisServiceHandler.set((String) key, value);
        redisServiceHandler.expire((String) key, time);

    }

    @Override
    public void unExpire(Serializable key) {
        redisServiceHandler.persist((String) key);
    }

    @Override
    public long setnx(Serializable key, Serializable value) {
        return redisServiceHandler.setnx((String) key, value);
    }

    @Override
    public long setnxWithExpire(Serializable key, Serializable value,
                                Serializable time) {
        // time must be a Long here, while the two-argument expire needs an Integer; a boxed number
        // of the other type throws ClassCastException.
        return redisServiceHandler.setnxWithExpire((String) key,
                value, (Long) time);
    }

    @Override
    public List<Object> sort(Serializable key, Serializable byField,
                             boolean desc, int start, int stop, String... getField) {
        return redisServiceHandler.sort((String) key,
                (String) byField, desc, start, stop, getField);

    }

    @Override
    public void expire(Serializable key, Serializable time) {
        // time must be an Integer; passing a Long throws ClassCastException.
        redisServiceHandler.expire((String) key, (Integer) time);
    }

    @Override
    public void setKeys(Map<String, Object> map) {
        redisServiceHandler.setKeys(map);

    }

    @Override
    public void setKeys(Map<String, Object> map, int time) {
        redisServiceHandler.setKeys(map, time);

    }

    @Override
    public void lpush(Serializable aKey, Serializable aValue) {
        redisServiceHandler.lpush((String) aKey, aValue);
    }

    @Override
    public void rpush(Serializable aKey, Serializable aValue) {
        redisServiceHandler.rpush((String) aKey, aValue);
    }

    @Override
    public Serializable lpop(Serializable key) {
        return (Serializable) redisServiceHandler.lpop((String) key);
    }

    @Override
    public Serializable rpop(Serializable key) {
        return (Serializable) redisServiceHandler.rpop((String) key);
    }

    @Override
    public List<Object> getValues(Serializable... keys) {
        // Copied into a String[], as the varargs array's runtime type is Serializable[] for most callers.
        return redisServiceHandler.mget(Arrays.copyOf(keys, keys.length, String[].class));

    }

    @Override
    public void lpushList(Serializable aKey, ArrayList<Object> aValues) {
        redisServiceHandler.lpushList((String) aKey, aValues);

    }

    @Override
    public void rpushList(Serializable aKey, ArrayList<Object> aValues) {
        redisServiceHandler.rpushList((String) aKey, aValues);
    }

    @Override
    public List<Object> lget(Serializable key) {
        return redisServiceHandler.lget((String) key);
    }

    @Override
    public Serializable lLength(Serializable key) {
        // Returned as a Serializable so BasicCache can wrap the length in an entity like any other
        // value.
        return redisServiceHandler.lLength((String) key);
    }

    @Override
    public Long lremove(Serializable aKey, Serializable aValue) {
        // The value is cast to String, so only String elements can be removed this way, though
        // lpush and rpush accept any Serializable.
        return redisServiceHandler.lRemove((String) aKey, (String) aValue);
    }

    @Override
    public Long incrByLong(Serializable key, long value) {
        return redisServiceHandler.incrByLong((String) key, value);
    }

    @Override
    public void hset(Serializable key, Serializable field, Serializable value) {
        // Both key and field must be Strings; the value is passed on as given.
        redisServiceHandler.hset((String) key, (String) field, value);
    }

    @Override
    public Object hget(Serializable key, Serializable field) {
        return redisServiceHandler.hget((String) key, (String) field);
    }

    @Override
    public Set<Object> hkeys(Serializable key) {
        return redisServiceHandler.hkeys((String) key);
    }

    @Override
    public List<Object> hmget(Serializable key, Serializable... fields) {
        // Copied into a String[], as in getValues.
        return redisServiceHandler.hmget((String) key, Arrays.copyOf(fields, fields.length, String[].class));
    }

    @Override
    public Map<String, Object> hgetAll(Serializable key) {
        return redisServiceHandler.hgetAll((String) key);
    }

    @Override
    public int hdel(Serializable key, Serializable field) {
        return redisServiceHandler.hdel((String) key, (String) field);
    }

    @Override
    public void hset_has_expire(Serializable key, Serializable field, Serializable value, int expireTime) {
        redisServiceHandler.hset_has_expire((String) key, (String) field, value, expireTime);
    }

    @Override
    public void mhmset(Map<String, Map<String, Object>> keyfieldvalues) {
        redisServiceHandler.mhmset(keyfieldvalues);
    }

    @Override
    public void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires) {
        redisServiceHandler.mehmset(keyfieldvalues, keyexpires);
    }

}
