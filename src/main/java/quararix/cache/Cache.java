/*
 * Contract for a named, keyed cache: put, get, remove, size, key listing, clearing, disk store
 * path, liveness check, and registering an Ehcache event listener.
 */
package quararix.cache;

import java.util.List;

import net.sf.ehcache.event.CacheEventListener;

public interface Cache<Key, Value>
{
  String NORMAL_OBJECT_CACHE = "Normal_Object_CACHE";

  /** return the name of cache */
  String getName();

  void put(Key key, Value value);

  Value get(Key key);

  boolean remove(Key key);

  long size();

  void registerCacheEventListener(CacheEventListener cacheEventListener);

  List<String> getKeys();

  void setDiskStorePath(String diskStorePath);

  boolean isAlive();
  
  boolean containsKey(String key);

  void removeAll();

}
