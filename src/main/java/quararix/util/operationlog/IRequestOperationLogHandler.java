/*
 * Contract used to build a request's operation log: accept picks the handler, which then gives the
 * log type for a single or a batched request and a JSON detail.
 */
package quararix.util.operationlog;

import javax.servlet.http.HttpServletRequest;

import quararix.net.sf.json.JSONObject;

/**
 * 记录操作日志
 * <p>
 * getRequestOperationLog
 */
public interface IRequestOperationLogHandler {
	boolean accept(HttpServletRequest request);

	String getOperationLogType(HttpServletRequest request);

	String getBatchOperationLogType(HttpServletRequest request);

	/**
	 * 获取描述消息
	 */
	JSONObject getOperationLogDetail(HttpServletRequest request);
}
