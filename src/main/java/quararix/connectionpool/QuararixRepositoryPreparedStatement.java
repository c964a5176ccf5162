/*
 * Proxies a PreparedStatement so its SQL and bound values can be logged on the
 * "common.repository.sql" logger at debug level. Setter calls gather values, each execute call
 * logs them and clears the list, and every call is then forwarded to the real statement.
 */
package quararix.connectionpool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class QuararixRepositoryPreparedStatement implements InvocationHandler {
	private static final Logger LOG = Logger.getLogger(QuararixRepositoryConnection.class);
	private static final Logger SQLLOG = Logger.getLogger("common.repository.sql");

	private PreparedStatement preparedStatement;

	private String sql;
	
	/**
	 * Values are kept in call order, not by index: setting index 1 twice lists both values.
	 * addBatch does not clear them, so two batch rows of a,b and c,d log as [a, b, c, d].
	 */
	private List<Object> params = new ArrayList<Object>();

	public QuararixRepositoryPreparedStatement(PreparedStatement preparedStatement,String sql) {
		this.preparedStatement = preparedStatement;
		this.sql = sql;
	}

	public static PreparedStatement wrap(PreparedStatement preparedStatement,String sql) {
		QuararixRepositoryPreparedStatement handler = new QuararixRepositoryPreparedStatement(preparedStatement,sql);
		return (PreparedStatement) Proxy.newProxyInstance(
				QuararixRepositoryPreparedStatement.class.getClassLoader(), new Class[] { PreparedStatement.class }, handler);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String methodName = method.getName();
		// 带SET开头的方法，第一个参数都是参数位置，第二个参数是参数值
		if (methodName.startsWith("set") && args.length>=2) {
			params.add(args[1]);
		}
		
		// Logged before forwarding, so the line appears even when execution fails; SQL containing
		// "QRTZ_" is never logged.
		if(methodName.startsWith("execute") && !sql.contains("QRTZ_") && SQLLOG.isDebugEnabled()){
			SQLLOG.debug(this.toString());
		}
		// The next execution or batch logs only the values set for it.
		if (methodName.startsWith("execute")) {
			params.clear();
		}
		
		try {
			return method.invoke(preparedStatement, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public String toString() {
		
		// Used only for the log line; toString on the proxy is forwarded to the real statement.
		return "sql is "+this.sql+", params is "+this.params;
	} 

}
