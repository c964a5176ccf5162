/*
 * Builds JDBC driver class names and connection URLs from a database type plus server and database
 * strings, opens pooled connections with them, maps JDBC type codes to type names and value types,
 * and renders string values as SQL literals. For a connection request, the type name is turned
 * into a DBType, translateDriverInfo picks a driver and URL, and a DefaultConnectionInfo carrying
 * both goes to the pool from ConnectionPool.getInstance(). Before building a URL, host strings
 * judged to be IPv6 are split into a bare address and a port. The metadata helpers read either a
 * metadata row (index -1) or one column of ResultSetMetaData (index i) to choose a ValueType.
 * getRealValue normalises date and time text through getFormatDate, wraps it per database type,
 * and falls back to a dialect object loaded by reflection. The static quotes map is filled once in
 * a static initializer and shared by every caller.
 */
package quararix.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.lang.StringUtils;

import quararix.DynamicLoadLibManager;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.DefaultConnectionInfo;

/**
 * Holds static helpers only; the private constructor stops instances from being created.
 */
public final class DbUtil {
	private DbUtil() {}

	/**
	 * 获得平台资源库的数据库连接
	 */
	public static Connection getRepoConnection() throws Exception {
		// Asks the shared pool for the connection keyed by the string "res" instead of building
		// connection info.
		return ConnectionPool.getInstance().getConnection("res");
	}

	/**
	 * Opens a connection from a driver class and URL that are already known, skipping
	 * translateDriverInfo, so no driver type or catalog is recorded on the info.
	 */
	public static Connection getConnection(String driver, String url, String dbUser, String dbPass, String connName) throws Exception {
		DefaultConnectionInfo info = new DefaultConnectionInfo();
		// A fresh id on every call means two calls with identical settings still produce two
		// distinct info objects.
		info.setId(UUIDGenerator.generate());
		info.setName(connName);
		info.setDriver(driver);
		info.setUrl(url);
		info.setUser(dbUser);
		info.setPassword(dbPass);
		return ConnectionPool.getInstance().getConnection(info);
	}

	/** 根据数据库连接信息，获得数据库连接 */
	public static Connection getConnection(String dbType, String driverCatalog,  String dbServer, String dbName, String dbUser, String dbPass, String connName) throws Exception {
		// An unknown name returns null rather than throwing. For example, "mysql" upper-cases to
		// MYSQL, but "my-sql" fails valueOf. A null dbType also ends here, because the
		// NullPointerException is caught the same way.
		DBType driverType = null;
		try {
			driverType = DBType.valueOf(dbType.toUpperCase());
		} catch (Exception e) {
			return null;
		}
		// translateDriverInfo always returns a two-slot array. For a type without a case, both
		// slots are null, and those nulls are copied into the info below.
		String[] drvInfo = translateDriverInfo(driverType, driverCatalog, dbServer, dbName);
		if (drvInfo == null) return null;
		DefaultConnectionInfo info = new DefaultConnectionInfo();
		info.setId(UUIDGenerator.generate());
		info.setName(connName);
		// Unlike the raw-URL overload, this one records the driver type and catalog alongside the
		// driver and URL.
		info.setDriverType(driverType);//mark data base type
		info.setDriverCatalog(driverCatalog);
		info.setDriver(drvInfo[0]);
		info.setUrl(drvInfo[1]);
		info.setUser(dbUser);
		info.setPassword(dbPass);
		return ConnectionPool.getInstance().getConnection(info);
	}

	/**
	 * 转化驱动信息, 由dbType至[jdbcDriver,jdbcUrl]的映射
	 */
	public static String[] translateDriverInfo(DBType dbType, String driverCatalog,  String serverName, String dbName) {
		// Passes a null encoding, so each branch falls back to its own default charset (cp936, GBK
		// or gbk) or adds none.
		return translateDriverInfo(dbType, driverCatalog, serverName, dbName, null);
	}

