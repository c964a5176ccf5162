/*
 * Wraps a JDBC connection in a dynamic proxy and shares it within a thread. While a thread is
 * between beginGetConnection and endGetConnection, wrap records the new proxy in a thread-local
 * holder. Each later getCurrentConnection call on that thread returns the same proxy and raises
 * its reference count. On the proxy, close reaches the real connection only when the count falls
 * to zero; setAutoCommit, commit and rollback reach it only at count one. Prepared statements come
 * back wrapped by QuararixRepositoryPreparedStatement and are kept in a list that close, commit
 * and rollback empty.
 */
package quararix.connectionpool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 该类在连接池提供的原始连接上代理,并加上判断连接是否从使用sm数据源的hibernate获得,如果是，则缓存保留并登记.
 */
public class QuararixRepositoryConnection implements InvocationHandler {
	private static final Logger LOG = ConnectionPool.log;
	private static final Logger THIS_LOGGER = Logger.getLogger(QuararixRepositoryConnection.class);
	/**
	 * Holds the wrapped prepared statements made through this proxy; createStatement results are
	 * forwarded untracked and never added.
	 */
	private List<Statement> statements = new ArrayList<Statement>();

	/**
	 * Per-thread state: the flag is set by beginGetConnection, and wrap and handler are filled in
	 * by wrap only while the flag is true.
	 */
	private static class QuararixRepositoryConnectionHolder {
		private boolean fromHibernate;
		private Connection wrap;
		private QuararixRepositoryConnection handler;
	}

	private final static ThreadLocal<QuararixRepositoryConnectionHolder> HOLDER_LOCAL = new ThreadLocal<QuararixRepositoryConnectionHolder>();

	/**
	 * Every call builds a new handler with refs 1; while the flag is set it replaces whatever
	 * proxy the holder held before.
	 */
	public static Connection wrap(Connection conn) {
		QuararixRepositoryConnection handler = new QuararixRepositoryConnection(conn);
		Connection wrap = (Connection) Proxy
				.newProxyInstance(QuararixRepositoryConnection.class.getClassLoader(), new Class[] { Connection.class },
						handler);		
		QuararixRepositoryConnectionHolder holder = HOLDER_LOCAL.get();
		if (holder != null && holder.fromHibernate) {
			holder.wrap = wrap;
			holder.handler = handler;
		}
		return wrap;
	}
	
	/**
	 * Each successful call adds one reference, so each caller must close once: wrap plus two calls
	 * here gives refs 3, and only the third close reaches the real connection.
	 */
	public static Connection getCurrentConnection(){
		QuararixRepositoryConnectionHolder holder = HOLDER_LOCAL.get();
		if (holder != null && holder.fromHibernate && holder.wrap!=null) {
			holder.handler.increment();
			return holder.wrap;
		}
		return null;
	}

	/**
	 * Starts at 1 for the caller of wrap; close takes one away and getCurrentConnection adds one.
	 */
	private int refs = 1;
	// 通过setAutoCommit(false)关闭自动提交时为true,此时commit/rollback才会传递给原始连接
	private boolean notAutoCommit;

	private Connection conn;

