/*
 * Runs the shared RedisUtilTest checks against a cluster whose comma-separated host:port list
 * comes from the redis.cluster property, and skips unless every node accepts a connection.
 */
package quararix.redis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import quararix.fake.FakeHttpRequest;
import quararix.fake.FakeHttpSession;
import quararix.state.StateModule;

/**
 * Runs against the three-node cluster that .ci/run starts; the pom passes its nodes.
 */
public class RedisUtilClusterTest {
	static final String NODES = System.getProperty("redis.cluster");

	@Test
	public void clusterOperations() throws Exception {
		String[] list = NODES.split(",");
		for (String node : list) {
			RedisUtilTest.assumeServer(node.substring(0, node.indexOf(':')), Integer.parseInt(node.substring(node.indexOf(':') + 1)));
		}
		// With an English session locale set, testConnection over all nodes must answer Test
		// passed.
		FakeHttpSession session = new FakeHttpSession();
		session.setAttribute("BOF_Locale", "en");
		StateModule.getInstance().setRequest(new FakeHttpRequest(session));
		assertEquals("Test passed", RedisUtil.getInstance().testConnection(NODES));

		RedisUtil r = new RedisUtilCluster(list, null);
		try {
			RedisUtilTest.checkOperations(r);
			RedisUtilTest.checkLoginedCount(r);
		} finally {
			// Shutting down in finally ends the subscribe thread even when a check fails; the next
			// line verifies that it ended.
			r.shutdown();
		}
		RedisUtilTest.assertSubscribeThreadsEnded();
	}
}