	/**
	 * 转化驱动信息, 由dbType至[jdbcDriver,jdbcUrl]的映射
	 */
	public static String[] translateDriverInfo(DBType dbType, String driverCatalog,  String serverName, String dbName, String dbEncoding) {
		// Slot 0 receives the driver class name and slot 1 the URL. Both stay null when no case
		// matches dbType's name.
		String[] result = new String[2];
		String ipv6Addr = null, ipv6Port = null;
		// IPv6 parsing happens before the switch so that every branch supporting it can use the
		// split-out ipv6Addr and ipv6Port.
		boolean isIPv6 = isIPv6(serverName);
		if (isIPv6) {
			int p1 = serverName.indexOf('['), p2 = serverName.indexOf(']'), p3;
			// The bracket form needs at least two characters between '[' and ']'. For example,
			// "[::1]:3306" gives p1=0 and p2=4, so the address is "::1" and the colon found after
			// ']' yields port "3306". A bare "fe80::1" keeps the whole string as the address and
			// gets no port.
			if (p1 > -1 && p2 > p1 + 2) {
				ipv6Addr = serverName.substring(p1 + 1, p2).trim();
				p3 = serverName.indexOf(':', p2);
				if (p3 > -1) ipv6Port = serverName.substring(p3 + 1).trim();
			} else {
				ipv6Addr = serverName;
			}

			// A missing port, whether bracketed without ":port" or bare, falls back to
			// getDefaultPort. For example, "[::1]" with POSTGRESQL gets "5432".
			if (StringUtil.isNullOrEmpty(ipv6Port)) {
				ipv6Port = getDefaultPort(dbType);
			}
		}

		// Branches switch on the constant's name. For non-IPv6 hosts, most branches test for a ':'
		// in serverName: without one they append the type's default port, and with one they use
		// host:port as given.
		switch (dbType.name()) {
			case "DB2_400":
			case "DB2":
				result[0] = "COM.ibm.db2.jdbc.net.DB2Driver";
				// DB2 and DB2_400 share the older net driver and place serverName verbatim, so any
				// port must already be in it.
				result[1] = "jdbc:db2://"+serverName+"/"+dbName;
				break;
			case "DB2_V9":
				result[0] = "com.ibm.db2.jcc.DB2Driver";
				if (isIPv6) {
					// IPv6 addresses are put back inside brackets with an explicit port, and every
					// DB2_V9 URL ends with ":deferPrepares=false;".
					result[1] = "jdbc:db2://["+ipv6Addr+"]:"+ipv6Port+"/"+dbName+":deferPrepares=false;";
				} else if (serverName.indexOf(":") == -1) {
					result[1] = "jdbc:db2://"+serverName+":50000/"+dbName+":deferPrepares=false;";
				} else {
					result[1] = "jdbc:db2://"+serverName+"/"+dbName+":deferPrepares=false;";
				}
				break;
			case "MSSQL":
				result[0] = "net.sourceforge.jtds.jdbc.Driver";
				if (isIPv6) {//IPv6支持
					result[1] = "jdbc:jtds:sqlserver://["+ipv6Addr+"]:"+ipv6Port+";databaseName="+dbName;
				} else if (serverName.indexOf(":") == -1) {
					result[1] = "jdbc:jtds:sqlserver://"+serverName+":1433;databaseName="+dbName;
				} else {
					result[1] = "jdbc:jtds:sqlserver://"+serverName+";databaseName="+dbName;
				}
				break;
			case "ORACLE":
				result[0] = "oracle.jdbc.driver.OracleDriver";
				// For non-IPv6 hosts, a name not starting with '/' gets a leading ':', so both the
				// ":sid" and "/name" forms can be appended straight after host:port. The IPv6
				// branch puts dbName into SERVICE_NAME unchanged.
				if (!dbName.startsWith("/") && !isIPv6) dbName = ":" + dbName;
				// A '(' anywhere in serverName makes it the whole text after '@'. This check runs
				// before the IPv6 test, and dbName is ignored in this case.
				if (serverName.indexOf("(")!=-1) {//connect with oracle tns listener?
					result[1] = "jdbc:oracle:thin:@"+serverName;
				} else if (isIPv6) {
					result[1] = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=["+ipv6Addr+"])(PORT="+ipv6Port+"))(CONNECT_DATA=(SERVICE_NAME="+dbName+")))";
				} else if (serverName.indexOf(":") == -1) {
					// Example: "db01" with "orcl" gives jdbc:oracle:thin:@db01:1521:orcl, while
					// "db01:1522" with "/svc" takes the next branch and gives
					// jdbc:oracle:thin:@db01:1522/svc.
					result[1] = "jdbc:oracle:thin:@"+serverName+":1521"+dbName;
				} else {
					result[1] = "jdbc:oracle:thin:@"+serverName+dbName;
				}
				break;
			case "ORACLE_OCI":
				result[0] = "oracle.jdbc.driver.OracleDriver";
				// The OCI URL is built from serverName alone; dbName is not read in this branch.
				result[1] = "jdbc:oracle:oci:@"+serverName;
				break;
			case "INFORMIX":
				result[0] = "com.informix.jdbc.IfxDriver";
				result[1] = serverName;        //JDBC连接串完全由用户指定
				break;
			case "SYBASE":
				result[0] = "net.sourceforge.jtds.jdbc.Driver";
				// The CHARSET defaults to cp936 only when the caller passed no encoding.
				if (dbEncoding == null) dbEncoding = "cp936";
				if (isIPv6) {
					result[1] = "jdbc:jtds:sybase://["+ipv6Addr+"]:"+ipv6Port+";databaseName="+dbName+";CHARSET="+dbEncoding;
				} else if (serverName.indexOf(":") == -1) {
					result[1] = "jdbc:jtds:sybase://"+serverName+":5000;databaseName="+dbName+";CHARSET="+dbEncoding;
				} else {
					result[1] = "jdbc:jtds:sybase://"+serverName+";databaseName="+dbName+";CHARSET="+dbEncoding;
				}
				break;
			case "MYSQL":
			case "INFOBRIGHT":
				// MYSQL and INFOBRIGHT share one driver and one URL builder. result[0] is passed
				// so the builder can load that driver class and probe the properties it accepts.
				result[0] = "com.mysql.jdbc.Driver";
				if (dbEncoding == null) dbEncoding = "GBK";
				result[1] = getMySQLUrl(dbType, driverCatalog, serverName, dbName, dbEncoding, result[0], isIPv6, ipv6Addr, ipv6Port);
				break;
			case "MARIADB":
				result[0] = "org.mariadb.jdbc.Driver";
				if (dbEncoding == null) dbEncoding = "GBK";
				// getMariaDBUrl builds the host part from serverName as given.
				result[1] = getMariaDBUrl(dbType, driverCatalog, serverName, dbName, dbEncoding, result[0], isIPv6, ipv6Addr, ipv6Port);
				break;
			// This and several later branches (CLICK_HOUSE, KINGBASE, DAMENG, SHENTONG, the GBASE
			// types, GAUSS200, OCEANBASE) insert serverName verbatim with no default port, so the
			// caller must include any port.
			case "VERTICA":
				result[0] = "com.vertica.jdbc.Driver";
				result[1] = "jdbc:vertica://"+serverName+"/"+dbName;
				break;
			case "CLICK_HOUSE":
				result[0] = "quararix.jdbc.CHDriver";
				result[1] = "jdbc:quararix:ch://"+serverName+"/"+dbName;
				break;
			case "HSQL":
				result[0] = "org.hsqldb.jdbcDriver";
				// The URL comes from dbName alone; serverName is not used.
				result[1] = "jdbc:hsqldb:"+dbName;
				break;
			case "TERADATA":
				// TERADATA defaults the client charset to gbk when none was passed.
				if (dbEncoding == null) dbEncoding = "gbk";
				result[0] = "com.ncr.teradata.TeraDriver";
				result[1] = "jdbc:teradata://"+serverName+"/DataBase="+dbName+",LOB_SUPPORT=off,client_charset="+dbEncoding;
				break;
			case "TERADATA_V12":
				result[0] = "com.teradata.jdbc.TeraDriver";
				result[1] = "jdbc:teradata://"+serverName+"/DataBase="+dbName+",LOB_SUPPORT=off,client_charset="+dbEncoding;
				break;
			// OPENGAUSS, POSTGRESQL and GREENPLUM share the postgresql driver and default port
			// 5432. They differ only in the query string: prepareThreshold=0 with batchMode=false,
			// prepareThreshold=0 alone, or nothing.
			case "OPENGAUSS":
				result[0] = "org.postgresql.Driver";
				if (isIPv6) {
					result[1] = "jdbc:postgresql://["+ipv6Addr+"]:"+ipv6Port+"/"+dbName+"?prepareThreshold=0&batchMode=false";
				} else if (serverName.indexOf(":") == -1) {
					result[1] = "jdbc:postgresql://"+serverName+":5432/"+dbName+"?prepareThreshold=0&batchMode=false";
				} else {
					result[1] = "jdbc:postgresql://"+serverName+"/"+dbName+"?prepareThreshold=0&batchMode=false";
				}
				break;
			case "POSTGRESQL":
				result[0] = "org.postgresql.Driver";
				if (isIPv6) {//IPv6支持
					result[1] = "jdbc:postgresql://["+ipv6Addr+"]:"+ipv6Port+"/"+dbName+"?prepareThreshold=0";
				} else if (serverName.indexOf(":") == -1) {
					result[1] = "jdbc:postgresql://"+serverName+":5432/"+dbName+"?prepareThreshold=0";
				} else {
					result[1] = "jdbc:postgresql://"+serverName+"/"+dbName+"?prepareThreshold=0";
				}
				break;
			case "GREENPLUM":
				result[0] = "org.postgresql.Driver";
				if (isIPv6) {
					result[1] = "jdbc:postgresql://["+ipv6Addr+"]:"+ipv6Port+"/"+dbName;
				} else if (serverName.indexOf(":") == -1) {
					result[1] = "jdbc:postgresql://"+serverName+":5432/"+dbName;
				} else {
					result[1] = "jdbc:postgresql://"+serverName+"/"+dbName;
				}
				break;
			case "ODBC":
			case "ACCESS":
			case "EXCEL":  //都是ODBC连接
				// ODBC, ACCESS and EXCEL all treat serverName as the complete URL and ignore
				// dbName.
				result[0] = "sun.jdbc.odbc.JdbcOdbcDriver";
				result[1] = serverName;
				break;
			case "KINGBASE":
				result[0] = "com.kingbase.Driver";
				result[1] = "jdbc:kingbase://"+serverName+"/"+dbName;
				break;
			case "KINGBASE_V8":
				result[0] = "com.kingbase8.Driver";
				result[1] = "jdbc:kingbase8://"+serverName+"/"+dbName;
				break;
			case "DAMENG":
				// A DAMENG constant whose prop string contains "dameng6=true" takes the dm6 driver
				// and URL, the same result as DAMENG_V6.
				boolean isDameng6 = dbType.getProp() != null && dbType.getProp().contains("dameng6=true");
				if(isDameng6){
					result[0] = "dm6.jdbc.driver.DmDriver";
					result[1] = "jdbc:dm6://"+serverName+"/"+dbName;
				}else {
					result[0] = "dm.jdbc.driver.DmDriver";
					result[1] = "jdbc:dm://"+serverName+"/"+dbName;
				}
				break;
            case "DAMENG_V6":
                result[0] = "dm6.jdbc.driver.DmDriver";
                result[1] = "jdbc:dm6://"+serverName+"/"+dbName;
                break;
			case "H2":
				result[0] = "org.h2.Driver";
				// The H2 URL shape depends on whether CommonUtil reports a test environment; see
				// getH2Url.
				result[1] = getH2Url(serverName, dbName);
				break;
			case "SHENTONG":
				result[0] = "com.oscar.Driver";
				result[1] = "jdbc:oscar://"+serverName+"/"+dbName;
				break;
			case "GBASE8T":
			case "GBASE8S_V84":
				result[0] = "com.informix.jdbc.IfxDriver";
				// GBASE8T and GBASE8S_V84 reuse the informix driver class with the informix-sqli
				// scheme and serverName verbatim.
				result[1] = "jdbc:informix-sqli://"+serverName+"/"+dbName;
				break;
			case "GAUSS100":
				result[0] = "com.huawei.gauss.jdbc.ZenithDriver";
				// The GAUSS100 URL never includes dbName and always carries useSSL=true.
				result[1] = "jdbc:zenith:@"+serverName+"?useSSL=true";
				break;
            case "GAUSS200":
                result[0] = "com.huawei.gauss200.jdbc.Driver";
                result[1] = "jdbc:gaussdb://"+serverName+"/"+dbName+"?batchMode=false";
                break;
            case "OCEANBASE":
				result[0] = "com.alipay.oceanbase.jdbc.Driver";
				// "&characterEncoding=gbk" is appended only when dbEncoding is null.
				result[1] = "jdbc:oceanbase://"+serverName+"/"+dbName+"?socketTimeout=100000000"+(dbEncoding==null?"&characterEncoding=gbk":"");
                break;
		}
		// A type with no case still returns the array, with both slots null, rather than null
		// itself.
		return result;
	}

	/**
	 * Options already present after '?' in dbName are kept and take priority over the defaults
	 * added here. The driver is loaded to learn which zeroDateTimeBehavior spelling it accepts,
	 * and the options are then joined back after the database name.
	 */
	private static String getMySQLUrl(DBType dbType, String driverCatalog, String serverName, String dbName, String dbEncoding, String driverClassName, boolean isIPv6, String ipv6Addr, String ipv6Port) {
		Map<String, String> props = new HashMap<>();
		// Options are split on '&', and each option on its first '='. For example,
		// "sales?useSSL=false" gives base "sales" and the option useSSL=false. Every option must
		// contain '=', otherwise substring(0, -1) throws StringIndexOutOfBoundsException.
		int index = dbName.indexOf('?');
		StringBuilder buff = new StringBuilder();
		if (index >= 0) {
			buff.append(dbName, 0, index);
			String[] propList = dbName.substring(index + 1).split("&");
			for (String prop : propList) {
				index = prop.indexOf('=');
				props.put(prop.substring(0, index), prop.substring(index + 1));
			}
		} else {
			buff.append(dbName);
		}
		// Defaults are added only for keys the caller did not supply, so a caller's
		// autoReconnect=false in dbName is kept.
		if (!props.containsKey("useServerPrepStmts")) props.put("useServerPrepStmts", "true");
		if (!props.containsKey("useOldAliasMetadataBehavior")) props.put("useOldAliasMetadataBehavior", "true");
		if (!props.containsKey("autoReconnect")) props.put("autoReconnect", "true");  //SQL执行失败后，自动创建新连接
		if (!props.containsKey("useUnicode")) props.put("useUnicode", "true");
		// characterEncoding takes dbEncoding (GBK when translateDriverInfo received none) unless
		// dbName already sets it.
		if (!props.containsKey("characterEncoding")) props.put("characterEncoding", dbEncoding);
		// The cluster options are put unconditionally, so they overwrite any caller values, unlike
		// the defaults above.
		if (dbType.getProp() != null && dbType.getProp().contains("mysqlCluster=true")) {
			props.put("roundRobinLoadBalance", "true");
			props.put("failOverReadOnly", "false");
		}

		Class<Driver> clazz = null;
		try {
			// Lookup order is the catalog-specific loader from DynamicLoadLibManager first, then
			// the loader returned reflectively by DAOModule.getClassLoader, then Class.forName
			// when that loader is null. Any failure in the fallback is swallowed and leaves clazz
			// null.
			clazz = (Class<Driver>) DynamicLoadLibManager.loadClass(driverCatalog, driverClassName);
		} catch (ClassNotFoundException e) {
			try {
				ClassLoader clzLoader = (ClassLoader) Class.forName("quararix.repository.DAOModule").getDeclaredMethod("getClassLoader").invoke(null);
				clazz = clzLoader == null ? (Class<Driver>) Class.forName(driverClassName) : (Class<Driver>) clzLoader.loadClass(driverClassName);
			} catch (Exception ex) {
			}
		}

		//查询驱动是否支持该属性，对高低版本兼容
		try {
			// Asks the driver for its property list against a placeholder URL, then takes
			// whichever zeroDateTimeBehavior choice is spelled convertToNull or CONVERT_TO_NULL.
			// If the property is listed without either spelling, nothing is set.
			Driver driver = clazz.newInstance();
			DriverPropertyInfo[] infos = driver.getPropertyInfo("jdbc:mysql://localhost/test", null);
			for(DriverPropertyInfo info : infos){
				if(info.name.equals("zeroDateTimeBehavior")){
					String[] choices = info.choices;
					for(String choice : choices){
						if(choice.equals("convertToNull") || choice.equals("CONVERT_TO_NULL")){
							props.put("zeroDateTimeBehavior", choice);
							break;
						}
					}
					break;
				}
			}
		}
		catch (Exception ex){
			// When probing throws for any reason, including clazz being null, the upper-case
			// spelling is set only if the type's prop string contains "mysql8=true".
			if(dbType.getProp() != null && dbType.getProp().contains("mysql8=true"))
				props.put("zeroDateTimeBehavior", "CONVERT_TO_NULL");  //mysql8.*驱动
		}


		// Each option is written as key=value followed by '&'. props always holds the defaults, so
		// the buffer always ends in '&' and setLength removes exactly that character. HashMap
		// iteration means the option order in the URL is not fixed.
		buff.append('?');
		for (Map.Entry<String, String> e : props.entrySet()) {
			buff.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		buff.setLength(buff.length() - 1);
		String mysqlDbName =  buff.toString();
		String url;

		// IPv6 hosts use the address=(protocol=tcp)(host=..)(port=..) form, which needs no
		// brackets. Cluster types use the loadbalance subprotocol in both the IPv6 and plain
		// forms.
		boolean isCluster = dbType.getProp() != null && dbType.getProp().contains("mysqlCluster=true");
		if (isIPv6) {//IPv6支持
			if(isCluster) {
				url = "jdbc:mysql:loadbalance://address=(protocol=tcp)(host="+ipv6Addr+")(port="+ipv6Port+")/"+mysqlDbName;
			} else {
				url = "jdbc:mysql://address=(protocol=tcp)(host="+ipv6Addr+")(port="+ipv6Port+")/"+mysqlDbName;
			}
		} else {
			if(isCluster){
				url = "jdbc:mysql:loadbalance://"+serverName+"/"+mysqlDbName;
			} else {
				url = "jdbc:mysql://"+serverName+"/"+mysqlDbName;
			}
		}

		return url;
	}

	/**
	 * Merges options the same way as getMySQLUrl, but without loading a driver or setting
	 * zeroDateTimeBehavior.
	 */
	private static String getMariaDBUrl(DBType dbType, String driverCatalog,  String serverName, String dbName, String dbEncoding, String driverClassName, boolean isIPv6, String ipv6Addr, String ipv6Port) {
		Map<String, String> props = new HashMap<>();
		int index = dbName.indexOf('?');
		StringBuilder buff = new StringBuilder();
		if (index >= 0) {
			buff.append(dbName, 0, index);
			String[] propList = dbName.substring(index + 1).split("&");
			for (String prop : propList) {
				index = prop.indexOf('=');
				props.put(prop.substring(0, index), prop.substring(index + 1));
			}
		} else {
			buff.append(dbName);
		}
		if (!props.containsKey("useServerPrepStmts")) props.put("useServerPrepStmts", "true");
		if (!props.containsKey("useOldAliasMetadataBehavior")) props.put("useOldAliasMetadataBehavior", "true");
		if (!props.containsKey("autoReconnect")) props.put("autoReconnect", "true");  //SQL执行失败后，自动创建新连接
		if (!props.containsKey("useUnicode")) props.put("useUnicode", "true");
		if (!props.containsKey("characterEncoding")) props.put("characterEncoding", dbEncoding);
		if (dbType.getProp() != null && dbType.getProp().contains("mysqlCluster=true")) {
			props.put("roundRobinLoadBalance", "true");
			props.put("failOverReadOnly", "false");
		}

		buff.append('?');
		for (Map.Entry<String, String> e : props.entrySet()) {
			buff.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		// props always holds the defaults, so the trailing '&' is the one removed.
		buff.setLength(buff.length() - 1);
		String mysqlDbName =  buff.toString();

		return "jdbc:mariadb://"+serverName+"/"+mysqlDbName;
	}

	/**
	 * In a test environment, dbName alone forms an embedded URL. Otherwise a tcp server URL is
	 * built. Each setting is appended only when dbName, upper-cased, does not already contain
	 * ";NAME", so a caller's own value wins.
	 */
	private static String getH2Url(String serverName, String dbName){
		String url = "";
		CommonUtil commUtil = CommonUtil.getInstance();
		if(commUtil.isTestEnv()){
			url = "jdbc:h2:" + dbName;
			if(!dbName.toUpperCase().contains(";DB_CLOSE_DELAY")){
				url += ";DB_CLOSE_DELAY=-1";
			}
		}else{
			url = "jdbc:h2:tcp://"+serverName+"/"+dbName;
			if (!dbName.toUpperCase().contains(";MULTI_THREADED")) {
				url += ";MULTI_THREADED=1";
			}
			if(!dbName.toUpperCase().contains(";DB_CLOSE_DELAY")){
				url += ";DB_CLOSE_DELAY=-1";
			}
			if(!dbName.toUpperCase().contains(";CACHE_SIZE")){
				url += ";CACHE_SIZE=512000";
			}
		}
		return url;
	}

	/**
	 * Called only for IPv6 hosts without an explicit port, and returns null for any type not
	 * listed.
	 */
	private static String getDefaultPort(DBType dbType) {
		String result = null;
		switch (dbType.name()) {
			case "DB2_V9":
				result = "50000";
				break;
			case "MSSQL":
				result = "1433";
				break;
			case "ORACLE":
				result = "1521";
				break;
			case "SYBASE":
				result = "5000";
				break;
			case "MYSQL":
			case "INFOBRIGHT":
				result = "3306";
				break;
			case "POSTGRESQL":
			case "OPENGAUSS":
			case "GREENPLUM":
				result = "5432";
				break;
			case "GAUSSDB":
				result = "25308";
				break;
			case "GAUSS100":
                result = "1888";
                break;
		default:
			break;
		}
		return result;
	}

	/**
	 * 含方括号或至少两个冒号的地址视为IPv6
	 */
	private static boolean isIPv6(String serverAddr) {
		if (serverAddr == null) return false;
		if (serverAddr.contains("[") && serverAddr.contains("]")) return true;
		int ch = ':';  //出现两个以上冒号视为IPv6
		// A host containing both brackets was accepted above; otherwise two colons are needed. For
		// example, "db01:3306" has one colon and is not IPv6, while "fe80::1" has two and is.
		int p = serverAddr.indexOf(ch);
		if (p == -1) return false;
		p = serverAddr.indexOf(ch, p+1);
		return p > -1;
	}

	/**
	 * Closes the result set, statement and connection in that order. Each step catches its own
	 * exception, so a failure in one does not stop the rest.
	 */
	public static void closeDBObject(ResultSet rs, Statement stat, Connection dbConn) {
        try { if (rs!=null) { rs.close(); rs = null; } } catch (SQLException e) { }
        try { if (stat!=null) { stat.close(); stat = null; } } catch (SQLException e) { }
		try {
			if (dbConn != null) {
                try { //connection内部异常后commit会抛错，忽略之(正确做法是调用conn.isValid())
                    // A connection left in manual-commit mode is committed, not rolled back,
                    // before close, and auto-commit is switched back on. Connections whose
                    // metadata reports no transaction support skip this step.
                    if(supportsTransactions(dbConn)) {
                        if (!dbConn.getAutoCommit()) {
                            dbConn.commit();
                            dbConn.setAutoCommit(true);
                        }
                    }
                } catch (SQLException e) { }
				// close still runs after a failed commit, because the inner block catches its own
				// SQLException.
				dbConn.close();
				dbConn = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 将JDBC类型码转为类型名(部分JDBC数据库类型不属于JDBC标准)
	 */
	public static String getSqlTypeName(int sqlType) {
		String result ;
		// N-variants share the names of their plain forms. Codes 115, 123, 124 and 125 are grouped
		// with BIGINT, LONGVARCHAR, BINARY and BIT respectively.
		switch (sqlType) {
			case Types.NCHAR:
			case Types.CHAR: result = "CHAR"; break;
			case Types.NVARCHAR:
			case Types.VARCHAR: result = "VARCHAR"; break;
			case Types.TINYINT: result = "TINYINT"; break;
			case Types.SMALLINT: result = "SMALLINT"; break;
			case Types.INTEGER: result = "INTEGER"; break;
			case Types.BIGINT:
			case 115: result = "BIGINT"; break;
			case Types.FLOAT: result = "FLOAT"; break;
			case Types.REAL: result = "REAL"; break;
			case Types.DOUBLE: result = "DOUBLE"; break;
			case Types.NUMERIC: result = "NUMERIC"; break;
			case Types.DECIMAL: result = "DECIMAL"; break;

			case Types.DATE: result = "DATE"; break;
			case Types.TIME: result = "TIME"; break;
			case Types.TIMESTAMP: result = "TIMESTAMP"; break;
			case Types.BIT:
			case 125: result = "BIT"; break;
			case Types.BINARY:
			case 124: result = "BINARY"; break;
			case Types.VARBINARY: result = "VARBINARY"; break;
			case Types.LONGVARBINARY: result = "LONGVARBINARY"; break;
			case Types.LONGVARCHAR:
			case 123: result = "LONGVARCHAR"; break;

			case Types.CLOB: result = "CLOB"; break;
			case Types.BLOB: result = "BLOB"; break;

			// The listed types, including BOOLEAN and LONGNVARCHAR, and any code not handled above
			// all give "UNKNOWN".
			case Types.BOOLEAN:
			case Types.DATALINK:
			case Types.JAVA_OBJECT:
			case Types.NULL:
			case Types.OTHER:
			case Types.ARRAY:
			case Types.DISTINCT:
			case Types.LONGNVARCHAR:
			case Types.NCLOB:
			case Types.REF:
			case Types.ROWID:
			case Types.SQLXML:
			case Types.STRUCT:
				result = "UNKNOWN"; break;
			default: result = "UNKNOWN";
		}
		return result;
	}

	/**
	 * 将JDBC Type Name转换为Smartbi 值类型
	 */
	public static ValueType getValueType(int sqlType, ResultSet rs) throws SQLException {
		// Passes i = -1, telling the three-argument form that rs is a metadata row with TYPE_NAME,
		// COLUMN_SIZE and DECIMAL_DIGITS columns rather than a data result set.
		return getValueType(sqlType, rs, -1);
	}

	/**
	 * 将JDBC Type Name转换为Smartbi 值类型
	 */
	public static ValueType getValueType(int sqlType, ResultSet rs, int i) throws SQLException {
		ValueType result ;
		switch (sqlType) {
			case Types.CHAR:
			case Types.NCHAR:
			case Types.VARCHAR:
			case Types.NVARCHAR:
				// Character types consult a TYPE_NAME column whatever i is. date, time, datetime2
				// and datetimeoffset become DATE, TIME or DATETIME. A null rs or a result set
				// without that column throws, and the catch gives STRING.
				try {
					//ODBC for mssql
					String typeName = rs.getString("TYPE_NAME");
					if ("date".equals(typeName)) result = ValueType.DATE;
					else if ("time".equals(typeName)) result = ValueType.TIME;
					else if ("datetime2".equals(typeName) || "datetimeoffset".equals(typeName)) result =  ValueType.DATETIME;
					else result = ValueType.STRING;
				} catch (Exception e) {
					result = ValueType.STRING;
				}
				break;
			case Types.LONGNVARCHAR:  //JDBC 1.6+
				// LONGNVARCHAR is ASCII unless the metadata class name contains "presto". A null
				// rs or failing metadata keeps ASCII.
				result = ValueType.ASCII;
				try {
					if (rs != null && rs.getMetaData() != null
							&& rs.getMetaData().getClass().getName().toLowerCase().indexOf("presto") != -1) {
						result = ValueType.STRING;
					}
				} catch (Exception e) {
				}
				break;
			// Same rule as LONGNVARCHAR, except the class name test looks for "sybase".
			case Types.LONGVARCHAR:
			case 123:
				result = ValueType.ASCII; //case of "Unicode"
				try {
					if (rs != null && rs.getMetaData() != null
							&& rs.getMetaData().getClass().getName().toLowerCase().indexOf("sybase") != -1) {
						//JDBC驱动内部bug,getColumnTypeName()时会转出-1对应的类型，
						//再经getMethod()调用sybase内部方法获得类型码，就会出现无法识别的类型码:384，从而抛异常
						//暂时这样，大长文本用java.lang.String,对于sybase，使用jTDS-JDBC
						result = ValueType.STRING;
					}
				} catch (Exception e) {
				}
				break;
			case Types.BIT:
			case Types.TINYINT:
			case Types.BOOLEAN:
			case 125:
				// BIT, TINYINT, BOOLEAN and code 125 all map to INTEGER.
				result =  ValueType.INTEGER;
				break;
			case Types.SMALLINT:
				result =  ValueType.INTEGER;
				break;
			case Types.INTEGER:
				result =  ValueType.INTEGER;
				// With i == -1, unsignedness comes from the TYPE_NAME column of rs; otherwise from
				// the column type name at index i in the metadata. An unsigned int needs BIGINT
				// because its range exceeds Java's int.
				if (i==-1 && isUnsignedType(rs, null, 0, true)) {
					result = ValueType.BIGINT;
				} else {//如果列可能是无符号32位整数
					if (rs != null && isUnsignedType(rs, rs.getMetaData(), i, false)) {
						result = ValueType.BIGINT;
					}
				}
				break;
			case Types.BIGINT:
			case 115:
				result =  ValueType.BIGINT;
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				// A null rs gives BIGDECIMAL without inspecting precision. Otherwise
				// getDecimalType picks from precision and scale.
				if (rs == null) result = ValueType.BIGDECIMAL;
				else result = getDecimalType(rs, rs.getMetaData(), i);
				break;
			case Types.DOUBLE:
			case Types.REAL:
			case Types.FLOAT:
				result =  ValueType.DOUBLE;
				break;
			case Types.NULL:
				result = ValueType.UNKNOWN;
				break;
			case Types.DATE:
				result = ValueType.DATE;
				break;
			case Types.TIME:
				result = ValueType.TIME;
				break;
			case Types.TIMESTAMP:
				result = ValueType.DATETIME;
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
			case 124:
				result = ValueType.BINARY;
				break;
			case Types.OTHER:
				result =  ValueType.UNKNOWN;
				// For OTHER, a metadata row whose TYPE_NAME is nvarchar or nvarchar2 becomes
				// STRING, and a data column typed uint4 becomes BIGINT. Any exception leaves
				// UNKNOWN.
				try {
					if (i == -1) {
						String typeName = rs.getString("TYPE_NAME");
						if ("nvarchar".equalsIgnoreCase(typeName) || "nvarchar2".equalsIgnoreCase(typeName) ) result = ValueType.STRING;
					}else {
						//opengauss(postgresql)
						String typeName = rs.getMetaData().getColumnTypeName(i);
						if ("uint4".equalsIgnoreCase(typeName)) {
							result =  ValueType.BIGINT;
						}
					}
				}catch (Exception e){
				}
				break;
			case Types.ARRAY:
				result = ValueType.ARRAY;
				break;
			case Types.CLOB:
				// CLOB maps to ASCII, like the long character types.
				result = ValueType.ASCII;
				break;
			case Types.DATALINK: //JDBC 1.6+
			case Types.JAVA_OBJECT:
			case Types.DISTINCT:
			case Types.STRUCT:
			case Types.REF:
			case Types.ROWID: //JDBC 1.6+
			case Types.SQLXML: //JDBC 1.6+
			default:
				result = ValueType.UNKNOWN;
		}
		return result;
	}

	/**
	 * 是无符号整数类型
	 * @param isTableDefine true: 从resultSet的TYPE_NAME取类型名; false: 从meta的第i列取类型名
	 */
	public static boolean isUnsignedType(ResultSet resultSet, ResultSetMetaData meta, int i, boolean isTableDefine) {
		// The match is a case-insensitive search for "unsigned". A null or empty type name, or any
		// exception while reading it, gives false.
		String typeName = "";
		try {
			if (isTableDefine) {
				typeName = resultSet.getString("TYPE_NAME");
			} else {
				typeName = meta.getColumnTypeName(i);
			}
			if (StringUtil.isNullOrEmpty(typeName)) return false;
			return typeName.toLowerCase().contains("unsigned");
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Decimal 类型, 进行更合理的修正
	 */
	public static ValueType getDecimalType (ResultSet rs, ResultSetMetaData meta, int i) {
		ValueType result = ValueType.BIGDECIMAL;
		try {
			// i == -1 selects the metadata-row reading. Any exception from either path falls back
			// to BIGDECIMAL.
			boolean fromTableDef = i == -1;
			if (fromTableDef) {
				result = getDecimalTypeByRS(rs);
			} else {
				result = getDecimalTypeByMeta(meta, i);
			}
		} catch (Exception e) {
			result = ValueType.BIGDECIMAL;
		}
		return result;
	}

	private static ValueType getDecimalTypeByMeta(ResultSetMetaData meta, int i) throws SQLException {
		ValueType result;
		int percision = meta.getPrecision(i);
		int scale = meta.getScale(i);
		// Precision and scale both zero means the driver gave no sizes, so BIGDECIMAL is returned.
		if (percision==0 && scale==0) {
			return ValueType.BIGDECIMAL;
		}
		// Scale 0 with precision under 10 gives INTEGER, for example NUMERIC(9,0); otherwise
		// BIGINT, for example NUMERIC(12,0). A nonzero scale with precision under 16 gives DOUBLE,
		// for example DECIMAL(10,2); otherwise BIGDECIMAL, for example DECIMAL(20,4).
		if (scale==0)  {
			if (percision < 10) {
				result = ValueType.INTEGER;
			} else {
				result = ValueType.BIGINT;
			}
		} else {
			if (percision < 16) {
				result = ValueType.DOUBLE;
			} else {
				result = ValueType.BIGDECIMAL;
			}
		}
		return result;
	}

	private static ValueType getDecimalTypeByRS(ResultSet rs) throws SQLException {
		ValueType result;
		// getInt returns 0 for SQL NULL, so DECIMAL_DIGITS is read again as a string to tell a
		// real scale of 0 from a missing one. A missing scale gives BIGDECIMAL.
		if (rs.getInt("DECIMAL_DIGITS")==0) {
			String decimalDigits = rs.getString("DECIMAL_DIGITS");
			if(StringUtil.isNullOrEmpty(decimalDigits)) {
				return ValueType.BIGDECIMAL;
			}
			// COLUMN_SIZE serves as the precision, with the same thresholds as
			// getDecimalTypeByMeta: under 10 gives INTEGER, otherwise BIGINT; with a scale, under
			// 16 gives DOUBLE.
			if (rs.getInt("COLUMN_SIZE") < 10)  {
				result = ValueType.INTEGER;
			} else {
				result = ValueType.BIGINT;
			}
		} else {
			if (rs.getInt("COLUMN_SIZE") < 16) {
				result = ValueType.DOUBLE;
			} else {
				result = ValueType.BIGDECIMAL;
			}
		}
		return result;
	}

	/**
	 * Maps each listed type to the character that wraps identifiers, either a double quote or a
	 * backtick. getIdentifierQuotes returns this same HashMap, so a change made through it is seen
	 * by every later getIdentifierQuote call.
	 */
	private static Map<DBType, String> quotes = new HashMap<>();
	static {
		quotes.put(DBType.ORACLE, "\"");
		quotes.put(DBType.ORACLE_OCI, "\"");
		quotes.put(DBType.DB2, "\"");
		quotes.put(DBType.DB2_V9, "\"");
		quotes.put(DBType.DB2_400, "\"");
        quotes.put(DBType.DAMENG, "\"");
        quotes.put(DBType.DAMENG_V6, "\"");
        quotes.put(DBType.SHENTONG, "\"");
		quotes.put(DBType.MSSQL, "\"");
        quotes.put(DBType.KINGBASE, "\"");
        quotes.put(DBType.KINGBASE_V8, "\"");           //checking!
        quotes.put(DBType.KINGBASEANALYTICS, "\"");
        quotes.put(DBType.JDBC4OLAP, "\"");
		quotes.put(DBType.HANA, "\"");
		quotes.put(DBType.CLICK_HOUSE, "`");
		quotes.put(DBType.POSTGRESQL, "\"");
		quotes.put(DBType.OPENGAUSS, "\"");
		quotes.put(DBType.GREENPLUM, "\"");
		quotes.put(DBType.GAUSSDB, "\"");
        quotes.put(DBType.GAUSS100, "\"");
        quotes.put(DBType.GAUSS200, "\"");
		quotes.put(DBType.VERTICA, "\"");
		quotes.put(DBType.TERADATA, "\"");
		quotes.put(DBType.TERADATA_V12, "\"");
		quotes.put(DBType.TIMESTEN, "\""); //checking!
		quotes.put(DBType.PRESTO, "\""); 
		quotes.put(DBType.MYSQL, "`");
        quotes.put(DBType.OBASE, "\"");          //checking!
		quotes.put(DBType.INFOBRIGHT, "`");    //checking!
		quotes.put(DBType.HADOOP_HIVE, "`");
        quotes.put(DBType.HADOOP_HIVE_V1, "`"); //checking!
        quotes.put(DBType.XINGHUAN, "`"); //checking!
		quotes.put(DBType.SPARK_SQL, "`");
		quotes.put(DBType.SYBASE, "`");
		quotes.put(DBType.ALIYUN_ANALYTIC_DB, "`");
		quotes.put(DBType.ALIYUN_MAX_COMPUTE, "`");
		quotes.put(DBType.IMPALA, "`");
		quotes.put(DBType.KYLIN, "\"");
		quotes.put(DBType.MONETDB, "\""); //only column names!!!
	}
	
	public static String getIdentifierQuote(DBType dbType) {
		// Types missing from the map, such as HSQL or H2, get an empty string, so callers can
		// concatenate without a null check.
		String quote = quotes.get(dbType);
		return quote == null ? "" : quote;
	}
	
	public static Map<DBType, String> getIdentifierQuotes() {
		return quotes;
	}

	public static boolean supportsTransactions(Connection conn) {
        // Returns false for a null connection, null metadata, or a SQLException from the metadata
        // call.
        boolean supports = false;
        if (conn != null) {
            try {
                if (conn.getMetaData() != null) {
                    supports = conn.getMetaData().supportsTransactions();
                }
            } catch (SQLException e) {
            }
        }
        return supports;
    }

    public static boolean supportsBatchUpdates(Connection conn) {
        boolean supports = false;
        if (conn != null) {
            try {
                // A driver whose name contains "clickhouse" (case-sensitive) is reported as not
                // supporting batches without asking it. A metadata failure also gives false.
                if(!conn.getMetaData().getDriverName().contains("clickhouse")) {
                    supports = conn.getMetaData().supportsBatchUpdates();
                }
            } catch (SQLException e) {
            }
        }
        return supports;
    }

    /**
	 * 1、date:将时间格式化成相应时间格式
	 * 2、time：将时间格式化成相应时间格式
	 * 3、dateTime：将时间格式化成相应时间格式
	 * @param dateStr 时间字符串或毫秒数
	 * @param pattern 需要转成的时间格式 如：yyyy-MM-dd HH:mm:ss
	 */
    public static String getFormatDate(String dateStr, String pattern) {
        Date date = null;
        String defaultPattern = null;
        // Shapes are tried in order: all digits as epoch milliseconds, full datetime, datetime
        // without seconds, date only, then time with or without seconds. Shorter forms are padded
        // to the full datetime shape so one parser handles them all, and defaultPattern remembers
        // the incoming shape. dateStr must not be null.
        if(Pattern.compile("^\\d+$").matcher(dateStr).find()) {  //数值型毫秒数
            date = new Date(Long.valueOf(dateStr));
            defaultPattern = "yyyy-MM-dd HH:mm:ss";
        } else if(Pattern.compile("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$").matcher(dateStr).find()) {
            defaultPattern = "yyyy-MM-dd HH:mm:ss";
        } else if(Pattern.compile("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}$").matcher(dateStr).find()) {
            dateStr += ":00";
            defaultPattern = "yyyy-MM-dd HH:mm:ss";
        } else if(Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$").matcher(dateStr).find()) {
            dateStr += " 00:00:00";
            defaultPattern = "yyyy-MM-dd";
        } else if(Pattern.compile("^\\d{2}:\\d{2}:\\d{2}$").matcher(dateStr).find()) {
            dateStr = "1970-01-01 " + dateStr;
            defaultPattern = "HH:mm:ss";
        } else if(Pattern.compile("^\\d{2}:\\d{2}$").matcher(dateStr).find()) {
            dateStr = "1970-01-01 " + dateStr + ":00";
            defaultPattern = "HH:mm:ss";
        } else {					//其他格式，原样返回
            return dateStr;
        }

        // Only the text shapes need parsing; the digit shape already built its Date.
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
        // reaching the catch.
        if(date == null) {
        	try {
       			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr);
        	} catch (ParseException e) {
        		//不明匹配，默认返回截取日期
        		return defaultPattern.startsWith("yyyy") ? dateStr.substring(0,defaultPattern.length()) : dateStr.substring(dateStr.length() - defaultPattern.length());
        	}
        }
		// A null pattern returns the value in the shape it arrived in. For example, "14:30" was
		// padded with the date prefix and ":00", so it comes back as "14:30:00".
		if(pattern == null) pattern = defaultPattern;
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(date);
    }
    
    public static String getRealValue(DBType dbType, ValueType dataType, String stringValue) {
    	//最好能用PreparedStatement.执行SQL
    	String pattern = null;
    	// Only DATE, TIME and DATETIME leave this switch with a pattern set. Every other case
    	// returns here, so the dialect switch below handles date and time values alone.
    	switch(dataType) {
    		case STRING:
    		case ASCII:
    			// Single quotes are doubled inside the literal, so it's becomes 'it''s'.
    			return "'" + StringUtils.replace(stringValue, "'", "''") + "'";
    		case DATE:
    			pattern = "yyyy-MM-dd";
    			break;
    		case TIME:
    			pattern = "HH:mm:ss";
    			break;
    		case DATETIME:
    			pattern = "yyyy-MM-dd HH:mm:ss";
    			break;
    		case INTEGER:
    		case DOUBLE:
    		case LONG:
    		case BIGINT:
    		case BIGDECIMAL:
    			// Numbers pass through bare only when BigDecimal accepts them. For example, "12.5"
    			// stays 12.5, but "12,5" becomes '12,5'.
    			try {
    				//不写' '包围
    				new BigDecimal(stringValue);
    				return stringValue;
    			} catch(NumberFormatException e) {
    				return "'" + StringUtils.replace(stringValue, "'", "''") + "'";  //假数字，照常写'stringValue'
    			}
    		case BINARY:
    		case ARRAY:
    		case SET:
    		case UNKNOWN:
    			//unsupport!!, JDBC Sql-Param-Types: [Array,BigDecimal,Blob,Boolean,Byte,Bytes,
   				//DateNoTime,DateNoDate,DateWithTimestamp,DateTime,Double,Float,Int,Long,
   				//NString,Null,Object,Ref,Short,String,Struct,Url]
    			return stringValue;
    		default: return stringValue;
    	}
    	
    	//单引号转义，防止拼入SQL的值截断字符串常量
    	String mappingValue = StringUtils.replace(getFormatDate(stringValue, pattern), "'", "''");
    	// Each named type wraps the formatted text in its own conversion. Types without a case
    	// reach the default branch, which consults the dialect class.
    	switch(dbType.name()) {
    		case "ORACLE": case "ORACLE_OCI":
    			switch (dataType) {
    				case DATE: return "to_date('" + mappingValue + "', 'yyyy-mm-dd')";
    				case TIME: return "to_date('" + mappingValue + "', 'hh24:mi:ss')";
    				case DATETIME: return "to_date('" + mappingValue + "', 'yyyy-mm-dd hh24:mi:ss')";
    				default: return "'" + mappingValue + "'";
    			}
    		case "POSTGRESQL": case "GREENPLUM": case "GAUSSDB": case "GAUSS100": case "OPENGAUSS":
    			switch (dataType) {
    				case DATE: return "(date'" + mappingValue + "')";
    				case TIME: return "(time'" + mappingValue + "')"; 
    				case DATETIME: return "(timestamp'" + mappingValue + "')";
    				default: return "'" + mappingValue + "'";
    			}
    		case "VERTICA":
    			switch (dataType) {
    				case DATE: return "to_date('" + mappingValue + "', 'yyyy-mm-dd')";
    				case TIME: return "('" + mappingValue + "'::time)";  //cast(x as time), ::time
    				case DATETIME: return "to_timestamp('" + mappingValue + "', 'yyyy-mm-dd hh24:mi:ss')";
    				default: return "'" + mappingValue + "'";
    			}
    		case "ACCESS":  //Jet 
    			// ACCESS wraps every date and time type in '#' delimiters without quotes.
    			return "#" + mappingValue + "#"; 
    		case "TERADATA": case "TERADATA_V12":
    			switch (dataType) {
    				case DATE: return "cast('" + mappingValue + "' as date format 'YYYY-MM-DD')";
    				case TIME: return "cast('" + mappingValue + "' as time format 'HH:MI:SS')";
    				case DATETIME: return "cast('" + mappingValue + "' as timestamp format 'YYYY-MM-DDBHH:MI:SS')";
    				default: return "'" + mappingValue + "'";
    			}
    		case "DB2": case "DB2_V9": case "DB2_400":
    			switch (dataType) {
    				case DATE: return "date('" + mappingValue + "')";
    				case TIME: return "time('" + mappingValue + "')"; 
    				case DATETIME: return "to_date('" + mappingValue + "', 'yyyy-mm-dd hh24:mi:ss')";
    				default: return "'" + mappingValue + "'";
    			}
    		case "GBASE8T":
    			switch (dataType) {
    				case DATE: return "to_date('" + mappingValue + "','yyyy-mm-dd')"; 
    				case TIME: return "to_date('" + mappingValue + "','HH:MI:SS')";
    				case DATETIME: return "to_date('" + mappingValue + "','yyyy-mm-dd HH:MI:SS')";
    				default: return "'" + mappingValue + "'";
    			}
    		case "GBASE8S_V84":
    			switch (dataType) {
    				case DATE: return "to_date('" + mappingValue + "','%Y-%m-%d')"; 
    				case TIME: return "to_date('" + mappingValue + "','%H:%M:%S')";
    				case DATETIME: return "to_date('" + mappingValue + "','%Y-%m-%d %H:%M:%S')";
    				default: return "'" + mappingValue + "'";
    			}
    		case "INFORMIX":
    			switch (dataType) {
    				case DATE: return "to_date('" + mappingValue + "','%Y-%m-%d')"; 
    				case TIME: return "to_date('" + mappingValue + "','%H:%M:%S')"; 
    				case DATETIME: return "to_date('" + mappingValue + "','%Y-%m-%d %H:%M:%S')"; 
    				default: return "'" + mappingValue + "'";
    			}
    		case "MSSQL":
    			switch (dataType) {
    				case DATE: return "cast('" + mappingValue + "' as date)";
    				case TIME: return "cast('" + mappingValue + "' as time)"; 
    				case DATETIME: return "cast('" + mappingValue + "' as datetime)"; 
    				default: return "'" + mappingValue + "'";
    			}
    		case "PRESTO":
    			switch (dataType) {
					case DATE: return "parse_datetime('" + mappingValue + "','Y-M-d')"; 
					case TIME: return "parse_datetime('" + mappingValue + "','HH:mm:SS')"; 
					case DATETIME: return "parse_datetime('" + mappingValue + "','Y-M-d HH:mm:SS')"; 
					default: return "'" + mappingValue + "'";
    			}
    		case "ALIYUN_ANALYTIC_DB":
    			switch (dataType) {
					case DATE: return "str_to_date('" + mappingValue + "','%Y-%m-%d')"; 
					case TIME: return "str_to_date('" + mappingValue + "','%H:%i:%s')"; 
					case DATETIME: return "str_to_date('" + mappingValue + "','%Y-%m-%d %H:%i:%s')"; 
					default: return "'" + mappingValue + "'";
    			}
    		case "ALIYUN_MAX_COMPUTE":   //不支持DATE类型(MC的DATETIME格式是yyyy-mm-dd hh:mi:ss)
    			switch (dataType) {
    				case DATE: return "to_date('" + mappingValue + "', 'yyyy-mm-dd')";
    				// TIME values get a fixed date prefix so the text matches the datetime format
    				// string passed to to_date.
    				case TIME: return "to_date('1970-01-01 " + mappingValue + "', 'yyyy-mm-dd hh:mi:ss')";
    				case DATETIME: return "to_date('" + mappingValue + "', 'yyyy-mm-dd hh:mi:ss')";
    				default: return "'" + mappingValue + "'";
    		}
			case "KYLIN":
				switch (dataType) {
					case DATE: return "cast('" + mappingValue + "' as DATE)";
					case TIME: return "cast('" + mappingValue + "' as TIME)";
					case DATETIME: return "cast('" + mappingValue + "' as TIMESTAMP )";
					default: return "'" + mappingValue + "'";
				}
            case "MYSQL":
            case "SYBASE": case "EXCEL": case "ODBC": case "HSQL": case "KINGBASE": case "DAMENG":	case "H2":
            case "INFOBRIGHT": case "GBASE": case "HADOOP_HIVE": case "SHENTONG": case "QUARARIX_EXCEL": case "DEFAULT":
            default:
    			// The listed names and any other type share this branch. The dialect's getDateSql
    			// output is used when it is non-blank; otherwise the text is simply quoted.
    			String dateSql = convertDate(dbType, dataType, mappingValue);
    			if(StringUtils.isNotBlank(dateSql)) return dateSql;
				return "'" + mappingValue + "'";
    	}
    }

	private static String convertDate(DBType dbType, ValueType dataType, String stringValue) {
		try {
			// The factory class is loaded through this class's loader, and both getDialectInstance
			// and getDateSql are invoked reflectively. Any failure, including a missing class or
			// method, yields null, and getRealValue then falls back to a quoted literal.
			Object dialect = MethodUtils.invokeStaticMethod(
					Class.forName("quararix.freequery.basicdata.DataSourceInterfaceFactory", true, DbUtil.class.getClassLoader()),
					"getDialectInstance", dbType);
			String dateSql = (String) MethodUtils.invokeMethod(dialect, "getDateSql", new Object[]{dbType, dataType, stringValue}, new Class[]{DBType.class, ValueType.class, String.class});
			if(!StringUtils.isNotBlank(dateSql))
				return null;
			return dateSql;
		} catch (Exception e) {
			return null;
		}
	}

}
