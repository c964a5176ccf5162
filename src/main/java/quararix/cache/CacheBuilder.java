/*
 * Contract for a registry of named caches, covering creation with an optional in-memory limit and
 * listener-sync flag, lookup, listing, clearing, removal, shutdown and liveness.
 */
package quararix.cache;

import java.util.Map;

public interface CacheBuilder
{
  Cache createCache(String name);
  
  Cache createCache(String name, int maxElementsInMemory);

  Cache createCache(String name, int maxElementsInMemory, boolean syncCache);

  Cache getCache(String name);

  Map<String,Cache> getAllCache();

  void removeCacheByName(String cacheName);

  void destroy();

  void clearCacheByName(String cacheName);

  boolean isAlive();

  /**
   * 最大缓存对象数目
   */
  int getDefaultSize();
}
