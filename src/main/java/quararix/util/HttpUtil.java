package quararix.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP response helpers.
 */
public final class HttpUtil {
	private HttpUtil() {
	}

	/**
	 * Marks the response as a download of the given file name. The name is sent UTF-8
	 * percent-encoded (a space as %20): as filename, which Internet Explorer decodes, and, for
	 * every other browser, also as the RFC 6266 filename*.
	 */
	public static void setContentDisposition(HttpServletRequest req, HttpServletResponse resp, String fileName)
			throws UnsupportedEncodingException {
		String encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		StringBuilder value = new StringBuilder("attachment; filename=\"").append(encoded).append('"');
		String userAgent = req.getHeader("User-Agent");
		if (userAgent == null || (!userAgent.contains("MSIE") && !userAgent.contains("Trident"))) {
			value.append("; filename*=UTF-8''").append(encoded);
		}
		resp.setHeader("Content-Disposition", value.toString());
	}
}