	public QuararixRepositoryConnection(Connection conn) {
		this.conn = conn;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String methodName = method.getName();
		if (methodName.equals("close")) {
			statements.clear();
			// Closes that leave refs above zero return without touching the real connection.
			if (!decrement()) {
				return null;
			}

			// Clears the calling thread's holder, so getCurrentConnection then returns null until
			// beginGetConnection and wrap run again.
			HOLDER_LOCAL.set(null);
			if (LOG.isTraceEnabled()) {
				LOG.trace("Thread [" + Thread.currentThread().getName() + "]: Before close():" + ConnectionPool.getDebugInfo() + " =>Connection@"
						+ Integer.toHexString(System.identityHashCode(conn)));
			}
			
			ConnectionPool.getConnStackMap().remove(conn);
			
			Object ret;
			try {
				ret = method.invoke(conn, args);
			} catch (InvocationTargetException e) {
				// Rethrows the driver's own exception rather than the reflection wrapper, so
				// callers see the SQLException itself; the other branches do the same.
				throw e.getCause();
			}
			if (LOG.isTraceEnabled()) {
				LOG.trace("Thread [" + Thread.currentThread().getName() + "]: close():" + conn.getClass() + ":" + Integer.toHexString(System.identityHashCode(conn)));
			}
			if (LOG.isTraceEnabled()) {

				// Keeps this stack dump and debug line together with respect to other code
				// synchronized on the pool instance.
				synchronized (ConnectionPool.getInstance()) {
					StackTraceElement[] t = Thread.currentThread().getStackTrace();
					for (int i = 0; i < t.length; i++) {
						LOG.trace("\tat " + t[i]);
					}
					LOG.trace("Thread [" + Thread.currentThread().getName() + "]: After close():" + ConnectionPool.getDebugInfo() + " =>Connection@"
							+ Integer.toHexString(System.identityHashCode(conn)));
				}
			}
			return ret;
		} else if (methodName.equals("setAutoCommit")) {
			// Ignored while the connection is shared (refs 2 after one getCurrentConnection) or
			// after the last close (refs 0), so only a sole holder changes the mode.
			if (refs != 1)
				return null;

			try {
				// setAutoCommit takes a primitive boolean, so args[0] is a non-null Boolean here.
				notAutoCommit = !(Boolean) args[0];
				return method.invoke(conn, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		} else if (methodName.equals("prepareStatement")) {
			// Every prepareStatement overload on Connection takes the SQL string as its first
			// argument.
			String sql = (String) args[0];
			PreparedStatement ps;
			try {
				ps = (PreparedStatement) method.invoke(conn, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			PreparedStatement psWrap = QuararixRepositoryPreparedStatement.wrap(ps, sql);
			statements.add(psWrap);
			return psWrap;
		} else if (methodName.equals("commit") || methodName.equals("rollback")) {
			statements.clear();
			// Example: with refs 2 an inner commit returns null and does nothing; after the inner
			// close refs is 1 and the outer commit is forwarded, provided autocommit was turned
			// off through this proxy.
			if (refs == 1 && notAutoCommit) {
				try {
					return method.invoke(conn, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			return null;
		} else {
			try {
				return method.invoke(conn, args);
			} catch (InvocationTargetException e) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Thread [" + Thread.currentThread().getName() + "]: InvokeException():" + ConnectionPool.getDebugInfo() + " =>Connection@"
							+ Integer.toHexString(System.identityHashCode(conn)));
				}
				throw e.getCause();
			}
		}
	}

	/**
	 * Returns the live list, so entries vanish when close, commit or rollback clear it.
	 */
	public List<Statement> getStatements() {
		return statements;
	}

	/**
	 * Identity applies to the handler object; equals and hashCode called on the proxy go through
	 * invoke and reach the real connection.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj == this;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	/**
	 * 检查已登记的连接中是否存在与objs指向同一个物理连接的连接,如果存在,就输出之前获取这些连接的堆栈信息
	 */
	public static void check(List<Object> objs) {
		// Each map value is read as [stack trace array, key, key]; a value matches when both keys
		// equal those in objs. Two matches print as blocks 1 and 2, and the stack in objs follows
		// as block 3.
		if (!THIS_LOGGER.isTraceEnabled())
			return;
		StringBuilder buff = new StringBuilder();
		int prefix = 0;
		for (List<Object> list : ConnectionPool.getConnStackMap().values()) {
			if (list.get(1).equals(objs.get(1)) && list.get(2).equals(objs.get(2))) {
				prefix++;
				StackTraceElement[] t = (StackTraceElement[]) list.get(0);
				buff.append("GetConnection:").append(prefix).append("\r\n");
				for (StackTraceElement s : t) {
					buff.append(prefix).append('\t').append(s).append("\r\n");
				}
			}
		}
		if (prefix > 0) {
			prefix++;
			StackTraceElement[] t = (StackTraceElement[]) objs.get(0);
			buff.append("GetConnection:").append(prefix).append("\r\n");
			for (StackTraceElement s : t) {
				buff.append(prefix).append('\t').append(s).append("\r\n");
			}
			buff.append("End Check Connection");
			THIS_LOGGER.trace(buff);
		}
	}

	/**
	 * 表示开始显示使用中间件配置连接池的数据源
	 */
	public static void beginGetConnection() {
		QuararixRepositoryConnectionHolder holder = HOLDER_LOCAL.get();
		if (holder == null) {
			holder = new QuararixRepositoryConnectionHolder();
			HOLDER_LOCAL.set(holder);
		}
		// Creates the holder on first use so that wrap can record the proxy.
		holder.fromHibernate = true;
	}

	/**
	 * 表示开始显示使用中间件配置连接池的数据源结束
	 */
	public static void endGetConnection() {
		// Must follow beginGetConnection on the same thread, because the holder is read without a
		// null check; afterwards getCurrentConnection returns null.
		HOLDER_LOCAL.get().fromHibernate = false;
	}

	private void increment() {
		refs++;
	}

	private boolean decrement() {
		return --refs == 0;
	}
	
	public static void clearHolder(){
		// Drops the thread's record so the next wrap starts unregistered.
		HOLDER_LOCAL.set(null);
	}

}
