/*
 * Tests RedisUtil against one password-protected Redis node: key, string and hash operations,
 * session counts, URL-style connection tests, task cancellation sent from one helper and heard by
 * another, the subscribe thread ending on shutdown, objects that store themselves in a session
 * hash, and the inactive helper returned without activation. assumeServer, checkOperations,
 * checkLoginedCount and assertSubscribeThreadsEnded are shared with RedisUtilClusterTest. A test
 * is skipped when its server does not answer. checkOperations and checkLoginedCount flush the
 * database, so the node must hold nothing else that is needed.
 */
package quararix.redis;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import quararix.fake.FakeHttpRequest;
import quararix.fake.FakeHttpSession;
import quararix.framework.RedisSession;
import quararix.state.StateModule;
import smartbilibs.redis.clients.jedis.Jedis;
import smartbilibs.redis.clients.jedis.exceptions.JedisDataException;

/**
 * Runs against the password-protected Redis node that .ci/run starts; the pom passes its port and
 * password. Redis work begins behind the activation check, through the package-private
 * constructor.
 */
public class RedisUtilTest {
	static final String HOST = "127.0.0.1";
	/**
	 * A missing redis.port makes parseInt fail when the class loads.
	 */
	static final int PORT = Integer.parseInt(System.getProperty("redis.port"));
	static final String PASSWORD = System.getProperty("redis.password");

