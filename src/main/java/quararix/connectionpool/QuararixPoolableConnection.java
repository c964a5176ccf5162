/*
 * Pooled connection created without a physical connection. doGetConnection makes the delegate on
 * first use through the factory and revalidates it at most once a minute. Any failure there
 * invalidates this object in the pool and is rethrown as SQLException. close hands the real return
 * to the validation thread pool, and handleException forces the next revalidation.
 */
package quararix.connectionpool;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.AbandonedTrace;
import org.apache.commons.dbcp.PoolableConnection;
import org.apache.commons.pool.ObjectPool;
import org.apache.log4j.Logger;

import quararix.util.StringUtil;

public class QuararixPoolableConnection extends PoolableConnection {

	private static final long REVALID_TIME = 60000;
	private static final Logger LOG = Logger.getLogger(QuararixPoolableConnection.class);
	private QuararixPoolableConnectionFactory factory;
	/**
	 * 0 means never validated (see isNew) and -1 is set after an SQL error; otherwise it holds the
	 * time of the last successful validation.
	 */
	private long validTime;
	private Object closeLock = new Object();
	private volatile boolean closed;

	public QuararixPoolableConnection(QuararixPoolableConnectionFactory factory, ObjectPool pool) {
		super(null, pool);
		this.factory = factory;

	}

	public boolean isNew() throws SQLException {
		return validTime == 0;
	}

	public void doGetConnection() throws SQLException {
		synchronized (closeLock) {
			closed = false;
		}
		if (getDelegate() == null) {
			Connection c;
			try {
				c = (Connection) factory.makeObjectInternal();
			} catch (Exception e) {
				try {
					factory.getPool().invalidateObject(this);
				} catch (Exception ex) {
					// do nothing
				}
				if (e instanceof SQLException) {
					throw (SQLException) e;
				} else {
					throw new SQLException(e);
				}
			}
			setDelegate(c);
		}
		long t = System.currentTimeMillis();
		// Example: validated at 1,000,000 ms and borrowed at 1,030,000 ms gives a gap of 30,000,
		// under 60,000, so the check is skipped; at 1,070,000 ms it runs again. After 0 or -1 the
		// gap is always large enough to check.
		if (t - validTime < REVALID_TIME) {
			return;
		}
		try {
			factory.validateConnectionInternal(getDelegate());
			this.validTime = t;
		} catch (Exception e) {
			try {
				factory.getPool().invalidateObject(this);
			} catch (Exception ex) {
				// do nothing
			}
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw new SQLException(e);
			}
		}
	}

	public void setDelegate(Connection c){
		super.setDelegate(c);
	}
	
	/**
	 * 防止并发调用close, 导致illegal state: Pool not open exception
	 */
	public void close() throws SQLException {
		// Returns at once; closed becomes true only after the task has run, so isClosed can
		// briefly report false.
		ConnectionPool.getInstance().getValidThreadPool().submit(new Runnable(){

			public void run() {
				synchronized (closeLock) {
					try{
						try {
							QuararixPoolableConnection.super.close();
						}
						catch (IllegalStateException e){
							// "Pool not open" means the pool is gone, so the physical connection
							// is closed instead; every other failure is only logged at debug.
							if (!StringUtil.equals(e.getMessage(), "Pool not open")){
								throw e;
							}
							reallyClose();
						}
					}catch (Exception e){
						LOG.debug("Exception on Connection close", e);
					}
					closed = true;
				}
			}
			
		});
	}
	
	protected void handleException(SQLException e) throws SQLException {
        validTime = -1;
		super.handleException(e);
	}
	
	public void passivate2() throws SQLException {
		super.clearTrace();
	}
	
	public boolean isClosed(){
		return closed;
	}

    /**
     * Delegates built by makeObjectInternal are PoolableConnections and get closed physically;
     * with no delegate nothing happens.
     */
    public void reallyClose() throws SQLException {
        Connection conn = getDelegate();
        if(conn == null) {
            return;
        }
        if(conn instanceof PoolableConnection) {
            ((PoolableConnection) conn).reallyClose();
        } else {
            super.close();
        }
    }

    protected synchronized void removeTrace(AbandonedTrace trace) {
        super.removeTrace(trace);
    }
}
