/*
 * Checks that RMIUtil reads class name, method and parameters alike from a URL-encoded form and
 * from an encoded multipart field, and that CodeHandler round-trips bytes under each coder chosen
 * by the NETWORK_TRANSNISSION_ALGORITHM setting. Each test starts its own server if it needs one;
 * stop shuts it down and clears the setting, so no test inherits another's coder.
 */
package quararix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Test;

import quararix.JettyHelper;
import quararix.config.SystemConfigService;
import quararix.util.codeutil.CodeEntry;
import quararix.util.codeutil.CodeHandler;

public class RMIUtilTest {
	/**
	 * Parameters with a space, a plus, non-ASCII text and an object, all of which the form
	 * encoding has to carry intact.
	 */
	private static final String PARAMS = "[\"a b+c\",\"中文\",{\"x\":1}]";
	/**
	 * Every printable ASCII mark, non-ASCII text, a character outside the Basic Multilingual Plane
	 * and control whitespace, to check byte-exact round trips.
	 */
	private static final String TEXT = "UserService login !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~ x9 0x21x9 0 中文 😀\t\r\n";
	private Server server;

	public static class RMIServlet extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			RMIInfo info = RMIUtil.parseRMIInfo(req);
			resp.setContentType("text/plain; charset=UTF-8");
			// Prints the parsed parts and whether the request matches UserService.login, or null
			// when parseRMIInfo finds no RMI call.
			resp.getWriter().print(info == null ? "null" : info.getClassName() + "|" + info.getMethodName() + "|"
					+ info.getParams() + "|" + RMIUtil.matchRMI(req, "UserService", "login"));
		}
	}

	@After
	public void stop() throws Exception {
		if (server != null)
			server.stop();
		SystemConfigService.getInstance().updateSystemConfig("NETWORK_TRANSNISSION_ALGORITHM", null, null);
	}

	private static void useCoder(String name) {
		SystemConfigService.getInstance().updateSystemConfig("NETWORK_TRANSNISSION_ALGORITHM", name, null);
	}

	private String post(String path, String contentType, String body) throws IOException {
		return JettyHelper.fetch(JettyHelper.url(server, path), contentType, body.getBytes(StandardCharsets.UTF_8)).text();
	}

	@Test
	public void formAndEncodedMultipartParseToSameInfo() throws Exception {
		useCoder("SF2");
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(RMIServlet.class, "/vision/RMIServlet");
		// The same servlet under a second path shows that parsing depends on the request path.
		context.addServlet(RMIServlet.class, "/vision/Other");
		server = JettyHelper.start(context);

		String expected = "UserService|login|" + PARAMS + "|true";
		assertEquals(expected, post("/vision/RMIServlet", "application/x-www-form-urlencoded",
				"className=UserService&methodName=login&params=" + URLEncoder.encode(PARAMS, "UTF-8")));
		// Class, method and URL-encoded parameters go as one space-separated string through
		// CodeEntry; the next assertion shows the class name no longer appears in clear text.
		String encode = new String((char[]) CodeEntry.encode("UserService login " + URLEncoder.encode(PARAMS, "UTF-8"), true));
		assertFalse(encode.contains("UserService"));
		// A hand-built multipart body with boundary XyZ and a single field named encode.
		String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"encode\"\r\n\r\n" + encode + "\r\n--XyZ--\r\n";
		assertEquals(expected, post("/vision/RMIServlet", "multipart/form-data; boundary=XyZ", multipart));
		// other servlets are not RMI requests
		assertEquals("null", post("/vision/Other", "application/x-www-form-urlencoded", "className=UserService"));
	}

	@Test
	public void systemCoderRoundTripsAnyText() throws Exception {
		byte[] text = TEXT.getBytes(StandardCharsets.UTF_8);
		useCoder("SF1");
		// The SF1 output is kept to compare with what the unknown coder name produces.
		byte[] sf1 = CodeHandler.enCode(text);
		for (String coder : new String[] { "SF1", "SF2", "SF3", "unknown" }) {
			useCoder(coder);
			byte[] encoded = CodeHandler.enCode(text);
			// Only SF3 leaves the text unchanged; every coder must still decode back to the
			// original bytes.
			assertEquals(coder, "SF3".equals(coder), new String(encoded, StandardCharsets.UTF_8).equals(TEXT));
			assertArrayEquals(coder, text, CodeHandler.deCode(encoded));
		}
		// an unknown coder name falls back to SF1
		assertArrayEquals(sf1, CodeHandler.enCode(text));
	}
}
