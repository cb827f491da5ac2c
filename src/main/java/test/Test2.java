/*
 * Pushes three strings under key "BBB" through BasicCache, then calls rpop four times, printing
 * three values and whether the fourth is null.
 */
package test;

import java.util.ArrayList;

import org.rensavik.common.base.CacheService;
import org.rensavik.common.cache.redis.BasicCache;
import org.rensavik.common.cache.redis.RedisJedisService;

public class Test2 {

    public static void main(String[] args) {

        BasicCache cache = new BasicCache();
        CacheService cacheService = new RedisJedisService();
        cache.setCacheService(cacheService);

        // The loop body runs once, with i at 0.
        for(int i = 0; i < 1 ; i++ ){
            ArrayList<String> list = new ArrayList<>();
            list.add("aaa");
            list.add("bbb");
            list.add("ccc");
            cache.lpushList("BBB", list);

        }

        try {
            System.out.println(cache.rpop("BBB").getValue());
            System.out.println(cache.rpop("BBB").getValue());
            System.out.println(cache.rpop("BBB").getValue());
            // This fourth rpop follows three pushed items, and it prints true only when getValue
            // returns null.
            System.out.println(null == cache.rpop("BBB").getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
