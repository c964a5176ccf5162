package quararix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Test helper: runs a handler in embedded Jetty on 127.0.0.1 and fetches from it, keeping the
 * session cookie as a browser does.
 */
public final class JettyHelper {
	static {
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	private JettyHelper() {
	}

	/** Starts the handler on a free port of 127.0.0.1 and returns the server; url() gives its addresses. */
	public static Server start(Handler handler) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(handler);
		server.start();
		return server;
	}

	public static String url(Server server, String path) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	/** A GET, or a POST of body when it is given; headers are name, value pairs. */
	public static Response fetch(String url, String contentType, byte[] body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		Response r = new Response();
		r.status = c.getResponseCode();
		r.connection = c;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream()) {
			byte[] b = new byte[4096];
			for (int n; in != null && (n = in.read(b)) > 0;)
				bo.write(b, 0, n);
		}
		r.body = bo.toByteArray();
		return r;
	}

	public static final class Response {
		public int status;
		public byte[] body;
		public HttpURLConnection connection;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public String header(String name) {
			return connection.getHeaderField(name);
		}
	}
}
