/*
 * Hands out JDBC connections from named DBCP pools registered in one shared PoolingDriver, and
 * creates a pool the first time its name is asked for. getConnection resolves an IConnectionInfo
 * through the provider. It handles JNDI URLs, Kerberos URL rewriting and the mode that bypasses
 * the pool, makes sure the pool exists through createPool, and then calls driverConnect.
 * driverConnect borrows through doGetConnection, records the borrowing thread's stack in
 * connStackMap and returns a wrapper whose close removes that record. setProvider must be called
 * before getConnection. The driver, connStackMap, the listeners and the dump timestamps are
 * static, so every instance shares them, including the block pool that blockAllConnection swaps
 * in.
 */
package quararix.connectionpool;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.commons.dbcp.AbandonedConfig;
import org.apache.commons.dbcp.AbandonedTrace;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.DelegatingStatement;
import org.apache.commons.dbcp.DriverConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

import quararix.DynamicLoadLibManager;
import quararix.QuararixException;
import quararix.cache.Cache;
import quararix.cache.CacheBuilderFactory;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.DBType;
import quararix.util.FileUtil;
import quararix.util.ReflectUtil;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;
import quararix.util.huawei.QuararixHuawei;
import quararix.virtual.database.VirtualDatabaseUtil;
import quararix.virtual.database.record.ConnectionInvocationHandler;
import quararix.virtual.database.restore.VirtualPool;

/**
 * 数据连接池管理类。
 * 
 */
public class ConnectionPool implements Serializable {
	private static final long serialVersionUID = 1L;
	static Logger log = Logger.getLogger(ConnectionPool.class);
	/**
	 * Name of the repository pool. getConnection maps a null id and the repository data source id
	 * to it, closeAllPoolExceptRep leaves it open, and driverConnect sends it through the
	 * QuararixRepositoryConnection branch.
	 */
	public static final String REP_POOLNAME = "res";
	
	/**
     * 开启同步创建连接时使用的锁
     */
    private static final Object LOCK = new Object();
    
	/**
	 * Set once by getInstance through double-checked locking, which is why it is volatile.
	 * blockAllConnection and restoreBlockAllConnection swap it. It is also the monitor for the
	 * connStackMap bookkeeping, so the lock taken is whatever object it refers to at the moment of
	 * the call.
	 */
	private static volatile ConnectionPool instance = null;
	/**
	 * Holds the real instance while blockAllConnection has replaced it, so that
	 * restoreBlockAllConnection can put it back.
	 */
	private static ConnectionPool instancePool = null;
	/**
	 * Created lazily on the first blockAllConnection call and reused after that. It can be
	 * assigned to instance, so BlockConnectionPool is a ConnectionPool subclass.
	 */
	private static BlockConnectionPool blockConnectionPool ;
	/**
	 * Every pool is registered here under its pool name, and the URL "jdbc:apache:commons:dbcp:"
	 * plus that name selects it in doGetConnection. If the static block fails, this stays null.
	 */
	private static PoolingDriver driver = null;
	/**
	 * Keyed by the raw pooled connection, never by the returned proxy or wrapper. Each value is a
	 * list of four items in a fixed order: the stack trace array, the pool name, the thread name,
	 * and a map holding "currentTime", "uri" and sometimes "connectionInvocationHandler".
	 * printConnStackMap reads the items by position.
	 */
	private static Map<Connection, List<Object>> connStackMap = new ConcurrentHashMap<Connection, List<Object>>();
	
	/**
	 * Set by resetCache. The listener registered there closes every non-repository pool when the
	 * whole cache is cleared.
	 */
	private Cache<String, String> connectionPoolCache = null;
	
	/**
	 * 需要显示提醒的没有授权的数据源信息。
	 */
	private static Map<String, QuararixException> noLicenseDS = null;

	/**
	 * Starts five minutes in the past, so the throttle check in logConnctionPoolInfoToFile already
	 * passes for the first dump after the class loads.
	 */
	private static long lastPrintTime = System.currentTimeMillis() - 5 * 60 * 1000;
	/**
	 * Starts at class load, so removeThreamDumpOldFile deletes nothing during the first 24 hours.
	 */
	private static long lastDeleteTime = System.currentTimeMillis();

	/**
	 * One shared SimpleDateFormat. It is used only inside the synchronized (instance) blocks of
	 * driverConnect.
	 */
	private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private ExecutorService validThreadPool = initValidThreadPool();
	
	/**
	 * Optional. When it is registered, createPool refuses any URL for which
	 * checkConnectionParaSafety returns true.
	 */
	private IBaseDataSourceDialectProvider dialectProvider;
	
	/**
	 * A copy-on-write list, so beforeClearPool and afterClearPool can iterate while other threads
	 * register or remove listeners without a ConcurrentModificationException.
	 */
	private static final List<IConnectionPoolListener> LISTENERS = new CopyOnWriteArrayList<IConnectionPoolListener>();

	static {
		try {
			// Loading the class runs PoolingDriver's static registration with DriverManager.
			// getDriver then finds it by the URL prefix. If either step fails, the error is only
			// logged and the driver field stays null.
			Class.forName("org.apache.commons.dbcp.PoolingDriver");
			driver = (PoolingDriver) DriverManager
					.getDriver("jdbc:apache:commons:dbcp:");
		} catch (ClassNotFoundException e) {
			log.error(StringUtil.getLanguageValue("ClassNotFoundException")
					+ "org.apache.commons.dbcp.PoolingDriver");
		} catch (SQLException e) {
			log.error("org.apache.commons.dbcp.PoolingDriver "
					+ StringUtil.getLanguageValue("Error") + ": "
					+ e.getMessage());
		}
	}
	
	public ExecutorService getValidThreadPool() {
		return validThreadPool;
	}
	
	private static ExecutorService initValidThreadPool(){
		// A cached pool creates threads on demand and reuses idle ones. Threads are numbered in
		// creation order, for example quararix_valid_thread_pool-0, -1 and so on.
		return Executors.newCachedThreadPool(new ThreadFactory() {
			private int count = 0;
			public Thread newThread(Runnable r) {
				return new Thread(r, "quararix_valid_thread_pool-" + count++);
			}
		});
	}
	
	/**
	 * Package-private, so outside callers go through getInstance, and a subclass in this package
	 * can still extend it.
	 */
	ConnectionPool() {
	}
	
	public void registerDataSourceDialectProvider(IBaseDataSourceDialectProvider dialectProvider) {
		this.dialectProvider = dialectProvider;
	}

	public static Map<Connection, List<Object>> getConnStackMap() {
		return connStackMap;
	}

	/**
	 * Replaces the whole map. Entries in the previous map are not carried over, and close calls on
	 * proxies created earlier remove their keys from whichever map the field holds at that moment.
	 */
	public static void setConnStackMap(Map<Connection, List<Object>> connStackMap) {
		ConnectionPool.connStackMap = connStackMap;
	}

	/**
	 * 获取连接池管理类的实例。
	 * @return
	 */
	public static ConnectionPool getInstance() {
		if (instance == null) {
			synchronized (ConnectionPool.class) {
				// With access to the underlying connection allowed,
				// DelegatingConnection.getDelegate() in doGetConnection returns the inner
				// connection instead of null. The QuararixPoolableConnection check there depends on
				// this.
				PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
				if (instance == null)
					instance = new ConnectionPool();
			}
		}
		return instance;
	}
	
	/**
	 * 停止分发所有连接，替换成堵塞线程。
	 */
	public void blockAllConnection(){
		// After this call getInstance returns the block pool, and the replaced instance waits in
		// instancePool until restoreBlockAllConnection runs.
		if(blockConnectionPool == null)blockConnectionPool = new BlockConnectionPool();
		instancePool = instance;
		instance = blockConnectionPool;
	}
	
	/**
	 * 恢复分发所有连接。
	 */
	public void restoreBlockAllConnection(){
		instance = instancePool;
	}
	
