/*
 * Keeps tables in one static map for the whole JVM. ConnectionHandler answers connection calls
 * through a dynamic proxy, and each getTable call hands back a TableHandler proxy over that
 * table's shared row map. Get, put and scan lock the row map. A scan builds all of its results
 * before it returns, so a put made while the scanner is open does not show up in it.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for an HBase cluster (its ZooKeeper, master and region servers). HBase's client creates
 * the connection class named by hbase.client.connection.impl, which the stubs' hbase-site.xml sets
 * to this one. Tables live in memory, shared by every connection of the JVM, with rows sorted by
 * key and cells by family and qualifier, the later put of a column replacing the earlier. A table
 * serves get, get(List), getScanner(Scan) (start row inclusive, stop row exclusive), put, put(List)
 * and close; any other call throws UnsupportedOperationException. No server is contacted.
 */
public class InMemoryConnection extends ConnectionAdapter {
    private static final ConcurrentMap<TableName, NavigableMap<byte[], TreeSet<Cell>>> TABLES = new ConcurrentHashMap<TableName, NavigableMap<byte[], TreeSet<Cell>>>();

    private static final Comparator<Cell> COLUMN_ORDER = new Comparator<Cell>() {
        public int compare(Cell a, Cell b) {
            int c = Bytes.compareTo(CellUtil.cloneFamily(a), CellUtil.cloneFamily(b));
            return c != 0 ? c : Bytes.compareTo(CellUtil.cloneQualifier(a), CellUtil.cloneQualifier(b));
        }
    };

    InMemoryConnection(Configuration conf, boolean managed, ExecutorService pool, User user) {
        super(proxy(ClusterConnection.class, new ConnectionHandler(conf)));
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    private static class ConnectionHandler implements InvocationHandler {
        private final Configuration conf;
        private volatile boolean closed;

        ConnectionHandler(Configuration conf) {
            this.conf = conf;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            } else if (name.equals("getConfiguration")) {
                return conf;
            } else if (name.equals("isClosed")) {
                return closed;
            } else if (name.equals("close")) {
                closed = true;
                return null;
            } else if (name.equals("getTable")) {
                if (closed) {
                    throw new IOException("connection closed");
                }
                TableName table = args[0] instanceof TableName ? (TableName) args[0]
                        : args[0] instanceof String ? TableName.valueOf((String) args[0]) : TableName.valueOf((byte[]) args[0]);
                // A table that was never created is made empty on its first getTable call. HBase
                // instead fails its reads and writes with TableNotFoundException.
                TABLES.putIfAbsent(table, new TreeMap<byte[], TreeSet<Cell>>(Bytes.BYTES_COMPARATOR));
                return proxy(HTableInterface.class, new TableHandler(table, TABLES.get(table)));
            }
            throw new UnsupportedOperationException(name);
        }
    }

    private static class TableHandler implements InvocationHandler {
        private final TableName table;
        private final NavigableMap<byte[], TreeSet<Cell>> rows;

        TableHandler(TableName table, NavigableMap<byte[], TreeSet<Cell>> rows) {
            this.table = table;
            this.rows = rows;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            } else if (name.equals("getName")) {
                return table;
            } else if (name.equals("close")) {
                return null;
            } else if (name.equals("get") && args[0] instanceof Get) {
                return get((Get) args[0]);
            } else if (name.equals("get") && args[0] instanceof List) {
                List<?> gets = (List<?>) args[0];
                Result[] results = new Result[gets.size()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = get((Get) gets.get(i));
                }
                return results;
            } else if (name.equals("put")) {
                for (Object put : args[0] instanceof Put ? Collections.singletonList(args[0]) : (List<?>) args[0]) {
                    put((Put) put);
                }
                return null;
            } else if (name.equals("getScanner") && args[0] instanceof Scan) {
                return scanner((Scan) args[0]);
            }
            throw new UnsupportedOperationException(name);
        }

        /**
         * Returns every column of the row and ignores the families, columns and time range chosen
         * on the Get. HBase returns only the requested columns.
         */
        private Result get(Get get) {
            synchronized (rows) {
                TreeSet<Cell> cells = rows.get(get.getRow());
                return Result.create(cells == null ? new ArrayList<Cell>() : new ArrayList<Cell>(cells));
            }
        }

        private void put(Put put) {
            synchronized (rows) {
                TreeSet<Cell> cells = rows.get(put.getRow());
                if (cells == null) {
                    cells = new TreeSet<Cell>(COLUMN_ORDER);
                    rows.put(put.getRow(), cells);
                }
                for (List<Cell> family : put.getFamilyCellMap().values()) {
                    for (Cell cell : family) {
                        cells.remove(cell);
                        cells.add(cell);
                    }
                }
            }
        }

        /**
         * Only the start and stop rows are honoured. The scan's families, filters and reversed
         * flag are ignored, while HBase applies them.
         */
        private ResultScanner scanner(Scan scan) {
            final List<Result> results = new ArrayList<Result>();
            synchronized (rows) {
                NavigableMap<byte[], TreeSet<Cell>> range = rows;
                if (scan.getStartRow().length > 0) {
                    range = range.tailMap(scan.getStartRow(), true);
                }
                if (scan.getStopRow().length > 0) {
                    range = range.headMap(scan.getStopRow(), false);
                }
                for (TreeSet<Cell> cells : range.values()) {
                    results.add(Result.create(new ArrayList<Cell>(cells)));
                }
            }
            final Iterator<Result> it = results.iterator();
            return new AbstractClientScanner() {
                public Result next() {
                    return it.hasNext() ? it.next() : null;
                }

                public void close() {
                }

                public boolean renewLease() {
                    return true;
                }
            };
        }
    }
}
