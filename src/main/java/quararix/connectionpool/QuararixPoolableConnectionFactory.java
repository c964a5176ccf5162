/*
 * DBCP factory whose makeObject returns lazy QuararixPoolableConnections; the physical connection
 * comes later from makeObjectInternal. Validation is moved from validateConnection into
 * validateConnectionInternal, which runs the query on the validation thread pool with a 30 s
 * limit. Returning a connection resets its state on that pool, or fails on purpose when method is
 * 3. destroyObject hands the destruction to a new thread so callers do not block.
 */
package quararix.connectionpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbcp.AbandonedConfig;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolableConnection;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingConnection;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.log4j.Logger;

import quararix.util.DBType;

/**
 * 连接工厂
 *
 */
public class QuararixPoolableConnectionFactory extends PoolableConnectionFactory {
	private static final Logger LOG = Logger.getLogger(QuararixPoolableConnectionFactory.class);
	// 连接类型
	private DBType dbType;
	private String url;
	private String validationQuery;
	private int method;

	public QuararixPoolableConnectionFactory(ConnectionFactory connFactory, ObjectPool pool, KeyedObjectPoolFactory stmtPoolFactory,
			String validationQuery, Boolean defaultReadOnly, boolean defaultAutoCommit, int defaultTransactionIsolation, String defaultCatalog,
			AbandonedConfig config, DBType dbType, String url, int method) {
		// Only connFactory, pool, validationQuery and config reach the superclass; it receives a
		// null statement pool factory, autocommit true and isolation -1.
		super(connFactory, pool, null, validationQuery, null, true, -1, null, config);
		this.dbType = dbType;
		this.url = url;
		this.method = method;
		this.validationQuery = validationQuery;
	}

	/**
	 * 该方法在连接被借出时被调用
	 */
	public void activateObject(Object obj) throws Exception {
	}

	/**
	 * 该方法在连接被归还时被调用
	 */
	public void passivateObject(Object obj) throws Exception {
		if (method == 3) {
			// 此方式下连接不归还池，直接销毁
			throw new IllegalArgumentException("Shall Destroy");
		}
		Connection conn = (Connection) obj;
		if (conn instanceof QuararixPoolableConnection) {
			QuararixPoolableConnection c = (QuararixPoolableConnection) conn;
			// A connection returned before it ever got a delegate receives one, already validated,
			// so doReSet has a real connection to reset.
			if (c.getDelegate() == null) {
				c.doGetConnection();
			}
		}
		// 重新设置连接参数，刷新连接
		doReSet(conn);
		if (conn instanceof QuararixPoolableConnection) {
			((QuararixPoolableConnection) obj).passivate2();
		}
	}