	public void resetCache() {
		// Every call builds a new cache object and a new listener, and replaces the previous
		// reference.
		this.connectionPoolCache = CacheBuilderFactory.createCacheBuilder().createCache("ConnectionPool", 10);
		this.connectionPoolCache.registerCacheEventListener(new CacheEventListener() {
			@Override
			public Object clone() throws CloneNotSupportedException {
				throw new CloneNotSupportedException();
			}
			@Override
			public void notifyElementRemoved(Ehcache ehc, Element elt)
					throws CacheException {
			}
			@Override
			public void notifyElementPut(Ehcache ehc, Element elt)
					throws CacheException {
			}
			@Override
			public void notifyElementUpdated(Ehcache ehc, Element elt)
					throws CacheException {
			}
			@Override
			public void notifyElementExpired(Ehcache ehc, Element elt) {
			}
			@Override
			public void notifyElementEvicted(Ehcache ehc, Element elt) {
			}
			// 缓存全部清除时，关闭除知识库以外的所有连接池
			@Override
			public void notifyRemoveAll(Ehcache ehc) {
				try {
					// Goes through getInstance, so while connections are blocked the call reaches
					// the block pool. The pools themselves live in the static driver either way.
					ConnectionPool.getInstance().closeAllPoolExceptRep();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void dispose() {
			}
		});
	}
	
	public static String getDebugInfo() {
		// Produces a JSON array with one object per registered pool, holding its name, its active
		// count and the size of its idle list. Any exception is logged, and the objects added so
		// far are still returned.
		JSONArray buff = new JSONArray();
		try {
			// Reads private fields of PoolingDriver and GenericObjectPool ("_pools", "_numActive",
			// "_pool") by reflection, so the output depends on those field names in the DBCP and
			// pool libraries on the classpath.
			Map map = (Map) getFieldValue(driver, "_pools");
			String[] poolNames = (String[]) map.keySet().toArray(new String[0]);
			for (int i = 0; i < poolNames.length; i++) {
				JSONObject obj = new JSONObject();
				String tempPoolName = poolNames[i];
				obj.put("name", tempPoolName);
				obj.put("active", getFieldValue(map.get(tempPoolName), "_numActive"));
				List value = (List) getFieldValue(map.get(tempPoolName),"_pool");
				obj.put("idle", value.size());
				buff.put(obj);
			}
		} catch (UnsupportedOperationException e) {
			Logger.getLogger(ConnectionPool.class).error(e.getMessage(), e);
		} catch (SQLException e) {
			Logger.getLogger(ConnectionPool.class).error(e.getMessage(), e);
		} catch (Exception e) {
			Logger.getLogger(ConnectionPool.class).error(e.getMessage(), e);
		}
		return buff.toString();
	}
	
	private static Object getFieldValue(Object obj, String fieldName)throws Exception{
		// Looks the field up on the runtime class of the object and reads it with Field.get.
		Field f = ReflectUtil.getField(obj.getClass(), fieldName, true);
		return f.get(obj);
	}
	
	public static void clearAll() {
		try {
			// For each pool, listeners may veto the clear. ObjectPool.clear drops only idle
			// connections, so borrowed connections stay in use. Any exception other than the two
			// ignored messages ends the loop, and it is only logged.
			String[] poolNames = driver.getPoolNames();
			for (int i = 0; i < poolNames.length; i++) {
				if (beforeClearPool(poolNames[i])) {
					try {
						driver.getConnectionPool(poolNames[i]).clear();
					} catch (SQLException | IllegalStateException e) {
						if (StringUtil.equals(e.getMessage(), "Configuration file not found") || StringUtil.equals(e.getMessage(), "Pool not open")) {
							// ignore
						} else {
							throw e;
						}
					}
					// Runs even when the clear was skipped because of one of the two ignored
					// messages, but never when a listener vetoed.
					afterClearPool(poolNames[i]);
				}
			}
		} catch (Exception e) {
			Logger.getLogger(ConnectionPool.class).error(e.getMessage(), e);
		}
	}

	/**
	 * 输出所有已借出连接的线程名、连接池名和获取连接时的调用堆栈。
	 */
	public String printConnStackMap() {
		// Takes the same monitor as driverConnect, so a dump doesn't interleave with records being
		// added. close calls remove records without that lock, which is why a key from keySet can
		// map to null by the time get runs.
		synchronized (instance) {
			if (connStackMap == null) {
				return null;
			}
			String lineSeprator = System.getProperty("line.separator");
			StringBuffer result = new StringBuffer();
			Set keys = connStackMap.keySet();
			int total = keys.size();
			Iterator it = keys.iterator();
			result.append("connStackMap total:" + total);
			result.append(lineSeprator);
			while (it.hasNext()) {
				Object key = it.next();
				List<Object> objs = connStackMap.get(key);
				if (objs == null) {
					continue;
				}
				// The indices 0 to 3 must match the order in which driverConnect adds the items to
				// objs.
				StackTraceElement[] trace = (StackTraceElement[]) objs.get(0);
				String poolName = (String) objs.get(1);
				String threadName = (String) objs.get(2);
				Map map = (Map) objs.get(3);
				String date = (String) map.get("currentTime");
				// The identity hash is used so that the connection's own toString is never called.
				// Each following line is prefixed with the borrow time and reads like
				// "<time>::Class.method(123)".
				result.append(date + "::key "+System.identityHashCode(key));
				result.append(lineSeprator);
				result.append(date + "::Thread name:" + threadName);
				result.append(lineSeprator);
				result.append(date + "::pool name:" + poolName);
				result.append(lineSeprator);
				for (int i = 0; i < trace.length; i++) {
					StackTraceElement stackTraceElement = trace[i];
					String className = stackTraceElement.getClassName();
					String methodName = stackTraceElement.getMethodName();
					stackTraceElement.getFileName();
					int lineNumber = stackTraceElement.getLineNumber();
					result.append(date + "::" + className + "." + methodName + "(" + lineNumber + ")");
					result.append(lineSeprator);
				}
				result.append("--------------------------------------------------------");
				result.append(lineSeprator);
			}
			return result.toString();
		}
	}

	/**
	 * <p>
	 * 从指定连接池获取JDBC Connection，并记录获取连接时的调用堆栈到connStackMap，关闭连接时移除记录。
	 * </p>
	 * @param poolName
	 * @param info
	 * @return
	 * @throws Exception
	 */
	public Connection driverConnect(final String poolName, final IConnectionInfo info) throws Exception {
		return driverConnect(poolName, info, false);
	}
	
	/**
	 * The non-repository branch returns a proxy that tracks close calls. The repository branch,
	 * taken when the pool name is null or "res", reuses the thread's current repository connection
	 * if there is one, or else borrows, wraps and records a new one. In record mode the proxy is
	 * returned without a connStackMap entry. In restore mode a non-null VirtualPool connection is
	 * returned and a null one falls through to the normal path.
	 */
	public Connection driverConnect(final String poolName, final IConnectionInfo info, boolean commitRepoConnection) throws Exception {
		if(poolName != null && !poolName.equals(REP_POOLNAME)){
			if (VirtualDatabaseUtil.isRecordDatabase()) {
				Connection conn = doGetConnection(poolName, info);
				return (Connection)Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class[] { Connection.class },
						new ConnectionInvocationHandler(poolName, conn));
			} else if (VirtualDatabaseUtil.isRestoreDatabase()) {
				Connection conn = VirtualPool.getConnection(poolName);
				if (conn != null)
					return conn;
			}
			// Captured as finals because the proxy handler below reads them on every getCatalog
			// call.
			final DBType dbType = info.getDriverType();
			final String url = info.getUrl();
			// 获取连接前先提交知识库的操作
			 if (commitRepoConnection) {
				try {
					// The repository work is committed before the borrow. A failed commit is only
					// logged, and the connection is still handed out.
					doDAOModuleCommit();
				} catch (Exception e1) {
					log.error(e1.getMessage(), e1);
				}
			}
			if(log.isTraceEnabled()){
				log.trace("Thread ["+Thread.currentThread().getName()+"]: Before getconnection():"+getDebugInfo());
			}
			final Connection conn = doGetConnection(poolName, info);
			if(log.isTraceEnabled()){
				log.trace("Thread ["+Thread.currentThread().getName()+"]: getconnection():"+conn.getClass()+":"+Integer.toHexString(System.identityHashCode(conn)));
			}
			if (dbType == DBType.HADOOP_HIVE) {
				String[] urlParts = url.contains("principal")?url.split(";")[0].split("/"):url.split("/");
				String catalog = urlParts[urlParts.length - 1];
				String[] catalogParts = catalog.split(";");
				catalog = catalogParts[0];
				if(!catalog.equals("default")) {
					final Statement statement = conn.createStatement();
					int index = catalog.indexOf("?");
					if (index > -1) {
						catalog = catalog.substring(0, index);
					}
					try {
						statement.execute("use " + catalog);
					} catch (Exception e) {
						// 切换catalog失败时，执行校验语句
						log.info(e.getMessage(), e);
						// If "use" fails, the validation query is run on the same statement
						// instead. An exception from it propagates to the caller, after the
						// borrowed connection is closed, which returns it to the pool.
						String validationQuery = info.getValidationQuery();
						if (StringUtils.isNotBlank(validationQuery)) {
							try {
								statement.execute(validationQuery);
							} catch (Exception e1) {
								// The statement is closed again in finally. Calling close on a
								// Statement that is already closed has no effect under JDBC.
								statement.close();
								conn.close();
								throw e1;
							}
						}
					} finally {
						statement.close();
					}
				}
			}
			// Everything from recording the stack to the optional dump runs under the instance
			// monitor. The dump thread started by logConnctionPoolInfoToFile also needs that
			// monitor, so its printConnStackMap waits until this block ends.
			synchronized (instance) {
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();

				List<Object> objs = new ArrayList<Object>();
				objs.add(trace);
				objs.add(poolName);
				objs.add(Thread.currentThread().getName());
				Map<String, Object> map = new HashMap<String, Object>();
				objs.add(map);
				map.put("currentTime", df.format(new Date()));
				HttpServletRequest req =null;
				try {
					// The request is found reflectively through StateModule.getRequest. Any
					// failure, for example outside a request thread, leaves req null, and the URI
					// is recorded as an empty string.
					Object state = getStateModule();
					Method m = state.getClass().getMethod("getRequest");
					req = (HttpServletRequest) m.invoke(state);
				} catch (Exception e) {
				}
				if (req != null) {
					map.put("uri", req.getRequestURI());
				} else {
					map.put("uri", "");
				}

				// Keyed by the raw connection, so the proxy's close can remove the record with the
				// same key.
				connStackMap.put(conn, objs);
				// Finds the pool for the active-count check and creates it if it is missing. This
				// runs while the instance monitor is held.
				ObjectPool pool = getConnectionPool(poolName, info);
	            logConnctionPoolInfoToFile(pool, info);
				if(log.isTraceEnabled()){
					for (int i = 0; i < trace.length; i++) {
						log.trace("\tat " + trace[i]);
					}
					log.trace("Thread ["+Thread.currentThread().getName()+"]: After getconnection():"+getDebugInfo());
				}
			}
			// Most calls are forwarded to the pooled connection. getCatalog for Hive,
			// getOriginalConnection and close are handled specially, and every Statement returned
			// is rewired to point back at this proxy.
			return (Connection) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class[] {
					Connection.class, QuararixConnectionProxy.class }, new InvocationHandler() {
				// Cached per proxy, so the reflective lookup of DelegatingStatement._conn happens
				// at most once per returned connection.
				private Field connField;
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					// This returns the text after the URL's last '/' unchanged, parameters
					// included, without asking the driver. With a principal, which holds a '/',
					// only the URL before the first ';' is read, as for the switch above.
					if(dbType == DBType.HADOOP_HIVE&&method.getName().equals("getCatalog")) {
						String[] urlParts = url.contains("principal")?url.split(";")[0].split("/"):url.split("/");
						return urlParts[urlParts.length - 1];
					}
					if (method.getName().equals("getOriginalConnection")) {
						// Gives callers the raw pooled connection behind the proxy, the same
						// object used as the connStackMap key.
						return conn;
					}
					if (method.getName().equals("close")) {
						if(log.isTraceEnabled()){
							log.trace("Thread ["+Thread.currentThread().getName()+"]: Before close():"+getDebugInfo());
						}
						// The record is removed before the real close runs, so it is gone even
						// when close throws.
						connStackMap.remove(conn);
						Object ret;
						try {
							ret = method.invoke(conn, args);
						} catch (InvocationTargetException e) {
                            // Unwrapped so callers see the driver's own SQLException instead of a
                            // reflection wrapper.
                            throw e.getCause();
						}
						if(log.isTraceEnabled()){
							log.trace("Thread ["+Thread.currentThread().getName()+"]: close():"+conn.getClass()+":"+Integer.toHexString(System.identityHashCode(conn)));
						}
						if(log.isTraceEnabled()){
							synchronized (ConnectionPool.instance) {
								StackTraceElement[] trace = Thread.currentThread().getStackTrace();
								for (int i = 0; i < trace.length; i++) {
									log.trace("\tat " + trace[i]);
								}
								log.trace("Thread ["+Thread.currentThread().getName()+"]: After close():"+getDebugInfo());
							}
						}
						return ret;
					}
					try {
						Object obj = method.invoke(conn, args);
						// The statement is detached from the pooled connection's trace list and
						// its owner is then set to a DelegatingConnection around this proxy. Code
						// that reaches the connection through the statement then gets the proxy
						// path, not the pooled connection. A failure while detaching is only
						// logged at debug level.
						if (obj instanceof Statement) {
							if (connField == null) {
								Field f = DelegatingStatement.class.getDeclaredField("_conn");
								f.setAccessible(true);
								connField = f;
							}
							try {
								Object connection = connField.get(obj);
								if (connection instanceof QuararixPoolableConnection) {
									((QuararixPoolableConnection) connection).removeTrace((AbandonedTrace) obj);
								}
							} catch (Exception e) {
								// clear trace created by dbcp
								log.debug("clear QuararixPoolConnection trace fail");
							}
							// 将语句所属的连接替换为代理连接
							DelegatingConnection dc = new DelegatingConnection((Connection) proxy);
							connField.set(obj, dc);
						}
						return obj;
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}
				// These give the handler object an identity-based equals and hashCode. equals and
				// hashCode called on the proxy itself still go through invoke to the pooled
				// connection.
				public boolean equals(Object obj) {
					return obj == this;
				};
				public int hashCode() {
					return System.identityHashCode(this);
				};
			});
		}
		if (log.isTraceEnabled()) {
			log.trace("Thread [" + Thread.currentThread().getName() + "]: Before getconnection():" + getDebugInfo());
		}
		// When the thread already holds a repository connection, that same object is returned,
		// with no new borrow and no new record.
		Connection wrapped = QuararixRepositoryConnection.getCurrentConnection();
		if (wrapped != null) {
			return wrapped;
		}
		Connection conn = doGetConnection(poolName, info);
		if (log.isTraceEnabled()) {
			log.trace(
					"Thread [" + Thread.currentThread().getName() + "]: getconnection():" + conn.getClass() + ":" + Integer.toHexString(System.identityHashCode(conn)));
		}
		final Connection repoConn = QuararixRepositoryConnection.wrap(conn);
		synchronized (instance) {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			ObjectPool pool = null;
			// Loops until the pool is found. On "Configuration file not found" it creates the pool
			// and tries again, and any other SQLException propagates.
			while(true) {
				try {
					pool = driver.getConnectionPool(poolName);
					break;
				} catch (SQLException e) {
					if (StringUtil.equals(e.getMessage(), "Configuration file not found")) {
						// ignore
					} else {
						throw e;
					}
				}
				createPool(info);
			}

			List<Object> objs = new ArrayList<Object>();
			objs.add(trace);
			objs.add(poolName);
			objs.add(Thread.currentThread().getName());
			Map<String, Object> map = new HashMap<String, Object>();
			objs.add(map);
			map.put("currentTime", df.format(new Date()));
			HttpServletRequest req =null;
			try {
				Object state = getStateModule();
				Method m = state.getClass().getMethod("getRequest");
				req = (HttpServletRequest) m.invoke(state);
			} catch (Exception e) {
			}
			if (req != null) {
				map.put("uri", req.getRequestURI());
			} else {
				map.put("uri", "");
			}
			// When wrap returned a dynamic proxy, its handler is kept in the record next to the
			// time and URI.
			if (Proxy.isProxyClass(repoConn.getClass())) {
				map.put("connectionInvocationHandler", Proxy.getInvocationHandler(repoConn));
			}
			// Called with the finished record before it is stored in connStackMap.
			QuararixRepositoryConnection.check(objs);
			// Keyed by the raw connection, while the caller receives repoConn.
			connStackMap.put(conn, objs);

			// 活动连接较多时，将连接堆栈信息记录到文件
			logConnctionPoolInfoToFile(pool, info);
			if (log.isTraceEnabled()) {
				for (int i = 0; i < trace.length; i++) {
					log.trace("\tat " + trace[i]);
				}
				log.trace("Thread [" + Thread.currentThread().getName() + "]: After getconnection():" + getDebugInfo());
			}
		}
		return repoConn;
	}

