/*
 * Records queries run through ConnectionPool into an XML file and replays them with the table
 * gone. setUp points ConfigHelper and java.io.tmpdir at a temporary folder, binds a
 * FakeHttpSession and rebuilds table T in an in-memory HSQLDB. record() runs query() between
 * startRecordData and stopRecordData and returns the file named in the session. The tests check
 * the recorded XML, replay from a stream and from the session's file, fall-through for an
 * unrecorded data source, clearing, and a null-valued parameter.
 */
package quararix.virtual.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.DefaultConnectionInfo;
import quararix.fake.FakeHttpSession;
import quararix.util.ConfigHelper;
import quararix.util.XmlUtility;
import quararix.virtual.database.restore.VirtualConnection;

public class VirtualDatabaseUtilTest {

	/**
	 * The in-memory database outlives single connections, so setUp drops and recreates T before
	 * each test.
	 */
	private static final String URL = "jdbc:hsqldb:mem:vdb";
	private static final String SQL = "select ID, NAME, TS from T where ID between ? and ? order by ID";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FakeHttpSession session = new FakeHttpSession();

	@Before
	public void setUp() throws Exception {
		final String dir = tmp.getRoot().getPath();
		// The proxy context answers only getInitParameter("ConfigFileDir"), with the temporary
		// folder, and null to everything else.
		ConfigHelper.setContext((ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ServletContext.class },
				(p, m, a) -> m.getName().equals("getInitParameter") && "ConfigFileDir".equals(a[0]) ? dir : null));
		// Anything written under java.io.tmpdir lands in the rule's folder and is removed with it.
		System.setProperty("java.io.tmpdir", dir);
		VirtualDatabaseUtil.setSession(session);
		try (Connection c = DriverManager.getConnection(URL, "SA", ""); Statement s = c.createStatement()) {
			s.execute("drop table T if exists");
			s.execute("create table T(ID int, NAME varchar(20), TS timestamp)");
			// Row 2 has a null NAME and a null TS, so recording and replay must both carry nulls,
			// as in "2,null,null".
			s.execute("insert into T values(1, 'a', timestamp '2020-01-02 13:05:00'), (2, null, null)");
		}
	}

	/**
	 * Every id reaches the same database URL, so "rec" and "other" differ only as pool ids.
	 */
	private static DefaultConnectionInfo info(String id) {
		DefaultConnectionInfo info = new DefaultConnectionInfo();
		info.setId(id);
		info.setName(id);
		info.setDriver("org.hsqldb.jdbcDriver");
		info.setUrl(URL);
		info.setUser("SA");
		info.setPassword("");
		return info;
	}

	/** Runs the query through the pool; reads ID by index, NAME by label, TS by index. */
	private static String query() throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = ConnectionPool.getInstance().getConnection(info("rec"))) {
			PreparedStatement ps = c.prepareStatement(SQL);
			ps.setInt(1, 1);
			ps.setInt(2, 2);
			ResultSet rs = ps.executeQuery();
			sb.append(rs.getMetaData().getColumnCount());
			while (rs.next()) {
				Timestamp at = rs.getTimestamp(3);
				sb.append('|').append(rs.getInt(1)).append(',').append(rs.getString("NAME")).append(',').append(at);
			}
			rs.close();
		}
		return sb.toString();
	}

	private File record() throws Exception {
		VirtualDatabaseUtil.startRecordData();
		assertTrue(VirtualDatabaseUtil.isRecordDatabase());
		assertEquals("3|1,a,2020-01-02 13:05:00.0|2,null,null", query());
		VirtualDatabaseUtil.stopRecordData();
		assertFalse(VirtualDatabaseUtil.isRecordDatabase());
		// stopRecordData leaves the recording file in the session under "RecordDataFile".
		return (File) session.getAttribute("RecordDataFile");
	}

	@Test
	public void recordWritesQueryParametersColumnsAndRows() throws Exception {
		Element conn = XmlUtility.getChildElementByTagName(
				XmlUtility.parse(new FileInputStream(record())).getDocumentElement(), "connection");
		assertEquals("rec", conn.getAttribute("datasourceid"));
		assertEquals(SQL, XmlUtility.getTextContent(XmlUtility.getChildElementByTagName(conn, "sql")));
		// Two parameters come from the two setInt calls; the three columns and two rows match the
		// query result.
		assertEquals(2, XmlUtility.getChildElementByTagName(conn, "parameters").getElementsByTagName("parameter").getLength());
		assertEquals(3, XmlUtility.getChildElementByTagName(conn, "columns").getElementsByTagName("column").getLength());
		assertEquals(2, XmlUtility.getChildElementByTagName(conn, "datagrid").getElementsByTagName("datarow").getLength());
	}

	@Test
	public void replayAnswersFromRecordingWithoutDatabase() throws Exception {
		File file = record();
		try (Connection c = DriverManager.getConnection(URL, "SA", ""); Statement s = c.createStatement()) {
			// Dropping T means the replayed rows can only come from the recording.
			s.execute("drop table T");
		}
		// The restore flag is set in the session before initRestorePool is called.
		VirtualDatabaseUtil.setSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_IS_RESTORE_DATABASE, Boolean.TRUE);
		VirtualDatabaseUtil.initRestorePool(new FileInputStream(file));
		assertEquals("3|1,a,2020-01-02 13:05:00.0|2,null,null", query());
		// a pool with no recording falls through to the real pool
		try (Connection c = ConnectionPool.getInstance().getConnection(info("other"))) {
			assertFalse(c instanceof VirtualConnection);
			c.createStatement().execute("create table T2(X int)");
		}
		VirtualDatabaseUtil.clearRestorePool();
		// After clearing, restore is off, "rec" gets a real connection again, and the HAS_RESTORE
		// attribute is gone.
		assertFalse(VirtualDatabaseUtil.isRestoreDatabase());
		try (Connection c = ConnectionPool.getInstance().getConnection(info("rec"))) {
			assertFalse(c instanceof VirtualConnection);
		}
		assertNull(VirtualDatabaseUtil.getSessionAttribute("HAS_RESTORE"));
	}

	@Test
	public void restoreReadsTheFileRecordedInTheSession() throws Exception {
		record();
		try (Connection c = DriverManager.getConnection(URL, "SA", ""); Statement s = c.createStatement()) {
			s.execute("drop table T");
		}
		VirtualDatabaseUtil.setSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_IS_RESTORE_DATABASE, Boolean.TRUE);
		// Without a stream, initRestorePool reads the file that record() left in the session.
		VirtualDatabaseUtil.initRestorePool();
		assertEquals("3|1,a,2020-01-02 13:05:00.0|2,null,null", query());
		VirtualDatabaseUtil.clearRestorePool();
	}

	@Test
	public void parameterWithNullValueLeavesTheRecordingWhole() throws Exception {
		VirtualDatabaseUtil.startRecordData();
		// A parameter with a null value and empty column and row lists are saved directly. The
		// file must still parse, with one connection element and no parameter element.
		VirtualDatabaseUtil.saveData("rec", SQL, Collections.singletonList(new ParameterInfo(1, null)),
				VirtualDatabaseUtil.CONNECTION_TYPE_SQL, new ArrayList<ColumnInfo>(), new ArrayList<Map<Object, Object>>());
		VirtualDatabaseUtil.stopRecordData();
		Element root = XmlUtility.parse(new FileInputStream((File) session.getAttribute("RecordDataFile"))).getDocumentElement();
		assertEquals(1, root.getElementsByTagName("connection").getLength());
		assertEquals(0, root.getElementsByTagName("parameter").getLength());
	}
}
