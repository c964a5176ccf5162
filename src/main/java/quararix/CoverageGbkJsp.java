/*
 * Serves text resources from the web application, either one file named by the "name" parameter or
 * a comma-separated list of script modules named by "names". Each resource is read as UTF-8 and
 * passed through StringUtil.replaceLanguage with the requester's locale. The results are collected
 * in an in-memory buffer that goes to the client only after every read has succeeded. Any
 * exception instead produces a 404 whose body is the exception message. Lookup tries the static
 * resourceLocator first and then the servlet context.
 */
package quararix;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.util.CommonUtil;
import quararix.util.StringUtil;

public class CoverageGbkJsp extends HttpServlet {
	private static final Logger LOG = Logger.getLogger(CoverageGbkJsp.class);
	
	/**
	 * Static, so one locator is shared by every servlet instance; while it is null only the
	 * servlet context is searched.
	 */
	private static IResourceLocator resourceLocator;

	public static IResourceLocator getResourceLocator() {
		return CoverageGbkJsp.resourceLocator;
	}

	public static void setResourceLocator(IResourceLocator resourceLocator) {
		CoverageGbkJsp.resourceLocator = resourceLocator;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse resp)
			throws ServletException, IOException {
		String fileName = null;
		ServletOutputStream out = resp.getOutputStream();
		try {

			fileName = request.getParameter("name");

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			resp.setContentType("text/plain; charset=UTF-8");

			if (fileName != null) {
				// leading separators are added back later, so ignore them when checking protected folders;
				// "//" and "./" segments are resolved as the lookup resolves them
				String checkedName = ("/" + fileName.replace('\\', '/')).replaceAll("/+(\\./+)*", "/");
				// For the name "\.//WEB-INF/web.xml", the replacement above gives
				// "/WEB-INF/web.xml" and this loop leaves "WEB-INF/web.xml", which the check below
				// rejects.
				while (checkedName.startsWith("/"))
					checkedName = checkedName.substring(1);
				// The protected-folder check uses the resolved name, while ".." is checked on the
				// raw name.
				if (checkedName.startsWith("WEB-INF")
						|| checkedName.startsWith("META-INF")
						|| fileName.contains("..")) {
					// The 403 body still reaches the client through the buffer write after the
					// branch.
					buffer.write("FORBIDDEN".getBytes());
					resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				} else if (fileName.endsWith(".js")
						|| fileName.endsWith(".css")
						|| fileName.endsWith(".html")
						|| fileName.endsWith(".template")
						|| fileName.endsWith(".txt")) {
					// Only these extensions are looked up; any other name gets 403 and the body
					// FORBIDDEN.
					fileName = writeFileContent(request, fileName, buffer);
				} else {
					buffer.write("FORBIDDEN".getBytes());
					resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				}
			} else {
				String names = request.getParameter("names");
				for (String name : StringUtil.split(names, ",")) {
					// A dotted module such as "app.main" becomes "vision/js/app/main.js", which
					// writeFileContent turns into "/vision/coverage/js/app/main.js".
					name = "vision/js/" + name.replace('.', '/') + ".js";
					fileName = writeFileContent(request, name, buffer);
					// The marker follows every module, the last included, so a client can split
					// the combined body on it.
					buffer.write("!@#$%^&*()".getBytes());
				}
			}
			buffer.close();
			buffer.writeTo(out);
			out.flush();

		} catch (Exception e) {
			LOG.info("HTTP Status 404 . filename not found: " + e.getMessage());
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			out.write(("HTTP Status 404 . filename not found: " + e.getMessage()).getBytes());
		}
	}

	private String writeFileContent(HttpServletRequest request,
			String fileName, ByteArrayOutputStream buffer) throws Exception {
		try {
			
			// Only the first "vision/" is rewritten, and a name without "vision/" is left as it
			// is.
			if (!fileName.contains("/coverage/"))
				fileName = fileName.replaceFirst("vision/", "vision/coverage/");
			
			// ServletContext.getResourceAsStream expects a path beginning with "/".
			if (!(fileName.startsWith("/") || fileName.startsWith("\\")))
				fileName = "/" + fileName;

			InputStream input = null;

			if (resourceLocator != null) {
				input = resourceLocator.getResourceAsStream(fileName);
			}
			
			if (input == null) {
				input = request.getSession().getServletContext()
						.getResourceAsStream(fileName);
			}

			if (input == null) {
				throw new FileNotFoundException(fileName);
			}

			BufferedInputStream bufferedIn = null;
			try {
				bufferedIn = new BufferedInputStream(input);
				Locale l = CommonUtil.getInstance().getUserLocale(request);
				String content = StringUtil.readFromStream(bufferedIn, "UTF-8");
				String replacedContent = StringUtil.replaceLanguage(content, l);

				buffer.write(replacedContent.getBytes("UTF-8"));
			} finally {
				if (input != null) {
					input.close();
				}
				if (buffer != null) {
					buffer.flush();
				}
				if (bufferedIn != null) {
					bufferedIn.close();
				}
			}
			return fileName;
		} catch (MissingResourceException e) {
			System.err.println(fileName + " miss " + e.getKey());
			throw e;
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST is handled exactly like GET, with parameters read the same way.
		doGet(request, resp);
	}
}
