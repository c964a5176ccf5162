/*
 * Keeps the servlet context passed once to setContext and uses it to locate the platform
 * configuration file. It looks first for a WEB-INF resource, then in a directory named by an
 * app-prefixed key in the properties file that ServerUtil names. setContext also pushes the config
 * directory and product name into ServerUtil, and it must run before getInstance, which throws
 * otherwise. checkConfigFile caches its answer only once the file is found, while
 * getConfigFileName recomputes the path on every call.
 */
package quararix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;

public final class ConfigHelper {
	private static ConfigHelper instance;
	private static ServletContext context;
	private static final String FILE_SEP = System
			.getProperty("file.separator");
	/**
	 * Integer.MIN_VALUE means not yet known. Only results 1 and 2 are stored, so -1 and 0 are
	 * re-checked on each call and a file added later is found.
	 */
	private static int configFile = Integer.MIN_VALUE ;

	private ConfigHelper() {
	}

	public static void setContext(ServletContext ctx) {
		// Only the first non-null context is kept, and later calls change nothing. A system
		// property such as "Foo.ConfigFileDir" for ProductName "Foo" takes priority over the
		// ConfigFileDir init parameter.
		if (context == null && ctx != null) {
			context = ctx;
			// 根据产品来设置configFileDir
			String productName = ctx.getInitParameter("ProductName");
			// Quararix.ConfigFileDir的优先级比ConfigFileDir优先级高
			String configFileDir = System.getProperty((productName == null ? "Quararix" : productName)
					+ ".ConfigFileDir");
			
			// With no ProductName the property read is "Quararix.ConfigFileDir".
			if (configFileDir !=null) {
				ServerUtil.setConfigFileDir(configFileDir);
			} else if(ctx.getInitParameter("ConfigFileDir") != null){
				ServerUtil.setConfigFileDir(ctx.getInitParameter("ConfigFileDir"));
			}
			
			if (productName != null) {
				ServerUtil.setProductName(productName);
			}
		}
	}

	public static synchronized ConfigHelper getInstance() {
		if (instance == null) {
			if (context == null)
				throw new RuntimeException("Please call setContext method first.");
			instance = new ConfigHelper();
		}
		return instance;
	}

	public ServletContext getContext() {
		return ConfigHelper.context;
	}

	/**
	 * 检查分析平台配置文件的位置
	 * 
	 * @return -1:配置文件还没有设置<br>
	 *         0:配置文件已设置，但配置文件路径不存在<br>
	 *         1:配置文件设置在外部目录<br>
	 *         2:配置文件设置在WEB-INF目录下
	 */
	public int checkConfigFile() {
		if(configFile != Integer.MIN_VALUE){
			return configFile;
		}
		// 配置文件优先放在WEB-INF目录；如果该目录下没有配置文件，再查配置文件路径
		InputStream in = context.getResourceAsStream("/WEB-INF/" + ServerUtil.getConfigName());
		if (in != null){
			IOUtils.closeQuietly(in);
			configFile = 2;
			return 2;
		} 
		if (fileExists(ServerUtil.getPropertiesName())) {
			PropertiesUtil prop = new PropertiesUtil(ServerUtil.getPropertiesName());
			// The key is built by CommonUtil, for example "quararix.configFileDir".
			String key = CommonUtil.getInstance().getConfigKeyName(context, "configFileDir");
			String fileName = prop.getValue(key);
			if (fileName != null
					&& fileExists(fileName+ "/" + ServerUtil.getConfigName())){
				configFile = 1;
				return 1;
			}
			else{
				return 0;
			}
		} 
		return -1;
	}

	/**
	 * 获取配置文件的完整路径
	 * 
	 * @return
	 */
	public String getConfigFileName() {
		// Not cached. Returns either a WEB-INF resource path or a file-system path, the latter
		// even when that file does not exist. Returns null when neither source applies.
		String fileName = null;

		// 配置文件优先放在WEB-INF目录；如果该目录下没有配置文件，再查配置文件路径
		InputStream in = context.getResourceAsStream("/WEB-INF/" + ServerUtil.getConfigName());
		if (in != null) {
			IOUtils.closeQuietly(in);
			fileName = "/WEB-INF/" + ServerUtil.getConfigName();
		} else if (fileExists(ServerUtil.getPropertiesName())) {
			PropertiesUtil prop = new PropertiesUtil(ServerUtil.getPropertiesName());
			String key = CommonUtil.getInstance().getConfigKeyName(context, "configFileDir");
			fileName = prop.getValue(key);
			if (fileName != null) {
				// "/opt/conf" becomes "/opt/conf/" before the file name is added.
				if (!fileName.endsWith("/")) {
					fileName += "/";
				}
				fileName += ServerUtil.getConfigName();
			}
		}
		return fileName;
	}

	/**
	 * 获取分析平台配置文件路径配置的位置
	 * 
	 * @return
	 */
	public String getConfigPropFileLocation() {

		try {
			File f = new File(ServerUtil.getPropertiesName());
			if (f.exists()) {
				return f.getParentFile().getCanonicalPath();
			} else {
				// Strips the file name and the separator before it, so "/app/conf/x.properties"
				// gives "/app/conf". If the name is not found, or the path has no parent, this
				// throws and falls through to the user.dir default.
				String p = f.getCanonicalPath();
				int index = p.lastIndexOf(ServerUtil.getPropertiesFileName());

				p = p.substring(0, index - 1);
				return p;
			}
		} catch (Exception e) {
			return System.getProperty("user.dir") + FILE_SEP+ ServerUtil.getConfigFileDir();
		}
	}
	
	/**
	 * 获取配置文件的完整路径
	 * @return
	 */
	public String getConfigPropFileName(){
		String configDir = getConfigPropFileLocation();
		File file = new File(configDir);
		// The directory is created first, so the returned path sits in an existing directory.
		if(!file.exists()){
			file.mkdirs();
		}
		String name = ServerUtil.getPropertiesFileName();
		
		try {
			return new File(file,name).getCanonicalPath();
		} catch (IOException e) {
			return ServerUtil.getPropertiesName(); 
		}
	}

	public boolean fileExists(String fileName) {
		return (fileName != null && new File(fileName).exists()) ? true : false;
	}

	/*
	 * true=开发环境, false or null=非开发环境.
	 * 
	 * @return
	 */
	public boolean isDevEnv() {
		// Only the exact string "true" turns this on.
		return "true".equals(context.getInitParameter("DevEnv"));
	}
}
