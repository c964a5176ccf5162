/*
 * Serves a 100-byte file through ExportUtil.downloadFile from an embedded Jetty context with
 * sessions, and checks a full download and several byte ranges. On each request the servlet stores
 * the file and its content type in the session under a key built from the hex of the UTF-8 file
 * name, then passes only that key to downloadFile, which reads both back. The test compares
 * status, headers and body with and without a Range header.
 */
package quararix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararix.JettyHelper;
import quararix.JettyHelper.Response;

public class ExportUtilDownloadTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Server server;
	private static File file;
	/**
	 * Filled with bytes 0 to 99 in start, so every slice shows exactly which offsets were sent.
	 */
	private static byte[] data = new byte[100];

	/** Stands in for the host's export: the file is kept in the session under its key. */
	public static class DownloadServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// The key is FILE_DOWNLOAD_, the hex of the UTF-8 file name, then _7; a name with a
			// space and non-ASCII letters exercises the Content-Disposition encoding.
			String key = "FILE_DOWNLOAD_" + Hex.encodeHexString("报表 1.csv".getBytes(StandardCharsets.UTF_8)) + "_7";
			req.getSession().setAttribute(key, file);
			// The content type sits under the same key plus _ContentType.
			req.getSession().setAttribute(key + "_ContentType", "text/csv");
			ExportUtil.downloadFile(req, resp, resp.getOutputStream(), key);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		file = tmp.newFile("export.csv");
		Files.write(file.toPath(), data);
		// SESSIONS gives the context the session the servlet stores into.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(DownloadServlet.class, "/download");
		server = JettyHelper.start(context);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Extra arguments are header name then value, as in get("Range", "bytes=10-19").
	 */
	private static Response get(String... headers) throws IOException {
		return JettyHelper.fetch(JettyHelper.url(server, "/download"), null, null, headers);
	}

	@Test
	public void downloadStreamsSessionFileAndRanges() throws Exception {
		Response r = get();
		assertEquals(200, r.status);
		assertArrayEquals(data, r.body);
		assertEquals("text/csv", r.header("Content-Type"));
		// The file name's UTF-8 bytes percent-encoded, the space as %20, used both in the plain
		// filename and in the UTF-8'' extended form.
		String name = "%E6%8A%A5%E8%A1%A8%201.csv";
		assertEquals("attachment; filename=\"" + name + "\"; filename*=UTF-8''" + name, r.header("Content-Disposition"));

		// The range is inclusive: 10-19 gives ten bytes with status 206.
		r = get("Range", "bytes=10-19");
		assertEquals(206, r.status);
		assertEquals("bytes 10-19/100", r.header("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(data, 10, 20), r.body);

		// An open end runs to the last byte, offset 99.
		r = get("Range", "bytes=95-");
		assertEquals("bytes 95-99/100", r.header("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(data, 95, 100), r.body);

		r = get("Range", "bytes=95-200"); // past the end: up to the last byte
		assertEquals("bytes 95-99/100", r.header("Content-Range"));
		// The length counts the clamped 95-99, five bytes, not the 106 that 95-200 would ask for.
		assertEquals("5", r.header("Content-Length"));
		assertArrayEquals(Arrays.copyOfRange(data, 95, 100), r.body);
	}
}
