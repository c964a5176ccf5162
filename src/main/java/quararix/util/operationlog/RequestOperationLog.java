package quararix.util.operationlog;

import java.util.Date;

import quararix.net.sf.json.JSONObject;

/**
 * The operation log of one request, which OperationLogHelper.startRequest binds to the thread:
 * the log id (shared by the requests of one batch), the parent log id, the operation type, the
 * start time, the session, the handler's detail and the request information.
 */
public class RequestOperationLog {
    private String id;

    private String pid;

    private String type;

    private Date time;

    private String sessionId;

    private JSONObject detail;

    private JSONObject requestInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public JSONObject getDetail() {
        return detail;
    }

    public void setDetail(JSONObject detail) {
        this.detail = detail;
    }

    public JSONObject getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(JSONObject requestInfo) {
        this.requestInfo = requestInfo;
    }
}
