/*
 * Stand-in for the host BI server's pool cache service (quararix.composite.ClearPoolCacheService),
 * which cannot be had.
 */
package quararix.composite;

/**
 * Stand-in for the host BI server's service that drops the query results it caches per pool, which
 * the library reaches only by name (VirtualDatabaseUtil, before recording and after replaying).
 * The host's query caches are not here, so there is nothing to drop.
 */
public class ClearPoolCacheService {

	private static final ClearPoolCacheService INSTANCE = new ClearPoolCacheService();

	public static ClearPoolCacheService getInstance() {
		return INSTANCE;
	}

	/** Drops the host's cached query results; without the host there are none. */
	public void clearCache() {
	}
}
