/*
 * Lists error codes shared across the program. Each constant's toString looks up a localized
 * message by the constant's name through a MessageHelper created for this enum class. If that
 * lookup throws, it logs the error and returns the bare name instead.
 */
package quararix.util;

import org.apache.log4j.Logger;

public enum CommonErrorCode {
	CONNECTION_INFO_PROVIDER_NOT_FOUND,
	
	CONNECTION_INFO_PROVIDER_RETURN_NULL,
	
	GET_CONNECTION_FAIL,
	
	DATABASE_NOT_SUPPORT_CHARSET,
	
	DATABASE_NOT_SUPPORT,
	
	DECLARE_METHOD_ERROR,
	
	HIBERNATE_EXCEPTION,
	
	METHOD_NAME_ERROR,
	
	NULL_POINTER_ERROR,
	
	PARAM_COUNT_ERROR,
	
	PARAM_TYPE_ERROR,
	
	SESSION_INVALID,
	
	/**
	 * The name is the message key, so its spelling must match the key in the message resources
	 * exactly.
	 */
	UNKOWN_ERROR,
	
	XML_ERROR,
	/**
	 * 请上传XML文件
	 */
	PLEASE_UPLOAD_AN_XML_FILE,
	
	LICENSE_ERROR,
	
	LICENSE_MODULE_MISSING,

	/**内置对象不能编辑或删除**/
	BUILTIN_NOT_MODIFIABLE,
	
	LICENSE_EXCEED_LIMIT,
	LICENSE_REPORT_COUNT_EXCEED_LIMIT,
	LICENSE_DATASOURCE_COUNT_EXCEED_LIMIT,
	LICENSE_EXPIRED,
	
	/**
	 * 无法找到指定的数据对象XxxXxx
	 */
	OBJECT_NOT_FOUND_ERROR,
	
	SQL_ERROR,
	
	/**
	 * 对象池错误
	 */
	OBJECT_POOL_ERROR,
	
	/**
	 * 已存在相同名称的对象%s
	 */
	DUPLICATE_NAME,
	
	PLEASE_SELECT_DISPLAYNAME,
	
	JDBC_DRIVER_ERROR,
	
	JDBC_DRIVER_LOAD_ERROR,
	
	CONNECTION_POOL_EXHAUSTED_ERROR,
	
	CONNECTION_POOL_EXHAUSTED_ERROR_PRE,
	
	/**
	 * 数据库连接串"allowDeSerialized"字段配置有误，请检查数据源连接串
	 */
	CONNECTIONSTRING_CHECK_MYSQL_DESERIALIZATION,
	
	/**
	 * ClickHouse不支持此类型数据源的修改操作。
	 */
	CLICK_HOUSE_NOT_SUPPORT_UPDATE,
	
	/**
	 * ClickHouse找不到集群，请检查集群配置文件或ClickHouse版本。
	 */
	CLICK_HOUSE_CLUSTER_NOT_FOUND,
	
	SERVICE_ERROR,
	
	SFTP_ERROR,
	
	HDFS_CREATE_ERROR,
	
	HDFS_FILE_COPY_ERROR,
	
	/**
	 * 文件删除失败
	 */
	FILE_DELETE_FAILD,
	
	/**
	 * 提取未完成或提取失败
	 */
	EXTRACT_UNFINISHED_OR_FAIL,
	
	/**
	 * 已提取，请切换库表读取数据
	 */
	EXTRACT_READY,
	
	/**
	 * 找不到对应的字段，请检查数据源
	 */
	RUNTME_FIELD_NOT_EXSIST,
	
	/**
	 * 服务启动失败, 请检查日志
	 */
	SERVER_STARTUP_FAIL,
	
	/**
	 * 服务启动恢复中,请稍候刷新
	 */
	SERVER_RESTORING,
	
	DRIVER_CATALOG_NOT_EXISIT,
	
	EXPORT_THREAD_DUMP_ERROR,
	INIT_FONT_DIR_ERROR,
	ERROR_TIP,
	ATTACH_CURRENT_VM_ERROR,
	
	/**
	 * 文件加密校验失败，请更换新文件重新导入！
	 */
	FILE_ENCRYPTION_IMPORT_FAILED,

	JDBC_CONNECTION_CLOSE_ERROR,
	
	WATERMARK_ERROR,
	
	CREATE_FILE_ERROR,
	
	TEMP_FlODER_NOT_FOUNT,
	
	NO_PERMISSION,
	
	MEMORY_OVERFLOW_ALARM,
	
	STACKOVERFLOW_ERROR,
	
	INTERRUPTE_SQL_FAILD,
	
	/**
	 * 网络传输算法配置不正确,请及时排查
	 */
	INCORRECT_CONFIGURATION_OF_NETWORK_TRANSMISSION_ALGORITHM,
	
	OUT_OF_MEMORY_ERROR,
	
	FILE_NOT_FOUND_ERROR,

	/**
	 * This semicolon ends the constant list so that the field and method below can follow. New
	 * codes go above it.
	 */
	;
	/**
	 * Created once, when the enum class is initialized, and shared by all constants.
	 */
	private static final MessageHelper HELPER = MessageHelper.getInstance(CommonErrorCode.class);

	@Override
	public String toString() {
		try {
			// For example, SQL_ERROR looks up the key "SQL_ERROR". Renaming a constant therefore
			// also requires renaming its message key.
			return HELPER.getMessage(name());
		} catch (Exception e) {
			// Falling back to name() means callers still get a usable string when the message
			// resources cannot be read or lack the key.
			Logger.getLogger(getClass()).error(e.getMessage(), e);
			return name();
		}
	}
}
