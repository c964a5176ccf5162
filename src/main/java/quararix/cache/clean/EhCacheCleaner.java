/*
 * Empties caches once a watched cache grows past a threshold. The threshold is the watched cache's
 * maxElementsInMemory times the load factor, fixed once at construction. If the cache cannot be
 * read, it falls back to defaultCount times the load factor; for example, 50000 × 0.7 gives 35000.
 */
package quararix.cache.clean;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.log4j.Logger;

public class EhCacheCleaner implements IEhCacheCleaner {
  private static final Logger LOG = Logger.getLogger(EhCacheCleaner.class);
	
	protected String cahceKey; 
	private int defaultCount;
	private float defaultLoadFactor;
	private int cleanupCount = -1;
	/**
	 * Index into ALL_CACHE_MANAGERS, so the first registered manager is the one watched.
	 */
	private int cacheGroupKey =0;//key of CacheManager ALL_CACHE_MANAGERS ,because here 's only one grop 
	public EhCacheCleaner(String cahceKey,int defaultCount,float defaultLoadFactor){
		this.cahceKey = cahceKey;
		this.defaultCount = defaultCount;
		this.defaultLoadFactor = defaultLoadFactor;
		setCleanupCount();
	}
	protected void setCleanupCount(){
		// Only runs while the count is still at its -1 start value, so the threshold is computed
		// once.
		if(cleanupCount<0){
			try {
				Cache cache = getCache();
				int maxElementsInMemory = cache.getCacheConfiguration().getMaxElementsInMemory();
				cleanupCount =(int) (maxElementsInMemory * this.defaultLoadFactor);
			} catch (Exception e) {
				cleanupCount = (int) (defaultCount * defaultLoadFactor);
			}
		}
	}
	protected Cache getCache(){
		CacheManager manager = CacheManager.ALL_CACHE_MANAGERS.get(cacheGroupKey);
		return manager.getCache(cahceKey);
	}
	public void doClean(){
		try {
			Cache cache = getCache();
			int size = cache.getSize();
			if(size>=cleanupCount){
				// Clears every cache of the singleton manager, not just the watched one. A size
				// equal to the threshold already triggers it.
				CacheManager.getInstance().clearAll();
			}
		} catch (Exception e) {
	      LOG.error("clean Cache error",e);
		}
	}
	public int getCleanupCount() {
		return cleanupCount;
	}
	
}
