/*
 * Works out which application server hosts the program by checking whether a class from each
 * server can be loaded, then caches the result as one of the three constants.
 */
package quararix.util;

public final class AppServerUtil {

	public final static int TOMCAT = 1;
	public final static int WEBLOGIC = 2;
	public final static int WEBSPHERE = 3;

	/**
	 * 0 means not yet detected. It stays 0 when no probe matches, so every later call probes
	 * again.
	 */
	private static int serverType = 0;

	private AppServerUtil() {
	}

	public static synchronized int getServerType() {
		if (serverType == 0) {
			// Tomcat is tested first, so a server that also has the Jasper class on its classpath
			// is reported as TOMCAT.
			if (isTomcat()) {
				serverType = TOMCAT;
			} else if (isWebLogic()) {
				serverType = WEBLOGIC;
			} else if (isWebSphere()) {
				serverType = WEBSPHERE;
			}
		}
		return serverType;
	}

	private static boolean isWebSphere() {
		try {
			Class.forName("com.ibm.wsspi.jsp.context.translation.JspTranslationContext");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static boolean isWebLogic() {
		try {
			Class.forName("weblogic.servlet.internal.ServletRequestImpl");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static boolean isTomcat() {
		try {
			Class.forName("org.apache.jasper.servlet.JspServlet");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
