package quararix.connectionpool;

import java.sql.Connection;

/**
 * 按数据源ID提供连接信息，由使用连接池的应用注册到ConnectionPool。
 */
public interface IConnectionInfoProvider {
	/**
	 * Returns the connection information of the data source id, "res" for the repository, or
	 * null if there is none.
	 */
	public IConnectionInfo getConnectionInfo(String id) throws Exception;

	/**
	 * Returns the connection kept under an id that starts with "KEEP_CONNECTION_".
	 */
	public Connection getKeepConnection(String id) throws Exception;
}
