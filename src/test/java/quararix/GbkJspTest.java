/*
 * Runs the GbkJsp and CoverageGbkJsp servlets in embedded Jetty over a temporary web root and
 * checks what they return for single files, bundles and refused paths. start writes the fixture
 * files and registers a listener that hands the servlet context to ConfigHelper. It then starts
 * one server, which both tests share. Every request carries l=en, so ${...} placeholders come back
 * as English text. GbkJsp runs with DO-JSMIN on and minifies scripts. The coverage servlet serves
 * the files under vision/coverage with placeholders replaced but comments and spacing kept.
 */
package quararix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararix.JettyHelper.Response;
import quararix.util.ConfigHelper;

public class GbkJspTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Server server;
	/**
	 * The servlets write this text after each file served through names= or htmls=, as the
	 * expected bodies show.
	 */
	private static final String SEP = "!@#$%^&*()";

	@BeforeClass
	public static void start() throws Exception {
		File root = tmp.getRoot();
		// The script holds comments, spacing and a placeholder, so the minified result shows how
		// all three are handled.
		write(root, "vision/js/a/b.js", "// lead\nvar msg = \"${Testpassed}\"; /* note */\nvar n = 1 + 2;\n");
		write(root, "vision/js/freequery/lang/lang.js", "var v = 1;\n");
		write(root, "vision/x.html", "<p>${Error}</p>");
		write(root, "vision/css/s.css", "p { color: red; }");
		// This file sits outside vision so the tests can check that requests into WEB-INF are
		// refused.
		write(root, "WEB-INF/secret.txt", "secret");
		write(root, "vision/coverage/js/a/b.js", "var c = \"${Testpassed}\"; // c");
		write(root, "vision/coverage/x.html", "<i>${Error}</i>");

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setResourceBase(root.getPath());
		// what the host does when its web application starts
		context.addEventListener(new ServletContextListener() {
			public void contextInitialized(ServletContextEvent e) {
				ConfigHelper.setContext(e.getServletContext());
			}

			public void contextDestroyed(ServletContextEvent e) {
			}
		});
		ServletHolder gbk = new ServletHolder(GbkJsp.class);
		gbk.setInitParameter("DO-JSMIN", "true");
		// A positive init order makes Jetty create the servlet at startup, so its init reads
		// lang.js before start rewrites that file.
		gbk.setInitOrder(1);
		context.addServlet(gbk, "/vision/GbkJsp");
		context.addServlet(CoverageGbkJsp.class, "/vision/CoverageGbkJsp");
		server = JettyHelper.start(context);
		// init has cached this script already, so the change is not seen
		write(root, "vision/js/freequery/lang/lang.js", "var v = 2;\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static void write(File root, String name, String text) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static Response get(String servlet, String query) throws Exception {
		// Sends a plain GET with no body or extra headers and returns the status and the body.
		return JettyHelper.fetch(JettyHelper.url(server, "/vision/" + servlet + "?l=en&" + query), null, null);
	}

	@Test
	public void gbkJspServesFiles() throws Exception {
		String js = "var msg=\"Test passed\";var n=1+2;\n;\n";
		assertEquals(js, get("GbkJsp", "name=vision/js/a/b.js").text());
		// names=a.b resolves to vision/js/a/b.js and gives the same minified text followed by the
		// separator.
		assertEquals(js + SEP, get("GbkJsp", "names=a.b").text());
		assertEquals("<p>error</p>\n" + SEP, get("GbkJsp", "htmls=x.html").text());
		assertEquals("p { color: red; }\n", get("GbkJsp", "name=vision/css/s.css").text());
		// The response still shows v=1 because the copy cached at init is served, not the file
		// rewritten afterwards.
		assertEquals("var v=1;\n;\n", get("GbkJsp", "name=vision/js/freequery/lang/lang.js").text());
		// The 404 body names the missing path with a leading slash.
		assertEquals("HTTP Status 404 . filename not found: /vision/js/none.js",
				get("GbkJsp", "name=vision/js/none.js").text());
		// Every spelling must get status 403 with body FORBIDDEN, so a leading slash, ./ or //
		// gives no way into WEB-INF; a non-script extension is refused the same way.
		for (String name : new String[] { "vision/x.exe", "/WEB-INF/secret.txt", "WEB-INF/secret.txt",
				"./WEB-INF/secret.txt", "/.//WEB-INF/secret.txt" }) {
			Response r = get("GbkJsp", "name=" + name);
			assertEquals(name, 403, r.status);
			assertEquals("FORBIDDEN", r.text());
		}
	}

	@Test
	public void coverageGbkJspServesFromCoverage() throws Exception {
		// Unlike GbkJsp's output, comments and spacing are kept here; only the placeholder is
		// replaced.
		assertEquals("var c = \"Test passed\"; // c", get("CoverageGbkJsp", "name=vision/js/a/b.js").text());
		assertEquals("var c = \"Test passed\"; // c" + SEP, get("CoverageGbkJsp", "names=a.b").text());
		assertEquals("<i>error</i>", get("CoverageGbkJsp", "name=vision/x.html").text());
		for (String name : new String[] { "/WEB-INF/secret.txt", "./WEB-INF/secret.txt", "/.//WEB-INF/secret.txt" })
			assertEquals(name, 403, get("CoverageGbkJsp", "name=" + name).status);
		// The message path shows the lookup is made under vision/coverage.
		assertEquals("HTTP Status 404 . filename not found: /vision/coverage/js/none.js",
				get("CoverageGbkJsp", "name=vision/js/none.js").text());
	}
}
