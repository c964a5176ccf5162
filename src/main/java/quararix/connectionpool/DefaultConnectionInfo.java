/*
 * Holds one data source's connection settings as mutable fields, with no checks on what is set.
 * Every getter returns its field as set, except getAlias and getPoolName, which fall back to the
 * name and the id while their own field is null.
 */
package quararix.connectionpool;

import quararix.util.DBType;

/**
 * 连接信息的默认实现，一个普通的JavaBean。
 */
public class DefaultConnectionInfo implements IConnectionInfo {
	private String id;
	private String name;
	private String alias;
	private String poolName;
	private String driver;
	private String driverCatalog;
	/**
	 * Set independently of driver; nothing here keeps the type and the driver class consistent.
	 */
	private DBType driverType;
	private String url;
	private String user;
	private String password;
	private String dynamicUser;
	private String dynamicPassword;
	private String authenticationType;
	private String extendProp;
	/**
	 * Stays 0 until set, the value IConnectionInfo documents as its 1000-connection default.
	 */
	private int maxConnection;
	/**
	 * Stays 0 until set; the interface reads 0 as keeping the driver's default isolation, even
	 * though Connection.TRANSACTION_NONE is also 0.
	 */
	private int transactionIsolation;
	private String validationQuery;
	/**
	 * Stays 0 until set, which the interface documents as testing connections on borrow.
	 */
	private int validationQueryMethod;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Without an alias of its own, the name is shown.
	 */
	public String getAlias() {
		// Only a null alias falls back: with alias unset and name "Sales" this returns "Sales",
		// while a blank alias is returned as it is.
		return alias == null ? name : alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Without a pool name of its own, the pool is named by the id, so each data source gets its
	 * own pool and the name is never null.
	 */
	public String getPoolName() {
		// With pool name unset and id "ds1" the pool is "ds1". Setting the same pool name on two
		// data sources makes them resolve to one pool name.
		return poolName == null ? id : poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getDriverCatalog() {
		return driverCatalog;
	}

	public void setDriverCatalog(String driverCatalog) {
		this.driverCatalog = driverCatalog;
	}

	public DBType getDriverType() {
		return driverType;
	}

	public void setDriverType(DBType driverType) {
		this.driverType = driverType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDynamicUser() {
		return dynamicUser;
	}

	public void setDynamicUser(String dynamicUser) {
		this.dynamicUser = dynamicUser;
	}

	public String getDynamicPassword() {
		return dynamicPassword;
	}

	public void setDynamicPassword(String dynamicPassword) {
		this.dynamicPassword = dynamicPassword;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getExtendProp() {
		return extendProp;
	}

	public void setExtendProp(String extendProp) {
		this.extendProp = extendProp;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public int getTransactionIsolation() {
		return transactionIsolation;
	}

	public void setTransactionIsolation(int transactionIsolation) {
		this.transactionIsolation = transactionIsolation;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public int getValidationQueryMethod() {
		return validationQueryMethod;
	}

	public void setValidationQueryMethod(int validationQueryMethod) {
		this.validationQueryMethod = validationQueryMethod;
	}
}
