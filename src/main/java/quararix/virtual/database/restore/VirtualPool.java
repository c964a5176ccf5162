/*
 * Keeps process-wide registries of virtual connections, statements and result sets, so replayed
 * database work can be looked up by pool name, SQL and parameter values. The create methods
 * register an object once and reuse an existing one. The get methods fetch it later and throw when
 * nothing was registered, so each create call must come before the matching get. A result set
 * registered again under the same key is merged row by row rather than replaced. The maps are
 * plain static HashMaps shared by all callers, and clear empties all four.
 */
package quararix.virtual.database.restore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.virtual.database.ColumnInfo;
import quararix.virtual.database.ParameterInfo;

public final class VirtualPool {

    /**
     * Keyed by pool name alone; a later create for the same pool keeps the first connection.
     */
    private static Map<String, Connection> connectionMap = new HashMap<String, Connection>();
    /**
     * Keyed by pool and SQL with an empty parameter list, so parameter values never split prepared
     * statements.
     */
    private static Map<CompositeKey, PreparedStatement> preparedStatementMap =
            new HashMap<CompositeKey, PreparedStatement>();
    private static Map<String, Statement> statementMap = new HashMap<String, Statement>();
    private static Map<CompositeKey, ResultSet> resultSetMap = new HashMap<CompositeKey, ResultSet>();
    private VirtualPool() {

    }

    public static void clear() {
        connectionMap.clear();
        preparedStatementMap.clear();
        statementMap.clear();
        resultSetMap.clear();
    }

    public static void createConnection(String poolName) {
        Connection conn = connectionMap.get(poolName);
        if (conn == null) {
            conn = new VirtualConnection(poolName);
            connectionMap.put(poolName, conn);
        }
    }

    public static void createPreparedStatement(String poolName, String sql) {
        CompositeKey key = new CompositeKey(poolName, sql);
        PreparedStatement ps = preparedStatementMap.get(key);
        if (ps == null) {
            ps = new VirtualPreparedStatement(poolName, sql);
            preparedStatementMap.put(key, ps);
        }

        Statement statement = statementMap.get(poolName);
        if (statement == null) {
            statement = new VirtualStatement(poolName);
            statementMap.put(poolName, statement);
        }
    }

    /**
     * Registers rows for a pool, SQL and parameter values; a repeat call merges into the existing
     * result set instead of replacing it.
     */
    public static void createResultSet(String poolName, String sql, List<ParameterInfo> parameterInfos,
            List<ColumnInfo> columnInfos, List<Map<Object, Object>> datasList) {
        CompositeKey key = new CompositeKey(poolName, sql, parameterInfos);
        VirtualResultSet rs = (VirtualResultSet) resultSetMap.get(key);
        if (rs == null) {
            rs = new VirtualResultSet(columnInfos, datasList);
            resultSetMap.put(key, rs);
        } else {
            // 合并已有数据与本次结果，本次返回了数据的行以本次为准
            List<Map<Object, Object>> oldDatasList = rs.getDatasList();
            int oldSize = oldDatasList.size();
            int newSize = datasList.size();
            List<Map<Object, Object>> mergeDatasList = new ArrayList<Map<Object, Object>>();
            // Row i comes from the new list when the old list has no such row, the old row is
            // null, or the new row is non-empty; otherwise the old row stays. Old rows [A, B, C]
            // and new rows [{}, D] give [A, D, C].
            for (int i = 0; i < Math.max(oldSize, newSize); i++) {
                Map<Object, Object> datas = null;
                if (i < oldSize) {
                    // 已有数据
                    datas = oldDatasList.get(i);
                }
                if (i < newSize) {
                    if (datas == null) {
                        datas = datasList.get(i);
                    } else if (datasList.get(i).size() > 0) {
                        // 本次执行返回了数据
                        datas = datasList.get(i);
                    }
                }
                mergeDatasList.add(datas);
            }
            rs.setDatasList(mergeDatasList);
            // Empty column information from this call keeps the columns registered earlier.
            if (columnInfos.size() > 0) {
                rs.setColumnInfos(columnInfos);
            }
        }
    }

    public static Connection getConnection(String poolName) {
        return connectionMap.get(poolName);
    }

    public static PreparedStatement getPreparedStatement(String poolName, String sql) {
        CompositeKey key = new CompositeKey(poolName, sql);
        PreparedStatement ps = preparedStatementMap.get(key);
        if (ps == null) {
            throw new RuntimeException("unknown poolName :" + poolName + " or sql :" + sql);
        }

        return ps;
    }

    public static Statement getStatement(String poolName) {
        Statement statement = statementMap.get(poolName);
        if (statement == null) {
            throw new RuntimeException("unknown poolName :" + poolName);
        }

        return statement;
    }

    public static ResultSet getResultSet(String poolName, String sql) {
        return getResultSet(poolName, sql, new ArrayList<ParameterInfo>());
    }

    /**
     * The row cursor is reset to -1 on each fetch, so every caller reads the shared result set
     * from the start.
     */
    public static ResultSet getResultSet(String poolName, String sql, List<ParameterInfo> parameterInfos) {
        CompositeKey key = new CompositeKey(poolName, sql, parameterInfos);
        ResultSet resultSet = resultSetMap.get(key);
        if (resultSet == null) {
            throw new RuntimeException("unknown poolName :" + poolName + " or sql :" + sql);
        }

        ((VirtualResultSet) resultSet).setCurrentRow(-1);
        return resultSet;
    }

}
