/*
 * Stand-in for the host BI server's Redis-backed HTTP session (quararix.framework.RedisSession),
 * which cannot be had.
 */
package quararix.framework;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Stand-in for the host's session whose values are kept in a Redis hash. The library calls only
 * readObject, from the getters that DirectSaveHelper generates, to turn a stored hash field back
 * into an object. Attributes live in a map here; the host binds the session to the serving thread
 * through StateModule.
 */
public class RedisSession implements HttpSession {
	private final String id = UUID.randomUUID().toString();
	private final long creationTime = System.currentTimeMillis();
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private int maxInactiveInterval;

	/**
	 * Reads a value as RedisUtil.directSave stores it: Java serialization, or the class name, a
	 * newline and the text its fromRedisString takes.
	 * 
	 * @param key the hash field the bytes were read from
	 */
	public Object readObject(String key, byte[] buff) {
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			if (buff.length > 1 && (buff[0] & 0xff) == 0xac && (buff[1] & 0xff) == 0xed) {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buff)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						return Class.forName(desc.getName(), false, loader);
					}
				};
				try {
					return in.readObject();
				} finally {
					in.close();
				}
			}
			String text = new String(buff, StandardCharsets.UTF_8);
			int index = text.indexOf('\n');
			Object value = Class.forName(text.substring(0, index), true, loader).newInstance();
			value.getClass().getMethod("fromRedisString", String.class).invoke(value, text.substring(index + 1));
			return value;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read session value " + key, e);
		}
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

	public ServletContext getServletContext() {
		return Framework.getInstance().getServletContext();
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

	/** A null value removes the attribute. */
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
		return false;
	}
}
