/*
 * Overrides the map forms of hset for a single server: every map entry is written with its own
 * HSET over one pooled connection, and the expiring form then sets the key's TTL with EXPIRE.
 */
package quararix.redis;

import java.util.Map;

import smartbilibs.redis.clients.jedis.Jedis;

class RedisUtilV3 extends RedisUtil {

    RedisUtilV3(String host, int port, String password, int db) {
        super(host, port, password, db);
    }

    @Override
    public void hset(String key, Map<byte[], byte[]> map) {
        try (Jedis jedis = pool.getResource()) {
            byte[] keyBytes = key.getBytes(UTF8);
            // An empty map writes nothing, and EXPIRE then applies only if the key already exists.
            for (Map.Entry<byte[], byte[]> entry : map.entrySet()) {
                jedis.hset(keyBytes, entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void hset(String key, Map<byte[], byte[]> map, int secondsToExpire) {
        try (Jedis jedis = pool.getResource()) {
            byte[] keyBytes = key.getBytes(UTF8);
            for (Map.Entry<byte[], byte[]> entry : map.entrySet()) {
                jedis.hset(keyBytes, entry.getKey(), entry.getValue());
            }
            jedis.expire(key, secondsToExpire);
        }
    }
}