	/**
	 * createPool registers the pool under ds.getPoolName(), so this loop ends only when that name
	 * equals poolName or a different exception is thrown.
	 */
	private ObjectPool getConnectionPool(final String poolName, final IConnectionInfo info) throws Exception {
		ObjectPool pool = null;
		while(true) {
			try {
				pool = driver.getConnectionPool(poolName);
				break;
			} catch (SQLException e) {
				if (StringUtil.equals(e.getMessage(), "Configuration file not found")) {
					// ignore
				} else {
					throw e;
				}
			}
			createPool(info);
		}
		return pool;
	}
	
	/**
	 * Retries until a connection passes QuararixPoolableConnection.doGetConnection. A missing or
	 * closed pool is recreated and the borrow is retried. A NoSuchElementException cause whose
	 * chain contains "Timeout waiting for idle object" becomes the pool-exhausted error, and other
	 * NoSuchElementException causes are retried. When the check fails on a newly created
	 * connection, GET_CONNECTION_FAIL is thrown. When it fails on an existing connection, the loop
	 * borrows again.
	 */
	private Connection doGetConnection(final String poolName, final IConnectionInfo dsInfo) throws Exception {
		for(;;) {
			Connection conn = null;
			try {
				conn = driver.connect("jdbc:apache:commons:dbcp:" + poolName, null);
			} catch (SQLException e) {
				// dbcp 1.4 reports a pool error as a SQLException caused by the pool's exception.
				if (e.getMessage() != null && e.getMessage().indexOf("Configuration file not found") != -1) {
					createPool(dsInfo);
				} else if (!(e.getCause() instanceof NoSuchElementException)) {
					throw e;
				}
				Throwable e1 = e;
				// Walks the whole cause chain, because the timeout message can sit below the
				// NoSuchElementException wrapper.
				while (e1.getCause() != null) {
					if (StringUtil.equals(e1.getCause().getMessage(), "Timeout waiting for idle object")) {
						throw new QuararixException(CommonErrorCode.CONNECTION_POOL_EXHAUSTED_ERROR_PRE, e).setDetail("'" + dsInfo.getAlias() + "'" + CommonErrorCode.CONNECTION_POOL_EXHAUSTED_ERROR);
					}
					e1 = e1.getCause();
				}
			} catch (IllegalStateException e) {
				if (e.getMessage() != null && e.getMessage().indexOf("Pool not open") != -1) {
					createPool(dsInfo);
				} else {
					throw e;
				}
			}
			if (conn instanceof DelegatingConnection) {
				Connection delegate = ((DelegatingConnection)conn).getDelegate();
				if (delegate instanceof QuararixPoolableConnection) {
					QuararixPoolableConnection c = (QuararixPoolableConnection) delegate;
					try {
						c.doGetConnection();
						return conn;
					} catch (SQLException e) {
						if (c.isNew()) {
							throw new QuararixException(CommonErrorCode.GET_CONNECTION_FAIL, e).setDetail(e.getLocalizedMessage());
						}
						//已存在的连接返回异常，继续尝试其他连接
					}
				}
			}
		}
	}

