/*
 * Tests check the in-process cache service, its Cache adapter and a loading cache made by
 * subclassing AbstractCache with a getData loader. Each test builds its own instance, so no state
 * is shared between tests. The first test covers values, glob-style key patterns, deletes and
 * setnx. The second covers expiry and the size bound, and the third has a Spring context build the
 * adapter from a registered service bean. The expiry checks sleep 1.5 seconds past one-second
 * lifetimes, so they depend on timing.
 */
package org.rensavik.common.cache.guava;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.cache.CacheLoader.InvalidCacheLoadException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.rensavik.common.base.Cache;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The in-process backing: GuavaCacheService, GuavaBasicCacheService and a loading AbstractCache.
 */
class GuavaCacheTest {

	@Test
	void valuesAndPatterns() throws Exception {
		// The first argument caps the number of entries, as the size-bound test relies on with 10;
		// the test asserts nothing about -1.
		GuavaCacheService service = new GuavaCacheService(100, -1);
		// The keys are chosen so patterns can be told apart: "user:10" matches "user:*" but not
		// "user:?", and "abc" is there to show whether '.' in a pattern stands only for itself.
		for (String key : Arrays.asList("user:1", "user:2", "user:10", "order:1", "a.c", "abc")) {
			service.set(key, key + "-value");
		}
		assertEquals("user:1-value", service.get("user:1"));
		assertNull(service.get("none"));
		assertTrue(service.hasKey("user:1"));
		// '?' matches exactly one character, so "user:10" with its two trailing digits is left
		// out.
		assertEquals(new HashSet<>(Arrays.asList("user:1", "user:2")), service.keys("user:?"));
		assertEquals(new HashSet<>(Arrays.asList("user:1", "user:2", "user:10")), service.keys("user:*"));
		// Only "a.c" comes back, not "abc", so the dot is matched literally rather than as a regex
		// wildcard.
		assertEquals(Collections.singleton("a.c"), service.keys("a.c"));

		// This removes the three user keys and leaves three entries, which the next line checks
		// with "*".
		service.deleteMatchKey("user:*");
		assertEquals(new HashSet<>(Arrays.asList("order:1", "a.c", "abc")), service.keys("*"));
		service.delete("order:1");
		assertFalse(service.hasKey("order:1"));
		service.deleteKeys("a.c", "abc");
		assertTrue(service.keys("*").isEmpty());

		// setnx returns 1 when it stores and 0 when the key already exists, and the first value is
		// kept.
		assertEquals(1, service.setnx("nx", "first"));
		assertEquals(0, service.setnx("nx", "second"));
		assertEquals("first", service.get("nx"));
		service.flushAll();
		assertFalse(service.hasKey("nx"));
	}

	@Test
	void expiryAndSizeBound() throws Exception {
		GuavaCacheService service = new GuavaCacheService(100, -1);
		// There are three timed cases: store with a lifetime, add a lifetime to an existing key,
		// and overwrite a timed key with a plain set, which "reset" shows drops the lifetime.
		service.expire("timed", "v", 1);
		service.set("expired", "v");
		service.expire("expired", 1);
		service.expire("reset", "old", 1);
		service.set("reset", "new");
		assertEquals("v", service.get("timed"));
		// 1500 ms leaves a 500 ms margin past the one-second lifetimes.
		Thread.sleep(1500);
		assertNull(service.get("timed"));
		assertNull(service.get("expired"));
		assertEquals("new", service.get("reset"));

		GuavaCacheService bounded = new GuavaCacheService(10, -1);
		for (int i = 0; i < 100; i++) {
			bounded.set("k" + i, i);
		}
		// The test checks only the upper bound, so it does not pin how many of the 100 entries
		// eviction keeps.
		assertTrue(bounded.keys("*").size() <= 10);
	}

	@Test
	@SuppressWarnings("unchecked")
	void basicCacheServiceInjectedByContainer() throws Exception {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			// The service is registered by name and the adapter only by class, so the container
			// must supply the adapter's dependency; refresh must run before getBean.
			context.registerBean("guavaCacheService", GuavaCacheService.class, () -> new GuavaCacheService(100, -1));
			context.registerBean(GuavaBasicCacheService.class);
			context.refresh();
			Cache<String, Serializable> cache = context.getBean(GuavaBasicCacheService.class);

			cache.put("user:1", "a");
			assertEquals("a", cache.get("user:1").value());
			assertTrue(cache.isKeyExist("user:1"));
			Cache.CacheEntity<String, Serializable> miss = cache.get("none");
			assertFalse(miss.isAvailable());
			// On a miss, ifUnavailable computes a value from the key: "none" becomes "none!".
			assertEquals("none!", miss.ifUnavailable(k -> k + "!").value());

			cache.put("user:timed", "b", 1);
			cache.put("user:expired", "c");
			cache.expire("user:expired", 1);
			assertEquals(1, cache.setnx("user:nx", "d"));
			assertEquals(0, cache.setnx("user:nx", "e"));
			// The timed keys are still listed because the sleep has not happened yet.
			assertEquals(new HashSet<>(Arrays.asList("user:1", "user:timed", "user:expired", "user:nx")), cache.keys("user:*"));
			Thread.sleep(1500);
			assertFalse(cache.isKeyExist("user:timed"));
			assertFalse(cache.isKeyExist("user:expired"));

			cache.delete("user:1");
			assertFalse(cache.isKeyExist("user:1"));
			cache.put("order:1", "f");
			// delKeys takes a pattern and removes the remaining user keys, leaving only "order:1".
			cache.delKeys("user:*");
			assertEquals(Collections.singleton("order:1"), cache.keys("*"));
		}
	}

	@Test
	void loadingCache() throws Exception {
		final AtomicInteger loads = new AtomicInteger();
		AbstractCache<String, String> cache = new AbstractCache<String, String>(true, 100) {
			@Override
			protected String getData(String key) {
				// loads counts loader calls, so the test can prove which gets reached getData.
				loads.incrementAndGet();
				return key.equals("none") ? null : key.toUpperCase();
			}
		};
		assertEquals("A", cache.get("a"));
		assertEquals("A", cache.get("a"));
		// The second get of "a" is served from the cache, so the loader ran once.
		assertEquals(1, loads.get());
		cache.put("b", "x");
		assertEquals("x", cache.get("b"));
		// A value stored with put is returned without calling the loader.
		assertEquals(1, loads.get());
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), cache.keys());
		cache.remove("a");
		assertFalse(cache.hasKey("a"));
		assertTrue(cache.hasKey("b"));
		cache.removeAll();
		assertTrue(cache.keys().isEmpty());
		// A loader that returns null makes Guava's loading cache throw InvalidCacheLoadException
		// instead of caching null.
		assertThrows(InvalidCacheLoadException.class, () -> cache.get("none"));

		// The test expects this combination of constructor arguments to be rejected while the
		// cache is being built.
		assertThrows(IllegalStateException.class, () -> new AbstractCache<String, String>(false, 10, -1, -1, 1) {
			@Override
			protected String getData(String key) {
				return key;
			}
		});
	}
}
