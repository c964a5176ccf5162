/*
 * Tests PreparedStatementWarp, which runs a statement and writes one JSON line per state to the
 * "common.sql" log. A "run" line comes first, and a "finish" or "faild" line follows with the same
 * id. configureSqlLog sends that logger to a log4j rolling file under SQLLogUtil's log folder so
 * the lines can be read back from disk. SQLLogHandlerTest reuses configureSqlLog and sqlLog.
 */
package quararix.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararix.net.sf.json.JSONObject;
import quararix.util.SQLLogUtil;
import quararix.util.ServerUtil;

public class PreparedStatementWarpTest {

	/**
	 * Shared by the whole class, because log4j is configured once in configure and every test
	 * reads the same file.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File logFile;

	/**
	 * Configures the "common.sql" logger as SQLLogUtil expects it: a rolling file with %m%n under
	 * getLogFileDir(), the config folder being root.
	 */
	static File configureSqlLog(File root) {
		// getLogFileDir is derived from the config folder, so setting that folder first places the
		// log file under root.
		ServerUtil.setConfigFileDir(root.getPath());
		File file = new File(SQLLogUtil.getLogFileDir(), SQLLogUtil.FILE_NAME + ".log");
		Properties p = new Properties();
		p.setProperty("log4j.rootLogger", "INFO");
		p.setProperty("log4j.logger." + SQLLogUtil.LOGGER_NAME, "INFO, SQLFILE");
		p.setProperty("log4j.appender.SQLFILE", "org.apache.log4j.RollingFileAppender");
		p.setProperty("log4j.appender.SQLFILE.File", file.getPath());
		p.setProperty("log4j.appender.SQLFILE.MaxFileSize", "1MB");
		p.setProperty("log4j.appender.SQLFILE.layout", "org.apache.log4j.PatternLayout");
		// %m%n puts each message alone on its line, which lines() parses as one JSON object.
		p.setProperty("log4j.appender.SQLFILE.layout.ConversionPattern", "%m%n");
		PropertyConfigurator.configure(p);
		return file;
	}

	/**
	 * Builds a log entry whose sql field is what lines() filters on; of the fixed other values,
	 * only user is checked, as userName.
	 */
	static SQLLog sqlLog(String sql) {
		return new SQLLog("ds", "res", sql, "alias", "user", "127.0.0.1");
	}

	@BeforeClass
	public static void configure() {
		logFile = configureSqlLog(tmp.getRoot());
	}

	/**
	 * Reads the whole log and keeps only this SQL's entries, so tests that use distinct statements
	 * do not see each other's lines.
	 */
	private static List<JSONObject> lines(String sql) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (String line : Files.readAllLines(logFile.toPath())) {
			JSONObject obj = JSONObject.fromString(line);
			if (sql.equals(obj.getString("sql")))
				result.add(obj);
		}
		return result;
	}

	@Test
	public void writesOneJsonLinePerState() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:warp", "SA", "");
		conn.createStatement().execute("CREATE TABLE T(ID INT)");
		PreparedStatement insert = conn.prepareStatement("INSERT INTO T VALUES (?)");
		insert.setInt(1, 7);
		assertEquals(1, PreparedStatementWarp.executeUpdate(insert, sqlLog("INSERT INTO T VALUES (?)")));
		ResultSet rs = PreparedStatementWarp.executeQuery(conn.prepareStatement("SELECT ID FROM T"), sqlLog("SELECT ID FROM T"));
		assertTrue(rs.next());
		assertEquals(7, rs.getInt(1));

		for (String sql : new String[] { "INSERT INTO T VALUES (?)", "SELECT ID FROM T" }) {
			List<JSONObject> lines = lines(sql);
			assertEquals(2, lines.size());
			assertEquals("run", lines.get(0).getString("status"));
			assertEquals("finish", lines.get(1).getString("status"));
			// The run and finish lines share an id, which ties each state to its statement.
			assertEquals(lines.get(0).getString("id"), lines.get(1).getString("id"));
			assertEquals("user", lines.get(1).getString("userName"));
		}
		conn.close();
	}

	@Test
	public void failingStatementWritesFaildAndRethrows() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:faild", "SA", "");
		try {
			// A plain Statement is passed here; the missing table makes the driver throw, and the
			// wrapper must log that and rethrow.
			PreparedStatementWarp.executeQuery(conn.createStatement(), sqlLog("SELECT * FROM NO_SUCH_TABLE"));
			fail();
		} catch (SQLException e) {
			List<JSONObject> lines = lines("SELECT * FROM NO_SUCH_TABLE");
			assertEquals(2, lines.size());
			assertEquals("faild", lines.get(1).getString("status"));
			// The faild line carries the same message as the rethrown exception, and its stackMsg
			// joins the trace with <br/>.
			assertEquals(e.getMessage(), lines.get(1).getString("faildMsg"));
			assertTrue(lines.get(1).getString("stackMsg").contains("<br/>"));
		}
		conn.close();
	}

	@Test
	public void callableStatementRunsItsCall() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:call", "SA", "");
		// prepareCall gives a CallableStatement, and the wrapper must still run VALUES (5) and
		// return its row.
		ResultSet rs = PreparedStatementWarp.executeQuery(conn.prepareCall("VALUES (5)"), sqlLog("VALUES (5)"));
		assertTrue(rs.next());
		assertEquals(5, rs.getInt(1));
		conn.close();
	}
}
