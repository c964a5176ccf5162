/*
 * Exercises ConnectionPool against in-memory HSQLDB databases. It covers borrowing and reuse, the
 * maximum size, validation, per-thread sharing of the repository connection, resets on return, the
 * Hive catalog switch and pool administration. All tests share the singleton pool and read its
 * state from getDebugInfo as JSON, looked up by name with pool(). Closing hands the connection
 * back on another thread, so tests call waitIdle before checking idle counts or borrowing again.
 * Pools are keyed by id, and tests use distinct ids so their pools stay apart; res is the
 * exception, and poolAdministration closes it first.
 */
package quararix.connectionpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbcp.DelegatingConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararix.QuararixException;
import quararix.framework.FrameworkConfiguration;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.ServerUtil;

public class ConnectionPoolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds settings for a pool named and keyed by id, on the in-memory HSQLDB database db. Ids
	 * that share db see the same tables.
	 */
	static DefaultConnectionInfo info(String id, String db) {
		DefaultConnectionInfo info = new DefaultConnectionInfo();
		info.setId(id);
		info.setName(id);
		info.setDriver("org.hsqldb.jdbcDriver");
		info.setDriverType(DBType.HSQL);
		info.setUrl("jdbc:hsqldb:mem:" + db);
		info.setUser("SA");
		info.setPassword("");
		return info;
	}

	/** The pool's entry in getDebugInfo, or null. */
	static JSONObject pool(String name) {
		JSONArray pools = JSONArray.fromString(ConnectionPool.getDebugInfo());
		for (int i = 0; i < pools.length(); i++) {
			if (name.equals(pools.getJSONObject(i).getString("name")))
				return pools.getJSONObject(i);
		}
		return null;
	}

	/** Close hands the return to a background thread: wait for the idle count. */
	static void waitIdle(String name, int idle) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 s, then asserts, so a miss fails with the pool's
		// name.
		for (int i = 0; i < 100 && pool(name).getInt("idle") != idle; i++)
			Thread.sleep(50);
		assertEquals(name, idle, pool(name).getInt("idle"));
	}

	static Connection raw(Connection c) {
		// Unwraps the project proxy and then the DBCP wrappers to reach the driver's connection,
		// so reuse can be checked by identity.
		return ((DelegatingConnection) ((QuararixConnectionProxy) c).getOriginalConnection()).getInnermostDelegate();
	}

	@Test
	public void pooledConnectionRunsSqlAndIsReused() throws Exception {
		// This sets where pool info dumps are written; the end of the test checks that folder is
		// empty.
		ServerUtil.setConfigFileDir(tmp.getRoot().getPath());
		// DbUtil opens a pooled connection to database t1. The table created here is later read
		// through pool p1, which uses the same database.
		Connection c = DbUtil.getConnection("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:t1", "SA", "", "t1");
		c.createStatement().execute("create table t(id int, name varchar(10))");
		PreparedStatement ps = c.prepareStatement("insert into t values(?, ?)");
		for (int i = 1; i <= 2; i++) {
			ps.setInt(1, i);
			ps.setString(2, "n" + i);
			ps.executeUpdate();
		}
		ResultSet rs = c.createStatement().executeQuery("select name from t order by id");
		assertTrue(rs.next());
		assertEquals("n1", rs.getString(1));
		assertTrue(rs.next());
		assertEquals("n2", rs.getString(1));
		assertFalse(rs.next());
		c.close();

		ConnectionPool pool = ConnectionPool.getInstance();
		DefaultConnectionInfo info = info("p1", "t1");
		Connection c1 = pool.getConnection(info);
		assertEquals(1, pool("p1").getInt("active"));
		Connection first = raw(c1);
		ResultSet rs2 = c1.createStatement().executeQuery("select count(*) from t");
		rs2.next();
		assertEquals(2, rs2.getInt(1));
		c1.close();
		// The close is complete only once the idle count reaches 1.
		waitIdle("p1", 1);
		assertEquals(0, pool("p1").getInt("active"));
		Connection c2 = pool.getConnection(info);
		// The second borrow takes the same driver connection back from the idle pool.
		assertSame(first, raw(c2));
		c2.close();
		// the default maximum (0 means 1000) writes no stack dump on the first borrows
		assertEquals(0, new java.io.File(ServerUtil.getConnectionPoolInfoDir()).list().length);
	}

	@Test
	public void maxConnectionBoundsActive() throws Exception {
		DefaultConnectionInfo info = info("p2", "t2");
		info.setMaxConnection(1);
		// At most one connection, and a short wait so that the second borrow fails quickly instead
		// of blocking.
		info.setExtendProp("{\"maxWaitConnectionTime\":1}");
		Connection c = ConnectionPool.getInstance().getConnection(info);
		try {
			ConnectionPool.getInstance().getConnection(info);
			fail();
		} catch (QuararixException e) {
			assertEquals(CommonErrorCode.CONNECTION_POOL_EXHAUSTED_ERROR_PRE, e.getErrorCode());
		}
		c.close();
		waitIdle("p2", 1);
		// Once the first connection is back, borrowing succeeds again.
		ConnectionPool.getInstance().getConnection(info).close();
	}

	@Test
	public void failingValidationQueryAndUnpooledMethod() throws Exception {
		DefaultConnectionInfo info = info("p3", "t3");
		// The table does not exist, so validation fails and the borrow throws GET_CONNECTION_FAIL.
		info.setValidationQuery("select x from no_such_table");
		try {
			ConnectionPool.getInstance().getConnection(info);
			fail();
		} catch (QuararixException e) {
			assertEquals(CommonErrorCode.GET_CONNECTION_FAIL, e.getErrorCode());
		}
		DefaultConnectionInfo direct = info("p4", "t3");
		// With method 3 the borrow returns a plain connection, not a QuararixConnectionProxy, and
		// no pool entry named p4 appears.
		direct.setValidationQueryMethod(3);
		Connection c = ConnectionPool.getInstance().getConnection(direct);
		assertFalse(c instanceof QuararixConnectionProxy);
		assertTrue(c.createStatement().execute("values 1"));
		c.close();
		assertEquals(null, pool("p4"));
	}

	@Test
	public void repositoryConnectionIsSharedPerThread() throws Exception {
		ConnectionPool pool = ConnectionPool.getInstance();
		// With no provider, a repository connection cannot be resolved.
		pool.setProvider(null);
		try {
			DbUtil.getRepoConnection();
			fail();
		} catch (QuararixException e) {
			assertEquals(CommonErrorCode.CONNECTION_INFO_PROVIDER_NOT_FOUND, e.getErrorCode());
		}
		pool.setProvider(new IConnectionInfoProvider() {
			public IConnectionInfo getConnectionInfo(String id) {
				// Only id res resolves, to the in-memory database repo.
				return "res".equals(id) ? info("res", "repo") : null;
			}
			public Connection getKeepConnection(String id) {
				return null;
			}
		});
		Connection plain = DbUtil.getRepoConnection();
		// The repository connection is a dynamic proxy whose handler is
		// QuararixRepositoryConnection.
		assertTrue(Proxy.getInvocationHandler(plain) instanceof QuararixRepositoryConnection);
		plain.createStatement().execute("create table r(id int)");
		try {
			plain.prepareStatement("select nothing from r");
			fail();
		} catch (SQLException e) { // the driver's own error, not a reflection wrapper
		}
		// Outside a beginGetConnection block, each request gets its own connection.
		Connection other = pool.getConnection("res");
		assertNotSame(plain, other);
		other.close();
		plain.close();

		// Between begin and end, the thread gets the same repository connection for every request.
		QuararixRepositoryConnection.beginGetConnection();
		Connection c1 = DbUtil.getRepoConnection();
		c1.setAutoCommit(false);
		c1.createStatement().execute("insert into r values(1)");
		Connection c2 = pool.getConnection("res");
		assertSame(c1, c2);
		c2.commit(); // shared: does nothing
		c2.close();
		c1.rollback(); // sole holder: rolls back
		// The insert was never committed, so the rollback leaves zero rows.
		assertEquals(0, count(c1, "r"));
		c1.createStatement().execute("insert into r values(2)");
		c1.commit();
		c1.rollback();
		// A commit by the only holder stores row 2, and the rollback that follows has nothing left
		// to undo.
		assertEquals(1, count(c1, "r"));
		QuararixRepositoryConnection.endGetConnection();
		c1.close();
		// After end and close, a new request gives a different connection.
		assertNotSame(c1, DbUtil.getRepoConnection());
	}

	@Test(timeout = 20000)
	public void repositoryMaxWaitFromFrameworkSettings() throws Exception {
		ConnectionPool pool = ConnectionPool.getInstance();
		DefaultConnectionInfo info = info("res", "wait");
		info.setMaxConnection(1);
		// For the repository id res, the wait limit comes from this framework setting, which is
		// set before updatePool and the first borrow.
		FrameworkConfiguration.getInstance().setConfig("dao.max-wait-connection-time", "1");
		pool.updatePool(info);
		Connection c = pool.getConnection(info);
		try {
			pool.getConnection(info);
			fail();
		} catch (QuararixException e) {
			assertEquals(CommonErrorCode.CONNECTION_POOL_EXHAUSTED_ERROR_PRE, e.getErrorCode());
		} finally {
			// Cleared in finally so later tests run with the default wait.
			FrameworkConfiguration.getInstance().setConfig("dao.max-wait-connection-time", null);
			c.close();
			// closePool drops res so that other tests build it afresh.
			pool.closePool(info);
		}
	}

	@Test
	public void returnedConnectionIsResetForTheNextBorrower() throws Exception {
		DefaultConnectionInfo info = info("p5", "t5");
		Connection c = ConnectionPool.getInstance().getConnection(info);
		// State changed on this connection must not carry over to the next borrower.
		c.setReadOnly(true);
		c.setAutoCommit(false);
		c.close();
		waitIdle("p5", 1);
		c = ConnectionPool.getInstance().getConnection(info);
		assertTrue(c.getAutoCommit());
		assertFalse(c.isReadOnly());
		c.close();
	}

	@Test
	public void hiveCatalogSwitch() throws Exception {
		DefaultConnectionInfo info = info("hv", "x");
		info.setDriverType(DBType.HADOOP_HIVE);
		info.setUrl("jdbc:hsqldb:mem:hv/hive;principal=hive/host@REALM"); // as the Kerberos login appends it
		Connection c = ConnectionPool.getInstance().getConnection(info);
		// With type HADOOP_HIVE the pool switches to the catalog named in the URL, here hive.
		assertEquals("hive", c.getCatalog());
		c.close();

		// "use" fails here, so the validation query runs after it at creation, at the borrow check
		// and after the switch; this one fails (1 / 0) on that third run
		Connection plain = DriverManager.getConnection("jdbc:hsqldb:mem:hv2", "SA", "");
		// The sequence counts validation runs as 1, 2 and 3; on the third run 3 - 3 gives zero, so
		// that run divides by zero.
		plain.createStatement().execute("create sequence runs start with 1");
		info = info("hv2", "hv2");
		info.setDriverType(DBType.HADOOP_HIVE);
		info.setValidationQuery("select 1 / (3 - next value for runs) from (values(0))");
		try {
			ConnectionPool.getInstance().getConnection(info);
			fail();
		} catch (SQLException e) { // the borrowed connection goes back all the same
		}
		waitIdle("hv2", 1);
		plain.close();
	}

	/**
	 * Returns the number of rows in table.
	 */
	static int count(Connection c, String table) throws Exception {
		ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void poolAdministration() throws Exception {
		final ConnectionPool pool = ConnectionPool.getInstance();
		// the repository test may leave closes of "res" connections still under way: start anew
		pool.closePool(info("res", "adm"));
		String[] names = { "res", "a", "b", "c", "v" };
		for (String name : names) {
			// Each pool starts with one idle connection, all on database adm.
			pool.getConnection(info(name, "adm")).close();
			waitIdle(name, 1);
		}
		// closePool removes the entry, clearPool drops idle connections but keeps the entry, and
		// updatePool also leaves no idle connection.
		pool.closePool(info("a", "adm"));
		assertEquals(null, pool("a"));
		pool.clearPool(info("b", "adm"));
		assertEquals(0, pool("b").getInt("idle"));
		pool.updatePool(info("c", "adm"));
		assertEquals(0, pool("c").getInt("idle"));

		final List<String> cleared = new ArrayList<String>();
		// The listener vetoes clearing v and records each pool that was cleared.
		IConnectionPoolListener veto = new AbstractConnectionPoolListener() {
			public boolean beforeClearPool(String id) {
				return !"v".equals(id);
			}
			public void afterClearPool(String id) {
				cleared.add(id);
			}
		};
		pool.registerListener(veto);
		pool.getConnection(info("b", "adm")).close();
		waitIdle("b", 1);
		// clearAll asks the listener before each pool, so v keeps its idle connection while b is
		// emptied.
		ConnectionPool.clearAll();
		assertEquals(1, pool("v").getInt("idle"));
		assertEquals(0, pool("b").getInt("idle"));
		assertFalse(cleared.contains("v"));
		assertTrue(cleared.contains("b"));
		// The veto is still registered here: b is closed, while v and the repository pool res both
		// survive.
		pool.closeAllPoolExceptRep();
		pool.removeListener(veto);
		assertEquals(null, pool("b"));
		assertTrue(pool("v") != null && pool("res") != null);
		// With the listener removed, closeAllPool closes every pool, res included.
		pool.closeAllPool();
		assertEquals("[]", ConnectionPool.getDebugInfo());

		// While connections are blocked, a new connection through DbUtil is refused with
		// SERVER_RESTORING.
		pool.blockAllConnection();
		try {
			DbUtil.getConnection("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:adm", "SA", "", "x");
			fail();
		} catch (QuararixException e) {
			assertEquals(CommonErrorCode.SERVER_RESTORING, e.getErrorCode());
		}
		// Restoring keeps the same singleton, and borrowing works again.
		ConnectionPool.getInstance().restoreBlockAllConnection();
		assertSame(pool, ConnectionPool.getInstance());
		pool.getConnection(info("a", "adm")).close();
	}
}
