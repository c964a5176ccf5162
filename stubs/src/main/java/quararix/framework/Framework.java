package quararix.framework;

import javax.servlet.ServletContext;

/**
 * Stand-in for the host BI server's framework module, which the library reaches only by name.
 * It holds the servlet context the host hands in, reports a finished start, and answers its
 * activation check with false: no product activation is had here.
 */
public class Framework {

	private static final Framework INSTANCE = new Framework();

	private ServletContext servletContext;

	public static Framework getInstance() {
		return INSTANCE;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	/** What the host does when its web application starts. */
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public boolean isActived() {
		return false;
	}

	public boolean isServerStartupSucceed() {
		return true;
	}

}
