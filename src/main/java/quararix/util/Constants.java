/*
 * Holds configuration key names and their default values, plus a few cache and handler keys.
 * Several keys share one string, so a single setting controls all of them. REPORT_BO_POOL drives
 * three pool sizes, REPORT_OUTPUT_POOL drives three, and MEMDB_POOL_MAXTOTAL drives four. Keys
 * that share a string also share the same default, so a missing setting gives the same number
 * everywhere.
 */
package quararix.util;

public final class Constants {
	private Constants() {
	}

	public static final String QUARARIX_UNION_DB_NAME = "QuararixUnionDB";

	/**
	 * The id is the name with a "DS." prefix.
	 */
	public static final String QUARARIX_UNION_DB_ID = "DS.QuararixUnionDB";

	/**
	 * 表示内存分析中从数据库中导入的最大行数，如果没有设置则设定为1000
	 */
	public static final String KEY_MEMDB_MAXROW = "MEMDB_MAXROW";
	public static final int DEFAULT_MEMDB_MAXROW = 1000;

	/**
	 * 表示Spark SQL的取ResultSet的最大行数
	 */
	public static final String KEY_SPARKSQL_LIMIT_MAXROW = "SPARKSQL_LIMIT_MAXROW";
	public static final int DEFAULT_SPARKSQL_LIMIT_MAXROW = 100000;

	/**
	 * 表示仪表盘报表最大并发数
	 */
	public static final String KEY_REPORT_BO_POOL = "REPORT_BO_POOL";
	public static final int DEFAULT_REPORT_BO_POOL = 300;

	/**
	 * 表示电子表格报表最大并发数，与REPORT_BO_POOL共用key和值
	 */
	public static final String KEY_SPREAD_SHEET_REPORT_BO_POOL = "REPORT_BO_POOL";
	public static final int DEFAULT_SPREAD_SHEET_REPORT_BO_POOL = 300;

	/**
	 * 表示仪表盘报表读取报表最大并发数，与REPORT_BO_POOL共用key和值
	 */
	public static final String KEY_BUSINESSVIEWBOPOOL_MAXTOTAL = "REPORT_BO_POOL";
	public static final int DEFAULT_BUSINESSVIEWBOPOOL_MAXTOTAL = 300;

	/**
	 * 表示仪表盘读取已经执行的报表最大并发数
	 */
	public static final String KEY_REPORT_OUTPUT_POOL = "REPORT_OUTPUT_POOL";
	public static final int DEFAULT_REPORT_OUTPUT_POOL = 100;
	/**
	 * 表示电子表格读取已经执行的报表最大并发数，与REPORT_OUTPUT_POOL共用key和值
	 */
	public static final String KEY_SPREAD_SHEET_REPORT_EXECUTED_REPORT_POOL = "REPORT_OUTPUT_POOL";
	public static final int DEFAULT_SPREAD_SHEET_REPORT_EXECUTED_REPORT_POOL = 100;
	/**
	 * 表示电子表格读取执行的报表最大并发数，与REPORT_OUTPUT_POOL共用key和值
	 */
	public static final String KEY_SPREAD_SHEET_REPORT_OUTPUT_POOL = "REPORT_OUTPUT_POOL";
	public static final int DEFAULT_SPREAD_SHEET_REPORT_OUTPUT_POOL = 100;

	/**
	 * 表示内存分析，或者其他的SQLQueryBO内部获取列表值等操作的查询使用的数据库连接池的大小
	 */
	public static final String KEY_MEMDB_POOL_MAXTOTAL = "MEMDB_POOL_MAXTOTAL";
	public static final int DEFAULT_MEMDB_POOL_MAXTOTAL = 200;

	/**
	 * 表示电子表格查询DB使用的数据库连接池的大小，与MEMDB_POOL_MAXTOTAL共用key和值
	 */
	public static final String KEY_DBSQLRESULTSTOREPOOL_MAXTOTAL = "MEMDB_POOL_MAXTOTAL";
	public static final int DEFAULT_DBSQLRESULTSTOREPOOL_MAXTOTAL = 200;
	
	/**
	 * 表示"联合查询"使用的缓存池大小
	 */
	public static final String KEY_COMBINE_QUERY_CACHE_SIZE = "MEMDB_POOL_MAXTOTAL";
	public static final int DEFAULT_COMBINE_QUERY_CACHE_SIZE = 200;

	/**
	 * 网格表格报表的最大输出单元格数量
	 */
	public static final String KEY_REPORT_MAX_CELLS = "REPORT_MAX_CELLS";
	public static final int DEFAULT_REPORT_MAX_CELLS = 200000;

