package quararix.fake;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import quararix.util.UUIDGenerator;

/**
 * Session of a request made by the server itself, with no client behind it (GbkJsp.init uses one
 * to fill its cache at startup). It holds its attributes in a map and the servlet context it is
 * given; it never expires.
 */
public class FakeHttpSession implements HttpSession {
	private final String id = UUIDGenerator.generate();
	private final long creationTime = System.currentTimeMillis();
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private ServletContext servletContext;
	private int maxInactiveInterval;

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getId() {
		return id;
	}

	public long getLastAccessedTime() {
		return creationTime;
	}

	public void setMaxInactiveInterval(int interval) {
		this.maxInactiveInterval = interval;
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	@SuppressWarnings("deprecation")
	public HttpSessionContext getSessionContext() {
		return null;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Object getValue(String name) {
		return getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	public String[] getValueNames() {
		return attributes.keySet().toArray(new String[0]);
	}

	/**
	 * A null value removes the attribute, as in a container's session.
	 */
	public void setAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public void removeValue(String name) {
		removeAttribute(name);
	}

	public void invalidate() {
		attributes.clear();
	}

	public boolean isNew() {
		return true;
	}
}
