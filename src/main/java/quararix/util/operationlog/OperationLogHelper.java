/*
 * Builds one RequestOperationLog per incoming HTTP request, binds it to the current thread and
 * clears it when the request ends. startRequest tells every listener handler that a request has
 * started, then uses the first handler whose accept returns true. It derives the log id and type
 * from a batch id, looking in the request attribute, header, parameter and opLogHeaders JSON in
 * that order. Requests in one batch share a log id through a process-wide, softly held map from
 * batch id to log id, and parent batch ids are resolved through the same map. startRequest and
 * endRequest must be paired on the same thread; otherwise the early return in startRequest keeps
 * an old log for the next request served by that thread.
 */
package quararix.util.operationlog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.framework.IRequestListener;
import quararix.net.sf.json.JSONObject;
import quararix.util.RMIInfo;
import quararix.util.RMIUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public final class OperationLogHelper {
    private static final Logger LOG = Logger.getLogger(OperationLogHelper.class);

    /**
     * Log for the request handled on this thread; startRequest fills it only while it is empty,
     * and endRequest removes it.
     */
    private static ThreadLocal<RequestOperationLog> requestOperationLogLocal = new ThreadLocal<>();

    /**
     * Kept in registration order; getHandler returns the first handler that accepts, so this order
     * decides which handler builds the log.
     */
    private static List<IRequestOperationLogHandler> handlers = new ArrayList<>();

    /**
     * Maps a batch id to the log id chosen for it. Because it is held softly, the JVM may clear it
     * under memory pressure; getBatchIdMap then starts a new empty map and earlier mappings are
     * lost.
     */
    private static SoftReference<Map<String, String>> mapRef = new SoftReference<>(Collections.synchronizedMap(new HashMap<String, String>()));

    /**
     * Key used as a request attribute, header, parameter and opLogHeaders JSON field to carry the
     * batch id.
     */
    public static final String PROP_KEY_BATCH_ID = "sm-oplog-batch-id";
    /*刷新批次ID*/
    public static final String PROP_KEY_REFRESH_BATCH_ID = "sm-oplog-refresh-batch-id";
    public static final String PROP_KEY_PARENT_BATCH_ID = "sm-oplog-parent-batch-id";
    /**
     * Name of a parameter or header whose value is a JSON object; it can carry the batch keys when
     * they are not sent on their own.
     */
    public final static String PROP_KEY_OPLOGHEADERS = "opLogHeaders";

    private OperationLogHelper() {
    }

    public static void registerRequestOperationLogHandler(IRequestOperationLogHandler handler) {
        handlers.add(handler);
    }

    /**
     * 当前线程关联的request操作日志记录.
     */
    public static RequestOperationLog getRequestOperationLog() {
        return requestOperationLogLocal.get();
    }

    /**
     * 当前线程关联的request操作日志
     */
    public static void setRequestOperationLog(RequestOperationLog reqLog) {
        requestOperationLogLocal.set(reqLog);
    }

    /**
     * Returns null when no handler accepts, and startRequest then builds no log.
     */
    private static IRequestOperationLogHandler getHandler(HttpServletRequest request) {
        for (IRequestOperationLogHandler handler : handlers) {
            if (handler.accept(request)) {
                return handler;
            }
        }

        return null;
    }

    /**
     * Synchronized so that when the soft reference has been cleared, only one replacement map is
     * created and every caller gets that same map.
     */
    public static synchronized Map<String, String> getBatchIdMap() {
        Map<String, String> map = mapRef.get();

        if (map == null) {
            map = Collections.synchronizedMap(new HashMap<String, String>());
            mapRef = new SoftReference<>(map);
        }

        return map;
    }

    /**
     * A refresh batch id created here is a 32-character uppercase hex UUID: 36 characters minus 4
     * hyphens. It is stored as a request attribute so that later getRefreshBatchId calls on the
     * same request return it.
     */
    private static JSONObject parseRequest(HttpServletRequest request) {
        JSONObject info = new JSONObject();
        String refreshBatchId = getRefreshBatchId(request);

        info.put("uri", request.getRequestURI());
        info.put("method", request.getMethod());
        info.put("userAgent", request.getHeader("user-agent"));

        if (StringUtil.isNullOrEmpty(refreshBatchId)) {
            refreshBatchId = UUID.randomUUID().toString().replace("-", "").toUpperCase();// generator UUID
            request.setAttribute(PROP_KEY_REFRESH_BATCH_ID, refreshBatchId);
        }

        info.put("refreshBatchId", refreshBatchId);

        RMIInfo rmiInfo = RMIUtil.parseRMIInfo(request);

        // The rmi entry is added only when parseRMIInfo returns a result for this request.
        if (rmiInfo != null) {
            JSONObject rmi = new JSONObject();

            rmi.put("className", rmiInfo.getClassName());
            rmi.put("methodName", rmiInfo.getMethodName());
            rmi.put("params", rmiInfo.getParams());
            info.put("rmi", rmi);
        }

        return info;
    }

    /**
     * The first non-empty source wins: attribute, header, parameter, then opLogHeaders. If none
     * has a value, the last fallback returns an empty string.
     */
    public static String getRefreshBatchId(HttpServletRequest request) {
        String refreshBatchId = (String) request.getAttribute(PROP_KEY_REFRESH_BATCH_ID);

        if (StringUtil.isNullOrEmpty(refreshBatchId)) {
            refreshBatchId = request.getHeader(PROP_KEY_REFRESH_BATCH_ID);
        }

        if (StringUtil.isNullOrEmpty(refreshBatchId)) {
            refreshBatchId = request.getParameter(PROP_KEY_REFRESH_BATCH_ID);
        }

        if (StringUtil.isNullOrEmpty(refreshBatchId)) {
            refreshBatchId = getValueByOpLogHeaders(request, PROP_KEY_REFRESH_BATCH_ID);
        }

        return refreshBatchId;
    }

    public static void startRequest(HttpServletRequest request) {
        try {
            String reqEncoding = request.getCharacterEncoding();

            // UTF-8 is set only when the container has set no encoding. This must happen before
            // getBatchId and the other lookups read parameters, because under the servlet API a
            // later setCharacterEncoding has no effect.
            if (reqEncoding == null) {
                try {
                    request.setCharacterEncoding("UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }

            // Every listener handler hears of the start, even when a log is already bound or no
            // handler accepts.
            for (IRequestOperationLogHandler handler : handlers) {
                if (handler instanceof IRequestListener) {
                    ((IRequestListener) handler).doStartRequest(request);
                }
            }

            // A log already bound to this thread, for example through setRequestOperationLog, is
            // kept and no new one is built.
            if (getRequestOperationLog() != null) {
                return;
            }

            IRequestOperationLogHandler handler = getHandler(request);

            if (handler == null) {
                return;
            }

            RequestOperationLog reqLog = new RequestOperationLog();
            String id;
            String type = null;
            String sessionId = request.getSession().getId();
            JSONObject detail = handler.getOperationLogDetail(request);
            JSONObject requestInfo = parseRequest(request);
            String batchId = getBatchId(request);

            // In the batch case, all requests carrying the same batch id get one log id. It is
            // created under the map's lock so that concurrent first requests don't make two ids.
            // Example: request 1 with batch "B" stores a new id X, and request 2 with "B" reads X.
            if (!StringUtil.isNullOrEmpty(batchId)) {
                type = handler.getBatchOperationLogType(request);

                Map<String, String> batchId2LogId = getBatchIdMap();

                synchronized (batchId2LogId) {
                    id = batchId2LogId.get(batchId);
                    if (id == null) {
                        id = UUIDGenerator.generate();
                        batchId2LogId.put(batchId, id);
                    }
                }
            } else {
                // With no batch id, the new log id becomes the batch id. It is stored as an
                // attribute so getBatchId returns it, and it is mapped to itself so that child
                // requests naming it as parent resolve to it.
                id = UUIDGenerator.generate();
                request.setAttribute(PROP_KEY_BATCH_ID, id);// set batch id to request
                Map<String, String> batchId2LogId = getBatchIdMap();

                batchId2LogId.put(id, id);
                type = handler.getOperationLogType(request);
            }

            // An empty type only logs a warning; the log is still built and bound.
            if (StringUtil.isNullOrEmpty(type)) {
                LOG.warn("RequestOperationLog type is empty.");
            }

            // A parent id known in the map is replaced by that batch's log id; otherwise the raw
            // value is kept. Example: parent "B" mapped to "X" gives pid "X".
            String pid = getParentBatchId(request);

            if (StringUtil.isNotNullAndEmpty(pid)) {
                Map<String, String> batchId2LogId = getBatchIdMap();
                String targetPid = batchId2LogId.get(pid);

                if (targetPid != null) {
                    pid = targetPid;
                }
            }

            reqLog.setId(id);
            reqLog.setType(type);
            reqLog.setTime(new Date());
            reqLog.setSessionId(sessionId);
            reqLog.setDetail(detail);

            /*请求信息中包含刷新批次ID*/
            reqLog.setRequestInfo(requestInfo);
            reqLog.setPid(pid);

            // Binds only if nothing is bound yet, so a log set during the steps above is not
            // replaced.
            if (requestOperationLogLocal.get() == null) {
                requestOperationLogLocal.set(reqLog);
            }
        } catch (Exception e) {
            // The failure is logged and then rethrown, so the caller still sees it.
            LOG.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Order is header, parameter, then opLogHeaders; unlike the batch and refresh ids, no request
     * attribute is checked.
     */
    public static String getParentBatchId(HttpServletRequest request) {
        String pid = request.getHeader(PROP_KEY_PARENT_BATCH_ID);

        if (StringUtil.isNullOrEmpty(pid)) {
            pid = request.getParameter(PROP_KEY_PARENT_BATCH_ID);
        }

        if (StringUtil.isNullOrEmpty(pid)) {
            pid = getValueByOpLogHeaders(request, PROP_KEY_PARENT_BATCH_ID);
        }

        return pid;
    }

    /**
     * The attribute is checked first, so an id that startRequest set on this request takes
     * precedence over any header or parameter.
     */
    public static String getBatchId(HttpServletRequest request) {
        String batchId = (String) request.getAttribute(PROP_KEY_BATCH_ID);

        if (StringUtil.isNullOrEmpty(batchId)) {
            batchId = request.getHeader(PROP_KEY_BATCH_ID);
        }

        if (StringUtil.isNullOrEmpty(batchId)) {
            batchId = request.getParameter(PROP_KEY_BATCH_ID);
        }

        if (StringUtil.isNullOrEmpty(batchId)) {
            batchId = getValueByOpLogHeaders(request, PROP_KEY_BATCH_ID);
        }

        return batchId;
    }

    public static void endRequest(HttpServletRequest request) {
        for (IRequestOperationLogHandler handler : handlers) {
            // 在线程结束之前, 防止异常导致requestOperationLogLocal的remove未被执行，因此catch住异常
            if (handler instanceof IRequestListener) {
                try {
                    ((IRequestListener) handler).doEndRequest(request);
                } catch (RuntimeException e) {
                    LOG.error(e.getMessage());
                }
            }
        }

        // Runs after all listeners, so a later request on this pooled thread starts with no log
        // bound.
        requestOperationLogLocal.remove();
    }

    /**
     * opLogHeaders is taken from the parameter first, then the header. The result is an empty
     * string unless the JSON has a value for the key. Example: {"sm-oplog-batch-id":"B1"} gives
     * "B1" for PROP_KEY_BATCH_ID.
     */
    private static String getValueByOpLogHeaders(HttpServletRequest request, String key) {
        String value = "";

        String opLogHeadersStr = request.getParameter(PROP_KEY_OPLOGHEADERS);

        if (StringUtil.isNullOrEmpty(opLogHeadersStr)) {
            opLogHeadersStr = request.getHeader(PROP_KEY_OPLOGHEADERS);
        }

        JSONObject opLogHeadersObj = JSONObject.fromObject(opLogHeadersStr);

        if (opLogHeadersObj != null && !opLogHeadersObj.isNullObject() && !opLogHeadersObj.isEmpty()) {
            value = (opLogHeadersObj.optString(key) != "") ? opLogHeadersObj.getString(key) : "";
        }

        return value;
    }
}