	/**
	 * 表示内存分析分批从数据库加载时的分批数，默认值为1000
	 */
	public static final String KEY_MEMDB_FETCH_SIZE = "MEMDB_FETCH_SIZE";
	public static final int DEFAULT_MEMDB_FETCH_SIZE = 1000;

	/**
	 * 表示洞察使用的数据库连接池的大小
	 */
	public static final String KEY_INSIGHT_DATA_POOL = "MEMDB_POOL_MAXTOTAL";
	public static final int DEFAULT_INSIGHT_DATA_POOL = 200;

	/**
	 * 表示Old以内存百分比参与原始数据体计算
	 */
	public static final String KEY_OLD_MEMORY = "OLD_MEMORY";

	/**
	 * Same cell limit, 200000, as DEFAULT_REPORT_MAX_CELLS, but read from its own key.
	 */
	public static final String KEY_MEMDB_MAXCELLS = "MEMDB_MAXCELLS";
	public static final int DEFAULT_MEMDB_MAXCELLS = 200000;

	/**
	 * 表示洞察导入数据的分页大小
	 */
	public static final String KEY_INSIGHT_LOADDATA_PAGESIZE = "INSIGHT_LOADDATA_PAGESIZE";
	/**
	 * A thousand times the 1000-row defaults used for MEMDB_MAXROW and MEMDB_FETCH_SIZE.
	 */
	public static final int DEFAULT_INSIGHT_LOADDATA_PAGESIZE = 1000000;

	/**
	 * 表示BO端远程查询HSQL数据集的分页大小
	 */
	public static final String KEY_HSQL_RESULT_MAX_COUNT = "HSQL_ResultMaxCount";
	public static final int DEFAULT_HSQL_RESULT_MAX_COUNT = 1000;

	/**
	 * 表示控件中模糊查询的内容点击查询所记载的最大值，默认值为100
	 */
	public static final String KEY_QUERY_DEFAULT_ROWS = "QUERY_DEFAULT_ROWS";
	public static final int DEFAULT_QUERY_DEFAULT_ROWS = 100;

	/**
	 * 表示查询控件中是否返回总条数，默认为true
	 */
	public static final String KEY_QUERY_RETRIEVECOUNT = "QUERY_RETRIEVECOUNT";
	public static final boolean DEFAULT_QUERY_RETRIEVECOUNT = true;

	/**
	 * 取出数据库中的名称值集合最大行数,默认100行
	 */
	public static final String KEY_FUSION_CHART_MAXROW = "FUSION_CHART_MAXROW";
	public static final int DEFAULT_FUSION_CHART_MAXROW = 100;
	
	/**
	 * 是否进行结果集缓存
	 */
	public static final String KEY_SYSTEM_AUTOCACHE = "SYSTEM_AUTOCACHE";
	/**
	 * Result caching and, in the next key, paging both default to on.
	 */
	public static final boolean DEFAULT_SYSTEM_AUTOCACHE = true;
	
	/**
	 * 是否进行分页
	 */
	public static final String KEY_SYSTEM_PAGE = "SYSTEM_PAGE";
	public static final boolean DEFAULT_SYSTEM_PAGE = true;
	
	/**
	 * DBSQLResultStorePool，DB方式取数池缓存
	 */
	public static final String CACHE_KEY_DBSQLRESULTSTOREPOOL_MAXTOTAL = "DBSQLRESULTSTOREPOOL_MAXTOTAL";

	/**
	 * BusinessViewBOPool，仪表盘和电子表格读取报表池缓存
	 */
	public static final String CACHE_KEY_BUSINESSVIEWBOPOOL_MAXTOTAL = "BUSINESSVIEWBOPOOL_MAXTOTAL";

	/**
	 * SpreadSheetReportExecutedReportPool，电子表格读取已执行的报表池
	 */
	public static final String CACHE_KEY_SPREAD_SHEET_REPORT_EXECUTED_REPORT_POOL = "SPREAD_SHEET_REPORT_EXECUTED_REPORT_POOL";

	/**
	 * Unlike the configuration keys, each cache key has its own string. For example,
	 * DBSQLRESULTSTOREPOOL_MAXTOTAL is used here rather than the shared MEMDB_POOL_MAXTOTAL.
	 */
	public static final String CACHE_KEY_ALL_DATA_SOURCE = "ALL_DATA_SOURCE";
	
	/**
	 * 定义全局标识key,sql查询入口类
	 */
	public static final String KEY_SQL_QUERY_HANDLER = "key_sql_query_handler";
	/**
	 * 增强数据集中的sql查询走原有视图查询
	 */
	public static final String VALUE_VIEW_SQL_QUERY_HANDLER = "AUGMENTED_DATASET_VIEW";

}
