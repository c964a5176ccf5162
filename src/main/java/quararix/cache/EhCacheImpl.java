/*
 * Wraps one Ehcache cache behind the Cache interface. Values go in and out as Element objects and
 * are unwrapped on the way out. Every method delegates to the wrapped cache.
 */
package quararix.cache;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.CacheEventListener;

public class EhCacheImpl implements Cache
{
  private net.sf.ehcache.Cache _cache = null;

  public void put(Object key, Object obj)
  {
    Element e = new Element(key, obj);
    _cache.put(e);
  }

  public void registerCacheEventListener(CacheEventListener cacheEventListener) {
    _cache.getCacheEventNotificationService().registerListener(cacheEventListener);
  }

  public Object get(Object key)
  {
    // A missing or expired key gives a null element, which maps to null. A stored null value
    // cannot be told apart from a miss.
    Element element = _cache.get(key);
    if (element == null)
    {
      return null;
    }
    return element.getObjectValue();
  }

  public String getName()
  {
    return _cache.getName();
  }


  public EhCacheImpl(net.sf.ehcache.Cache cache)
  {
    _cache = cache;
  }

  public boolean remove(Object key)
  {
    return _cache.remove(key);
  }

  public void removeAll() {
    _cache.removeAll();
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("{");
    // The key list is copied before iteration. Only values are printed, separated by ';', for
    // example "{a;b;}".
    for (Object key : new ArrayList<Object>(_cache.getKeys()))
    {
      buf.append(_cache.get(key)).append(";");
    }
    buf.append("}");
    return buf.toString();
  }

  public long size()
  {
    return _cache.getSize();
  }

  public List getKeys()
  {
    return _cache.getKeys();
  }

  public void setDiskStorePath(String diskStorePath)
  {
    _cache.setDiskStorePath(diskStorePath);
  }

  public boolean isAlive()
  {
    return _cache.getStatus() == Status.STATUS_ALIVE;
  }
  
  public boolean containsKey(String key) {
	  // Scans the full key list linearly and matches with equals, so only keys stored as equal
	  // Strings are found.
	  return getKeys().contains(key);
  }
}
