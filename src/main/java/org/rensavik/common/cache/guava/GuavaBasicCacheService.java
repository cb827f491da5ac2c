/*
 * Adapts the CacheService injected through @Resource to the typed Cache interface, turning raw
 * lookups into CacheEntity results. Both puts, get, delete, isKeyExist, setnx, expire, keys and
 * delKeys forward to that service; the remaining methods are empty or return null or 0.
 * AbstractCacheEntity.fromCacheResult picks AvailableCacheEntity for a non-null value and
 * UnavailableCacheEntity for null, and an unavailable entity can retry through a fallback function
 * via ifUnavailable.
 */
package org.rensavik.common.cache.guava;

import com.google.common.base.Function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.rensavik.common.base.Cache;
import org.rensavik.common.base.CacheService;

public class GuavaBasicCacheService<K extends Serializable,V extends Serializable> implements Cache<K,V> {
	@Resource
	private CacheService guavaCacheService;
	
	public void put(K aKey, V aValue) {
		guavaCacheService.set(aKey, aValue);
	}
	
	public void put(K aKey, V aValue, int time) {
		// The backing three-argument expire both stores the value and times it out; in
		// GuavaCacheService the time counts seconds.
		guavaCacheService.expire(aKey, aValue, time);
	}
	
	public void putJson(K aKey, V aValue) {
	}
	
	public void putJson(K aKey, V aValue, int time) {
	}
	
	/**
	 * The backing get gives null for a missing key, which yields an unavailable entity.
	 */
	public CacheEntity<K, V> get(K aKey) throws Exception {
		Serializable aValue = guavaCacheService.get(aKey);
		// fromCacheResult casts the raw value to V unchecked, so a stored value of another type
		// fails only where the caller uses it as V.
		return AbstractCacheEntity.fromCacheResult(aKey, aValue);
	}

	public CacheEntity<K, V> get(K aKey,Class<?> clazz) {
		return null;
	}

	public CacheEntity<K, V> lpop(K aKey) {
		return null;
	}

	public CacheEntity<K, V> rpop(K aKey) {
		return null;
	}

  public Long incrByLong(K key, long value){
    return null;
  }

	public List<Object> getValues(K... aKeys){
		return null;
	}

	public CacheEntity<K, V> getToList(K aKey,Class<?> clazz){
      return null;
  }

	public void delete(K aKey) {
		// The cast requires K to be a String at runtime; any other key throws ClassCastException.
		guavaCacheService.delete((String)aKey);
	}

	public boolean isKeyExist(K aKey) {
		// Same String requirement as delete.
		return guavaCacheService.hasKey((String)aKey);
	}

	public long setnx(K aKey, V aValue){
		return guavaCacheService.setnx(aKey,aValue);
	}

	public void expire(K aKey, V aValue){
		// The value is passed on as the backing expire's time; GuavaCacheService casts it to
		// Integer seconds, so V must hold an Integer there.
		guavaCacheService.expire(aKey,aValue);
	}

	public Set<String> keys(String key){
      return guavaCacheService.keys(key);
  	}

	public void delKeys(String key){
		// Forwards to deleteMatchKey, which in GuavaCacheService deletes every key matching this
		// glob-style pattern.
		guavaCacheService.deleteMatchKey(key);
  	}

	public void putKeys(Map<String, Object> map) {

	}

	public void putKeys(Map<String, Object> map,int time){

	}
	public void lpush(K aKey,V aValue){

  	}

	public void rpush(K aKey,V aValue){

  	}

	public void lpushList(K aKey,ArrayList<Object> aValues){

  	}

	public void rpushList(K aKey,ArrayList<Object> aValues){

  	}

	public List<Object> lget(K aKey){
		return null;
	}

	public CacheEntity<K, V> lLength(K aKey){
		return null;
	}

	public Long lremove(K aKey, V aValue) {
    	return null;
	}

	public void hset(String key, String field, Serializable value){

	}

	public Object hget(String key, String field){
		return null;
	}

	public Set<Object> hkeys(String key){
		return null;
	}

	public List<Object> hmget(String key, String... fields){
		return null;
	}

	public Map<String, Object> hgetAll(String key){
		return null;
	}

	public int hdel(String key, String field){
		return 0;
	}

	public void hset_has_expire(String key, String field, Serializable value, int expireTime){

	}

  @Override
  public List<Object> sort(K key, Serializable byField, boolean desc, int start, int end, String... getField) {
    return null;
  }

  @Override
  public void mhmset(Map<String, Map<String, Object>> keyfieldvalues) {

  }

  @Override
  public void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires) {

  }


  /**
   * Result of a hit: ifUnavailable ignores the fallback and returns this entity, so a found value
   * is never replaced.
   */
  private static class AvailableCacheEntity<K extends Serializable,V extends Serializable> extends AbstractCacheEntity<K,V>{
		public V value(){
			return super.value();
		}
		public boolean isAvailable() {
			return true;
		}
		public CacheEntity<K, V> ifUnavailable(Function<K, V> aFallbackGetter) {
			return this;
		}

		AvailableCacheEntity(K aKey,V aValue) {
			super(aKey, aValue);
		}
	}
	
	/**
	 * Result of a miss, with a null value. The fallback is applied to the key; if it throws, the
	 * same unavailable entity is returned, and a null result stays unavailable.
	 */
	private static class UnavailableCacheEntity<K extends Serializable,V extends Serializable> extends AbstractCacheEntity<K,V>{
		@Override
		public boolean isAvailable() {
			return false;
		}

		public CacheEntity<K, V> ifUnavailable(Function<K, V> aFallbackGetter) {
			try {
				// Goes back through fromCacheResult, so a fallback returning 5 for key k gives an
				// available entity (k, 5).
				return fromCacheResult(key(),aFallbackGetter.apply(key()));
			} catch (Exception e) {
				return this;
			}
		}

		UnavailableCacheEntity(K aKey) {
			super(aKey, null);
		}
		
	}
	
	/**
	 * Key and value holder behind both entity kinds; Map.Entry's getKey and getValue map onto key
	 * and value.
	 */
	private static abstract class AbstractCacheEntity<K extends Serializable,V extends Serializable> implements CacheEntity<K,V>{
		@Override
		public K getKey() {
			return key();
		}
		@Override
		public V getValue(){
			return value();
		}
		@Override
		public V setValue(V value){
			// iValue is final, so setValue prints a stack trace and returns its argument without
			// storing it.
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
				return value;
			}
		}

		private final V iValue;
		private final K iKey;
		
		protected AbstractCacheEntity(K aKey,V aValue){
			iKey = aKey;
			iValue = aValue;
		}

		public K key(){
			return iKey;
		}
		
		public V value() {
			return iValue;
		}
		
		@SuppressWarnings("unchecked")
		protected static <K extends Serializable,V extends Serializable> CacheEntity<K, V> fromCacheResult(K aKey,Serializable aValue) {
			if(aValue == null) {
				return new UnavailableCacheEntity<K,V>(aKey);
			}
			return new AvailableCacheEntity<K,V>(aKey,(V)aValue);
		}
		
		protected static <K extends Serializable,V extends Serializable> CacheEntity<K, V> fromCacheResult(K aKey,V aValue,Class<?> clazz) {
			if(aValue == null) {
				return new UnavailableCacheEntity<K,V>(aKey);
			}
			return new AvailableCacheEntity<K,V>(aKey,aValue);
		}
	}
}
