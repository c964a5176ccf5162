package quararix.connectionpool;

import quararix.util.DBType;

/**
 * 数据源连接信息，连接池按它建立和查找连接池。
 */
public interface IConnectionInfo {
	public String getId();

	public String getName();

	/**
	 * Name shown to the user, for example when the pool is exhausted.
	 */
	public String getAlias();

	/**
	 * Name the pool is registered under in the PoolingDriver. It must never be null: the pool is
	 * looked up and created under this name until both agree.
	 */
	public String getPoolName();

	public String getDriver();

	/**
	 * Folder under the dynamic library path that holds the driver jar, or null for the class path.
	 */
	public String getDriverCatalog();

	public DBType getDriverType();

	public String getUrl();

	/**
	 * The pool rewrites the URL for a Kerberos login before it builds the pool.
	 */
	public void setUrl(String url);

	public String getUser();

	public String getPassword();

	public String getDynamicUser();

	public String getDynamicPassword();

	/**
	 * "DYNAMIC" uses the dynamic user and password, "Kerberos" logs in with a keytab.
	 */
	public String getAuthenticationType();

	/**
	 * Extra settings as JSON text, such as keyTab, krb5Conf and maxWaitConnectionTime.
	 */
	public String getExtendProp();

	/**
	 * Maximum of active connections; 0 means 1000.
	 */
	public int getMaxConnection();

	/**
	 * A java.sql.Connection isolation level; 0 keeps the driver's default.
	 */
	public int getTransactionIsolation();

	public String getValidationQuery();

	/**
	 * 0 tests on borrow, 1 on return, 2 both, 3 bypasses the pool.
	 */
	public int getValidationQueryMethod();
}