	/**
	 * 刷新还回连接池的连接
	 */
	private void doReSet(final Connection conn) throws SQLException {
		// Runs on the validation thread pool with a 30 s limit. A timeout or error becomes
		// SQLException and fails passivation. Rollback happens only for writable connections
		// outside autocommit; autocommit and writing are turned back on for the next borrower.
		Future<Object> future = ConnectionPool.getInstance().getValidThreadPool().submit(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// A read-only connection outside autocommit is not rolled back, but it is still
				// switched back to autocommit and writable.
				if (!conn.getAutoCommit() && !conn.isReadOnly()) {
					conn.rollback();
				}
				// 处理回滚的细节
				if (!conn.getAutoCommit()) conn.setAutoCommit(true);
				if (conn.isReadOnly()) conn.setReadOnly(false);
				// 清除警告信息
				conn.clearWarnings();
				return null;
			}
		});
		try {
			// A timeout only stops waiting; the reset task keeps running on the pool.
			future.get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new SQLException(e);
		}
	}

	/**
	 * 创建延迟获取底层连接的池化连接
	 */
	@Override
	public Object makeObject() throws Exception {
		return new QuararixPoolableConnection(this, getPool());
	}

	/**
	 * 创建实际的底层连接
	 */
	public Object makeObjectInternal() throws Exception {
		// The raw connection is wrapped in a PoolableConnection tied to the same pool and
		// abandoned config; reallyClose on the outer wrapper closes this one.
		Object o = _connFactory.createConnection();
		if (null != _stmtPoolFactory) {
			KeyedObjectPool stmtpool = _stmtPoolFactory.createPool();
			o = new PoolingConnection((Connection) o, stmtpool);
			stmtpool.setFactory((PoolingConnection) o);
		}
		PoolableConnection connection = new PoolableConnection((Connection) o, _pool, _config);
		if (dbType == DBType.HADOOP_HIVE) {
			String[] urlParts;
			if(url.contains("principal")){
				urlParts = url.split(";")[0].split("/");
			} else {
				urlParts = url.split("/");
			}
			String catalog= urlParts[urlParts.length - 1];
			String[] catalogParts = catalog.split(";");
			catalog = catalogParts[0];
			if(!catalog.equals("default")){
				Statement statement = connection.createStatement();
				int index = catalog.indexOf("?");
				if(index>-1) catalog = catalog.substring(0, index);
				try {
					// If "use" fails, the validation query runs instead, and its failure
					// propagates to the caller after the new connection is closed.
					statement.execute("use " + catalog);
				} catch (Exception e) {
					LOG.info(e.getMessage(),e);
					if (StringUtils.isNotBlank(validationQuery)){
						try {
							statement.execute(validationQuery);
						} catch (Exception e1) {
							statement.close();
							connection.reallyClose();
							throw e1;
						}
					}
				} finally {
					statement.close();
				}
			}
		}
		return connection;
	}

	/**
	 * Logs a warning when destroying takes over 10 s; exceptions still reach the caller.
	 */
	public void destroyObjectInternal(final Object obj) throws Exception {
		long t1=System.currentTimeMillis();
		try {
			super.destroyObject(obj);
		} finally {
			long t2=System.currentTimeMillis();
			if (t2-t1 > 10*1000) {
				Logger.getLogger(this.getClass()).warn("destroyObjectInternal("+obj+") stuck for:"+(t2-t1)+"ms");
			}
		}
	}
	/**
	 * One new thread per destroyed connection; the call returns at once and destroy errors are
	 * discarded.
	 */
	@Override
	public void destroyObject(final Object obj) throws Exception {
		//为防destroyObject阻塞，而使业务代码阻塞住，改用线程close连接
		Thread t=new Thread("quararix_destroy_connection") {
			@Override
			public void run() {
				try {
					destroyObjectInternal(obj);
				} catch (Exception e) {
				}
			}
		};
		t.start();
	}

	// 校验在 validateConnectionInternal 中进行
	public void validateConnection(Connection conn) throws SQLException {
	}
	// 将连接校验和健全检测放到一个任务中，并且添加超时
	public void validateConnectionInternal(final Connection conn) throws SQLException {
		// With no validation query, nothing is checked. The statement is created on the caller's
		// thread, and the query runs on the pool with a 30 s query timeout and a 30 s wait. Query
		// failures come back as an SQLException return value and are rethrown unchanged. A closed
		// connection, a timeout or an interrupt surfaces through future.get and is wrapped. The
		// statement is closed asynchronously either way.
		final String query = _validationQuery;
		if (null != query) {
			final java.sql.Statement stmt = conn.createStatement();
			Future<Object> future = ConnectionPool.getInstance().getValidThreadPool().submit(new Callable<Object>() {
				public Object call() throws Exception {
					if (conn.isClosed()) {
						throw new SQLException("validateConnection: connection closed");
					}
					ResultSet rset = null;
					try {
						try {
							stmt.setQueryTimeout(30);
						} catch (Exception e) {
						}
						rset = stmt.executeQuery(query);
						if (!rset.next()) {
							throw new SQLException("validationQuery didn't return a row");
						}
					} catch (SQLException e) {
						return e;
					} finally {
						try {
							if (rset != null) {
								rset.close();
								rset = null;
							}
						} catch (Exception t) {
						}
					}
					return true;
				}
			});
			Object o = null;
			try {
				o = future.get(30, TimeUnit.SECONDS);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				throw new SQLException(e);
			} finally {
				// 关闭Statement
				ConnectionPool.getInstance().getValidThreadPool().submit(new Callable<Object>() {
					public Object call() throws Exception {
						stmt.close();
						return true;
					}
				});
			}
			// Errors are logged only once server startup has succeeded; they are thrown in every
			// case.
			if (o instanceof Boolean) {
				return;
			} else if (o instanceof SQLException) {
				SQLException e = (SQLException) o;
				try{
					if (ConnectionPool.isServerStartupSucceed()) {
						LOG.error(e.getMessage(), e);
					}
				}catch (Exception ex){
				}
				throw (SQLException) o;
			} else if (o instanceof Exception) {
				Exception e = (Exception) o;
				try{
					if (ConnectionPool.isServerStartupSucceed()) {
						LOG.error(e.getMessage(), e);
					}
				}catch (Exception ex){
				}
				throw new SQLException((Exception) o);
			}
		}

	}
}
