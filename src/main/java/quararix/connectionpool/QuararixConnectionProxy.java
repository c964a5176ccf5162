package quararix.connectionpool;

import java.sql.Connection;

/**
 * 连接池返回的代理连接所实现的接口，用于取得代理之下的连接。
 */
public interface QuararixConnectionProxy {
	/**
	 * Returns the pooled connection behind the proxy.
	 */
	public Connection getOriginalConnection();
}
