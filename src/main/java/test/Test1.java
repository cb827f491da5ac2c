/*
 * Attaches a Redis-backed CacheService to a BasicCache, looks up key "aaa", and passes
 * ifUnavailable a fallback Function whose body divides by zero. Any exception that reaches main is
 * printed by message only.
 */
package test;

import com.google.common.base.Function;

import org.rensavik.common.base.CacheService;
import org.rensavik.common.cache.redis.BasicCache;
import org.rensavik.common.cache.redis.RedisJedisService;

public class Test1 {

    public static void main(String[] args) {
        try {
            BasicCache<String, String> cache = new BasicCache<>();
            CacheService cacheService = new RedisJedisService();
            // The service is attached before get is called, so the lookup below runs against it.
            cache.setCacheService(cacheService);
            cache.get("aaa")
                    .ifUnavailable(new Function<String, String>() {
                        @Override
                        public String apply(String s) {
                            // With i at 0, the division below throws before return null can run.
                            int i = 0;
                            // Dividing by zero throws ArithmeticException inside the fallback;
                            // ifUnavailable swallows it, so the catch below prints nothing.
                            int j = 1 / i;
                            return null;
                        }
                    })
                    .getValue();
        }catch (Exception e){
            // Only the message is printed, with no stack trace.
            System.out.println(e.getMessage());
        }


    }

}
