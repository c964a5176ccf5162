/*
 * Checks the Ehcache XML that EhCacheConfig writes. One test writes a file of type NONE and loads
 * it into a real CacheManager to check the cache limits and the caches that are always present.
 * The other writes MANUAL and then AUTO files and checks the peer provider and listener entries as
 * text. maxElements takes lines of name=count, and each becomes a cache with that in-memory limit.
 */
package quararix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.ehcache.CacheManager;

public class EhCacheConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatedFileLoadsInEhcache() throws Exception {
		EhCacheConfig config = new EhCacheConfig();
		config.setType("NONE");
		// Each line is name=count; the dotted name is left out, as the null lookup below shows.
		config.setMaxElements("POJO=200\nEXTRA_ONE=30\nx.skipped=5\n");
		File file = tmp.newFile("ehcache.xml");
		config.generateConfigFile(file);
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Type NONE writes no peer provider or listener factories.
		assertFalse(xml, xml.contains("PeerProviderFactory") || xml.contains("PeerListenerFactory"));

		CacheManager manager = CacheManager.create(file.getPath());
		try {
			assertEquals(200, manager.getCache("POJO").getCacheConfiguration().getMaxElementsInMemory());
			assertEquals(30, manager.getCache("EXTRA_ONE").getCacheConfiguration().getMaxElementsInMemory());
			assertNull(manager.getCache("x.skipped"));
			// This cache is present even though maxElements does not list it, so the generator
			// adds it by itself.
			assertNotNull(manager.getCache("QUARARIX_INDEX_CACHE"));
			assertEquals(3600, manager.getCache("BOF_OBJECT_POOL_CACHE").getCacheConfiguration().getTimeToLiveSeconds());
			// addCache takes the default cache settings, whose in-memory limit is 10000.
			manager.addCache("fromDefault");
			assertEquals(10000, manager.getCache("fromDefault").getCacheConfiguration().getMaxElementsInMemory());
		} finally {
			manager.shutdown();
		}
	}

	@Test
	public void peerFactoriesFollowTheType() throws Exception {
		EhCacheConfig config = new EhCacheConfig();
		config.setType("MANUAL");
		config.setServers("127.0.0.1:40001,127.0.0.1:40002");
		config.setRmiAddress("::1");
		config.setListenPort(40000);
		File file = tmp.newFile("manual.xml");
		config.generateConfigFile(file);
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("quararix.util.RMICacheManagerPeerProviderFactory"));
		assertTrue(xml, xml.contains("rmiUrls=//127.0.0.1:40001/*|//127.0.0.1:40002/*|"));
		// The IPv6 rmiAddress is written in square brackets.
		assertTrue(xml, xml.contains("hostName=[::1],port=40000,socketTimeoutMillis=2000"));

		// The same config object and file are reused, so generating again overwrites the MANUAL
		// output.
		config.setType("AUTO");
		config.setMulticastAddress("230.0.0.1");
		config.setMulticastPort(4446);
		config.setRmiAddress("127.0.0.1");
		config.generateConfigFile(file);
		xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory"));
		assertTrue(xml, xml.contains("multicastGroupAddress=230.0.0.1, multicastGroupPort=4446,timeToLive=1,hostName=127.0.0.1"));
		assertTrue(xml, xml.contains("quararix.metadata.cache.IndexRMICacheMgrPeerListenerFactory"));
		assertTrue(xml, xml.contains("quararix.metadata.cache.IndexRMICacheEventListenerFactory"));
	}
}
