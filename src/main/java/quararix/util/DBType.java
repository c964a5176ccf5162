package quararix.util;

/**
 * 数据库类型
 * <p>
 * DbUtil matches the constants by name() (translateDriverInfo, getDefaultPort, getRealValue) and
 * by valueOf on an upper-cased type name, so each name is the type's key.
 */
public enum DBType {
	ACCESS,
	ALIYUN_ANALYTIC_DB,
	ALIYUN_MAX_COMPUTE,
	CLICK_HOUSE,
	DAMENG,
	DAMENG_V6,
	DB2,
	DB2_400,
	DB2_V9,
	EXCEL,
	GAUSS100,
	GAUSS200,
	GAUSSDB,
	GBASE,
	GBASE8S_V84,
	GBASE8T,
	GREENPLUM,
	H2,
	HADOOP_HIVE,
	HADOOP_HIVE_V1,
	HANA,
	HSQL,
	HUAWEI,
	IMPALA,
	INFOBRIGHT,
	INFORMIX,
	JDBC4OLAP,
	KINGBASE,
	KINGBASEANALYTICS,
	KINGBASE_V8,
	KYLIN,
	MARIADB,
	MONETDB,
	MSSQL,
	MYSQL,
	OBASE,
	OCEANBASE,
	ODBC,
	OPENGAUSS,
	ORACLE,
	ORACLE_OCI,
	POSTGRESQL,
	PRESTO,
	QUARARIX_EXCEL,
	SHENTONG,
	SPARK_SQL,
	SYBASE,
	TERADATA,
	TERADATA_V12,
	TIMESTEN,
	VERTICA,
	XINGHUAN,
	/** 其他数据库 */
	DEFAULT;

	/**
	 * The type's option text, read by DbUtil as flags such as "mysqlCluster=true",
	 * "mysql8=true" or "dameng6=true". No type carries options, so this is null.
	 */
	public String getProp() {
		return null;
	}
}
