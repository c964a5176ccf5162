/*
 * Fakes servlet requests with dynamic proxies over plain maps and registers a handler that accepts
 * every request and also counts start and end calls. It then drives three requests through
 * startRequest and endRequest and inspects the RequestOperationLog bound to the thread in between.
 * A fresh request gets a new id, a request carrying that id in a header joins the same batch, and
 * one naming it as parent gets a new id pointing back. A second test covers building and merging
 * the detail JSON.
 */
package quararix.util.operationlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import quararix.framework.IRequestListener;
import quararix.net.sf.json.JSONObject;

public class OperationLogHelperTest {

	/** A request over plain maps; the session answers only its id. */
	private static HttpServletRequest request(final Map<String, String> headers, final Map<String, String> params) {
		// Attributes live in this map, so a value set by startRequest can be read back through
		// getAttribute later.
		final Map<String, Object> attrs = new HashMap<String, Object>();
		// The session answers getId with "S1", which becomes the log's session id, and null to
		// every other method.
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(getLoader(), new Class[] { HttpSession.class },
				(p, m, a) -> "getId".equals(m.getName()) ? "S1" : null);
		return (HttpServletRequest) Proxy.newProxyInstance(getLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getAttribute": return attrs.get(a[0]);
			case "setAttribute": return attrs.put((String) a[0], a[1]);
			case "getHeader": return headers.get(a[0]);
			case "getParameter": return params.get(a[0]);
			case "getSession": return session;
			case "getServletPath": return "/vision/RMIServlet";
			case "getRequestURI": return "/app/vision/RMIServlet";
			case "getMethod": return "POST";
			// A proxy must answer hashCode and equals itself: a null returned for hashCode's int
			// result would throw a NullPointerException on unboxing.
			case "hashCode": return System.identityHashCode(p);
			case "equals": return p == a[0];
			default: return null;
			}
		});
	}

	private static ClassLoader getLoader() {
		return OperationLogHelperTest.class.getClassLoader();
	}

	/**
	 * Implementing both interfaces lets one object supply the log type and detail and also count
	 * the listener calls. Both counts are expected to reach 3, one per request.
	 */
	static class Handler implements IRequestOperationLogHandler, IRequestListener {
		int started, ended;

		public boolean accept(HttpServletRequest request) { return true; }
		public String getOperationLogType(HttpServletRequest request) { return "OPEN"; }
		public String getBatchOperationLogType(HttpServletRequest request) { return "BATCH"; }
		public JSONObject getOperationLogDetail(HttpServletRequest request) {
			// The arguments are id, name, alias, type and path; the null alias comes back as "--".
			return OperationLogUtil.createOperationLogDetailJSON("I1", "report", null, "REPORT", "/a/report");
		}
		public void doStartRequest(HttpServletRequest request) { started++; }
		public void doEndRequest(HttpServletRequest request) { ended++; }
	}

	@Test
	public void requestBindsAnOperationLogToTheThread() {
		Handler handler = new Handler();
		OperationLogHelper.registerRequestOperationLogHandler(handler);
		Map<String, String> params = new HashMap<String, String>();
		params.put("className", "ReportService");
		params.put("methodName", "open");
		// These three parameters end up under the "rmi" key of the log's request info.
		params.put("params", "[]");
		HttpServletRequest first = request(new HashMap<String, String>(), params);
		OperationLogHelper.startRequest(first);
		RequestOperationLog log = OperationLogHelper.getRequestOperationLog();
		assertEquals("OPEN", log.getType());
		assertEquals("S1", log.getSessionId());
		// startRequest stores the new log id on the request under PROP_KEY_BATCH_ID.
		assertEquals(log.getId(), first.getAttribute(OperationLogHelper.PROP_KEY_BATCH_ID));
		assertEquals("--", log.getDetail().getString("alias"));
		assertEquals("open", log.getRequestInfo().getJSONObject("rmi").getString("methodName"));
		// No refresh batch id was supplied, so a 32-character one is generated.
		assertEquals(32, log.getRequestInfo().getString("refreshBatchId").length());
		OperationLogHelper.endRequest(first);
		// endRequest unbinds the log from the thread.
		assertNull(OperationLogHelper.getRequestOperationLog());

		// a later request of the same batch (header) shares the log id; the parent comes from opLogHeaders
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(OperationLogHelper.PROP_KEY_BATCH_ID, log.getId());
		Map<String, String> opLog = new HashMap<String, String>();
		// A JSON parameter carries the parent and refresh batch ids. They show up as the pid and
		// as refreshBatchId, while the batch header keeps the first log's id.
		opLog.put(OperationLogHelper.PROP_KEY_OPLOGHEADERS, "{\"sm-oplog-parent-batch-id\":\"P9\",\"sm-oplog-refresh-batch-id\":\"R1\"}");
		HttpServletRequest second = request(headers, opLog);
		OperationLogHelper.startRequest(second);
		RequestOperationLog batch = OperationLogHelper.getRequestOperationLog();
		assertEquals(log.getId(), batch.getId());
		// A request that joins an existing batch takes its type from getBatchOperationLogType.
		assertEquals("BATCH", batch.getType());
		assertEquals("P9", batch.getPid());
		assertEquals("R1", batch.getRequestInfo().getString("refreshBatchId"));
		OperationLogHelper.endRequest(second);

		// a child naming the first batch as its parent (parameter) points at the first log
		Map<String, String> child = new HashMap<String, String>();
		// Naming the first log as parent through a parameter gives a new log whose pid is the
		// first log's id.
		child.put(OperationLogHelper.PROP_KEY_PARENT_BATCH_ID, log.getId());
		HttpServletRequest third = request(new HashMap<String, String>(), child);
		OperationLogHelper.startRequest(third);
		assertEquals(log.getId(), OperationLogHelper.getRequestOperationLog().getPid());
		assertNotEquals(log.getId(), OperationLogHelper.getRequestOperationLog().getId());
		OperationLogHelper.endRequest(third);
		assertEquals(3, handler.started);
		assertEquals(3, handler.ended);
	}

	@Test
	public void detailIsBuiltAndMerged() {
		// Both a null and an empty alias become "--", and so does the null name.
		String detail = OperationLogUtil.createOperationLogDetail("1", null, "", "t", "/a");
		assertEquals("{\"id\":\"1\",\"name\":\"--\",\"alias\":\"--\",\"type\":\"t\",\"path\":\"/a\"}", detail);
		// Keys from the second JSON overwrite matching keys in place, and new keys such as x are
		// added after the existing ones.
		assertEquals("{\"id\":\"1\",\"name\":\"n\",\"alias\":\"--\",\"type\":\"t\",\"path\":\"/a\",\"x\":1}",
				OperationLogUtil.mergeOperationLogDetail(detail, "{\"name\":\"n\",\"x\":1}"));
		// A second argument that is not JSON is appended after a newline.
		assertEquals(detail + "\nnot json", OperationLogUtil.mergeOperationLogDetail(detail, "not json"));
	}
}
