package quararix.virtual.database.record;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import quararix.virtual.database.ParameterInfo;
import quararix.virtual.database.VirtualDatabaseUtil;

/**
 * Wraps a pooled Connection while recording. The statements it hands out are proxies too: every
 * result set they return is wrapped by ResultSetInvocationHandler with the SQL and, for a prepared
 * statement, the parameters set so far, so that closing the result set saves what was read.
 */
public class ConnectionInvocationHandler implements InvocationHandler {

  private String poolName;
  private Connection connection;

  public ConnectionInvocationHandler(String poolName, Connection connection) {
    this.poolName = poolName;
    this.connection = connection;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Object result = invokeTarget(connection, method, args);
    String name = method.getName();
    if (name.equals("prepareStatement")) {
      return wrapStatement(proxy, (Statement) result, PreparedStatement.class, (String) args[0],
          VirtualDatabaseUtil.CONNECTION_TYPE_SQL);
    } else if (name.equals("prepareCall")) {
      return wrapStatement(proxy, (Statement) result, CallableStatement.class, (String) args[0],
          VirtualDatabaseUtil.CONNECTION_TYPE_PROCEDURE);
    } else if (name.equals("createStatement")) {
      return wrapStatement(proxy, (Statement) result, Statement.class, null,
          VirtualDatabaseUtil.CONNECTION_TYPE_SQL);
    }
    return result;
  }

  private Object wrapStatement(Object connectionProxy, Statement statement, Class<?> type, String sql,
      String connectionType) {
    return Proxy.newProxyInstance(ConnectionInvocationHandler.class.getClassLoader(), new Class[] { type },
        new StatementInvocationHandler(connectionProxy, statement, sql, connectionType));
  }

  /**
   * Calls the wrapped object and rethrows what it threw, so callers see the SQLException itself.
   */
  private static Object invokeTarget(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  private class StatementInvocationHandler implements InvocationHandler {

    private Object connectionProxy;
    private Statement statement;
    /** The prepared SQL, or for a plain statement the SQL it ran last. */
    private String sql;
    private String type;
    /**
     * Parameters by index. A null value is not kept, since the recording has no form for it, and
     * a value set again at the same index replaces the earlier one.
     */
    private Map<Integer, ParameterInfo> parameters = new TreeMap<Integer, ParameterInfo>();

    StatementInvocationHandler(Object connectionProxy, Statement statement, String sql, String type) {
      this.connectionProxy = connectionProxy;
      this.statement = statement;
      this.sql = sql;
      this.type = type;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
        Integer index = (Integer) args[0];
        if (name.equals("setNull") || args[1] == null) {
          parameters.remove(index);
        } else {
          parameters.put(index, new ParameterInfo(index, args[1]));
        }
      } else if (name.equals("clearParameters")) {
        parameters.clear();
      } else if (name.equals("getConnection")) {
        return connectionProxy;
      } else if ((name.startsWith("execute") || name.equals("addBatch")) && args != null && args.length > 0
          && args[0] instanceof String) {
        sql = (String) args[0];
      }
      Object result = invokeTarget(statement, method, args);
      if (result instanceof ResultSet && (name.equals("executeQuery") || name.equals("getResultSet"))) {
        return Proxy.newProxyInstance(ConnectionInvocationHandler.class.getClassLoader(), new Class[] { ResultSet.class },
            new ResultSetInvocationHandler(poolName, sql, new ArrayList<ParameterInfo>(parameters.values()),
                (ResultSet) result, type));
      }
      return result;
    }
  }
}
