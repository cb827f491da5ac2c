/*
 * Tests run BasicCache over RedisJedisService against a live Redis server, so their data outlives
 * each run. setUp wires the service in and deletes every "t:" key, giving each test a clean
 * namespace. keyPatterns calls flushAll, which clears the whole database, not only these keys. The
 * last test runs two example programs and compares what they print to System.out.
 */
package org.rensavik.common.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.rensavik.common.base.Cache;
import org.rensavik.common.base.CacheService;

/**
 * Values, expiry, JSON, key patterns, many keys, lists, counter, sort, hashes and the examples,
 * through BasicCache over RedisJedisService, against the Redis server on localhost:6379. Every
 * key starts with "t:".
 */
class BasicCacheTest {

    /**
     * JUnit 5 by default creates a new test instance per method, so each test gets fresh service
     * and cache objects.
     */
    private final CacheService service = new RedisJedisService();
    private final BasicCache<String, Serializable> cache = new BasicCache<>();

    @BeforeEach
    void setUp() {
        // setCacheService must run before any cache call, and the delete clears "t:" keys left
        // over from earlier runs.
        cache.setCacheService(service);
        cache.delKeys("t:*");
    }

    /**
     * This returns an ArrayList, the type the list-push calls here are given.
     */
    private static ArrayList<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    void valuesMissesAndFallbacks() throws Exception {
        cache.put("t:s", "text");
        // A non-String value reads back equal, so it survives the round trip through Redis.
        cache.put("t:l", list("a", 1));
        assertEquals("text", cache.get("t:s").value());
        assertEquals(list("a", 1), cache.get("t:l").value());
        assertTrue(cache.isKeyExist("t:s"));
        // On a hit, ifUnavailable keeps the stored value and never uses the fallback.
        assertEquals("text", cache.get("t:s").ifUnavailable(k -> "fallback").value());

        cache.delete("t:s");
        assertFalse(cache.isKeyExist("t:s"));
        Cache.CacheEntity<String, Serializable> miss = cache.get("t:s");
        assertFalse(miss.isAvailable());
        assertNull(miss.value());
        Cache.CacheEntity<String, Serializable> loaded = miss.ifUnavailable(k -> k + "!");
        assertTrue(loaded.isAvailable());
        assertEquals("t:s!", loaded.value());
        // A fallback that throws (here divide by zero) leaves the entity unavailable rather than
        // letting the exception escape.
        assertFalse(miss.ifUnavailable(k -> 1 / 0).isAvailable());
    }

    @Test
    void expiry() throws Exception {
        cache.put("t:timed", "v", 1);
        cache.put("t:expired", "v");
        cache.expire("t:expired", 1);
        cache.put("t:kept", "v", 1);
        // unExpire clears the one-second lifetime, so "t:kept" must outlast the sleep.
        service.unExpire("t:kept");
        assertEquals(1, cache.setnx("t:nx", "first"));
        assertEquals(0, cache.setnx("t:nx", "second"));
        // setnxWithExpire returns 1 when it stores and 0 when the key exists, and the stored value
        // still expires.
        assertEquals(1, service.setnxWithExpire("t:nxe", "first", 1L));
        assertEquals(0, service.setnxWithExpire("t:nxe", "second", 1L));
        assertEquals("first", cache.get("t:nxe").value());

        Thread.sleep(1500);
        assertFalse(cache.isKeyExist("t:timed"));
        assertFalse(cache.isKeyExist("t:expired"));
        assertFalse(cache.isKeyExist("t:nxe"));
        assertTrue(cache.isKeyExist("t:kept"));
        assertEquals("first", cache.get("t:nx").value());
    }

    public static class Item implements Serializable {
        private String name;

        public Item() {
        }

        Item(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Test
    void json() throws Exception {
        cache.putJson("t:names", list("a", "b"));
        assertEquals(Arrays.asList("a", "b"), cache.getToList("t:names", String.class).value());
        cache.putJson("t:item", new Item("x"), 1);
        // The assertion needs the JSON text with a capitalised "Name" property and a space after
        // the colon, so it breaks if the serializer's formatting changes.
        assertTrue(((String) cache.get("t:item", Item.class).value()).contains("\"Name\": \"x\""));
        assertFalse(cache.getToList("t:none", String.class).isAvailable());
        Thread.sleep(1500);
        assertFalse(cache.isKeyExist("t:item"));
    }

    @Test
    void keyPatterns() {
        cache.put("t:p:1", "a");
        cache.put("t:p:2", "b");
        cache.put("t:q", "c");
        assertEquals(new HashSet<>(Arrays.asList("t:p:1", "t:p:2")), cache.keys("t:p:*"));
        cache.delKeys("t:p:*");
        assertTrue(cache.keys("t:p:*").isEmpty());
        service.deleteKeys("t:q");
        assertFalse(cache.isKeyExist("t:q"));
        cache.put("t:q", "c");
        // flushAll wipes the entire Redis database, so keys("*") is empty even outside the "t:"
        // namespace.
        service.flushAll();
        assertTrue(cache.keys("*").isEmpty());
    }

    @Test
    void manyKeys() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("t:a", "1");
        map.put("t:b", 2);
        cache.putKeys(map);
        // Only "t:c" gets the one-second lifetime; the keys from the first putKeys have none.
        cache.putKeys(Collections.singletonMap("t:c", "3"), 1);
        // Results follow the argument order, a missing key gives null in its slot, and 2 comes
        // back as an Integer.
        assertEquals(Arrays.asList("1", 2, "3", null), cache.getValues("t:a", "t:b", "t:c", "t:none"));
        Thread.sleep(1500);
        assertEquals(Arrays.asList("1", null), cache.getValues("t:a", "t:c"));
        assertEquals(Arrays.asList("1", 2), service.getValues("t:a", "t:b"));
    }

