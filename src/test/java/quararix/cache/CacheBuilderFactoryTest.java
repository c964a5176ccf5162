/*
 * Tests the caches built by CacheBuilderFactory. Named caches are created once and then reused,
 * they hold a limited number of entries, and destroy shuts them down. A second test shows that a
 * cache reached through a different builder reads the same stored data. A third shows that
 * emptying the ConnectionPool cache closes the pools it tracks.
 */
package quararix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import quararix.connectionpool.ConnectionPool;
import quararix.util.DbUtil;

public class CacheBuilderFactoryTest {

	@Test
	public void boundedCacheStoresAndForgets() {
		CacheBuilder builder = CacheBuilderFactory.createCacheBuilder();
		Cache<String, String> cache = builder.createCache("objects", 2);
		// A second createCache with the same name returns the cache that already exists; the new
		// size of 50 is ignored.
		assertSame(cache, builder.createCache("objects", 50));
		assertSame(cache, builder.getCache("objects"));
		cache.put("a", "1");
		cache.put("b", "2");
		assertEquals("1", cache.get("a"));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(cache.getKeys()));
		assertTrue(cache.remove("a"));
		assertNull(cache.get("a"));
		// With a removed, adding c and d makes three entries against a limit of 2, so one is
		// evicted; size stays 2 and d, the newest, is kept.
		cache.put("c", "3");
		cache.put("d", "4");
		assertEquals(2, cache.size());
		assertTrue(cache.containsKey("d"));

		// getCache also creates a cache that was never created before.
		assertTrue(builder.getCache("made-on-demand").isAlive());
		CacheBuilderFactory.destroy();
		assertFalse(cache.isAlive());
		// destroy drops the builder, so the factory then makes a new one.
		assertNotSame(builder, CacheBuilderFactory.createCacheBuilder());
	}

	@Test
	public void sizedCacheTheManagerHoldsIsWrapped() {
		Cache<String, String> held = CacheBuilderFactory.createCacheBuilder().createCache("held", 2);
		held.put("a", "1");
		// another builder shares the manager but not the wrappers
		assertEquals("1", new EhCacheBuilderImpl().createCache("held", 2).get("a"));
	}

	@Test
	public void clearingThePoolCacheClosesDataSourcePools() throws Exception {
		// Borrowing through DbUtil registers a pool, so the debug list has an entry to clear.
		DbUtil.getConnection("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:c", "SA", "", "c").close();
		ConnectionPool.getInstance().resetCache();
		Cache poolCache = CacheBuilderFactory.createCacheBuilder().getCache("ConnectionPool");
		poolCache.put("k", "v");
		poolCache.removeAll();
		// removeAll on the pool cache closed the registered pools, leaving the debug list empty.
		assertEquals("[]", ConnectionPool.getDebugInfo());
	}
}
