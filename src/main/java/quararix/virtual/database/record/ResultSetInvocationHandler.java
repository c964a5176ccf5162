/*
 * Proxy handler around a JDBC ResultSet that forwards every call to the real result set while
 * recording what the caller reads. Each successful next starts a new row map. The typed getters
 * put the value they read into the current row under the argument passed, and getMetaData captures
 * column types, with scale and precision for NUMERIC and DECIMAL columns. On close, if
 * VirtualDatabaseUtil reports recording is on, the pool name, SQL, parameters, type, columns and
 * rows are saved once.
 */
package quararix.virtual.database.record;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.virtual.database.ColumnInfo;
import quararix.virtual.database.ParameterInfo;
import quararix.virtual.database.VirtualDatabaseUtil;

public class ResultSetInvocationHandler implements InvocationHandler {

  private String poolName;
  private String sql;
  private List<ParameterInfo> parameters;
  private String type;
  /**
   * One map per row reached by next, in order; a row holds only the columns read through the
   * intercepted getters.
   */
  private List<Map<Object,Object>> datasList = new ArrayList<Map<Object,Object>>();
  /**
   * Rebuilt on each getMetaData call, and left empty if the caller never asks for metadata.
   */
  private List<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
  private ResultSet resultSet;
  /**
   * Set once data has been saved, so repeated close calls write only once.
   */
  private boolean hasRecordeData = false;
  public ResultSetInvocationHandler(String poolName, String sql, ResultSet rs, String type){
    // Delegates with an empty parameter list.
    this(poolName, sql,  new ArrayList(), rs, type);
  }

  public ResultSetInvocationHandler(String poolName, String sql,List<ParameterInfo> parameters, ResultSet rs, String type) {
    this.poolName = poolName;
    this.sql = sql;
    this.parameters = parameters;
    this.resultSet = rs;
    this.type = type;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (method.getName().equals("next")) {
      boolean hasNext = (Boolean) method.invoke(resultSet,args);
      if (hasNext) {
        Map<Object,Object> datas = new HashMap<Object, Object>();
        datasList.add(datas);
      }
      return hasNext;
    } else if (method.getName().equals("getMetaData")) {
      ResultSetMetaData metaData = (ResultSetMetaData) method.invoke(resultSet,args);
      columnInfos.clear();
      int len = metaData.getColumnCount();
      for (int i=1; i<=len; i++) {
        int type = metaData.getColumnType(i);
        ColumnInfo columnInfo = new ColumnInfo(type,metaData.getColumnName(i));
        switch (type) {
          case Types.NUMERIC:
          case Types.DECIMAL:
          {
            columnInfo.setScale(metaData.getScale(i));
            columnInfo.setPrecision(metaData.getPrecision(i));
            break;
          }
        }
        columnInfos.add(columnInfo);
      }
      return metaData;
    } else if (method.getName().equals("getString")) {
      // Each getter writes into the last row map, so next must have returned true first; with no
      // rows, index -1 throws. The key is args[0], so one column read by both index and label is
      // stored under two keys.
      Map<Object,Object> datas = datasList.get(datasList.size()-1);
      String data = (String) method.invoke(resultSet,args);
      datas.put(args[0],data);
      return data;
    } else if (method.getName().equals("getInt")) {
      Map<Object,Object> datas = datasList.get(datasList.size()-1);
      int data = (Integer) method.invoke(resultSet,args);
      datas.put(args[0],data);
      return data;
    } else if (method.getName().equals("getDouble")) {
      Map<Object,Object> datas = datasList.get(datasList.size()-1);
      double data = (Double) method.invoke(resultSet,args);
      datas.put(args[0],data);
      return data;
    } else if (method.getName().equals("getFloat")) {
      Map<Object,Object> datas = datasList.get(datasList.size()-1);
      float data = (Float) method.invoke(resultSet,args);
      datas.put(args[0],data);
      return data;
    } else if (method.getName().equals("getDate")) {
      Map<Object,Object> datas = datasList.get(datasList.size()-1);
      Date data = (Date) method.invoke(resultSet,args);
      // Date, time and timestamp values are stored as text formatted with
      // VirtualDatabaseUtil.DEFAULT_DATE_FORMAT; a null value stays null.
      datas.put(args[0],data == null ? null : VirtualDatabaseUtil.DEFAULT_DATE_FORMAT.get().format(data));
      return data;
    } else if (method.getName().equals("getTime")) {
      Map<Object,Object> datas = datasList.get(datasList.size()-1);
      Time data = (Time) method.invoke(resultSet,args);
      datas.put(args[0],data == null ? null : VirtualDatabaseUtil.DEFAULT_DATE_FORMAT.get().format(data));
      return data;
    } else if (method.getName().equals("getTimestamp")) {
      Map<Object,Object> datas = datasList.get(datasList.size()-1);
      Timestamp data = (Timestamp) method.invoke(resultSet,args);
      datas.put(args[0],data == null ? null : VirtualDatabaseUtil.DEFAULT_DATE_FORMAT.get().format(data));
      return data;
    }else if (method.getName().equals("close")) {
      // Saving runs before the real close, so an exception from close does not stop the recorded
      // rows from being written.
      saveDataToFile();
      return method.invoke(resultSet,args);
    } else if (method.getName().equals("wasNull")) {
      boolean wasNull = (Boolean) method.invoke(resultSet,args);
      return wasNull;
    }

    // Any other method, such as getLong or getObject, passes through, and its values do not appear
    // in the row maps.
    return method.invoke(resultSet,args);
  }

  private void saveDataToFile() {
    if (!hasRecordeData) {
      // When recording is off, the flag stays false, so a later close can still save if recording
      // has been switched on by then.
      if (VirtualDatabaseUtil.isRecordDatabase()) {
        VirtualDatabaseUtil.saveData(poolName, sql,parameters,type,columnInfos,datasList);
        hasRecordeData = true;
      }
    }
  }
}
