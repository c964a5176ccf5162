/*
 * Exercises HBaseUtil against the HConnection that the HBase configuration yields, which is an
 * in-memory implementation here. One test writes four rows and checks single gets, batch gets,
 * bounded and limited scans, and closing. Another test connects with an unknown connection class
 * and checks that the configuration afterwards names the in-memory class again. The last test
 * captures standard output while main runs and checks its timing lines.
 */
package quararix.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class HBaseUtilTest {
	/**
	 * Column family and qualifier shared by every row the tests write and read.
	 */
	private static final byte[] F = Bytes.toBytes("f");
	private static final byte[] Q = Bytes.toBytes("q");

	/**
	 * Writes one F:Q cell per row key whose value is "v" followed by the key, so row b holds "vb";
	 * the table handle is closed after the puts.
	 */
	private static void put(HConnection conn, String table, byte[]... rows) throws Exception {
		HTableInterface t = conn.getTable(table);
		for (byte[] row : rows) {
			t.put(new Put(row).addColumn(F, Q, Bytes.add(Bytes.toBytes("v"), row)));
		}
		t.close();
	}

	/**
	 * Returns the F:Q cell as text, read back as written by put.
	 */
	private static String value(Result r) {
		return Bytes.toString(r.getValue(F, Q));
	}

	@Test
	public void readsRowsThroughTheConfiguredConnection() throws Exception {
		HConnection conn = HBaseUtil.getHConnection();
		put(conn, "T", Bytes.toBytes("a"), Bytes.toBytes("b"), Bytes.toBytes("c"), Bytes.toBytes("d"));

		assertEquals("vb", value(HBaseUtil.getRecord(conn, "T", Bytes.toBytes("b"))));
		// A key that is not there gives an empty Result, not null.
		assertTrue(HBaseUtil.getRecord(conn, "T", Bytes.toBytes("x")).isEmpty());

		// Results come back in the order of the Gets, with a missing row as an empty Result, so
		// the list is as long as the request.
		List<Result> got = HBaseUtil.getRecords(conn, "T", Arrays.asList(new Get(Bytes.toBytes("d")), new Get(Bytes.toBytes("x"))));
		assertEquals(2, got.size());
		assertEquals("vd", value(got.get(0)));
		assertTrue(got.get(1).isEmpty());
		assertTrue(HBaseUtil.getRecords(conn, "T", new ArrayList<Get>()).isEmpty());

		// HBase treats the start row as inclusive and the stop row as exclusive, so b to d yields
		// only b and c.
		Scan scan = new Scan(Bytes.toBytes("b"), Bytes.toBytes("d"));
		assertEquals(2, HBaseUtil.scanRecords(conn, "T", 0, scan).size());
		// With no Scan the whole table is walked in key order and cut at 3 rows, giving a, b, c;
		// the call below with 0 returns all four rows.
		List<Result> limited = HBaseUtil.scanRecords(conn, "T", 3, null);
		assertEquals(3, limited.size());
		assertEquals("vc", value(limited.get(2)));
		assertEquals(4, HBaseUtil.scanRecords(conn, "T", 0, null).size());

		HBaseUtil.closeHConnection(conn);
		assertTrue(conn.isClosed());
	}

	@Test
	public void aFailedConnectReadsTheConfigurationAfresh() throws Exception {
		// Points the configuration at a connection class that cannot be loaded.
		HBaseConfigFactory.getHBaseConfig().set("hbase.client.connection.impl", "no.such.Connection");
		HConnection conn = HBaseUtil.getHConnection();
		assertFalse(conn.isClosed());
		// After the connect, the factory's configuration names the in-memory class again, so the
		// bad setting did not last.
		assertEquals("org.apache.hadoop.hbase.client.InMemoryConnection", HBaseConfigFactory.getHBaseConfig().get("hbase.client.connection.impl"));
		HBaseUtil.closeHConnection(conn);
	}

	@Test
	public void mainPrintsItsTimings() throws Exception {
		HConnection conn = HBaseUtil.getHConnection();
		// Seeds table QAR with one row under a binary key, so the lookup that main reports as
		// getRecord[true] finds data.
		put(conn, "QAR", Bytes.toBytesBinary("\\xC4Z\\x06\\xF3{\\xD2\\x00dTn\\x9A\\x0C~=\\x7FD~\\x84"));
		HBaseUtil.closeHConnection(conn);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// An autoflushing stream captures main's output; the finally restores the real stdout even
		// if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			HBaseUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().split("\n");
		// main must print exactly 1001 lines: the first gives the connection and record timings,
		// and the one at index 1000 is the AllTestFinished summary.
		assertEquals(1001, lines.length);
		assertTrue(lines[0], lines[0].matches("getConnection\\[1\\]: \\d+ms, getRecord\\[true\\]=\\d+ms\\."));
		assertTrue(lines[1000].startsWith("AllTestFinished: "));
	}
}
