/*
 * Implements the Cache contract by forwarding each operation to an injected CacheService, adding
 * two things of its own: JSON encoding on write and wrapping of single-value reads in entity
 * objects. putJson turns the value into a pretty-printed Gson string before storing it, so later
 * reads return that string rather than the original object. get, lpop, rpop and lLength pass the
 * raw result to a static factory that yields an available entity for a non-null result and an
 * unavailable one for null. getToList also converts the stored value into a list of beans through
 * json-lib. Callers holding an unavailable entity can recover through ifUnavailable, which runs a
 * fallback loader.
 */
package org.rensavik.common.cache.redis;

import com.google.common.base.Function;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import net.sf.json.JSONArray;

import org.rensavik.common.base.Cache;
import org.rensavik.common.base.CacheService;

/**
 * K and V are bounded by Serializable so both can be passed straight to CacheService, whose
 * methods take Serializable keys and values.
 */
public class BasicCache<K extends Serializable, V extends Serializable>
        implements Cache<K, V> {

    @Resource
    private CacheService cacheService;

    @Override
    public void put(K aKey, V aValue) {
        cacheService.set(aKey, aValue);
    }

    @Override
    public void put(K aKey, V aValue, int time) {
        // Delegates to the three-argument expire; with RedisJedisService that is a set followed by
        // a separate expire call.
        cacheService.expire(aKey, aValue, time);
    }

    @Override
    public void putJson(K aKey, V aValue) {
        // Builds a new Gson on each call: nulls are written as explicit null members, field names
        // are turned to upper camel case (userName becomes UserName), dates use the long date
        // style and output is indented over several lines. setVersion(1.0) drops fields whose
        // @Since is above 1.0.
        Gson gson = new GsonBuilder().serializeNulls()
                .setDateFormat(DateFormat.LONG)
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .setPrettyPrinting()
                .setVersion(1.0)
                .create();

        // The JSON String is stored, not V, so a later get yields that String and the caller has
        // to parse it back.
        this.cacheService.set(aKey, gson.toJson(aValue));
    }

    @Override
    public void putJson(K aKey, V aValue, int time) {
        Gson gson = new GsonBuilder().serializeNulls()
                .setDateFormat(DateFormat.LONG)
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .setPrettyPrinting()
                .setVersion(1.0)
                .create();

        // Same encoding as the two-argument putJson, stored with an expiry of time.
        this.cacheService.expire(aKey, gson.toJson(aValue), time);
    }

    @Override
    public Cache.CacheEntity<K, V> get(K aKey) throws Exception {
        Serializable aValue = cacheService.get(aKey);
        // The cast to V inside the factory is unchecked and erased, so a value of another type
        // fails only where the caller uses it as V.
        return AbstractCacheEntity.fromCacheResult(aKey, aValue);
    }


    @Override
    public Cache.CacheEntity<K, V> get(K aKey, Class<?> clazz) throws Exception {
        Serializable aValue = cacheService.get(aKey);
        return AbstractCacheEntity.fromCacheResult(aKey, (V) aValue, clazz);
    }

    @Override
    public Cache.CacheEntity<K, V> getToList(K aKey, Class<?> clazz) throws Exception {
        Serializable aValue = cacheService.get(aKey);
        // The entity's value becomes a java.util.List of clazz instances; for example stored text
        // [{"id":1},{"id":2}] with clazz Foo yields a two-element list of Foo. A null result gives
        // an unavailable entity without parsing.
        return AbstractCacheEntity.fromCacheResultToList(aKey, (V) aValue, clazz);
    }

    @Override
    public void delete(K aKey) {
        // The key is cast to String here, so a non-String K throws ClassCastException before the
        // service is reached.
        cacheService.delete((String) aKey);
    }

    @Override
    public boolean isKeyExist(K aKey) {
        // As in delete, K must be a String.
        return cacheService.hasKey((String) aKey);
    }

    @Override
    public long setnx(K aKey, V aValue) {
        return cacheService.setnx(aKey, aValue);
    }


    /**
     * Entity for a lookup that produced a non-null value.
     */
    private static class AvailableCacheEntity<K extends Serializable, V extends Serializable>
            extends AbstractCacheEntity<K, V> {

        @Override
        public V value() {
            return super.value();
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public Cache.CacheEntity<K, V> ifUnavailable(Function<K, V> aFallbackGetter) {
            // Already holds a value, so the fallback is not called.
            return this;
        }

        AvailableCacheEntity(K aKey, V aValue) {
            super(aKey, aValue);
        }
    }

    /**
     * Entity for a lookup that produced null; its value() is null because the constructor passes
     * null.
     */
    private static class UnavailableCacheEntity<K extends Serializable, V extends Serializable>
            extends AbstractCacheEntity<K, V> {

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public Cache.CacheEntity<K, V> ifUnavailable(Function<K, V> aFallbackGetter) {

            // Calls the fallback once with the key and wraps the result as available, unless the
            // fallback returns null. If the fallback throws, the exception is swallowed and this
            // unavailable entity is returned.
            try {
                // fromCacheResult resolves to the inherited factory, so a null fallback result
                // gives a fresh unavailable entity rather than this one.
                return fromCacheResult(key(), aFallbackGetter.apply(key()));
            } catch (Exception e) {
                return this;
            }
        }

        UnavailableCacheEntity(K aKey) {
            super(aKey, null);
        }
    }

    /**
     * Holds the key/value pair and the static factories that choose between the available and
     * unavailable subclasses; getKey and getValue are aliases of key and value.
     */
    private static abstract class AbstractCacheEntity<K extends Serializable, V extends Serializable>
            implements Cache.CacheEntity<K, V> {

        @Override
        public K getKey() {
            return key();
        }

        @Override
        public V getValue() {
            return value();
        }

        @Override
        public V setValue(V value) {
            // The value field is final, so nothing is stored: the method prints the stack trace of
            // a freshly created exception and returns its argument.
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;
        }

        @Override
        public K key() {
            return iKey;
        }

        @Override
        public V value() {
            return iValue;
        }

        /**
         * Both fields are final and set only in the constructor, so an entity never changes after
         * creation.
         */
        private final V iValue;
        private final K iKey;

        protected AbstractCacheEntity(K aKey, V aValue) {
            iKey = aKey;
            iValue = aValue;
        }

        /**
         * Chooses the subclass by nullness alone: null gives UnavailableCacheEntity, anything
         * else, even a Long 0, gives AvailableCacheEntity.
         */
        protected static <K extends Serializable, V extends Serializable> Cache.CacheEntity<K, V> fromCacheResult(
                K aKey, Serializable aValue) {
            if (aValue == null) {
                return new UnavailableCacheEntity<K, V>(aKey);
            }

            return new AvailableCacheEntity<K, V>(aKey, (V) aValue);
        }

        /**
         * Same null test as the two-argument factory, for a value already typed as V.
         */
        protected static <K extends Serializable, V extends Serializable> Cache.CacheEntity<K, V> fromCacheResult(
                K aKey, V aValue, Class<?> clazz) {
            if (aValue == null) {
                return new UnavailableCacheEntity<K, V>(aKey);
            }

            return new AvailableCacheEntity<K, V>(aKey, aValue);
        }

        protected static <K extends Serializable, V extends Serializable> Cache.CacheEntity<K, V> fromCacheResultToList(
                K aKey, V aValue, Class<?> clazz) {
            if (aValue == null) {
                return new UnavailableCacheEntity<K, V>(aKey);
            }

            // JSONArray.fromObject accepts JSON text as well as arrays and collections; input that
            // is not a JSON array makes it throw, and the exception propagates to the caller of
            // getToList.
            JSONArray jsonArray = JSONArray.fromObject(aValue);
            // toList builds one clazz instance per array element; the cast to V is unchecked, so
            // the entity holds a List whatever V is declared as.
            return new AvailableCacheEntity<K, V>(aKey, (V) JSONArray.toList(jsonArray, clazz));
        }
    }


    @Override
    public void expire(K aKey, V aValue) {
        cacheService.expire(aKey, aValue);
    }

    @Override
    public Set<String> keys(String key) {
        return cacheService.keys(key);
    }

    @Override
    public void delKeys(String key) {
        // Deletes every key matching the pattern; with RedisJedisService this lists the keys first
        // and removes them one by one.
        cacheService.deleteMatchKey(key);
    }

    @Override
    public List<Object> sort(K key, Serializable byField, boolean desc, int start, int stop,
                             String... getField) {
        return cacheService.sort(key, byField, desc, start, stop, getField);
    }


    public CacheService getCacheService() {
        return cacheService;
    }

    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }


    @Override
    public void putKeys(Map<String, Object> map) {
        cacheService.setKeys(map);

    }

    @Override
    public void putKeys(Map<String, Object> map, int time) {
        cacheService.setKeys(map, time);

    }

    @Override
    public void lpush(K aKey, V aValue) {
        cacheService.lpush(aKey, aValue);
    }

    @Override
    public void rpush(K aKey, V aValue) {
        cacheService.rpush(aKey, aValue);
    }

    @Override
    public Cache.CacheEntity<K, V> lpop(K key) throws Exception {
        Serializable aValue = cacheService.lpop(key);
        // A null pop result gives an unavailable entity, as in get.
        return AbstractCacheEntity.fromCacheResult(key, aValue);
    }


    @Override
    public Cache.CacheEntity<K, V> rpop(K key) throws Exception {
        Serializable aValue = cacheService.rpop(key);
        return AbstractCacheEntity.fromCacheResult(key, aValue);
    }

    @Override
    public List<Object> getValues(K... aKeys) {
        return cacheService.getValues(aKeys);
    }

    @Override
    public void lpushList(K aKey, ArrayList<Object> aValues) {
        cacheService.lpushList(aKey, aValues);
    }

    @Override
    public void rpushList(K aKey, ArrayList<Object> aValues) {
        cacheService.rpushList(aKey, aValues);
    }

    @Override
    public List<Object> lget(K key) {
        return cacheService.lget(key);
    }

    @Override
    public Cache.CacheEntity<K, V> lLength(K key) {
        // The length is wrapped like a stored value, so a length of 0 still counts as available;
        // only a null result is unavailable.
        Serializable aValue = cacheService.lLength(key);
        return AbstractCacheEntity.fromCacheResult(key, aValue);
    }

    @Override
    public Long lremove(K aKey, V aValue) {
        return cacheService.lremove(aKey, aValue);
    }

    @Override
    public Long incrByLong(K key, long value) {
        return cacheService.incrByLong(key, value);
    }

    @Override
    public void hset(String key, String field, Serializable value) {
        cacheService.hset(key, field, value);
    }

    @Override
    public Object hget(String key, String field) {
        return cacheService.hget(key, field);

    }

    @Override
    public Set<Object> hkeys(String key) {
        return cacheService.hkeys(key);
    }

    @Override
    public List<Object> hmget(String key, String... fields) {
        return cacheService.hmget(key, fields);
    }

    @Override
    public Map<String, Object> hgetAll(String key) {
        return cacheService.hgetAll(key);
    }

    @Override
    public int hdel(String key, String field) {
        return cacheService.hdel(key, field);
    }

    @Override
    public void hset_has_expire(String key, String field, Serializable value, int expireTime) {
        cacheService.hset_has_expire(key, field, value, expireTime);
    }

    @Override
    public void mhmset(Map<String, Map<String, Object>> keyfieldvalues) {
        cacheService.mhmset(keyfieldvalues);
    }

    @Override
    public void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires) {
        cacheService.mehmset(keyfieldvalues, keyexpires);
    }


}
