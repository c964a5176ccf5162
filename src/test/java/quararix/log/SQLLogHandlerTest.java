/*
 * Tests SQLLogHandler, which reads the SQL log written by PreparedStatementWarp into a monitor
 * view. The view is paged, filtered by status and by key, sorted, exported as a zip and cleared,
 * and it can cancel a running statement by its id. Name order runs a_ before b_, so a_'s counts
 * include only its own statements; both tests share one in-memory database and one log file.
 */
package quararix.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.dbcp.DelegatingConnection;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SQLLogHandlerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One connection to the monitor database, opened once for the class; run sends every statement
	 * through it.
	 */
	private static Connection conn;

	@BeforeClass
	public static void configure() throws Exception {
		PreparedStatementWarpTest.configureSqlLog(tmp.getRoot());
		conn = DriverManager.getConnection("jdbc:hsqldb:mem:monitor", "SA", "");
		conn.createStatement().execute("CREATE TABLE T(ID INT)");
	}

	/**
	 * Runs through the wrapper so that log lines are written; a failure is swallowed because the
	 * faild line is what the tests inspect.
	 */
	private static void run(String sql) throws SQLException {
		try {
			PreparedStatementWarp.execute(conn.createStatement(), PreparedStatementWarpTest.sqlLog(sql));
		} catch (SQLException e) {
			// logged as faild
		}
	}

	/**
	 * Exports the logs into memory and lists the names of the zip entries.
	 */
	private static List<String> zipEntries() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SQLLogHandler.getInstance().exportSqlLogs(out);
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		List<String> names = new ArrayList<String>();
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
			names.add(e.getName());
		return names;
	}

	@Test
	public void a_monitorReadsHistoryPagesFiltersExportsAndClears() throws Exception {
		SQLLogHandler handler = SQLLogHandler.getInstance();
		run("INSERT INTO T VALUES (1)");
		run("SELECT ID FROM T");
		run("SELECT * FROM NO_SUCH_TABLE");

		// Starting the monitor reads the history already in the log, so the three earlier
		// statements become three rows.
		assertTrue(handler.startMonitor(100));
		// Page 1 of size 2 covers all three status kinds sorted by startTime: the count is 3, two
		// rows are on the page, and the insert, which ran first, is on top.
		SQLLogGroup all = handler.getSqlLogs(1, 2, true, true, true, "startTime", true);
		assertEquals(3, all.getSqlLogCount().getRowCount());
		assertEquals(2, all.getSqlLogList().size());
		assertEquals("INSERT INTO T VALUES (1)", all.getSqlLogList().get(0).getSql());
		// Page 2 holds the remaining third statement.
		assertEquals("SELECT * FROM NO_SUCH_TABLE",
				handler.getSqlLogs(2, 2, true, true, true, "startTime", true).getSqlLogList().get(0).getSql());
		// The three flags pick finished, running and faild entries; here only faild ones are
		// counted.
		SQLLogGroup faild = handler.getSqlLogs(1, 10, false, false, true, null, true);
		assertEquals(1, faild.getSqlLogCount().getRowCount());
		assertEquals("faild", faild.getSqlLogList().get(0).getStatus());
		assertEquals(2, handler.getSqlLogs(1, 10, true, false, false, null, true).getSqlLogCount().getRowCount());
		// A count of 1 shows the key is matched against the raw log line, where the quote closes
		// the sql value; that matches SELECT ID FROM T but not FROM NO_SUCH_TABLE.
		assertEquals(1, handler.getSqlLogsByKey("FROM T\"", 1, 10, true, false, true, null, true).getSqlLogCount().getRowCount());

		// statements finished while monitoring join the history at once
		run("DELETE FROM T");
		assertEquals(4, handler.getSqlLogs(1, 10, true, true, true, null, true).getSqlLogCount().getRowCount());

		// The export holds a single entry, the sqls.log file.
		assertEquals(1, zipEntries().size());
		assertTrue(zipEntries().get(0).startsWith("sqls.log"));
		// Clearing ends monitoring and empties the log file without removing it.
		assertTrue(handler.clearSqlLogs());
		assertFalse(handler.isMonitoring());
		// mlogs-quararix/sql under the config root is where the log folder lies in this setup.
		File[] files = new File(tmp.getRoot(), "mlogs-quararix/sql").listFiles();
		assertEquals(1, files.length);
		assertEquals(0, files[0].length());
		// logging goes on into the emptied file
		run("SELECT ID FROM T");
		// After the restart, only the one statement logged since clearing is read.
		assertTrue(handler.startMonitor(100));
		assertEquals(1, handler.getSqlLogs(1, 10, true, true, true, null, true).getSqlLogCount().getRowCount());
	}

	@Test
	public void b_stopStatementCancelsTheRunningStatement() throws Exception {
		// a holder keeps a lock on T, so the update below waits until it is cancelled
		Connection holder = DriverManager.getConnection("jdbc:hsqldb:mem:monitor", "SA", "");
		holder.setAutoCommit(false);
		holder.createStatement().executeUpdate("INSERT INTO T VALUES (2)");
		Connection waiter = DriverManager.getConnection("jdbc:hsqldb:mem:monitor", "SA", "");
		waiter.setAutoCommit(false);
		waiter.createStatement().execute("CREATE TABLE U(ID INT)");
		waiter.createStatement().executeUpdate("INSERT INTO U VALUES (1)");
		// The statement comes from a commons-dbcp DelegatingConnection, so cancellation is
		// exercised on a wrapped statement.
		final Statement stmt = new DelegatingConnection(waiter).createStatement();
		final SQLException[] thrown = new SQLException[1];
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					PreparedStatementWarp.executeUpdate(stmt, PreparedStatementWarpTest.sqlLog("UPDATE T SET ID = 3"));
				} catch (SQLException e) {
					thrown[0] = e;
				}
			}
		};
		t.start();
		// Waits until the worker blocks on the lock, by which point its run line is logged and it
		// counts as running.
		while (t.getState() != Thread.State.WAITING)
			Thread.sleep(10);

		SQLLogHandler handler = SQLLogHandler.getInstance();
		// With only the running flag set, the blocked update is the single entry, and page 2 is
		// empty.
		SQLLogGroup running = handler.getSqlLogs(1, 10, false, true, false, null, true);
		assertEquals(1, running.getSqlLogList().size());
		assertEquals(0, handler.getSqlLogs(2, 10, false, true, false, null, true).getSqlLogList().size());
		String id = running.getSqlLogList().get(0).getId();
		// No interrupt is marked for the id before stopStatement is called.
		assertFalse(SQLLogHandler.isInterrupt(id));

		// Cancels the statement by its log id; the blocked update then fails and the wrapper
		// rethrows the error in the worker thread.
		assertTrue(handler.stopStatement(id));
		t.join(10000);
		if (thrown[0] == null)
			fail("not cancelled");
		assertTrue(SQLLogHandler.isInterrupt(id));
		// Once the cancelled update is logged as ended, nothing counts as running.
		assertEquals(0, handler.getSqlLogs(1, 10, false, true, false, null, true).getSqlLogCount().getRowCount());
		// Ends the holder's transaction, which releases its lock on T.
		holder.rollback();
	}
}
