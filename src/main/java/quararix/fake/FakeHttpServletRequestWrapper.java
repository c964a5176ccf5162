/*
 * Wraps a request with its own editable copy of the parameters and an optional replacement URL.
 * Every parameter read and setParameter use that copy, so the wrapped request's parameters stay
 * unchanged.
 */
package quararix.fake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import quararix.util.StringUtil;

/**
 * 导出时伪造的请求
 */
public class FakeHttpServletRequestWrapper extends HttpServletRequestWrapper {
	private Map<String, String[]> map;

	public void setUrl(String url) {
		this.url = url;
	}

	private String url = "";

	public FakeHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
		// The copy is shallow, but setParameter stores a new array instead of writing into a
		// shared one.
		this.map = new HashMap<String, String[]>(request.getParameterMap());
	}

	public String getParameter(String name) {
		String[] values = this.getParameterValues(name);
		return values != null && values.length != 0 ? values[0] : null;
	}

	/**
	 * Replaces only the first value and keeps the rest: {a,b} becomes {c,b} after
	 * setParameter(name, c), and an absent name gets {c}.
	 */
	public void setParameter(String name, String value) {
		String[] values = this.getParameterValues(name);
		if (values == null) {
			values = new String[0];
		}
		List<String> list = new ArrayList<String>(Arrays.asList(values));
		if (list.size() == 0)
			list.add(value);
		else
			list.set(0, value);

		this.map.put(name, list.toArray(new String[list.size()]));
	}

	public Map<String, String[]> getParameterMap() {
		return this.map;
	}

	public Enumeration getParameterNames() {
		return new Vector(this.map.keySet()).elements();
	}

	public String[] getParameterValues(String name) {
		return this.map.get(name);
	}

	public String getRequestURI() {
		if (StringUtil.isNullOrEmpty(url))
			return super.getRequestURI();
		return url;
	}

	@Override
	public StringBuffer getRequestURL() {
		if (StringUtil.isNullOrEmpty(url))
			return super.getRequestURL();
		return new StringBuffer(url);
	}

	/**
	 * Has no fallback to the wrapped request: with no url it returns the empty string, otherwise
	 * the part before the first '?', so "/r.jsp?x=1" gives "/r.jsp".
	 */
	public String getServletPath() {
		int index = url.indexOf('?');
		return index > 0 ? url.substring(0, index) : url;
	}
}