	/**
	 * A one-second connect attempt; any IOException marks the test as skipped rather than failed.
	 */
	static void assumeServer(String host, int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), 1000);
		} catch (IOException e) {
			Assume.assumeNoException("no Redis on " + host + ":" + port, e);
		}
	}

	/**
	 * Skips when the node is down, then builds a helper directly through the package-private
	 * constructor.
	 */
	static RedisUtil node() {
		assumeServer(HOST, PORT);
		return new RedisUtil(HOST, PORT, PASSWORD, 0);
	}

	/** The key, string and hash operations; the cluster test runs them too. */
	static void checkOperations(RedisUtil r) throws InterruptedException {
		// Flushing first removes keys left by earlier runs, so the keys assertions below see only
		// this method's keys.
		r.flushDB();
		byte[] bytes = { 0, 1, (byte) 0xff };
		r.set("t:s", "v1");
		r.set("t:b", bytes);
		assertEquals("v1", r.get("t:s"));
		assertArrayEquals(bytes, r.get("t:b".getBytes(RedisUtil.UTF8)));
		r.hset("t:h", "f1", "x");
		r.hset("t:h", "f2", bytes);
		assertEquals("x", r.hget("t:h", "f1"));
		assertArrayEquals(bytes, r.hgetB("t:h", "f2"));
		r.hdel("t:h", "f1");
		assertNull(r.hget("t:h", "f1"));
		// a null value deletes the field
		r.hset("t:h", "f2", null, 60);
		r.hset("t:h", "f3", "y");
		r.hset("t:h".getBytes(RedisUtil.UTF8), "f3".getBytes(RedisUtil.UTF8), null);
		r.hset("t:h", "f4", "z");
		r.hdel("t:h".getBytes(RedisUtil.UTF8), "f4".getBytes(RedisUtil.UTF8));
		// f1 and f4 were deleted and f2 and f3 set to null through the String and byte overloads,
		// leaving no field.
		assertEquals(0, r.hlen("t:h"));
		// getInfo returns one field of an INFO section; the version must start with digits and a
		// dot.
		assertTrue(r.getInfo("server", "redis_version").matches("\\d+\\..*"));
		r.set("t:x", "1");
		assertEquals(new HashSet<>(Arrays.asList("t:s", "t:b", "t:x")), r.keys("t:*"));
		r.del("t:x");
		assertNull(r.get("t:x"));
		// expire counts seconds, so after 1.5 s the key is gone.
		r.expire("t:s", 1);
		Thread.sleep(1500);
		assertNull(r.get("t:s"));
		r.set("t:1", "1");
		r.delPattern("t:*");
		assertEquals(Collections.emptySet(), r.keys("t:*"));
		r.set("u", "1");
		r.flushDB();
		assertEquals(Collections.emptySet(), r.keys("*"));
	}

	/** Session hashes as getLoginedCount reads them: {pc, mobile}. */
	static void checkLoginedCount(RedisUtil r) {
		r.flushDB();
		// A session hash key is the cookie name, a slash and the session id.
		RedisUtil.setSessionCookieName("JSESSIONID");
		r.hset("JSESSIONID/a", "User", "u1");
		r.hset("JSESSIONID/b", "User", "u2");
		r.hset("JSESSIONID/b", "mobileClientType", "android");
		r.hset("JSESSIONID/c", "User", "u3");
		r.hset("JSESSIONID/c", "mobileClientType", "pc-web");
		r.hset("JSESSIONID/d", "mobileClientType", "pc"); // nobody logged in
		r.hset("JSESSIONID/a/Export/", "User", "u1"); // not a session hash
		// a has no client type and c has pc-web, both counted as pc; b has android, counted as
		// mobile, giving [2, 1].
		assertEquals(Arrays.asList(2L, 1L), r.getLoginedCount());
	}

	@Test
	public void singleNodeOperations() throws Exception {
		RedisUtil r = node();
		try {
			checkOperations(r);
			checkLoginedCount(r);
		} finally {
			r.shutdown();
		}
	}

	@Test
	public void testConnectionOnUrl() {
		assumeServer(HOST, PORT);
		FakeHttpSession session = new FakeHttpSession();
		session.setAttribute("BOF_Locale", "en");
		// testConnection is called with a request whose session locale is en, and its passing
		// answer is the text Test passed.
		StateModule.getInstance().setRequest(new FakeHttpRequest(session));
		RedisUtil r = RedisUtil.getInstance();
		// The password goes before the at sign; with a wrong one the server's JedisDataException
		// escapes, its message starting with WRONGPASS.
		assertEquals("Test passed", r.testConnection(PASSWORD + "@" + HOST + ":" + PORT + "/1"));
		try {
			r.testConnection("wrong@" + HOST + ":" + PORT);
			fail();
		} catch (JedisDataException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("WRONGPASS"));
		}
	}

	@Test
	public void cancelReachesTheOtherServer() throws Exception {
		// Both helpers use one node: the listener on server1 must be reached by a cancel sent
		// through server2.
		RedisUtil server1 = node();
		RedisUtil server2 = new RedisUtil(HOST, PORT, PASSWORD, 0);
		final CountDownLatch cancelled = new CountDownLatch(1);
		server1.addTaskCancelListener(new ITaskCancelListener() {
			public String getId() {
				return "task-1";
			}

			public void cancel() {
				cancelled.countDown();
			}
		});
		// the subscriber may not listen yet: publish until it hears
		for (int i = 0; i < 50 && !cancelled.await(100, TimeUnit.MILLISECONDS); i++) {
			server2.cancalTask("task-1");
		}
		// At most 50 tries of 100 ms each, so the listener for task-1 must run within about 5 s.
		assertEquals(0, cancelled.getCount());

		server1.shutdown();
		server2.shutdown();
		assertSubscribeThreadsEnded();
	}

	@Test
	public void shutdownWhileRedisIsDownEndsTheSubscribeThread() throws Exception {
		int port;
		// Binding port 0 picks a free port, closed again so nothing listens on it while the
		// helpers try to connect.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		RedisUtil[] helpers = { new RedisUtil(HOST, port, null, 0), new RedisUtilCluster(new String[] { HOST + ":" + port }, null) };
		// The pause lets the subscribe threads start and fail to connect before shutdown.
		Thread.sleep(300);
		for (RedisUtil r : helpers) {
			r.shutdown();
		}
		assertSubscribeThreadsEnded();
	}

	/**
	 * Threads are found by name among all live threads; each gets up to 3 s to end before it fails
	 * the test.
	 */
	static void assertSubscribeThreadsEnded() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("RedisUtil-TaskCancelSubscribeThread")) {
				t.join(3000);
				assertFalse("subscribe thread still runs after shutdown", t.isAlive());
			}
		}
	}

	/**
	 * Serializable because its copies are stored in the hash as Java serialized bytes and read
	 * back with ObjectInputStream.
	 */
	public static class Job implements IDirectSave, Serializable {
		private static final long serialVersionUID = 1L;
		private String name;
		private boolean interrupted;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isInterrupted() {
			return interrupted;
		}

		public void setInterrupted(boolean interrupted) {
			this.interrupted = interrupted;
		}
	}

	@Test
	public void directSaveObjectsStoreThemselves() throws Exception {
		RedisUtil r = node();
		// the generated setters and getters reach Redis through getInstance(): hand it the helper
		// it keeps once the activation check has passed
		Field instance = RedisUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, r);
		try (Jedis jedis = new Jedis(HOST, PORT)) {
			jedis.auth(PASSWORD);
			byte[] hash = "JSESSIONID/s1".getBytes(RedisUtil.UTF8), field = "job".getBytes(RedisUtil.UTF8);
			jedis.del(hash);
			// The returned object also implements IDirectSaveEnhancer; once given the hash key and
			// field, each setter writes the whole object into that field.
			Job job = r.createDirectSave(Job.class);
			((IDirectSave.IDirectSaveEnhancer) job).setRedisSessionKey("JSESSIONID/s1", "job");
			job.setName("first");
			job.setInterrupted(true);
			Job stored = (Job) new ObjectInputStream(new ByteArrayInputStream(jedis.hget(hash, field))).readObject();
			assertEquals("first", stored.getName());

			// another server stores a copy that is not interrupted: the getter reads that copy
			Job other = r.createDirectSave(Job.class);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
				oos.writeObject(other);
			}
			jedis.hset(hash, field, out.toByteArray());
			// With a RedisSession set, the getter returns the stored copy's false rather than the
			// true set on job.
			StateModule.getInstance().setSession(new RedisSession());
			assertFalse(job.isInterrupted());
		} finally {
			r.shutdown();
		}
	}

	@Test
	public void withoutActivationNothingTouchesAServer() throws Exception {
		RedisUtil r = RedisUtil.getInstance();
		// Without activation getInstance returns a DummyRedisUtil: writes do nothing, reads give
		// null, empty collections, -1 from hlen or an empty array, and createDirectSave returns a
		// plain Job.
		assertTrue(r instanceof DummyRedisUtil);
		assertFalse(r.isActive());
		r.set("k", "v");
		r.hset("k", "f", new byte[] { 1 });
		r.hdel("k".getBytes(RedisUtil.UTF8), "f".getBytes(RedisUtil.UTF8));
		r.flushDB();
		r.delPattern("*");
		r.cancalTask("t");
		assertNull(r.get("k"));
		assertNull(r.hgetB("k", "f"));
		assertEquals(Collections.emptySet(), r.keys("*"));
		assertEquals(-1L, r.hlen("k"));
		assertNull(r.getInfo("server", "redis_version"));
		assertEquals(Collections.emptyList(), r.getLoginedCount());
		assertEquals(0, r.testAllServers().length());
		Job job = r.createDirectSave(Job.class);
		assertEquals(Job.class, job.getClass());
		r.shutdown();
	}
}