	/**
	 * 获取数据连接，如果连接池未生成，则生成连接池，
	 * 并从连接池中获取连接返回。
	 * 
	 * @param dsId
	 *            String 连接名称
	 * @return Connection 返回JDBC连接。
	 * @throws Exception
	 */
	public Connection getConnection(String dsId) throws Exception {
		return getConnection(dsId, false);
	}
	
	/**
	 * A null id or the repository data source id is mapped to "res". Ids starting with
	 * "KEEP_CONNECTION_" are handed straight to the provider, which bypasses pools and recording.
	 * A null info from the provider is reported with the id as detail.
	 */
	public Connection getConnection(String dsId, boolean commitRepoConnection) throws Exception {
		if (dsId == null || dsId.equals("DS.SYSTEM知识库")) {
			dsId = REP_POOLNAME;
		}
		IConnectionInfo info = null;
		if (provider == null) {
			throw new QuararixException(CommonErrorCode.CONNECTION_INFO_PROVIDER_NOT_FOUND);
		} else if (dsId.startsWith("KEEP_CONNECTION_")) {
			return provider.getKeepConnection(dsId);
		} else {
			info = provider.getConnectionInfo(dsId);
			if (info == null)
				throw new QuararixException(CommonErrorCode.CONNECTION_INFO_PROVIDER_RETURN_NULL).setDetail(dsId);
		}
		return getConnection(info, commitRepoConnection);
	}

	/**
	 * 获取数据连接，如果连接池未生成，则生成连接池，并按照IConnectionInfo参数设置连接池，并从连接池中获取连接返回。
	 * 
	 * @param ds
	 *            IConnectionInfo 连接对象
	 * @return Connection 返回JDBC连接。
	 * @throws Exception
	 */
	public Connection getConnection(IConnectionInfo ds) throws Exception {
		return getConnection(ds, false);
	}
	
	/**
	 * Steps run in a fixed order. The repository id is swapped for the provider's "res" info, a
	 * JNDI URL is looked up directly, kerberosLogin may rewrite the URL, validation method 3
	 * bypasses pooling, and otherwise the pool is made to exist before driverConnect borrows from
	 * it.
	 */
	public Connection getConnection(IConnectionInfo ds, boolean commitRepoConnection) throws Exception {
		if ("DS.SYSTEM知识库".equals(ds.getId())) {
			ds = provider.getConnectionInfo(REP_POOLNAME);
		}

		// The text after the prefix is the JNDI name, so "JNDI:java:comp/env/jdbc/x" looks up
		// "java:comp/env/jdbc/x". That connection gets no pool, no Kerberos step and no record.
		if (ds.getUrl().startsWith("JNDI:")) {
			InitialContext cxt = new InitialContext();
			DataSource dataSource = (DataSource) cxt.lookup(ds.getUrl().substring("JNDI:".length()));
			return dataSource.getConnection();
		}
		kerberosLogin(ds);

		if(ds.getValidationQueryMethod() == 3) {
			// With method 3 every call opens a new physical connection through the driver. It
			// never enters a pool or connStackMap.
			return getConnectionBeyondPool(ds, commitRepoConnection);
		}
		String poolName = null;
		if (ds.getId().equals("DS.SYSTEM知识库")) {
			poolName = REP_POOLNAME;
		} else {
			poolName = getPoolNameFromDatasource(ds);
		}
		try {
			// getConnectionPool already creates a missing pool. This catch creates it for any
			// other SQLException raised while looking it up.
			getConnectionPool(poolName, ds);// 测试连接池是否存在
		} catch (SQLException e) {
			createPool(ds);
		}
		return driverConnect(poolName, ds, commitRepoConnection);
	}


