/*
 * Runs CssUtil.merge inside an embedded Jetty web application whose resource base is a temporary
 * folder of CSS files, an image and theme files, then checks the merged stylesheet returned for
 * different query strings. start writes the files and stores system settings through
 * SystemConfigService before the server starts, so every request sees them. The servlet hands its
 * context to ConfigHelper in init, before any merge runs. Each test fetches /vision/css.jsp with a
 * query and asserts on file order, inlined image data, per-language text and colours derived from
 * the settings, and the server lives until stop.
 */
package quararix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararix.JettyHelper;
import quararix.config.SystemConfigService;

/**
 * CssUtil inlines images through the sun.misc shim, which loads only in a class loader that
 * defines it itself: the web application's, with the project's classes on its own class path.
 */
public class CssUtilTest {
	/**
	 * Class-wide folder, so the files written in start last for every test and serve as the web
	 * application's root.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Server server;
	/**
	 * Base64 of the PNG bytes written as bg.png, kept to compare against the data URL that merge
	 * puts into login.css.
	 */
	private static String png;

	/** Stands in for the host's page that sends the CSS bundle. */
	public static class CssServlet extends HttpServlet {
		@Override
		public void init() {
			// ConfigHelper gets the servlet context before the first request, since merge reads
			// configuration through it.
			ConfigHelper.setContext(getServletContext());
		}

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			// Set before merge writes, so the response writer encodes UTF-8 and the non-ASCII
			// characters of tree.css come through unchanged.
			resp.setContentType("text/css; charset=UTF-8");
			try {
				CssUtil.merge(req, resp);
			} catch (Exception e) {
				// Wrapped because doGet may only throw ServletException or IOException.
				throw new ServletException(e);
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		File root = tmp.getRoot();
		ByteArrayOutputStream img = new ByteArrayOutputStream();
		// A 2x2 RGB image, black by default, encoded as PNG; the same bytes go to disk and into
		// png.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", img);
		png = Base64.getEncoder().encodeToString(img.toByteArray());
		new File(root, "vision/images").mkdirs();
		Files.write(new File(root, "vision/images/bg.png").toPath(), img.toByteArray());
		// The relative url('../images/bg.png') is what the login test expects replaced by a base64
		// data URL.
		write(root, "vision/css/login.css", ".login {\n  background-image: url('../images/bg.png');\n}");
		write(root, "vision/css/layer.css", ".layer {}");
		// The ${Testpassed} placeholder is what the language test expects resolved from each
		// request's l parameter.
		write(root, "vision/css/logger.css", ".logger {content:'${Testpassed}'}");
		write(root, "vision/css/base.css", ".base {}");
		write(root, "vision/css/common.css", ".common {}");
		// write stores UTF-8 bytes whatever the platform charset, so these two characters test how
		// merge reads files.
		write(root, "vision/css/tree.css", ".tree {content:'\u00e9\u6d4b'}");
		// Theme files at two depths, so the normal test can show that files in a theme's subfolder
		// are included too.
		write(root, "vision/themes/t/top.css", ".top {}");
		write(root, "vision/themes/t/sub/deep.css", ".deep {}");

		SystemConfigService config = SystemConfigService.getInstance();
		// Stored before the server starts: the login background colour, the custom theme, the main
		// tone read as rgb 30, 149, 193, and custom CSS that login and part-1 output end with.
		config.updateSystemConfig("Login_Background_Color", "#123456", null);
		config.updateSystemConfig("System_Theme", "custom", null);
		config.updateSystemConfig("Main_Tone_Color", "#1e95c1", null);
		config.updateSystemConfig("CUSTOM_CSS_CODE", null, ".mine{}");

		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath("/");
		webapp.setResourceBase(root.getPath());
		webapp.setThrowUnavailableOnStartupException(true);
		// Both class locations are joined with ';' into Jetty's extra class path, so CssUtil and
		// CssServlet load in the web application's own loader.
		webapp.setExtraClasspath(location(CssUtil.class) + ";" + location(CssUtilTest.class));
		// The servlet answers at /vision/css.jsp, the one path every test fetches.
		webapp.addServlet(CssServlet.class.getName(), "/vision/css.jsp");
		server = JettyHelper.start(webapp);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String location(Class<?> c) {
		// Directory or jar the class was loaded from, turned from its code source URL into a file
		// path.
		return new File(c.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
	}

	private static void write(File root, String name, String text) throws IOException {
		File f = new File(root, name);
		// Creates missing parents such as vision/themes/t/sub before the write.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String css(String query) throws IOException {
		// A GET with no content type and no body; the query string alone selects what merge
		// produces.
		return JettyHelper.fetch(JettyHelper.url(server, "/vision/css.jsp?" + query), null, null).text();
	}

	@Test
	public void loginCssInlinesImageAndAddsLoginRules() throws Exception {
		String css = css("islogin=true");
		assertTrue(css, css.startsWith("\n/** /vision/css/login.css */\n.login {\n"
				+ "background-image:url('data:image/png;base64," + png + "');\n}\n"
				+ "\n/** /vision/css/layer.css */\n.layer {}\n"));
		// Login_Background_Color #123456 ends the rule that sets overflow:hidden.
		assertTrue(css, css.contains("overflow:hidden;background-color: #123456}"));
		assertTrue(css, css.contains(".login-mask .item-submit {background-color: #1e95c1}"));
		assertTrue(css, css.contains(".login-mask {background-color: #ffffff25;box-shadow: 0 0 15px 1px #ffffff75;}"));
		// CUSTOM_CSS_CODE is the very last text of the output.
		assertTrue(css, css.endsWith(".mine{}"));
	}

	@Test
	public void cachedCssFollowsEachRequestsLanguage() throws Exception {
		// Two requests alike except for l: the logger.css placeholder takes a different language
		// text in each.
		assertTrue(css("islogin=true&l=en").contains(".logger {content:'Test passed'}"));
		assertTrue(css("islogin=true&l=zh_CN").contains(".logger {content:'\u6d4b\u8bd5\u901a\u8fc7'}"));
	}

	@Test
	public void normalCssConcatenatesFilesThemeAndSkin() throws Exception {
		// cssThemePath and useDefault select the full bundle: base.css before common.css, then
		// tree.css and every file under the theme path.
		String css = css("cssThemePath=/vision/themes/t&useDefault=true");
		int base = css.indexOf("/** /vision/css/base.css */\n.base {}\n");
		assertTrue(css, base >= 0 && css.indexOf("/** /vision/css/common.css */\n.common {}\n") > base);
		// read as UTF-8 whatever the platform's charset
		assertTrue(css, css.contains("/** /vision/css/tree.css */\n.tree {content:'\u00e9\u6d4b'}\n"));
		assertTrue(css, css.contains("/** /vision/themes/t/top.css */\n.top {}\n"));
		assertTrue(css, css.contains("/** /vision/themes/t/sub/deep.css */\n.deep {}\n"));
		// With useDefault no skin-custom rules are added and the output does not end with DEFAULT.
		assertFalse(css, css.contains("skin-custom") || css.endsWith("DEFAULT"));

		// csspart=1 leaves out the file bundle and emits the colour rules and custom CSS only.
		css = css("csspart=1");
		assertFalse(css, css.contains(".base {}"));
		// the main tone at 0.8, and its select colour (getSelectColor) at 0.8
		assertTrue(css, css.contains(".barbtn.btn-default:hover {  background-color: rgba(30, 149, 193, 0.8);"));
		// #1e95c1 splits into 0x1e=30, 0x95=149, 0xc1=193, the tone above; 60, 177, 222 is the
		// select colour derived from it.
		assertTrue(css, css.contains("background-color: rgba(60, 177, 222, 0.8);"));
		assertTrue(css, css.endsWith(".mine{}"));
	}
}