    @Test
    void lists() throws Exception {
        // Trace: b → [b]; push a left → [a,b]; c right → [a,b,c]; d,e right → [a,b,c,d,e]; y then
        // z each go to the head → [z,y,a,b,c,d,e].
        cache.lpush("t:list", "b");
        cache.lpush("t:list", "a");
        cache.rpush("t:list", "c");
        cache.rpushList("t:list", list("d", "e"));
        cache.lpushList("t:list", list("y", "z"));
        assertEquals(list("z", "y", "a", "b", "c", "d", "e"), cache.lget("t:list"));
        assertEquals(7L, cache.lLength("t:list").value());
        assertEquals(1L, cache.lremove("t:list", "y"));
        assertEquals("z", cache.lpop("t:list").value());
        assertEquals("e", cache.rpop("t:list").value());
        assertFalse(cache.lpop("t:none").isAvailable());
        assertFalse(cache.rpop("t:none").isAvailable());
        // A missing list gives null, not an empty list.
        assertNull(cache.lget("t:none"));
    }

    @Test
    void counter() throws Exception {
        // Counting starts from 0 on a missing key: 0+5=5, then 5-3=2; the counter reads back as
        // the text "2".
        assertEquals(5L, cache.incrByLong("t:count", 5));
        assertEquals(2L, cache.incrByLong("t:count", -3));
        assertEquals("2", cache.get("t:count").value());
    }

    @Test
    void sort() {
        cache.rpushList("t:ids", list("3", "1", "2"));
        // Double-brace initialisation builds an anonymous HashMap subclass holding the weights and
        // names for the sort.
        cache.putKeys(new HashMap<String, Object>() {{
            put("t:w_1", "30");
            put("t:w_2", "20");
            put("t:w_3", "10");
            put("t:n_1", "one");
            put("t:n_2", "two");
            put("t:n_3", "three");
        }});
        // Numeric ascending sort of 3,1,2 gives 1,2,3, and the inclusive range 0..1 keeps 1,2;
        // descending keeps 3,2.
        assertEquals(Arrays.asList("1", "2"), cache.sort("t:ids", null, false, 0, 1));
        assertEquals(Arrays.asList("3", "2"), cache.sort("t:ids", null, true, 0, 1));
        // The weights are 1→30, 2→20 and 3→10, so sorting by weight descending gives 1,2,3. Range
        // 1..2 keeps 2,3, and the get pattern maps those to "two","three".
        assertEquals(Arrays.asList("two", "three"), cache.sort("t:ids", "t:w_*", true, 1, 2, "t:n_*"));
    }

    @Test
    void hashes() throws Exception {
        cache.hset("t:h", "a", "1");
        cache.hset("t:h", "b", 2);
        assertEquals("1", cache.hget("t:h", "a"));
        assertNull(cache.hget("t:h", "none"));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), cache.hkeys("t:h"));
        // A missing field gives null in its slot.
        assertEquals(Arrays.asList("1", 2, null), cache.hmget("t:h", "a", "b", "none"));
        assertEquals(Arrays.asList("1", 2), service.hmget("t:h", "a", "b"));
        Map<String, Object> all = new HashMap<>();
        all.put("a", "1");
        all.put("b", 2);
        assertEquals(all, cache.hgetAll("t:h"));
        // hdel returns 1 when it removes a field and 0 when the field is already gone.
        assertEquals(1, cache.hdel("t:h", "a"));
        assertEquals(0, cache.hdel("t:h", "a"));

        // hset_has_expire and mehmset put the one-second lifetime on the whole key, while mhmset
        // sets none, which is why only "t:m" survives the sleep.
        cache.hset_has_expire("t:he", "f", "v", 1);
        cache.mhmset(Collections.singletonMap("t:m", all));
        cache.mehmset(Collections.singletonMap("t:me", all), Collections.singletonMap("t:me", 1));
        assertEquals(all, cache.hgetAll("t:m"));
        assertEquals(all, cache.hgetAll("t:me"));
        Thread.sleep(1500);
        assertFalse(cache.isKeyExist("t:he"));
        assertFalse(cache.isKeyExist("t:me"));
        assertTrue(cache.isKeyExist("t:m"));
    }

    @Test
    void examplesPrintWhatTheyShow() {
        // setUp clears only "t:" keys, so these two keys outside that prefix are deleted here
        // before the examples run.
        cache.delete("aaa");
        cache.delete("BBB");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured in memory, and the finally block restores System.out even if an
        // example throws.
        System.setOut(new PrintStream(printed, true));
        try {
            test.Test1.main(new String[0]);
            test.Test2.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // "\R" splits on any line break, and the examples together must print exactly these four
        // lines.
        assertEquals(Arrays.asList("aaa", "bbb", "ccc", "true"), Arrays.asList(printed.toString().trim().split("\\R")));
    }
}
