/*
 * Holds the process-wide product name, config folder and startup time, and derives file names and
 * folders from them. The lowercased product name builds the properties and config file names and
 * the mlogs- and connpool- folders. Those folders sit under the config folder, or under "." when
 * it is empty.
 */
package quararix.util;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public final class ServerUtil {
	/**
	 * The lowercase form builds folder and file names: "Quararix" gives "mlogs-quararix" and
	 * "quararix.properties".
	 */
	private static String productName = "Quararix";

	/**
	 * Empty means the working directory; once set, it ends in a separator so getPropertiesName can
	 * concatenate it directly.
	 */
	private static String configFileDir = "";

	private static Date startupTime = new Date();
	
	private ServerUtil(){}

	public static String getProductName() {
		return productName;
	}

	public static String getProductNameLowerCase() {
		return productName.toLowerCase();
	}

	public static Date getStartupTime() {
		return startupTime;
	}

	public static String getPropertiesName() {
		return configFileDir + getPropertiesFileName();
	}

	public static String getPropertiesFileName() {
		return getProductNameLowerCase() + ".properties";
	}
	
	public static String getConfigName() {
		return getProductNameLowerCase() + "-config.xml";
	}

	public static void setProductName(String newProductName) {
		// Null or empty names are ignored, and the previous name stays.
		if (StringUtil.isNullOrEmpty(newProductName))
			return;
		productName = newProductName;
	}

	/**
	 * 获取配置文件目录
	 */
	public static String getConfigFileDir() {
		return configFileDir;
	}

	public static void setConfigFileDir(String newConfigFileDir) {
		// Null is ignored, while an empty or blank value clears the folder; "conf" gains a
		// separator, and "conf/" is kept as is.
		if (newConfigFileDir == null)
			return;

		configFileDir = newConfigFileDir.trim();
		if (!"".equals(configFileDir) && !configFileDir.endsWith("/") && !configFileDir.endsWith("\\"))
			configFileDir += System.getProperty("file.separator");
	}

	/**
	 * 获取日志文件夹
	 */
	public static String getMonitorLogsDir() {
		String dir = getConfigFileDir();
		if (StringUtil.isNullOrEmpty(dir)) {
			dir = ".";
		}
		File file = new File(dir, "mlogs-" + getProductNameLowerCase());
		try {
			return file.getCanonicalPath(); // 将相对路径名转换为唯一的绝对路径名
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	public static String getConnectionPoolInfoDir() {
		String dir = getConfigFileDir();
		if (StringUtil.isNullOrEmpty(dir)) {
			dir = ".";
		}
		File file = new File(dir, "connpool-" + getProductNameLowerCase());
		// Created with its parents when absent; the path is returned whether or not creation
		// succeeds.
		if (!file.exists()) {
			file.mkdirs();
		}
		try {
			return file.getCanonicalPath(); // 将相对路径名转换为唯一的绝对路径名
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

}
