/*
 * Stands in for a container request, so code that expects an HttpServletRequest can run outside
 * one. The session passed in supplies the id and the servlet context. getContextPath,
 * getRequestDispatcher and getRealPath consult that context and allow it to be null. Attributes
 * and the character encoding are the only mutable state. Everything else returns fixed loopback
 * values, empty collections or null, and login, upgrade and the async calls throw.
 */
package quararix.fake;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * Request made by the server itself, with no client behind it: GbkJsp.init reads its scripts
 * through one to fill the cache at startup. It has no parameters, headers, cookies or body, its
 * attributes are held in a map, and its session is the one it is given.
 */
public class FakeHttpRequest implements HttpServletRequest {
	/**
	 * Must not be null: getServletContext and the session id methods dereference it, and so does
	 * everything built on getContextPath.
	 */
	private final FakeHttpSession session;
	/**
	 * ConcurrentHashMap accepts no null values, so setAttribute turns a null value into a removal,
	 * as a container does. A null name makes the map throw NullPointerException.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	/**
	 * Starts as UTF-8 and changes only through setCharacterEncoding, which takes any name without
	 * checking it and never throws.
	 */
	private String characterEncoding = "UTF-8";

	public FakeHttpRequest(FakeHttpSession session) {
		this.session = session;
	}

	public HttpSession getSession() {
		return session;
	}

	/**
	 * create is ignored, because the session given at construction always exists.
	 */
	public HttpSession getSession(boolean create) {
		return session;
	}

	public ServletContext getServletContext() {
		return session.getServletContext();
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		// Enumerates the live key set of a concurrent map, so attributes added or removed
		// meanwhile cause no ConcurrentModificationException.
		return Collections.enumeration(attributes.keySet());
	}

	public void setAttribute(String name, Object o) {
		if (o == null)
			attributes.remove(name);
		else
			attributes.put(name, o);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	/**
	 * There are no parameters, so code that reads query values finds each one absent.
	 */
	public String getParameter(String name) {
		return null;
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(Collections.<String>emptyList());
	}

	public String[] getParameterValues(String name) {
		return null;
	}

	public Map<String, String[]> getParameterMap() {
		// Returns a fresh, mutable, empty map on each call, so a caller that fills it changes
		// nothing here.
		return new HashMap<String, String[]>();
	}

	public Cookie[] getCookies() {
		return null;
	}

	public String getHeader(String name) {
		return null;
	}

	public Enumeration<String> getHeaders(String name) {
		return Collections.enumeration(Collections.<String>emptyList());
	}

	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(Collections.<String>emptyList());
	}

	/**
	 * -1 is the servlet API's result for a missing date or int header.
	 */
	public long getDateHeader(String name) {
		return -1;
	}

	public int getIntHeader(String name) {
		return -1;
	}

	/**
	 * No browser sends a language, so CommonUtil.getUserLocale falls back to the configured
	 * locale, the one most requests get.
	 */
	public Locale getLocale() {
		return null;
	}

	public Enumeration<Locale> getLocales() {
		return Collections.enumeration(Collections.<Locale>emptyList());
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		this.characterEncoding = env;
	}

	public int getContentLength() {
		// -1 means the length is unknown, as the servlet API defines; there is no body.
		return -1;
	}

	public long getContentLengthLong() {
		return -1;
	}

	public String getContentType() {
		return null;
	}

	public ServletInputStream getInputStream() throws IOException {
		// A new stream on each call, already at its end: read returns -1 and isFinished is true.
		// The listener is ignored.
		return new ServletInputStream() {
			public int read() {
				return -1;
			}

			public boolean isFinished() {
				return true;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener readListener) {
			}
		};
	}

	public BufferedReader getReader() throws IOException {
		// Unlike a container's request, this one lets getInputStream and getReader both be called
		// on it, and both are empty.
		return new BufferedReader(new StringReader(""));
	}

	public String getMethod() {
		return "GET";
	}

	public String getProtocol() {
		return "HTTP/1.1";
	}

	public String getScheme() {
		return "http";
	}

	public boolean isSecure() {
		return false;
	}

	public String getServerName() {
		return "localhost";
	}

	public int getServerPort() {
		// 80 is the http scheme's default port, which matches getRequestURL writing no port.
		return 80;
	}

	public String getRemoteAddr() {
		return "127.0.0.1";
	}

	public String getRemoteHost() {
		return "localhost";
	}

	public int getRemotePort() {
		return 0;
	}

	public String getLocalName() {
		return "localhost";
	}

	public String getLocalAddr() {
		return "127.0.0.1";
	}

	public int getLocalPort() {
		return 80;
	}

	public String getContextPath() {
		// The session's context may still be unset, and then the path is empty, as for the root
		// context.
		ServletContext context = getServletContext();
		return context == null ? "" : context.getContextPath();
	}

	public String getServletPath() {
		return "";
	}

	public String getPathInfo() {
		return null;
	}

	public String getPathTranslated() {
		return null;
	}

	public String getQueryString() {
		return null;
	}

	public String getRequestURI() {
		return getContextPath();
	}

	public StringBuffer getRequestURL() {
		return new StringBuffer(getScheme() + "://" + getServerName() + getRequestURI());
	}

	public String getAuthType() {
		return null;
	}

	public String getRemoteUser() {
		return null;
	}

	public boolean isUserInRole(String role) {
		return false;
	}

	public Principal getUserPrincipal() {
		return null;
	}

	/**
	 * Returns false without running any authentication or touching the response.
	 */
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		return false;
	}

	public void login(String username, String password) throws ServletException {
		throw new ServletException("No login in a server-made request");
	}

	public void logout() throws ServletException {
	}

	public String getRequestedSessionId() {
		// Reports the given session's id as the requested one. changeSessionId returns that same
		// id unchanged, and isRequestedSessionIdValid is always true, so session checks pass.
		return session.getId();
	}

	public String changeSessionId() {
		return session.getId();
	}

	public boolean isRequestedSessionIdValid() {
		return true;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	public Collection<Part> getParts() throws IOException, ServletException {
		return Collections.emptyList();
	}

	public Part getPart(String name) throws IOException, ServletException {
		return null;
	}

	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		throw new ServletException("No upgrade in a server-made request");
	}

	/**
	 * Null while the session has no context; otherwise this is the context's dispatcher for the
	 * path.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		ServletContext context = getServletContext();
		return context == null ? null : context.getRequestDispatcher(path);
	}

	@Deprecated
	public String getRealPath(String path) {
		ServletContext context = getServletContext();
		return context == null ? null : context.getRealPath(path);
	}

	public AsyncContext startAsync() throws IllegalStateException {
		throw new IllegalStateException("No async in a server-made request");
	}

	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
			throws IllegalStateException {
		throw new IllegalStateException("No async in a server-made request");
	}

	public boolean isAsyncStarted() {
		return false;
	}

	public boolean isAsyncSupported() {
		return false;
	}

	public AsyncContext getAsyncContext() {
		throw new IllegalStateException("No async in a server-made request");
	}

	public DispatcherType getDispatcherType() {
		// REQUEST, as for a plain client request with no forward, include or error dispatch.
		return DispatcherType.REQUEST;
	}
}
