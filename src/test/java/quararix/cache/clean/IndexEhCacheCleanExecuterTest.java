/*
 * Checks that IndexEhCacheCleanExecuter empties the caches once the POJO cache reaches seventy
 * percent of its configured maximum. The generated Ehcache file sets the POJO limit to 10, so the
 * threshold is 7 entries. destroy runs after each test and releases the cache manager built from
 * that file.
 */
package quararix.cache.clean;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararix.cache.Cache;
import quararix.cache.CacheBuilder;
import quararix.cache.CacheBuilderFactory;
import quararix.cache.EhCacheBuilderImpl;
import quararix.config.EhCacheConfig;

public class IndexEhCacheCleanExecuterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void shutdown() {
		CacheBuilderFactory.destroy();
	}

	@Test
	public void clearsCachesFromSeventyPercentOfPojoMaximum() throws Exception {
		EhCacheConfig config = new EhCacheConfig();
		config.setMaxElements("POJO=10");
		File file = tmp.newFile("ehcache.xml");
		config.generateConfigFile(file);
		// This is set before createCacheBuilder so that the builder is built from this file.
		EhCacheBuilderImpl.setConfigXml(file.toURI().toURL());
		CacheBuilder builder = CacheBuilderFactory.createCacheBuilder();
		Cache pojo = builder.getCache("POJO");
		Cache other = builder.getCache("Internal_Object_CACHE");
		other.put("k", "v");

		IndexEhCacheCleanExecuter executer = IndexEhCacheCleanExecuter.getInstance();
		for (int i = 0; i < 6; i++) {
			pojo.put("p" + i, i);
		}
		executer.doClean();
		// Six entries are below the threshold of 7, so nothing is cleared.
		assertEquals(6, pojo.size());
		pojo.put("p6", 6);
		executer.doClean();
		// Seven entries reach the threshold, so the clean empties POJO and the other cache as
		// well.
		assertEquals(0, pojo.size());
		assertEquals(0, other.size());
	}
}
