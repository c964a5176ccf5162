/*
 * ConnectionPool whose two getConnection overloads both throw SERVER_RESTORING, so every borrower
 * through them fails at once; everything else is inherited from ConnectionPool unchanged.
 */
package quararix.connectionpool;

import java.sql.Connection;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;

/**
 * 此 ConnectionPool 在启动恢复期间发生，任何获取 Connection 的请求都会抛异常。
 *
 */
public class BlockConnectionPool extends ConnectionPool {
	public BlockConnectionPool() {
		super();
	}

	@Override
	public Connection getConnection(String dsId) throws Exception {
		throw new QuararixException(CommonErrorCode.SERVER_RESTORING);
	}

	@Override
	public Connection getConnection(IConnectionInfo ds, boolean commitRepoConnection) throws Exception {
		throw new QuararixException(CommonErrorCode.SERVER_RESTORING);
	}
	
	
}
