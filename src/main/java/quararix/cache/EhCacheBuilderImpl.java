/*
 * Builds Ehcache-backed caches and keeps an EhCacheImpl wrapper for each name in a concurrent map.
 * The constructor binds to a CacheManager: the default singleton, or, when a config URL was set,
 * an existing manager holding "BOF_OBJECT_POOL_CACHE", or a new one built from that URL. getCache
 * returns the stored wrapper or creates one. The three-argument createCache can copy the "POJO"
 * cache's listeners onto a new cache. After destroy, isAlive is false and every manager call
 * fails.
 */
package quararix.cache;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.RegisteredEventListeners;

import org.apache.log4j.Logger;

import quararix.util.StringUtil;

public class EhCacheBuilderImpl implements CacheBuilder
{
  private static final Logger LOG = Logger.getLogger(EhCacheBuilderImpl.class);
  private CacheManager manager;
  /**
   * Wrappers by cache name; getCache reads this first and only falls through to the manager on a
   * miss.
   */
  private ConcurrentHashMap<String, EhCacheImpl> map = new ConcurrentHashMap<String, EhCacheImpl>();
  /**
   * Read only by the constructor, so it must be set before the builder is created to take effect.
   */
  private static URL configXml;
  /**
   * Adds the cache with the manager's default settings if it is absent, then wraps it in a new
   * EhCacheImpl that replaces any earlier map entry for the name.
   */
  public Cache createCache(String name)
  {
    if (manager.getCache(name) == null)
    {
      manager.addCache(name);
    }
    EhCacheImpl tmpCache = new EhCacheImpl(manager.getCache(name));
    map.put(name, tmpCache);
    return tmpCache;
  }
  
  public static URL getConfigXml() {
		return configXml;
	}

	public static void setConfigXml(URL configXml) {
		EhCacheBuilderImpl.configXml = configXml;
	}

	public EhCacheBuilderImpl()
  {
  	try {
	    if(configXml == null) {
	      manager = CacheManager.create();
	    } else {
	    	// Reuses a manager that already holds "BOF_OBJECT_POOL_CACHE" rather than creating a
	    	// second manager from the same config.
	    	for (Iterator iterator = CacheManager.ALL_CACHE_MANAGERS.iterator(); iterator.hasNext();) {
					CacheManager cacheManager = (CacheManager) iterator.next();
					if(cacheManager.getCache("BOF_OBJECT_POOL_CACHE") != null) {
						this.manager = cacheManager;
						return;
					}
				}
	    	this.manager = CacheManager.create(configXml);
	    }
    } catch (Exception e) {
    	if(e instanceof UnknownHostException)
    		LOG.info(StringUtil.getLanguageValue("checkhostname"));
			LOG.error(e.getMessage(), e);
			// Rethrown after logging, so construction fails rather than leaving manager null.
			throw e;
		}
  }

  public Cache getCache(String name)
  {
    Cache cache = map.get(name);
    if (cache == null)
    {
      // A name that is not yet known creates a cache instead of returning null.
      cache = createCache(name);
    }
    return cache;
  }

  public Map<String,Cache> getAllCache()
  {
    // Unchecked cast that returns the live map itself, so later additions and removals show
    // through it.
    return (Map)map;
  }

  public void removeCacheByName(String cacheName)
  {
  	try{
  		clearCacheByName(cacheName);
  		// The cache is emptied before it leaves the manager. Any failure is logged and swallowed,
  		// and it skips the map removal.
  		manager.removeCache(cacheName);
  		map.remove(cacheName);
  	}catch(Exception e){
  		 LOG.info("Error",e);
  	}
  }

  public void destroy()
  {
    if(manager!=null){
      manager.shutdown();
    }
    // Once null, isAlive reports false, which makes CacheBuilderFactory build a new builder.
    manager = null;
  }

  public void clearCacheByName(String cacheName)
  {
    net.sf.ehcache.Cache c = manager.getCache(cacheName);
    if (c != null)
    {
      c.removeAll();
    }
  }

  public boolean isAlive()
  {
    return manager != null && manager.getStatus() == Status.STATUS_ALIVE;
  }

  public Cache createCache(String name, int maxElementsInMemory)
  {
    return createCache(name, maxElementsInMemory, true);
  }

  public synchronized Cache createCache(String name, int maxElementsInMemory, boolean syncCache)
  {
	  EhCacheImpl c = map.get(name);
	  // An existing wrapper, or a cache the manager already holds, is returned as is, ignoring
	  // maxElementsInMemory and syncCache.
	  if(c != null) return c;
	  if(manager.getCache(name) != null) return createCache(name);
    // The new cache holds at most maxElementsInMemory entries in memory, with no disk overflow,
    // not eternal, and zero time-to-live and time-to-idle.
    net.sf.ehcache.Cache cache = new net.sf.ehcache.Cache(name, maxElementsInMemory, false, false, 0, 0);
    net.sf.ehcache.Cache pojo = manager.getCache("POJO");
    if(syncCache) {
	    // copy the POJO cache's event listeners onto the new cache
	    RegisteredEventListeners pojoCacheEventNotificationService = (pojo==null ? null : pojo.getCacheEventNotificationService());
	    if(pojoCacheEventNotificationService != null && pojoCacheEventNotificationService.getCacheEventListeners().size() > 0) {
	    RegisteredEventListeners cacheCacheEventNotificationService = cache.getCacheEventNotificationService();
	    for(Object l : pojoCacheEventNotificationService.getCacheEventListeners()) {
	        try
          {
            // Each listener is cloned so the new cache gets its own instance. Listeners that
            // refuse cloning are silently left out.
            cacheCacheEventNotificationService.registerListener((CacheEventListener)((CacheEventListener)l).clone());
          }
          catch (CloneNotSupportedException e)
          {
          }
	      }
	    }
    }
    manager.addCache(cache);
    c = new EhCacheImpl(cache);
    map.put(name, c);
    return c;
  }

  public int getDefaultSize() {
    try
    {
      // Reads the manager's private defaultCache field by reflection. Any failure, such as a
      // missing field or a null default cache, falls through to 1000.
      Field f = manager.getClass().getDeclaredField("defaultCache");
      f.setAccessible(true);
      Ehcache defaultCache = (Ehcache)f.get(manager);
      return defaultCache.getCacheConfiguration().getMaxElementsInMemory();
    } catch(Exception ex) {
    }
    return 1000;
  }
}