	/**
	 * Reads keyTab, krb5Conf, jaasConf, hiveUser, kuser and huser from the extend properties JSON.
	 * principal is hiveUser when that is set and the data source user otherwise. The parts of the
	 * URL split on ';' are checked so that a key already present is never appended again. Both
	 * system properties set here apply to the whole JVM.
	 */
	private void kerberosLogin(IConnectionInfo ds) throws Exception {
		String extendProp = ds.getExtendProp();
		JSONObject extendProperties = new JSONObject();
		if (!StringUtil.isNullOrEmpty(extendProp)){
			extendProperties = JSONObject.fromString(extendProp);
		}
		String keyTabFile = extendProperties.optString("keyTab");
		String krb5ConfFile = extendProperties.optString("krb5Conf");
		String jaasConfFile = extendProperties.optString("jaasConf");
		String hiveUser = extendProperties.optString("hiveUser");
		String principal = StringUtils.isBlank(hiveUser) ? ds.getUser() : hiveUser;
		String url = ds.getUrl();
		List<String> list = Arrays.asList(url.split(";"));
		// Appends each missing key. A URL with none of them gains
		// ";principal=...;kuser=...;keytab=...;krb5conf=...;auth=kerberos" in that order. The
		// rewritten URL is stored back through ds.setUrl.
		if(ds.getDriverType() == DBType.XINGHUAN&&"Kerberos".equals(ds.getAuthenticationType())) {
			StringBuilder sb = new StringBuilder();
			sb.append(url);
			if (!isContainKey(list, "principal=")) {
				sb.append(";principal=").append(principal);
			}
			if (!isContainKey(list, "kuser=")) {
				sb.append(";kuser=").append(extendProperties.optString("kuser"));
			}
			if (!isContainKey(list,"keytab=")) {
				sb.append(";keytab=").append(keyTabFile);
			}
			if (!isContainKey(list,"krb5conf=")) {
				sb.append(";krb5conf=").append(krb5ConfFile);
			}
			if (!isContainKey(list,"auth=")) {
				sb.append(";auth=kerberos");
			}
			// Falls back to a krb5conf value written in the URL. "krb5conf=/etc/krb5.conf" gives
			// "/etc/krb5.conf", and only the text between the first and second '=' is kept.
			if (StringUtils.isBlank(krb5ConfFile)) {
				String[] split = url.split(";");
				for (String s : split) {
					if (s.contains("krb5conf=")) {
						String[] conf = s.split("=");
						if (conf.length > 1) {
							krb5ConfFile = conf[1];
						}
					}
				}
			}
			if (StringUtils.isNotBlank(krb5ConfFile)) {
				System.setProperty("java.security.krb5.conf", krb5ConfFile);
			}
			ds.setUrl(sb.toString());
		}
		// Runs for the first driver type named here, or for Kerberos authentication with Hive,
		// Impala or Spark SQL, and always ends with the Kerberos init call.
		if (ds.getDriverType() == DBType.HUAWEI||isSupportKerberos(ds)) {
			if (ds.getDriverType() == DBType.HADOOP_HIVE) {
				StringBuilder sb = new StringBuilder();
				sb.append(url);
				// The principal is written into the URL before huser is read, so the URL keeps
				// hiveUser or the user, while the init call below uses huser when it is set.
				if (!isContainKey(list, "principal=")) {
					sb.append(";principal=").append(principal);
				}
				ds.setUrl(sb.toString());
				if (StringUtils.isNotBlank(extendProperties.optString("huser"))) {
					principal = extendProperties.optString("huser");
				}
			}
			if (ds.getDriverType() == DBType.SPARK_SQL) {
				StringBuilder sb = new StringBuilder();
				sb.append(url);
				if (!isContainKey(list, "principal=")) {
					sb.append(";principal=").append(principal);
				}
				ds.setUrl(sb.toString());
			}
			if (ds.getDriverType() == DBType.IMPALA) {
				// Impala needs an existing JAAS file. A blank path, a missing file or a directory
				// is rejected before the JVM property is set.
				if (StringUtils.isBlank(jaasConfFile)) {
					throw new IOException("input jaasConfFile is invalid.");
				}

				java.io.File jaasFile = new java.io.File(jaasConfFile);
				if (!jaasFile.exists()) {
					throw new IOException("jaasConfFile(" + jaasFile.getAbsolutePath() + ") does not exsit.");
				} else if (!jaasFile.isFile()) {
					throw new IOException("jaasConfFile(" + jaasFile.getAbsolutePath() + ") is not a file.");
				}

				System.setProperty("java.security.auth.login.config", jaasConfFile);
			}
			QuararixHuawei.init("Client", principal, keyTabFile, krb5ConfFile);
		}
	}

	/**
	 * True only with "Kerberos" authentication and a Hive, Impala or Spark SQL driver type.
	 */
	private boolean isSupportKerberos(IConnectionInfo ds) {
		return "Kerberos".equals(ds.getAuthenticationType()) &&
				(ds.getDriverType() == DBType.HADOOP_HIVE ||
						ds.getDriverType() == DBType.IMPALA ||
						ds.getDriverType() == DBType.SPARK_SQL);
	}

