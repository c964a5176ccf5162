/*
 * Static helpers for reading HBase tables through a caller-supplied HConnection. Each read method
 * opens its own table handle from the connection and releases it in a finally block through the
 * null-tolerant close helpers. The connection itself stays open and remains the caller's to close
 * with closeHConnection. Connections come from HBaseConnectionFactory, and main runs a timing loop
 * over repeated connect-then-get cycles.
 */
package quararix.hbase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

/**
 * HBase操作类
 *
 */
public class HBaseUtil {

    private static final Logger LOG = Logger.getLogger(HBaseUtil.class);

    private HBaseUtil() {

    }

    /**
     * 创建HBase连接
     *
     * @return HConnection
     * @throws IOException 创建HConnection异常
     */
    public static HConnection getHConnection() throws IOException {
        // If the factory's retries all fail, the error surfaces as a RuntimeException wrapping the
        // last IOException, not as the declared IOException.
        return HBaseConnectionFactory.getHConnection();
    }

    /**
     * 关闭HBase连接
     *
     * @param conn HConnection
     */
    public static void closeHConnection(HConnection conn) {
        if (conn == null) {
            return;
        }

        // Close failures are logged rather than thrown, so these helpers can run in finally blocks
        // without replacing an exception already in flight.
        try {
            conn.close();
        } catch (IOException e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    /**
     * 关闭HTable连接
     *
     * @param hTable HTable连接
     */
    public static void closeHTable(HTableInterface hTable) {
        if (hTable == null) {
            return;
        }

        try {
            hTable.close();
        } catch (IOException e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    /**
     * 关闭ResultScanner
     *
     * @param rs ResultScanner
     */
    public static void closeResultScanner(ResultScanner rs) {
        if (rs == null) {
            return;
        }

        // ResultScanner.close declares no checked exception, so no catch is needed here.
        rs.close();
    }

    /**
     * 通过rowkey获取表中的一条记录
     *
     * @param conn      HConnection
     * @param tableName 表名称
     * @param row       rowkey
     * @return Result
     * @throws IOException 获取数据异常
     */
    public static Result getRecord(HConnection conn, String tableName, byte[] row) throws IOException {
        HTableInterface hTable = null;
        try {
            hTable = conn.getTable(tableName);
            Get get = new Get(row);
            return hTable.get(get);
        } finally {
            closeHTable(hTable);
        }
    }

    /**
     * 获取多条记录
     *
     * @param conn      HConnection
     * @param tableName 表名称
     * @param gets      需要获取的记录，to see {@link Get}
     * @return List<Result>
     * @throws IOException 获取数据异常
     */
    public static List<Result> getRecords(HConnection conn, String tableName, List<Get> gets) throws IOException {
        // A null or empty request returns a new mutable empty list without opening the table.
        if (gets == null || gets.size() == 0) {
            return new ArrayList<Result>();
        }
        HTableInterface hTable = null;
        try {
            hTable = conn.getTable(tableName);
            Result[] results = hTable.get(gets);
            // The returned list is fixed-size and backed by the array, with results in the same
            // order as the gets.
            return Arrays.asList(results);
        } finally {
            closeHTable(hTable);
        }
    }

    /**
     * 遍历表中的记录
     *
     * @param conn      HConnection
     * @param tableName 表名称
     * @param maxRows   最大遍历多少条，小于等于0表示遍历所有记录
     * @param scan      遍历条件，to see {@link Scan}
     * @return List<Result>
     * @throws IOException 获取数据异常
     */
    public static List<Result> scanRecords(HConnection conn, String tableName, int maxRows, Scan scan) throws IOException {
        HTableInterface hTable = null;
        ResultScanner rs = null;
        try {
            hTable = conn.getTable(tableName);
            // A null scan becomes a default Scan, which reads the whole table.
            rs = hTable.getScanner(scan == null ? new Scan() : scan);
            int rows = 0;
            List<Result> list = new ArrayList<Result>();
            for (Result r = rs.next(); r != null; r = rs.next()) {
                list.add(r);
                // The count is taken after adding, and short-circuiting skips the increment when
                // maxRows is not positive. With maxRows = 2, the second result makes rows 2 and
                // ends the loop with two entries.
                if (maxRows > 0 && ++rows == maxRows) {
                    break;
                }
            }
            return list;
        } finally {
            // The scanner is closed before the table it was opened from.
            closeResultScanner(rs);
            closeHTable(hTable);
        }
    }

    /**
     * 测试主函数
     *
     * @param args
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {
        long startTime = System.currentTimeMillis();
        HConnection conn = null;
        String tableName = "QAR";
        String rowKey = "\\xC4Z\\x06\\xF3{\\xD2\\x00dTn\\x9A\\x0C~=\\x7FD~\\x84";
        // Bytes.toBytesBinary turns the escaped text into raw row key bytes.
        byte[] row = Bytes.toBytesBinary(rowKey);
        for (int i = 0; i < 1000; i++) {
            try {
                long iterStart = System.currentTimeMillis();
                // Every iteration opens and closes a fresh connection, so each printed line times
                // connection setup separately from the single get.
                conn = getHConnection();
                long connEnd = System.currentTimeMillis();
                Result r = getRecord(conn, tableName, row);
                long recordEnd = System.currentTimeMillis();
                // A result with no cells means the row was not found.
                boolean found = !r.isEmpty();
                System.out.println("getConnection[" + (i + 1) + "]: " + (connEnd - iterStart) + "ms, getRecord[" + found + "]=" + (recordEnd - connEnd) + "ms.");
            } finally {
                closeHConnection(conn);
            }
        }
        long endTime = System.currentTimeMillis();
        System.out.println("AllTestFinished: " + (endTime - startTime) + "ms.");
    }
}
