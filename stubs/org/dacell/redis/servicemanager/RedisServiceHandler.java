/*
 * Stand-in for org.dacell's RedisServiceHandler, which no registry serves. It is written from the
 * calls RedisJedisService makes and holds only those members; each runs the Redis command its name
 * gives through a Jedis pool. It connects to localhost:6379 unless the system properties redis.host
 * and redis.port say otherwise.
 *
 * Values: a String is stored as its UTF-8 text and any other value by Java serialization; text that
 * is not a serialized object reads back as a String, and a missing key, field or empty list as null.
 */
package org.dacell.redis.servicemanager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.params.SortingParams;

public class RedisServiceHandler {

    private static final RedisServiceHandler INSTANCE = new RedisServiceHandler(
            System.getProperty("redis.host", "localhost"),
            Integer.getInteger("redis.port", 6379));

    private final JedisPool pool;

    private RedisServiceHandler(String host, int port) {
        pool = new JedisPool(host, port);
    }

    public static RedisServiceHandler getInstance() {
        return INSTANCE;
    }

    private <T> T call(Function<Jedis, T> command) {
        try (Jedis jedis = pool.getResource()) {
            return command.apply(jedis);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] encode(Object value) {
        if (value instanceof String) {
            return bytes((String) value);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(data)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("value is not serializable", e);
        }
        return data.toByteArray();
    }

    private static Object decode(byte[] data) {
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static List<Object> decodeAll(List<byte[]> data) {
        List<Object> values = new ArrayList<>();
        for (byte[] item : data) {
            values.add(decode(item));
        }
        return values;
    }

    private static byte[][] encodeAll(List<?> values) {
        byte[][] data = new byte[values.size()][];
        for (int i = 0; i < data.length; i++) {
            data[i] = encode(values.get(i));
        }
        return data;
    }

    public void set(String key, Serializable value) {
        call(j -> j.set(bytes(key), encode(value)));
    }

    public Object get(String key) {
        return call(j -> decode(j.get(bytes(key))));
    }

    public void del(String key) {
        call(j -> j.del(key));
    }

    public void flushAll() {
        call(Jedis::flushAll);
    }

    public Set<String> keys(String pattern) {
        return call(j -> j.keys(pattern));
    }

    public boolean exists(String key) {
        return call(j -> j.exists(key));
    }

    public void expire(String key, int seconds) {
        call(j -> j.expire(key, seconds));
    }

    public void persist(String key) {
        call(j -> j.persist(key));
    }

    public long setnx(String key, Serializable value) {
        return call(j -> j.setnx(bytes(key), encode(value)));
    }

    public long setnxWithExpire(String key, Serializable value, long seconds) {
        return call(j -> j.set(bytes(key), encode(value), SetParams.setParams().nx().ex(seconds))) == null ? 0 : 1;
    }

    public List<Object> sort(String key, String byField, boolean desc, int start, int stop, String... getField) {
        SortingParams params = new SortingParams().limit(start, stop - start + 1);
        if (byField != null) {
            params.by(byField);
        }
        if (getField.length > 0) {
            params.get(getField);
        }
        if (desc) {
            params.desc();
        }
        return call(j -> decodeAll(j.sort(bytes(key), params)));
    }

    public void setKeys(Map<String, Object> map) {
        setKeys(map, 0);
    }

    /**
     * A time of zero or less stores the values without an expiry.
     */
    public void setKeys(Map<String, Object> map, int seconds) {
        call(j -> {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (seconds > 0) {
                    j.setex(bytes(entry.getKey()), seconds, encode(entry.getValue()));
                } else {
                    j.set(bytes(entry.getKey()), encode(entry.getValue()));
                }
            }
            return null;
        });
    }

    public List<Object> mget(String... keys) {
        return call(j -> decodeAll(j.mget(encodeAll(Arrays.asList(keys)))));
    }

    public void lpush(String key, Serializable value) {
        call(j -> j.lpush(bytes(key), encode(value)));
    }

    public void rpush(String key, Serializable value) {
        call(j -> j.rpush(bytes(key), encode(value)));
    }

    public Object lpop(String key) {
        return call(j -> decode(j.lpop(bytes(key))));
    }

    public Object rpop(String key) {
        return call(j -> decode(j.rpop(bytes(key))));
    }

    public void lpushList(String key, ArrayList<Object> values) {
        call(j -> j.lpush(bytes(key), encodeAll(values)));
    }

    public void rpushList(String key, ArrayList<Object> values) {
        call(j -> j.rpush(bytes(key), encodeAll(values)));
    }

    public List<Object> lget(String key) {
        List<Object> values = call(j -> decodeAll(j.lrange(bytes(key), 0, -1)));
        return values.isEmpty() ? null : values;
    }

    public Long lLength(String key) {
        return call(j -> j.llen(key));
    }

    public Long lRemove(String key, String value) {
        return call(j -> j.lrem(key, 0, value));
    }

    public Long incrByLong(String key, long value) {
        return call(j -> j.incrBy(key, value));
    }

    public void hset(String key, String field, Serializable value) {
        call(j -> j.hset(bytes(key), bytes(field), encode(value)));
    }

    public Object hget(String key, String field) {
        return call(j -> decode(j.hget(bytes(key), bytes(field))));
    }

    public Set<Object> hkeys(String key) {
        return new HashSet<Object>(call(j -> j.hkeys(key)));
    }

    public List<Object> hmget(String key, String... fields) {
        return call(j -> decodeAll(j.hmget(bytes(key), encodeAll(Arrays.asList(fields)))));
    }

    public Map<String, Object> hgetAll(String key) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<byte[], byte[]> entry : call(j -> j.hgetAll(bytes(key))).entrySet()) {
            values.put(new String(entry.getKey(), StandardCharsets.UTF_8), decode(entry.getValue()));
        }
        return values;
    }

    public int hdel(String key, String field) {
        return call(j -> j.hdel(key, field)).intValue();
    }

    public void hset_has_expire(String key, String field, Serializable value, int expireTime) {
        hset(key, field, value);
        expire(key, expireTime);
    }

    public void mhmset(Map<String, Map<String, Object>> keyfieldvalues) {
        call(j -> {
            for (Map.Entry<String, Map<String, Object>> key : keyfieldvalues.entrySet()) {
                for (Map.Entry<String, Object> field : key.getValue().entrySet()) {
                    j.hset(bytes(key.getKey()), bytes(field.getKey()), encode(field.getValue()));
                }
            }
            return null;
        });
    }

    public void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires) {
        mhmset(keyfieldvalues);
        for (Map.Entry<String, Integer> key : keyexpires.entrySet()) {
            expire(key.getKey(), key.getValue());
        }
    }
}
