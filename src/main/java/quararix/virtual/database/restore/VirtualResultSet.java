/*
 * Replays a recorded query result from memory. Rows are maps keyed by an Integer column index or a
 * String label, and the getters convert the stored value on demand into the type they return. A
 * cursor, currentRow, runs from -1 before the first row to the row count after the last. The
 * navigation methods clamp it to that range, and every getter reads the row it points at. Lookups
 * go through the two getValue methods, which try the key form the caller used, then the other form
 * through the column list, and set wasNull. Metadata comes from the same ColumnInfo list through
 * the nested ResultSetMetaData class.
 */
package quararix.virtual.database.restore;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import quararix.virtual.database.ColumnInfo;
import quararix.virtual.database.VirtualDatabaseUtil;

/**
 * A recorded result set, served by VirtualPool while replaying. Each row is a map from the column
 * argument the recorder saw (a 1-based index, or a label) to the value, as text. Getters answer by
 * index and by label: a column read by index while recording can be read by its label on replay,
 * and the other way round, when the columns are known. Dates, times and timestamps are parsed in
 * the recorder's format. One instance is shared per query, so close changes nothing; VirtualPool
 * sets it before the first row each time it hands it out.
 */
public class VirtualResultSet implements ResultSet {

    /**
     * Columns in 1-based order: entry i-1 describes column i. indexOf, toObject and the metadata
     * all rely on that order.
     */
    private List<ColumnInfo> columnInfos;
    /**
     * Rows in order. A key is an Integer column index or a String label, whichever the recorder
     * saw, so one row may hold both kinds.
     */
    private List<Map<Object, Object>> datasList;
    /**
     * -1 is before the first row and datasList.size() is after the last. Positions in between are
     * 0-based rows, so getRow reports currentRow + 1.
     */
    private int currentRow = -1;
    /**
     * Set by every getValue call, so wasNull answers for the last column read.
     */
    private boolean wasNull;
    /**
     * Fetch size and direction are only stored to be read back; neither changes how rows are
     * served.
     */
    private int fetchSize;
    private int fetchDirection = ResultSet.FETCH_FORWARD;

    /**
     * Both lists are kept as given, without a copy; setDatasList and setColumnInfos replace them
     * later.
     */
    public VirtualResultSet(List<ColumnInfo> columnInfos, List<Map<Object, Object>> datasList) {
        this.columnInfos = columnInfos;
        this.datasList = datasList;
    }

    public List<Map<Object, Object>> getDatasList() {
        return datasList;
    }

    /**
     * Replacing the rows does not move the cursor. Callers reset it with setCurrentRow.
     */
    public void setDatasList(List<Map<Object, Object>> datasList) {
        this.datasList = datasList;
    }

    public void setColumnInfos(List<ColumnInfo> columnInfos) {
        this.columnInfos = columnInfos;
    }

    /**
     * No range check is made; -1 rewinds the cursor to before the first row.
     */
    public void setCurrentRow(int currentRow) {
        this.currentRow = currentRow;
    }

    private Map<Object, Object> getCurrentDatas() throws SQLException {
        // Before the first row and after the last both throw, so a getter called before next()
        // fails rather than reading as null.
        if (currentRow < 0 || currentRow >= datasList.size()) {
            throw new SQLException("no current row");
        }
        return datasList.get(currentRow);
    }

