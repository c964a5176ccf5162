/*
 * Stand-in for the host BI server's state module (quararix.state.StateModule), which cannot be had.
 */
package quararix.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the host BI server's state module, which the library reaches only by name. The host
 * binds the request and session it is serving to the serving thread; here the host's part (or a
 * test) does that through setRequest or setSession. Session attributes, through which the record
 * and replay flags go, live on that session.
 */
public class StateModule {

	private static final StateModule INSTANCE = new StateModule();

	private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

	private final ThreadLocal<HttpSession> session = new ThreadLocal<HttpSession>();

	public static StateModule getInstance() {
		return INSTANCE;
	}

	public HttpServletRequest getRequest() {
		return request.get();
	}

	public void setRequest(HttpServletRequest request) {
		this.request.set(request);
	}

	/** The session bound to this thread, else the session of the bound request. */
	public HttpSession getSession() {
		HttpSession s = session.get();
		if (s == null && request.get() != null) {
			s = request.get().getSession();
		}
		return s;
	}

	public void setSession(HttpSession session) {
		this.session.set(session);
	}

	/** Null when no session is bound. */
	public Object getSessionAttribute(String key) {
		HttpSession s = getSession();
		return s == null ? null : s.getAttribute(key);
	}

	/** A null value removes the attribute. Fails when no session is bound. */
	public void setSessionAttribute(String key, Object value) {
		HttpSession s = getSession();
		if (s == null) {
			throw new IllegalStateException("no session bound to " + Thread.currentThread().getName());
		}
		s.setAttribute(key, value);
	}

	/** Does nothing when no request is bound. */
	public void setRequestAttribute(String key, Object value) {
		HttpServletRequest r = request.get();
		if (r != null) {
			r.setAttribute(key, value);
		}
	}
}
