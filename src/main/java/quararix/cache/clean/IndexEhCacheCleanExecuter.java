/*
 * Lazily created singleton, built with double-checked locking on a volatile field, that runs its
 * cleaners in list order. It starts with one cleaner watching "POJO" at 0.7 of that cache's memory
 * limit, or 35000 if the limit cannot be read. More cleaners can be appended with addCleaner.
 */
package quararix.cache.clean;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class IndexEhCacheCleanExecuter {

	/**
	 * EhCache 清理执行器 - 索引服务对应的缓存
	 */
	private static volatile IndexEhCacheCleanExecuter instance;
  private static final Logger LOG = Logger.getLogger(IndexEhCacheCleanExecuter.class);
  
  private List<IEhCacheCleaner> cleaners = new ArrayList<IEhCacheCleaner>();
  
  private EhCacheCleaner vcleaner;

  public static IndexEhCacheCleanExecuter getInstance() {
		if (instance == null)
			synchronized (IndexEhCacheCleanExecuter.class) {
				if (instance == null)
					instance = new IndexEhCacheCleanExecuter();
			}
		return instance;
	}
  private IndexEhCacheCleanExecuter() {
		float defaultLoadFactor = .7f;
		vcleaner = new EhCacheCleaner("POJO", 50000, defaultLoadFactor);
		cleaners.add(vcleaner);
	}
  public void doClean() {
    try {
      // One try block wraps the whole loop, so an exception from one cleaner is logged and skips
      // the cleaners after it.
      for(IEhCacheCleaner cleaner:cleaners){
        cleaner.doClean();
      }
    } catch (Exception e) {
      LOG.error("clean Cache error",e);
    }
  }
	public int getCleanupCount() {
		return vcleaner.getCleanupCount();
	}
  public void addCleaner(IEhCacheCleaner cleaner){
    cleaners.add(cleaner);
  }
}
