/*
 * Checks DbUtil's per-database helpers: driver class and URL building, identifier quotes, SQL
 * literal rendering, JDBC type names and value-type detection, and closing result sets, statements
 * and connections. The two tests that need a database use HSQLDB in-memory databases under
 * different names, types and close, so their tables never meet.
 */
package quararix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

public class DbUtilTest {

	@Test
	public void translateDriverInfoPerType() {
		// HSQL takes the database text straight after jdbc:hsqldb: and uses no host.
		assertArrayEquals(new String[] { "org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:x" },
				DbUtil.translateDriverInfo(DBType.HSQL, null, null, "mem:x"));
		// Given only host and name, Oracle gets the thin form with port 1521 and PostgreSQL port
		// 5432; the bracketed IPv6 host is kept and prepareThreshold=0 appended.
		assertEquals("jdbc:oracle:thin:@db1:1521:orcl", DbUtil.translateDriverInfo(DBType.ORACLE, null, "db1", "orcl")[1]);
		assertEquals("jdbc:postgresql://[::1]:5432/d?prepareThreshold=0",
				DbUtil.translateDriverInfo(DBType.POSTGRESQL, null, "[::1]", "d")[1]);
		// A port inside the host and a query inside the database name are both kept, with GBK
		// encoding and zero-date conversion added beside useSSL.
		String[] mysql = DbUtil.translateDriverInfo(DBType.MYSQL, null, "h:3307", "sales?useSSL=false");
		assertEquals("com.mysql.jdbc.Driver", mysql[0]);
		assertTrue(mysql[1], mysql[1].startsWith("jdbc:mysql://h:3307/sales?"));
		assertTrue(mysql[1], mysql[1].contains("useSSL=false") && mysql[1].contains("characterEncoding=GBK")
				&& mysql[1].contains("zeroDateTimeBehavior=convertToNull"));
		// HANA yields an array of two nulls, neither a driver nor a URL.
		assertArrayEquals(new String[2], DbUtil.translateDriverInfo(DBType.HANA, null, "h", "d"));
	}

	@Test
	public void quotesLiteralsAndTypes() throws Exception {
		assertEquals("`", DbUtil.getIdentifierQuote(DBType.MYSQL));
		assertEquals("\"", DbUtil.getIdentifierQuotes().get(DBType.ORACLE));
		// HSQL's quote is the empty string, so its identifiers go unquoted.
		assertEquals("", DbUtil.getIdentifierQuote(DBType.HSQL));

		// Strings are single-quoted with inner quotes doubled; an INTEGER value that is not a
		// number, such as 1a, is quoted like a string rather than passed raw.
		assertEquals("'O''Neil'", DbUtil.getRealValue(DBType.MYSQL, ValueType.STRING, "O'Neil"));
		assertEquals("12.5", DbUtil.getRealValue(DBType.MYSQL, ValueType.DOUBLE, "12.5"));
		assertEquals("'1a'", DbUtil.getRealValue(DBType.MYSQL, ValueType.INTEGER, "1a"));
		// Dates take each database's form: Oracle a to_date call, PostgreSQL a timestamp literal
		// padded to seconds, HSQL a quoted date with the time part cut off.
		assertEquals("to_date('2020-01-02', 'yyyy-mm-dd')", DbUtil.getRealValue(DBType.ORACLE, ValueType.DATE, "2020-01-02"));
		assertEquals("(timestamp'2020-01-02 03:04:00')", DbUtil.getRealValue(DBType.POSTGRESQL, ValueType.DATETIME, "2020-01-02 03:04"));
		assertEquals("'2020-01-02'", DbUtil.getRealValue(DBType.HSQL, ValueType.DATE, "2020-01-02 10:00:00"));

		// NVARCHAR folds into VARCHAR, the code 115 maps to BIGINT, and SQLXML has no name, giving
		// UNKNOWN.
		assertEquals("VARCHAR", DbUtil.getSqlTypeName(Types.NVARCHAR));
		assertEquals("BIGINT", DbUtil.getSqlTypeName(115));
		assertEquals("UNKNOWN", DbUtil.getSqlTypeName(Types.SQLXML));

		Connection c = DbUtil.getConnection("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:types", "SA", "", "types");
		Statement st = c.createStatement();
		// Decimal sizes fall on both sides of the type limits: scale 0 with precision 5 is INTEGER
		// and with 12 BIGINT; scale 2 with precision 10 is DOUBLE and with 20 BIGDECIMAL.
		st.execute("create table v(i int, s varchar(5), d5 decimal(5,0), d12 decimal(12,0), m decimal(10,2), big decimal(20,2), dt date, ts timestamp)");
		ResultSet rs = st.executeQuery("select * from v");
		ResultSetMetaData meta = rs.getMetaData();
		ValueType[] expected = { ValueType.INTEGER, ValueType.STRING, ValueType.INTEGER, ValueType.BIGINT, ValueType.DOUBLE,
				ValueType.BIGDECIMAL, ValueType.DATE, ValueType.DATETIME };
		// JDBC columns are numbered from 1, so expected is read at i - 1.
		for (int i = 1; i <= expected.length; i++) {
			// The column name is the failure message, so a mismatch names its column.
			assertEquals(meta.getColumnName(i), expected[i - 1], DbUtil.getValueType(meta.getColumnType(i), rs, i));
		}
		DbUtil.closeDBObject(rs, st, c);
	}

	@Test
	public void closeDBObjectCommitsOpenWork() throws Exception {
		Connection c = DbUtil.getConnection("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:close", "SA", "", "close");
		c.createStatement().execute("create table w(id int)");
		// With autocommit off the insert stays uncommitted until closeDBObject runs.
		c.setAutoCommit(false);
		Statement st = c.createStatement();
		st.execute("insert into w values(1)");
		// A null result set is accepted; only the statement and connection are closed.
		DbUtil.closeDBObject(null, st, c);
		assertTrue(st.isClosed());

		// A count of 1 through a separate connection to the same in-memory database shows the
		// insert was committed when the first connection closed.
		Connection other = DbUtil.getConnection("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:close", "SA", "", "close2");
		ResultSet rs = other.createStatement().executeQuery("select count(*) from w");
		rs.next();
		assertEquals(1, rs.getInt(1));
		DbUtil.closeDBObject(rs, null, other);
	}
}