	/**
	 * Substring test on each ';' part, so "principal=" also matches a part that only contains it,
	 * such as "xprincipal=a".
	 */
	private boolean isContainKey(List<String> list, String key) {

		for (String s : list) {
			if(s.contains(key)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens one unpooled connection. The driver's loader is the thread context loader during the
	 * attempts and is restored in finally. The attempts run in order: DriverManager's private
	 * overloads that take a caller class loader or a caller class, then the public
	 * DriverManager.getConnection, then a direct Driver.connect. A failed attempt is recorded and
	 * the next one runs.
	 */
	private Connection getConnectionBeyondPool(IConnectionInfo ds, boolean commitRepoConnection) throws Exception {
		String driverClass = ds.getDriver();
		Class<?> clazz = null;
		try {
			// The driver class comes from the dynamic library catalog first. Otherwise it comes
			// from the DAOModule class loader, or from Class.forName when that loader is null.
			clazz = DynamicLoadLibManager.loadClass(ds.getDriverCatalog(), driverClass);
		} catch (ClassNotFoundException e) {
			ClassLoader clzLoader = (ClassLoader) Class.forName("quararix.repository.DAOModule").getDeclaredMethod("getClassLoader").invoke(null);
			clazz = clzLoader == null ? Class.forName(driverClass) : clzLoader.loadClass(driverClass);
		}
		Properties prop = new Properties();
		if (ds.getUser() != null)
			prop.put("user", ds.getUser());
		if (ds.getPassword() != null)
			prop.put("password", ds.getPassword());
		if (ds.getDriverType() == DBType.KYLIN) {
			prop.put("timezone","GMT");
		}
		Object conn = null;
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(clazz.getClassLoader());
		String url = ds.getUrl();
		List<Exception> exceptions = new ArrayList<Exception>();
		if (commitRepoConnection) {
			try {
				doDAOModuleCommit();
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
		}
		try {
			Method m = DriverManager.class.getDeclaredMethod("getConnection", String.class, Properties.class, ClassLoader.class);
			m.setAccessible(true);
			conn = m.invoke(null, url, prop, clazz.getClassLoader());
		} catch (Exception e) {
			exceptions.add(e);
			try {
				Method m = DriverManager.class.getDeclaredMethod("getConnection", String.class, Properties.class, Class.class);
				m.setAccessible(true);
				conn = m.invoke(null, url, prop, clazz);
			} catch (Exception e2) {
				exceptions.add(e2);
				try {
					conn = DriverManager.getConnection(url, prop);
				} catch (Exception e3) {
					exceptions.add(e3);
					// An exception from this last attempt is not added to the list. It propagates
					// to the caller after the context loader is restored.
					conn = ((Driver) clazz.newInstance()).connect(url, prop);
				}
			}
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
		// Driver.connect returns null for a URL it doesn't accept. In that case the earlier
		// exceptions are logged and JDBC_DRIVER_ERROR is raised.
		if (conn == null) {
			for (Exception e : exceptions) {
				log.error(e.getMessage(), e);
			}
			throw new QuararixException(CommonErrorCode.JDBC_DRIVER_ERROR).setDetail(ds.getDriver() + ":" + ds.getUrl());
		}
		return (Connection) conn;
	}

	public void closePool(IConnectionInfo ds) throws SQLException {
		// A null ds closes the "res" pool. A dynamic data source closes every pool whose name
		// starts with its id plus '.', so id "DS.a" closes "DS.a.u1" but not "DS.ab.x".
		if (ds == null || !StringUtil.equals(ds.getAuthenticationType(), "DYNAMIC")) {
			String poolName = getPoolNameFromDatasource(ds);
			driver.closePool(poolName);
		} 
		else {
			// 对动态连接池，需要配合getPoolNames使用，关闭所有的动态连接池
			String[] poolNames = driver.getPoolNames();
			for (int i = 0; i < poolNames.length; i++) {
				String tempPoolName = poolNames[i];
				if (tempPoolName.startsWith(ds.getId() + ".")) {
					driver.closePool(tempPoolName);
				}
			}
		}
	}
	
	/**
	 * Closes every pool including the repository pool, without consulting listeners. The valid
	 * thread pool is then shut down, which lets running tasks finish, and replaced by a new one.
	 */
	public void closeAllPool() throws SQLException {
		String tempPoolName = null;
		String[] poolNames = driver.getPoolNames();
		for (int i = 0; i < poolNames.length; i++) {
			tempPoolName = poolNames[i];
			driver.closePool(tempPoolName);
		}
		validThreadPool.shutdown();
		validThreadPool = initValidThreadPool();
	}

	/**
	 * Skips "res". Each other pool is closed only when no listener vetoes it, and afterClearPool
	 * follows each close.
	 */
	public void closeAllPoolExceptRep() throws SQLException {
		String tempPoolName = null;
		String[] poolNames = driver.getPoolNames();
		for (int i = 0; i < poolNames.length; i++) {
			tempPoolName = poolNames[i];
			if (!StringUtil.equals(tempPoolName, REP_POOLNAME)) {
				if (beforeClearPool(tempPoolName)) {
					driver.closePool(tempPoolName);
					afterClearPool(tempPoolName);
				}
			}
		}
	}
	
	/**
	 * Drops idle connections without unregistering the pool and without consulting listeners. The
	 * prefix rule for dynamic sources and the two ignored messages match closePool and clearAll.
	 */
	public void clearPool(IConnectionInfo ds) throws Exception {
		if (StringUtil.equals(ds.getAuthenticationType(), "DYNAMIC")) {
			String[] poolNames = driver.getPoolNames();
			for (int i = 0; i < poolNames.length; i++) {
				String tempPoolName = poolNames[i];
				if (tempPoolName.startsWith(ds.getId() + ".")) {
					try {
						driver.getConnectionPool(tempPoolName).clear();
					} catch (SQLException | IllegalStateException e) {
						if (StringUtil.equals(e.getMessage(), "Configuration file not found") || StringUtil.equals(e.getMessage(), "Pool not open")) {
							// ignore
						} else {
							throw e;
						}
					}
				}
			}
		} else {
			String poolName = getPoolNameFromDatasource(ds);
			try {
				driver.getConnectionPool(poolName).clear();
			} catch (SQLException | IllegalStateException e) {
				if (StringUtil.equals(e.getMessage(), "Configuration file not found") || StringUtil.equals(e.getMessage(), "Pool not open")) {
					// ignore
				} else {
					throw e;
				}
			}
		}
	}
	
	public void updatePool(IConnectionInfo ds) throws Exception {
		// createPool also closes any pool already registered under the name, so the explicit close
		// first matters mainly for dynamic sources, whose prefixed pools it removes.
		closePool(ds);
		createPool(ds);
	}

	/**
	 * 生成连接池，同时将连接池注册到PoolingDriver中。 如果连接池已经存在，先关闭原有连接池,再注册新的连接池。
	 * 
	 * @param ds
	 *            IConnectionInfo 连接对象
	 * @throws Exception 
	 */
	private void createPool(IConnectionInfo ds) throws Exception {
		// Builds a GenericObjectPool and a connection factory from ds and registers the pool under
		// ds.getPoolName(), replacing any pool registered under that name. A data source in
		// noLicenseDS is refused first. A maximum of 0 stands for 1000 in maxActive, maxIdle and
		// the eviction test count.
		String poolName = getPoolNameFromDatasource(ds);
		if(noLicenseDS!=null){
			QuararixException ex = noLicenseDS.get(poolName);
			// A data source listed without license is refused. The one exception is the pool
			// "DS.QuararixCache" with type INFOBRIGHT. The thrown exception is a new one carrying
			// the stored code and detail.
			if(ex!=null && (!poolName.equals("DS.QuararixCache") || ds.getDriverType()!=DBType.INFOBRIGHT)){
				throw new QuararixException(ex.getErrorCode()).setDetail(ex.getDetail());
			}
		}
		String driverClass = ds.getDriver();
		
		// Resolved up front, so DAOModule must be loadable even when the dynamic library provides
		// the driver.
		ClassLoader clzLoader = (ClassLoader) Class.forName("quararix.repository.DAOModule").getDeclaredMethod("getClassLoader").invoke(null);
		Class<?> clazz = null;
		try {
			clazz = DynamicLoadLibManager.loadClass(ds.getDriverCatalog(), driverClass);
		} catch (ClassNotFoundException e) {
			try {
				clazz = clzLoader == null ? Class.forName(driverClass) : clzLoader.loadClass(driverClass);
			} catch (ClassNotFoundException e2) {
				throw new QuararixException(CommonErrorCode.JDBC_DRIVER_LOAD_ERROR, e2).setDetail(e2.getLocalizedMessage());
			}
		}
		
		Driver jdbcDriver = (Driver) clazz.newInstance();

		// borrowObject is wrapped so that a timer task runs if a borrow takes longer than 10
		// seconds. If scheduling fails, for example on a cancelled Timer, the timer is rebuilt
		// once and scheduling is retried. A borrow longer than 10 seconds is also logged, and the
		// task is always cancelled in finally.
		GenericObjectPool connectionPool = new GenericObjectPool(null, ds.getMaxConnection() == 0 ? 1000 : ds.getMaxConnection()) {
			@Override
			public Object borrowObject() throws Exception {
				Timer stuckTimer = CommonUtil.getInstance().getStuckTimer();
				BorrowStuckTask task = null;
				long t1 = System.currentTimeMillis();
				if(stuckTimer != null) {
					task = new BorrowStuckTask();
					try {
						stuckTimer.schedule(task, 10000L);
					} catch (Exception e) {
						CommonUtil.getInstance().initStuckTimer();
						stuckTimer = CommonUtil.getInstance().getStuckTimer();
						stuckTimer.schedule(task, 10000L);
					}
				}
				try {
					return super.borrowObject();
				} finally {
					long t2 = System.currentTimeMillis();
					if (t2 - t1 > 10000L) {
						Logger.getLogger(this.getClass()).warn("borrowObject(" + ds.getUrl() + ") stuck for:" + (t2 - t1) + "ms");
					}
					if(task != null)
						task.cancel();
				}
			}
		};
		connectionPool.setMaxIdle(ds.getMaxConnection() == 0 ? 1000 : ds.getMaxConnection());
		// 每隔30分钟执行一次缓存连接检查
		connectionPool.setTimeBetweenEvictionRunsMillis(1800000);
		connectionPool.setNumTestsPerEvictionRun(ds.getMaxConnection() == 0 ? 1000 : ds.getMaxConnection());
		// 如果缓存连接超过60分钟没有被使用，则关闭连接
		connectionPool.setMinEvictableIdleTimeMillis(3600000);

		String extendProp = ds.getExtendProp();
		if (!StringUtil.isNullOrEmpty(extendProp)){
			JSONObject extendProperties = new JSONObject();
			extendProperties = JSONObject.fromString(extendProp);
			try {
				// Seconds in the configuration, milliseconds in DBCP, so a value of 5 sets a wait
				// of 5000. The default of -1 leaves the pool's own setting in place.
				int maxWaitConnectionTime = extendProperties.optInt("maxWaitConnectionTime", -1);
				// 我们单位为秒，dbcp单位为毫秒
				if(maxWaitConnectionTime > -1){
					connectionPool.setMaxWait(maxWaitConnectionTime*1000);
					log.info("set maxWaitConnectionTime:"+maxWaitConnectionTime+"  " + ds.getName()+":"+ds.getPoolName());
				}
			} catch (Exception e) {
				log.debug(e.getMessage(),e);
			}
		}
		DBType dbType = ds.getDriverType();
		String url = ds.getUrl();
		if(dialectProvider != null && dialectProvider.checkConnectionParaSafety(dbType, url)){
			throw new QuararixException(CommonErrorCode.CONNECTIONSTRING_CHECK_MYSQL_DESERIALIZATION).setDetail(url);
		}
		Properties prop = new Properties();
		// Dynamic data sources authenticate with the dynamic user and password. Others use the
		// stored ones, with null turned into an empty string.
		if (StringUtil.equals(ds.getAuthenticationType(), "DYNAMIC")) {
			prop.setProperty("user", ds.getDynamicUser());
			prop.setProperty("password", ds.getDynamicPassword());
		} else {
			prop.setProperty("user", StringUtil.nullToEmpty(ds.getUser()));
			prop.setProperty("password",
					StringUtil.nullToEmpty(ds.getPassword()));
		}
		if (dbType == DBType.KYLIN) {
			prop.setProperty("timezone", "GMT");
		}
		
		//知识库连接读取框架配置中的连接属性和最大等待时间
		if (StringUtil.equals(REP_POOLNAME, ds.getId())) {
			try {
				Class<?> configClass = ReflectUtil.loadClass("quararix.framework.FrameworkConfiguration");
				Method getInstanceMethod = ReflectUtil.findMethod(configClass, "getInstance");
				Object frameworkConfiguration = ReflectUtil.invokeMethod(getInstanceMethod, null);
				String connectionProperties = (String)ReflectUtil.invokeMethod(ReflectUtil.findMethod(configClass, "getConfig", String.class), frameworkConfiguration, "dao.connection-properties");
				if (connectionProperties != null) {
					if(dialectProvider != null && dialectProvider.checkConnectionParaSafety(dbType, connectionProperties)){
						throw new QuararixException(CommonErrorCode.CONNECTIONSTRING_CHECK_MYSQL_DESERIALIZATION).setDetail(connectionProperties);
					}
					// The configuration text is in Properties format, so each key it holds is
					// added to prop or replaces the value already there, including user and
					// password.
					prop.load(new StringReader(connectionProperties));
				}
				String maxWaitTimeProperties = (String)ReflectUtil.invokeMethod(ReflectUtil.findMethod(configClass, "getConfig", String.class), frameworkConfiguration, "dao.max-wait-connection-time");
				
				if (StringUtil.isNotNullAndEmpty(maxWaitTimeProperties)) {
					int maxWait = Integer.parseInt(maxWaitTimeProperties);
					// 我们单位为秒，dbcp单位为毫秒
					if(maxWait > -1){
						maxWait = maxWait*1000;
						// The repository wait time is also configured in seconds. It is set on
						// the pool in milliseconds, for example 20 becomes 20000.
						connectionPool.setMaxWait(maxWait);
						log.info("set REP maxWaitConnectionTime:"+maxWait+"  " + ds.getName()+":"+ds.getPoolName());
					}
				}
			} catch (Exception e) {
				//framework configuration may not be initialized.
				log.debug(e.getMessage(), e);
			}
		}
		final int transactionIsolation = ds.getTransactionIsolation();
		final ClassLoader classLoader = clazz.getClassLoader();
		// createConnection decides per call whether to serialize. When the system property
		// "<product name>.SyncCreateConn" is "true", connections for every pool are created one at
		// a time under the static LOCK. The property is read again on each creation, so a change
		// takes effect without rebuilding the pool.
		ConnectionFactory connectionFactory = new DriverConnectionFactory(jdbcDriver, ds.getUrl(), prop) {
			public Connection createConnectionInner() throws SQLException {
				Connection conn;
                ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
                // The driver's class loader becomes the context loader while the driver connects,
                // and the caller's loader is restored in finally.
                Thread.currentThread().setContextClassLoader(classLoader);
                try {
                	conn = super.createConnection();
				} catch (Throwable t) {
					// The check is on the simple class name. NoClassDefFoundError becomes a driver
					// load error, and every other Throwable becomes GET_CONNECTION_FAIL carrying
					// the original as cause.
					if (t.getClass().getSimpleName().equals("NoClassDefFoundError")) {
						throw new QuararixException(CommonErrorCode.JDBC_DRIVER_LOAD_ERROR).setDetail(t.getLocalizedMessage());
					} else {
						throw new QuararixException(CommonErrorCode.GET_CONNECTION_FAIL, t).setDetail(t.getLocalizedMessage());
					}
				} finally {
					Thread.currentThread().setContextClassLoader(contextClassLoader);
				}
				
				if (conn == null)
					throw new QuararixException(CommonErrorCode.JDBC_DRIVER_ERROR).setDetail(ds.getDriver() + ":" + ds.getUrl());
				// Only a positive level that the database reports as supported is applied. For
				// example, 2 is Connection.TRANSACTION_READ_COMMITTED.
				if (transactionIsolation > 0
						&& conn.getMetaData().supportsTransactionIsolationLevel(transactionIsolation)) {
					conn.setTransactionIsolation(transactionIsolation);
				}
				return conn;
			}

            private boolean isLock() {
                boolean isSync = false;
                String productName = ServerUtil.getProductName();
                String key = productName + ".SyncCreateConn";
                String strSyncCreateConn = System.getProperty(key);
                if (!StringUtil.isNullOrEmpty(strSyncCreateConn))
                    isSync = Boolean.parseBoolean(strSyncCreateConn);
                return isSync;
            }

            public Connection createConnection() throws SQLException {
                Connection conn;
                if (!isLock()) {
                    conn = createConnectionInner();
                } else {
				    synchronized (LOCK) {
                        conn = createConnectionInner();
                    }
                }
                return conn;
            }
		};
		String validationQuery = ds.getValidationQuery();
		// A blank validation query counts as none, which turns off testing on borrow and on
		// return.
		if(validationQuery!=null && "".equals(validationQuery.trim())){
			validationQuery = null;
		}
		int method = ds.getValidationQueryMethod();
		if(validationQuery!=null){
			// Method 0 tests on borrow, 1 on return and 2 on both. Method 3 never reaches here
			// through getConnection, which bypasses the pool for it.
			if (method == 0 || method == 2) {
				connectionPool.setTestOnBorrow(true);
			}
			if (method == 1 || method == 2) {
				connectionPool.setTestOnReturn(true);
			}
		}
		AbandonedConfig config = null;
		config = new AbandonedConfig();
		// Asks DBCP to log where abandoned connections were obtained.
		config.setLogAbandoned(true);
		
		// 创建的连接工厂会设置到连接池中
		new QuararixPoolableConnectionFactory(connectionFactory,
				connectionPool, null, validationQuery, null, true, -1,
				null, config, dbType, url, method);

		//将新连接池注册到PoolingDriver中，与driver中以poolName为索引的 connectionPool一一对应
        synchronized (this) {
            // Close and register happen under this instance's monitor, so two concurrent
            // createPool calls on the same instance can't interleave them for a pool name.
            driver.closePool(poolName);
            driver.registerPool(poolName, connectionPool);
        }
	}

	/**
	 * 从连接对象中获取连接池名称，连接对象为空时返回知识库连接池名称。
	 * 
	 * @param ds
	 *            IConnectionInfo 连接对象
	 * @return String
	 */
	private String getPoolNameFromDatasource(IConnectionInfo ds) {
		// A null ds stands for the repository pool.
		if(ds == null) {
			return REP_POOLNAME;
		}
		return ds.getPoolName();
	}

	public IConnectionInfoProvider getProvider() {
		return provider;
	}

	public void setProvider(IConnectionInfoProvider provider) {
		this.provider = provider;
	}
	
	public Map<String, QuararixException> getNoLicenseDS() {
		return noLicenseDS;
	}
	public void setNoLicenseDS(Map<String, QuararixException> noLicenseDS) {
		// Writes the static field, so the setting is shared by every instance, the block pool
		// included.
		ConnectionPool.noLicenseDS = noLicenseDS;
	}
	
	public static Object getDAOModule() throws Exception {
		// Reaches DAOModule by name and calls its static getInstance reflectively.
		Class cls = Class.forName("quararix.repository.DAOModule");
		Method getInstanceMethod = cls.getMethod("getInstance");
		return getInstanceMethod.invoke(null);
	}

	public static Object getStateModule() throws Exception {
		Class cls = Class.forName("quararix.state.StateModule");
		Method getInstanceMethod = cls.getMethod("getInstance");
		// Passing an empty Class[] as the varargs array calls getInstance with no arguments.
		return getInstanceMethod.invoke(null, new Class[]{});
	}

	public static void setRequestAttribute(String key, Object value) throws Exception {
		Object stateModule = getStateModule();
		Method setRequestAttributeMethod = stateModule.getClass().getMethod("setRequestAttribute", String.class, Object.class);
		setRequestAttributeMethod.invoke(stateModule, key, value);
	}
	
	public static void doDAOModuleCommit() throws Exception {
		// The "CATALOGELEMENT_MAP" request attribute is cleared before DAOModule.doCommit runs. A
		// failure in either step propagates from this method.
		setRequestAttribute("CATALOGELEMENT_MAP", null);
		Object daoModule = getDAOModule();
		Method doCommitMethod = daoModule.getClass().getMethod("doCommit");
		doCommitMethod.invoke(daoModule);
	}
	
	/**
	 * Opens a single connection without pool, context loader or isolation level. When a JNDI
	 * lookup fails, the failure is logged and the driver path is tried with the same URL. The
	 * driver's connect may return null for a URL it doesn't accept, and that null is returned.
	 */
	public static Connection getConnectionByDriver(IConnectionInfo info) throws SQLException {
		Class<?> clazz = null;
		Driver jdbcDriver = null;
		try {
			if (info.getUrl().startsWith("JNDI:")) {
				InitialContext cxt = new InitialContext();
				DataSource ds = (DataSource) cxt.lookup(info.getUrl().substring("JNDI:".length()));
				return ds.getConnection();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		try {
			clazz = DynamicLoadLibManager.loadClass(info.getDriverCatalog(), info.getDriver());
		} catch (ClassNotFoundException e) {
			try {
				// Unlike createPool, the fallback here uses only Class.forName, not the DAOModule
				// loader.
				clazz = Class.forName(info.getDriver());
			} catch (ClassNotFoundException e1) {
				throw new QuararixException(CommonErrorCode.JDBC_DRIVER_ERROR).setDetail(e1.getLocalizedMessage());
			}
		}
		
		try {
			jdbcDriver = (Driver) clazz.newInstance();
		} catch (Exception e){
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR,e);
		}
		Properties prop = new Properties();
		if (StringUtil.equals(info.getAuthenticationType(), "DYNAMIC")) {
			prop.setProperty("user", info.getDynamicUser());
			prop.setProperty("password", info.getDynamicPassword());
		} else {
			prop.setProperty("user", StringUtil.nullToEmpty(info.getUser()));
			prop.setProperty("password",
					StringUtil.nullToEmpty(info.getPassword()));
		}
		return jdbcDriver.connect(info.getUrl(), prop);
	}
	
	public static boolean isServerStartupSucceed() throws Exception{
        Object framework = getFramework();
        Method isServerStartupSucceedMethod = framework.getClass().getMethod("isServerStartupSucceed");
        // Unboxes the Boolean returned by Framework.isServerStartupSucceed.
        return (Boolean) isServerStartupSucceedMethod.invoke(framework);
    }
	
	 public static Object getFramework() throws Exception{
	        Class cls = Class.forName("quararix.framework.Framework");
	        Method getInstanceMethod = cls.getMethod("getInstance");
	        return getInstanceMethod.invoke(null, new Class[]{});
	    }
	 
	/**
	 * Cached after the first lookup. It is read from the pool's superclass because createPool
	 * registers an anonymous subclass of GenericObjectPool, and _numActive is declared on
	 * GenericObjectPool.
	 */
	private Field numActiveField = null;
    private IConnectionInfoProvider provider;

	/**
	 * 活动连接数超过最大连接数的一半时，每5分钟最多一次将连接堆栈信息记录到文件。
	 */
	public void logConnctionPoolInfoToFile(ObjectPool pool, IConnectionInfo info) {
        int numActive = -1;
        try {
            if (numActiveField == null) {
                numActiveField = pool.getClass().getSuperclass().getDeclaredField("_numActive");
                numActiveField.setAccessible(true);
            }
            numActive = numActiveField.getInt(pool);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
		// Integer division: with a maximum of 5 the threshold is 2, so 3 active connections
		// trigger a dump. A maximum of 0 means 1000, as for the pool. If reading the field failed,
		// numActive stays -1 and nothing is written. Dumps are at most five minutes apart.
		if (numActive > (info.getMaxConnection() == 0 ? 1000 : info.getMaxConnection()) / 2
				&& lastPrintTime + 5 * 60 * 1000 < System.currentTimeMillis()) {
			Thread t = new Thread("quararix_log_connction_pool") {
				@Override
				public void run() {
					// Runs on its own thread. The dump is appended to a file named after the
					// current time, for example "<yyyy-MM-dd HH_mm_ss>.txt" in the connection pool
					// info directory, and then the old-file cleanup runs.
					String fileName = getFormatDate(new Date(), "txt");
					File file = new File(ServerUtil.getConnectionPoolInfoDir(), fileName);
					try {
						FileUtil.appendFile(file, printConnStackMap());
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
					removeThreamDumpOldFile();
				}
			};
			t.start();
			// Set after the thread starts, so later calls within five minutes skip the dump.
			lastPrintTime = System.currentTimeMillis();
		}
	}

	/**
	 * 移除3天之前的连接池信息文件。
	 */
	public static synchronized void removeThreamDumpOldFile() {
		// Runs at most once per 24 hours. The cutoff is the current time minus 3 days, formatted
		// the same way as the file names. Because that format sorts in time order, any file in the
		// directory whose name sorts before the cutoff is deleted, whatever its suffix.
		if (lastDeleteTime + 24 * 3600 * 1000 < System.currentTimeMillis()) {
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			int days = 3;
			// Calendar is lenient, so a day number below 1 rolls into the previous month. Day 2
			// minus 3 gives -1, which is the second-to-last day of the month before.
			c.set(Calendar.DATE, c.get(Calendar.DATE) - days);
			String dateStr = getFormatDate(c.getTime(), "txt");
			File dir = new File(ServerUtil.getConnectionPoolInfoDir());
			if (dir != null && dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.getName().compareTo(dateStr) < 0) {
							file.delete();
						}
					}
				}
			}
			lastDeleteTime = System.currentTimeMillis();
		}
	}

	private static String getFormatDate(Date date, String suffix) {
		// A new formatter per call, so no formatter is shared between threads. The time part uses
		// underscores instead of colons so that the result is a valid file name on common file
		// systems.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		return sdf.format(date) + "." + suffix;
	}
	
	public void registerListener(IConnectionPoolListener listener) {
		// A null listener is rejected here instead of failing later in the iteration.
		if (listener == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		LISTENERS.add(listener);
	}

	public void removeListener(IConnectionPoolListener listener) {
		LISTENERS.remove(listener);
	}

	private static boolean beforeClearPool(String poolName) {
		// The first listener that returns false vetoes the clear, and the listeners after it are
		// not asked. With no listeners the result is true.
		for (IConnectionPoolListener listener : LISTENERS) {
			if (!listener.beforeClearPool(poolName)) {
				return false;
			}
		}
		return true;
	}

	private static void afterClearPool(String poolName) {
		// Every listener is notified, in registration order.
		for (IConnectionPoolListener listener : LISTENERS) {
			listener.afterClearPool(poolName);
		}
	}
}
