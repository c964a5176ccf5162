/*
 * Replays prepared statements without a database. Each setter turns its value into text and keeps
 * it under its parameter index. executeQuery and getResultSet hand VirtualPool the pool name, the
 * SQL and those texts in ascending index order, and return the recorded result set it finds or
 * fail. execute, executeUpdate and addBatch touch no data and give fixed answers. Parameters stay
 * on the shared instance until clearParameters or close, so a caller must call one of them before
 * setting new values; otherwise values left at other indexes still take part in the lookup.
 */
package quararix.virtual.database.restore;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import quararix.virtual.database.ParameterInfo;
import quararix.virtual.database.VirtualDatabaseUtil;

/**
 * The prepared statement VirtualPool serves for one recorded SQL text while replaying. Parameters
 * are kept as the text the recorder writes for them, so a query finds the result set recorded for
 * the same pool, SQL and parameter values. One instance is shared per SQL text; close clears the
 * parameters for the next user.
 */
public class VirtualPreparedStatement extends VirtualStatement implements PreparedStatement {

    /**
     * Parameters by index. A null value is left out, as the recorder leaves it out.
     */
    private Map<Integer, ParameterInfo> parameters = new TreeMap<Integer, ParameterInfo>();

    public VirtualPreparedStatement(String poolName, String sql) {
        super(poolName);
        // The SQL is fixed for the life of the instance. The inherited poolName and sql fields are
        // the two lookup keys that getResultSet sends to VirtualPool.
        this.sql = sql;
    }

    /**
     * The same text VirtualDatabaseUtil writes for a recorded parameter value.
     */
    private static String format(Object value) {
        // java.sql.Date, Time and Timestamp are sibling subclasses of java.util.Date, so at most
        // one branch matches and the order of the tests does not matter. A plain java.util.Date
        // falls through to toString.
        if (value instanceof java.sql.Date) {
            return VirtualDatabaseUtil.DATE_DATE_FORMAT.get().format(value);
        } else if (value instanceof Time) {
            return VirtualDatabaseUtil.TIME_DATE_FORMAT.get().format(value);
        } else if (value instanceof Timestamp) {
            return VirtualDatabaseUtil.TIMESTAMP_DATE_FORMAT.get().format(value);
        }
        // Every other value becomes its toString text. The setter chosen therefore changes the
        // lookup text: setInt(1, 1) stores "1", but setDouble(1, 1.0) stores "1.0".
        return value.toString();
    }

    private void setParameter(int parameterIndex, Object value) {
        // A null value removes the index instead of storing it. setNull(2, ...) after setString(2,
        // "a") leaves index 2 unset, just as if it was never set.
        if (value == null) {
            parameters.remove(parameterIndex);
        } else {
            // Setting an index again replaces its entry. The TreeMap keeps indexes ascending, so
            // setString(2, "a") then setInt(1, 5) yields [1="5", 2="a"] whatever the call order.
            // The recorder's TreeMap uses the same order.
            parameters.put(parameterIndex, new ParameterInfo(parameterIndex, format(value)));
        }
    }

    /**
     * Parameters that were not recorded with this SQL fail.
     */
    public ResultSet executeQuery() throws SQLException {
        // Runs the same lookup as getResultSet with the current parameters; calling both repeats
        // it.
        return getResultSet();
    }

    public ResultSet getResultSet() throws SQLException {
        try {
            // A fresh list is passed, so later setters do not alter what VirtualPool was given.
            // Any RuntimeException from the lookup is rethrown as SQLException with the same
            // message and the cause kept.
            return VirtualPool.getResultSet(poolName, sql, new ArrayList<ParameterInfo>(parameters.values()));
        } catch (RuntimeException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * A prepared statement runs only its own SQL.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        throw new SQLException("executeQuery(String) is not allowed on a PreparedStatement");
    }

    public boolean execute(String sql) throws SQLException {
        throw new SQLException("execute(String) is not allowed on a PreparedStatement");
    }

    /**
     * Reports true, meaning a result set is available, without any lookup. The lookup happens when
     * the caller then asks getResultSet.
     */
    public boolean execute() throws SQLException {
        return true;
    }

    /**
     * No update counts are replayed, so every update reports zero rows and changes nothing.
     */
    public int executeUpdate() throws SQLException {
        return 0;
    }

    public void addBatch() throws SQLException {
    }

    public void clearParameters() throws SQLException {
        parameters.clear();
    }

    public void close() throws SQLException {
        // Only clears the parameters. The statement is not marked closed and stays usable for the
        // next user of the shared instance.
        parameters.clear();
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        // No column facts are known before a query, so callers must handle null here.
        return null;
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw VirtualConnection.unsupported();
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // sqlType is ignored; a null parameter is simply absent from the lookup list.
        setParameter(parameterIndex, null);
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        setParameter(parameterIndex, null);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        // Float and double text follows Java's toString: 0.1f gives "0.1" and 1e7 gives "1.0E7".
        setParameter(parameterIndex, x);
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        // BigDecimal.toString may use exponent form: a value built from "1E+3" stores "1E+3", not
        // "1000".
        setParameter(parameterIndex, x);
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        setParameter(parameterIndex, value);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        // The Calendar is ignored; the date is formatted exactly as without one.
        setParameter(parameterIndex, x);
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        // targetSqlType is ignored and the value is formatted by its own Java type. setObject(1,
        // "5", Types.INTEGER) stores "5", the same text as setInt(1, 5).
        setParameter(parameterIndex, x);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        // The stream is kept only as the toString text format makes from it; none of its bytes are
        // read. The same holds for readers below.
        setParameter(parameterIndex, x);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        setParameter(parameterIndex, reader);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        setParameter(parameterIndex, reader);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        setParameter(parameterIndex, reader);
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        setParameter(parameterIndex, value);
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        setParameter(parameterIndex, value);
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        setParameter(parameterIndex, inputStream);
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        setParameter(parameterIndex, inputStream);
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        setParameter(parameterIndex, reader);
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        setParameter(parameterIndex, reader);
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        setParameter(parameterIndex, value);
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        setParameter(parameterIndex, reader);
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        setParameter(parameterIndex, reader);
    }

    public void setArray(int parameterIndex, Array x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        setParameter(parameterIndex, xmlObject);
    }
}