    /** The 1-based index of the column with this name, ignoring case, or -1. */
    private int indexOf(String columnLabel) {
        // A linear scan where the first match wins: with two columns both named ID, a label lookup
        // reaches the first one.
        for (int i = 0; i < columnInfos.size(); i++) {
            if (columnInfos.get(i).getName().equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        return -1;
    }

    private static Object getByLabel(Map<Object, Object> datas, String columnLabel) {
        // Only String keys are compared, ignoring case; Integer keys are skipped. A null label or
        // no match gives null, which callers treat as SQL NULL. If two keys differ only in case,
        // the map's iteration order decides which one is returned.
        if (columnLabel != null) {
            for (Map.Entry<Object, Object> entry : datas.entrySet()) {
                if (entry.getKey() instanceof String && ((String) entry.getKey()).equalsIgnoreCase(columnLabel)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    private Object getValue(int columnIndex) throws SQLException {
        Map<Object, Object> datas = getCurrentDatas();
        Object value;
        // The int boxes to an Integer, so only Integer keys match here. containsKey, not a null
        // test on get, lets a null recorded under the index stand without falling back to the
        // label.
        if (datas.containsKey(columnIndex)) {
            value = datas.get(columnIndex);
        } else {
            // Without an index key, the column's name is tried as a label: reading column 2 named
            // AMOUNT finds a value recorded under "amount". An index outside 1..size passes a null
            // label and reads as NULL instead of failing.
            value = getByLabel(datas,
                    columnIndex >= 1 && columnIndex <= columnInfos.size() ? columnInfos.get(columnIndex - 1).getName() : null);
        }
        wasNull = value == null;
        return value;
    }

    private Object getValue(String columnLabel) throws SQLException {
        Map<Object, Object> datas = getCurrentDatas();
        // The label is first mapped to its column index and the index key tried. A label not in
        // columnInfos gives -1 and goes straight to the label lookup, so rows recorded by label
        // still work.
        int index = indexOf(columnLabel);
        Object value;
        if (index > 0 && datas.containsKey(index)) {
            value = datas.get(index);
        } else {
            value = getByLabel(datas, columnLabel);
        }
        wasNull = value == null;
        return value;
    }

    private static BigDecimal toNumber(Object value) throws SQLException {
        try {
            // The trimmed text is parsed, so " 12 " reads as 12 and "1.5E2" as 150. Other text,
            // such as "abc", becomes an SQLException.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("not a number: " + value, e);
        }
    }

    private static double toDouble(Object value) throws SQLException {
        try {
            // Double.parseDouble accepts some text BigDecimal rejects, such as "NaN" and
            // "Infinity", so getDouble can succeed where getInt fails on the same value.
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("not a number: " + value, e);
        }
    }

    private static boolean toBoolean(Object value) {
        String text = value.toString().trim();
        // Only "true" in any case, or exactly "1", is true. "0", "yes", "2" and any other text
        // read as false, never as an error.
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    private static java.util.Date toDate(Object value) throws SQLException {
        // A value that is already a java.util.Date is returned as is. Text is parsed with
        // DEFAULT_DATE_FORMAT, so dates, times and timestamps all need that one pattern, and
        // DateFormat.parse ignores any text after the part it matches.
        if (value instanceof java.util.Date) {
            return (java.util.Date) value;
        }
        try {
            return VirtualDatabaseUtil.DEFAULT_DATE_FORMAT.get().parse(value.toString());
        } catch (ParseException e) {
            throw new SQLException("not a date: " + value, e);
        }
    }

    /** The value as the Java type of its column, when the column is known. */
    private Object toObject(int columnIndex, Object value) throws SQLException {
        // Without a known column, for example index -1 from an unknown label, the stored value
        // comes back unconverted.
        if (value == null || columnIndex < 1 || columnIndex > columnInfos.size()) {
            return value;
        }
        // Each branch returns the class that className reports for the same code. An INTEGER "42"
        // gives Integer 42, and a DECIMAL "1.50" gives a BigDecimal that keeps scale 2.
        switch (columnInfos.get(columnIndex - 1).getType()) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                // intValue drops any fraction: an INTEGER column holding "9.9" gives 9.
                return toNumber(value).intValue();
            case Types.BIGINT:
                return toNumber(value).longValue();
            case Types.NUMERIC:
            case Types.DECIMAL:
                return toNumber(value);
            case Types.REAL:
                return (float) toDouble(value);
            case Types.FLOAT:
            case Types.DOUBLE:
                return toDouble(value);
            case Types.BIT:
            case Types.BOOLEAN:
                // Uses toBoolean, so "1" is true for BIT columns.
                return toBoolean(value);
            case Types.DATE:
                // Built from the parsed instant's milliseconds, so a DATE value keeps any time of
                // day present in the text.
                return new Date(toDate(value).getTime());
            case Types.TIME:
                return new Time(toDate(value).getTime());
            case Types.TIMESTAMP:
                return new Timestamp(toDate(value).getTime());
            default:
                // Other codes, such as CHAR and VARCHAR, return the stored value unchanged.
                return value;
        }
    }

    private static String className(int type) {
        // Must stay in step with the switch in toObject; unlisted codes report java.lang.String.
        switch (type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.NUMERIC:
            case Types.DECIMAL:
                return BigDecimal.class.getName();
            case Types.REAL:
                return Float.class.getName();
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class.getName();
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.DATE:
                return Date.class.getName();
            case Types.TIME:
                return Time.class.getName();
            case Types.TIMESTAMP:
                return Timestamp.class.getName();
            default:
                return String.class.getName();
        }
    }

    public boolean next() throws SQLException {
        // The cursor stops at size() and never goes past it, so next() keeps returning false after
        // the end. On an empty list the first call moves -1 to 0 and returns false.
        if (currentRow < datasList.size()) {
            currentRow++;
        }
        return currentRow < datasList.size();
    }

    public boolean previous() throws SQLException {
        // Stops at -1: from row 0 it moves to -1 and returns false, and from -1 it stays there.
        if (currentRow >= 0) {
            currentRow--;
        }
        return currentRow >= 0;
    }

    public boolean absolute(int row) throws SQLException {
        // Positive rows count from 1 at the start and negative rows from the end; 0 means before
        // the first row. With 5 rows, absolute(2) gives index 1 and absolute(-1) gives 5-1 = 4,
        // the last.
        int target = row >= 0 ? row - 1 : datasList.size() + row;
        // Out-of-range targets are clamped: with 5 rows, absolute(-9) goes to -1 and absolute(9)
        // goes to 5, after the last row. Both of these return false.
        currentRow = Math.max(-1, Math.min(target, datasList.size()));
        return currentRow >= 0 && currentRow < datasList.size();
    }

    public boolean relative(int rows) throws SQLException {
        // Turns the 0-based cursor back into a 1-based row and adds rows. At index 2 (row 3),
        // relative(-1) calls absolute(2).
        return absolute(currentRow + 1 + rows);
    }

    public boolean first() throws SQLException {
        // On an empty list this puts the cursor at 0, which is after the last row, and returns
        // false.
        return absolute(1);
    }

    public boolean last() throws SQLException {
        return absolute(-1);
    }

    public void beforeFirst() throws SQLException {
        currentRow = -1;
    }

    public void afterLast() throws SQLException {
        currentRow = datasList.size();
    }

    public boolean isBeforeFirst() throws SQLException {
        // The four position tests are false for an empty list, since there is no row to be before,
        // after, first or last.
        return currentRow < 0 && datasList.size() > 0;
    }

    public boolean isAfterLast() throws SQLException {
        return currentRow >= datasList.size() && datasList.size() > 0;
    }

    public boolean isFirst() throws SQLException {
        return currentRow == 0 && datasList.size() > 0;
    }

    public boolean isLast() throws SQLException {
        return currentRow == datasList.size() - 1 && datasList.size() > 0;
    }

    public int getRow() throws SQLException {
        // 0 means no current row, either before the first or after the last.
        return currentRow >= 0 && currentRow < datasList.size() ? currentRow + 1 : 0;
    }

    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    public int findColumn(String columnLabel) throws SQLException {
        // Unlike the getters, an unknown label throws here, and only columnInfos is searched, not
        // the row keys.
        int index = indexOf(columnLabel);
        if (index < 0) {
            throw new SQLException("unknown column: " + columnLabel);
        }
        return index;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        // The list is copied, so later setColumnInfos calls do not change metadata already handed
        // out. The ColumnInfo objects themselves are shared.
        return new VirtualResultSetMetaData(new ArrayList<ColumnInfo>(columnInfos));
    }

    public String getString(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // No column type is applied: a DECIMAL column recorded as "1.50" reads back as "1.50".
        return value == null ? null : value.toString();
    }

    public String getString(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? null : value.toString();
    }

    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException {
        return getString(columnLabel);
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // SQL NULL reads as false, and wasNull() then reports true.
        return value == null ? false : toBoolean(value);
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? false : toBoolean(value);
    }

    public byte getByte(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // byteValue keeps only the low 8 bits: "300" gives 44.
        return value == null ? 0 : toNumber(value).byteValue();
    }

    public byte getByte(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? 0 : toNumber(value).byteValue();
    }

    public short getShort(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        return value == null ? 0 : toNumber(value).shortValue();
    }

    public short getShort(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? 0 : toNumber(value).shortValue();
    }

    public int getInt(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // intValue drops any fraction and keeps only the low 32 bits: "12.7" gives 12, and
        // "4294967297" gives 1.
        return value == null ? 0 : toNumber(value).intValue();
    }

    public int getInt(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? 0 : toNumber(value).intValue();
    }

    public long getLong(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        return value == null ? 0 : toNumber(value).longValue();
    }

    public long getLong(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? 0 : toNumber(value).longValue();
    }

    public float getFloat(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // Parsed as a double, then narrowed to float.
        return value == null ? 0 : (float) toDouble(value);
    }

    public float getFloat(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? 0 : (float) toDouble(value);
    }

    public double getDouble(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        return value == null ? 0 : toDouble(value);
    }

    public double getDouble(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? 0 : toDouble(value);
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // SQL NULL gives null here, unlike the primitive getters, which give 0.
        return value == null ? null : toNumber(value);
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? null : toNumber(value);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(columnIndex);
        // HALF_UP rounds ties away from zero: "2.345" with scale 2 gives 2.35, and "-2.345" gives
        // -2.35. A larger scale pads with zeros.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(columnLabel);
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // The text is encoded with the platform default charset, so the bytes of non-ASCII text
        // depend on that setting.
        return value == null ? null : value.toString().getBytes();
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? null : value.toString().getBytes();
    }

    public Date getDate(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // The whole parsed instant is kept; the date is not truncated to midnight.
        return value == null ? null : new Date(toDate(value).getTime());
    }

    public Date getDate(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? null : new Date(toDate(value).getTime());
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        // cal is ignored; the value is parsed exactly as without it.
        return getDate(columnIndex);
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(columnLabel);
    }

    public Time getTime(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // A Time keeps the whole instant, including its date part.
        return value == null ? null : new Time(toDate(value).getTime());
    }

    public Time getTime(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? null : new Time(toDate(value).getTime());
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return getTime(columnIndex);
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(columnLabel);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        return value == null ? null : new Timestamp(toDate(value).getTime());
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        Object value = getValue(columnLabel);
        return value == null ? null : new Timestamp(toDate(value).getTime());
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return getTimestamp(columnIndex);
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(columnLabel);
    }

    public Object getObject(int columnIndex) throws SQLException {
        // Converted by the column's recorded type through toObject.
        return toObject(columnIndex, getValue(columnIndex));
    }

    public Object getObject(String columnLabel) throws SQLException {
        // An unknown label gives index -1, so the stored value comes back unconverted.
        return toObject(indexOf(columnLabel), getValue(columnLabel));
    }

    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        return getObject(columnIndex);
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return getObject(columnLabel);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // getObject(1, Long.class) on an INTEGER column throws, because toObject already made an
        // Integer.
        return convert(getObject(columnIndex), type);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return convert(getObject(columnLabel), type);
    }

    private static <T> T convert(Object value, Class<T> type) throws SQLException {
        // Only two conversions exist: the object is returned if it is already of the type, or its
        // toString if String is asked. A null value passes for any type, since cast(null) returns
        // null.
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        } else if (type == String.class) {
            return type.cast(value.toString());
        }
        throw new SQLException("cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // Reads from the string form, so the reader sees the same text getString returns.
        String value = getString(columnIndex);
        return value == null ? null : new StringReader(value);
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException {
        String value = getString(columnLabel);
        return value == null ? null : new StringReader(value);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(columnLabel);
    }

    public void close() throws SQLException {
    }

    public boolean isClosed() throws SQLException {
        return false;
    }

    public Statement getStatement() throws SQLException {
        // No statement is linked to a replayed result set.
        return null;
    }

    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    public void clearWarnings() throws SQLException {
    }

    public String getCursorName() throws SQLException {
        throw VirtualConnection.unsupported();
    }

    public void setFetchDirection(int direction) throws SQLException {
        this.fetchDirection = direction;
    }

    public int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    public void setFetchSize(int rows) throws SQLException {
        this.fetchSize = rows;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public int getType() throws SQLException {
        // Reports scroll-insensitive because absolute, relative and previous move freely over the
        // in-memory rows.
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    public int getConcurrency() throws SQLException {
        // Read-only, matching the update methods below, which all throw.
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only the object itself can be unwrapped; there is no wrapped delegate.
        if (iface.isInstance(this)) {
            return (T) this;
        }
        throw new SQLException("not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    // Values the recorder does not keep, and changes, are not supported while replaying.

    public InputStream getAsciiStream(int columnIndex) throws SQLException { throw VirtualConnection.unsupported(); }
    public InputStream getAsciiStream(String columnLabel) throws SQLException { throw VirtualConnection.unsupported(); }
    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw VirtualConnection.unsupported(); }
    @Deprecated
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw VirtualConnection.unsupported(); }
    public InputStream getBinaryStream(int columnIndex) throws SQLException { throw VirtualConnection.unsupported(); }
    public InputStream getBinaryStream(String columnLabel) throws SQLException { throw VirtualConnection.unsupported(); }
    public Ref getRef(int columnIndex) throws SQLException { throw VirtualConnection.unsupported(); }
    public Ref getRef(String columnLabel) throws SQLException { throw VirtualConnection.unsupported(); }
    public Blob getBlob(int columnIndex) throws SQLException { throw VirtualConnection.unsupported(); }
    public Blob getBlob(String columnLabel) throws SQLException { throw VirtualConnection.unsupported(); }
    public Clob getClob(int columnIndex) throws SQLException { throw VirtualConnection.unsupported(); }
    public Clob getClob(String columnLabel) throws SQLException { throw VirtualConnection.unsupported(); }
    public NClob getNClob(int columnIndex) throws SQLException { throw VirtualConnection.unsupported(); }
    public NClob getNClob(String columnLabel) throws SQLException { throw VirtualConnection.unsupported(); }
    public Array getArray(int columnIndex) throws SQLException { throw VirtualConnection.unsupported(); }
    public Array getArray(String columnLabel) throws SQLException { throw VirtualConnection.unsupported(); }
    public URL getURL(int columnIndex) throws SQLException { throw VirtualConnection.unsupported(); }
    public URL getURL(String columnLabel) throws SQLException { throw VirtualConnection.unsupported(); }
    public RowId getRowId(int columnIndex) throws SQLException { throw VirtualConnection.unsupported(); }
    public RowId getRowId(String columnLabel) throws SQLException { throw VirtualConnection.unsupported(); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw VirtualConnection.unsupported(); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { throw VirtualConnection.unsupported(); }
    /**
     * The row-status queries throw too, rather than reporting false.
     */
    public boolean rowUpdated() throws SQLException { throw VirtualConnection.unsupported(); }
    public boolean rowInserted() throws SQLException { throw VirtualConnection.unsupported(); }
    public boolean rowDeleted() throws SQLException { throw VirtualConnection.unsupported(); }
    public void insertRow() throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateRow() throws SQLException { throw VirtualConnection.unsupported(); }
    public void deleteRow() throws SQLException { throw VirtualConnection.unsupported(); }
    public void refreshRow() throws SQLException { throw VirtualConnection.unsupported(); }
    public void cancelRowUpdates() throws SQLException { throw VirtualConnection.unsupported(); }
    public void moveToInsertRow() throws SQLException { throw VirtualConnection.unsupported(); }
    public void moveToCurrentRow() throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateArray(String columnLabel, Array x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateArray(int columnIndex, Array x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateClob(String columnLabel, Reader x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateClob(int columnIndex, Reader x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateDate(String columnLabel, Date x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateDate(int columnIndex, Date x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateDouble(String columnLabel, double x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateInt(String columnLabel, int x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateLong(String columnLabel, long x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateLong(int columnIndex, long x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNClob(String columnLabel, NClob x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNClob(String columnLabel, Reader x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNClob(int columnIndex, NClob x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNClob(int columnIndex, Reader x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNString(String columnLabel, String x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNString(int columnIndex, String x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNull(String columnLabel) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateNull(int columnIndex) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateObject(String columnLabel, Object x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateObject(int columnIndex, Object x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateString(String columnLabel, String x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateString(int columnIndex, String x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateTime(String columnLabel, Time x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw VirtualConnection.unsupported(); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw VirtualConnection.unsupported(); }

    /**
     * Column facts from the recorded ColumnInfo list.
     */
    private static class VirtualResultSetMetaData implements ResultSetMetaData {

        /**
         * Holds the copy that getMetaData made.
         */
        private List<ColumnInfo> columnInfos;

        VirtualResultSetMetaData(List<ColumnInfo> columnInfos) {
            this.columnInfos = columnInfos;
        }

        private ColumnInfo getColumn(int column) throws SQLException {
            // Column numbers are 1-based; 0 or a number past the count throws instead of giving a
            // default.
            if (column < 1 || column > columnInfos.size()) {
                throw new SQLException("invalid column index: " + column);
            }
            return columnInfos.get(column - 1);
        }

        public int getColumnCount() throws SQLException {
            return columnInfos.size();
        }

        public String getColumnName(int column) throws SQLException {
            return getColumn(column).getName();
        }

        public String getColumnLabel(int column) throws SQLException {
            return getColumn(column).getName();
        }

        public int getColumnType(int column) throws SQLException {
            return getColumn(column).getType();
        }

        public String getColumnTypeName(int column) throws SQLException {
            try {
                // JDBCType.valueOf maps the java.sql.Types code to its enum, so Types.VARCHAR
                // gives "VARCHAR". An unknown code throws IllegalArgumentException, which is
                // caught below and reported as "OTHER".
                return JDBCType.valueOf(getColumn(column).getType()).getName();
            } catch (IllegalArgumentException e) {
                return JDBCType.OTHER.getName();
            }
        }

        public String getColumnClassName(int column) throws SQLException {
            return className(getColumn(column).getType());
        }

        public int getPrecision(int column) throws SQLException {
            // Precision and scale are 0 unless the recorder set them.
            return getColumn(column).getPrecision();
        }

        public int getScale(int column) throws SQLException {
            return getColumn(column).getScale();
        }

        public int getColumnDisplaySize(int column) throws SQLException {
            // Display size reuses precision, so a column without a recorded precision reports 0.
            return getColumn(column).getPrecision();
        }

        public int isNullable(int column) throws SQLException {
            // Called only for its index check.
            getColumn(column);
            return ResultSetMetaData.columnNullableUnknown;
        }

        public boolean isSigned(int column) throws SQLException {
            // Numeric classes count as signed; String, Boolean and the java.sql date and time
            // classes do not. An INTEGER column is signed, and a DATE column is not.
            String className = className(getColumn(column).getType());
            return !className.equals(String.class.getName()) && !className.equals(Boolean.class.getName())
                    && !className.startsWith("java.sql.");
        }

        public boolean isAutoIncrement(int column) throws SQLException {
            return false;
        }

        public boolean isCaseSensitive(int column) throws SQLException {
            return true;
        }

        public boolean isSearchable(int column) throws SQLException {
            return true;
        }

        public boolean isCurrency(int column) throws SQLException {
            return false;
        }

        public boolean isReadOnly(int column) throws SQLException {
            return true;
        }

        public boolean isWritable(int column) throws SQLException {
            return false;
        }

        public boolean isDefinitelyWritable(int column) throws SQLException {
            return false;
        }

        public String getSchemaName(int column) throws SQLException {
            // No source schema, table or catalog is recorded, so each of these reports an empty
            // string.
            return "";
        }

        public String getTableName(int column) throws SQLException {
            return "";
        }

        public String getCatalogName(int column) throws SQLException {
            return "";
        }

        @SuppressWarnings("unchecked")
        public <T> T unwrap(Class<T> iface) throws SQLException {
            if (iface.isInstance(this)) {
                return (T) this;
            }
            throw new SQLException("not a wrapper for " + iface.getName());
        }

        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return iface.isInstance(this);
        }
    }
}
