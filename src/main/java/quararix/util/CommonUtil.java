/*
 * Collects web-app helpers behind one eagerly created instance, along with static helpers.
 * getWebAppName finds the web-app name, and getConfigKeyName uses it to prefix keys. The property
 * read and write methods use those prefixed keys against a file given by path. getUserLocale picks
 * a locale from the request parameter, then the session, then a cookie, then the browser. It
 * records the result in the session and in MessageHelper and SQLExceptionMessageHelper. The static
 * webAppName and netWorkAlgorithm fields keep their first result for later calls, and
 * needChangeMsg decides whether the two unified-prompt methods replace messages.
 */
package quararix.util;

import com.aspose.cells.CellsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sqlexception.SQLExceptionMessageHelper;
import quararix.virtual.database.VirtualDatabaseUtil;

import smartbixlibs.com.fasterxml.jackson.databind.node.ObjectNode;

import sun.misc.BASE64Encoder;

public final class CommonUtil {
	private static CommonUtil instance = new CommonUtil();
	private static final Logger LOG = Logger.getLogger(CommonUtil.class);

	/**
	 * Set by getNetWorkAlgorithmByJDBC. Once it is set, even to the "SF1" fallback, the repository
	 * is never queried again.
	 */
	private static String netWorkAlgorithm = null;
	/**
	 * Shared by all callers, and a forced getWebAppName call can overwrite it.
	 */
	private static String webAppName = null;
	private boolean isTestEnv = false;
	/**
	 * initStuckTimer cancels the old timer and replaces it.
	 */
	private Timer stuckTimer = null;

	public Timer getStuckTimer() {
		return stuckTimer;
	}

	public void setStuckTimer(Timer stuckTimer) {
		this.stuckTimer = stuckTimer;
	}

	private CommonUtil() {
	}

	public static CommonUtil getInstance() {
		return instance;
	}

	/**
	 * 获取Web应用工程名，如果获取失败则返回null
	 * 
	 * @param context
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String getWebAppName(ServletContext context, boolean force) {
		// While the cache is still null, every call repeats both lookups.
		if (webAppName != null && !force)
			return webAppName;

		String[] pathParts = null;
		if (context != null) {
			try {
				// 通过反射调用getContextPath
				String contextPath = (String) context.getClass()
						.getDeclaredMethod("getContextPath").invoke(context);
				// A context path such as "/quararix" splits to ["", "quararix"], and the last
				// element is used. The root context "" splits to [""], which gives an empty name.
				if (contextPath != null)
					pathParts = contextPath.split("/");
			} catch (Exception e) {
				LOG.info("getDeclaredMethod \"getContextPath\" fail! \n"
						+ e.getMessage());
			}
			// 反射失败时从根资源路径中获取
			if (pathParts == null) {
				try {
					// Trailing empty strings are dropped by split, so ".../webapps/quararix/"
					// yields "quararix". A null resource throws, and that is caught and logged
					// here.
					pathParts = context.getResource("/").getPath().split("/");
				} catch (Exception e) {
					LOG.info("getWebAppName fail! \n" + e.getMessage());
				}
			}
		}

		// A context path of "/" splits to an empty array, which this check skips. If both lookups
		// failed, the name cached earlier is returned unchanged, even on a forced call.
		if (pathParts != null && pathParts.length > 0)
			webAppName = pathParts[pathParts.length - 1];
		return webAppName;
	}

	/**
	 * Builds "<app>.<key>", e.g. app "quararix" and key "configFileDir" give
	 * "quararix.configFileDir". A null key gives just the app name, and an empty or null app name
	 * becomes "quararix".
	 */
	public String getConfigKeyName(ServletContext context, String keyName) {
		String appName = getWebAppName(context, false);
		if (appName == null || "".equals(appName)) {
			appName = "quararix";
			LOG.warn("getWebAppName fail, uses default value \"quararix\"!");
		}
		String suffix = (keyName == null ? "" : ("." + keyName));

		return appName + suffix;
	}

	/**
	 * Reads the file again on every call and looks up the app-prefixed key. Returns null when the
	 * path is not a regular file, the key is absent or reading fails.
	 */
	public String getPropConfigValue(ServletContext sc, String propFileName,
			String key) {
		String value = null;
		String keyName = getConfigKeyName(sc, key);

		File file = new File(propFileName);
		if (file.isFile()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				Properties prop = new Properties();
				prop.load(fis);
				value = prop.getProperty(keyName);
			} catch (IOException e) {
				LOG.warn(e.getMessage());
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return value;
	}

	/**
	 * Loads any existing entries and writes them all back with the new one, so other keys survive
	 * but the file's own comments and order do not. The value must not be null, because
	 * Properties.setProperty rejects null and only IOException is caught here.
	 */
	public boolean setPropConfigValue(ServletContext sc, String propFileName,
			String key, String value) {
		boolean result = true;
		String keyName = getConfigKeyName(sc, key);

		File file = new File(propFileName);
		Properties prop = new Properties();
		try {
			if (file.isFile()) {
				FileInputStream fis = new FileInputStream(file);
				prop.load(fis);
				fis.close();
			} else
				file.createNewFile();

			prop.setProperty(keyName, value);
			FileOutputStream fos = new FileOutputStream(file);
			prop.store(fos, null);
			fos.close();
		} catch (IOException e) {
			LOG.warn(e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * 获取用户语言，支持中文繁体
	 * @param request
	 * @return 
	 */
	public Locale getUserLocale(HttpServletRequest request) {
		// 如果用户选择了提示信息，则记录上用户所选择的信息类型，为以后判断使用
		// 优先获取请求中的语言参数l
		Locale locale = CommonConfiguration.getInstance().getLocale();
		String l = request.getParameter("l");
		// 判断session中是否有选择语言，无选择则判断cookie中的语言
		if (l == null) {
			l = (String) request.getSession().getAttribute("BOF_Locale");
		}
		if (l == null) {
			// get the cookies currentUsingLanguage
			javax.servlet.http.Cookie[] cookies = request.getCookies();

			if (cookies != null && cookies.length > 0) {
				// The loop does not break, so the last cookie with this name wins.
				for (javax.servlet.http.Cookie c : cookies) {
					if (c.getName().equals("currentUsingLanguage")) {
						l = c.getValue();
					}
				}
			}
		}
		// A code that getLocaleType does not know keeps the configured default. The browser locale
		// is used only when no code was found at all.
		if (l != null) {
			Locale type = getLocaleType(l);
			if (type != null) {
				locale = type;
			}
		} else {
			// 未指定语言时使用请求中的语言
			if (request.getLocale() != null) {
				locale = request.getLocale();
				String language = locale.getLanguage();
				String chinaLanguage = Locale.CHINA.getLanguage();
				String taiwanLanguage = Locale.TAIWAN.getLanguage();
				// A Chinese browser locale whose string contains "zh_TW", such as zh_TW, becomes
				// Taiwan; others, such as zh_HK, become China.
				if (chinaLanguage.equals(language)) {
					if(locale.equals(Locale.TAIWAN) || locale.toString().contains(Locale.TAIWAN.toString()))
					{
						locale = Locale.TAIWAN;
					}
					else
					{
						locale = Locale.CHINA;
					}
				}
				else if(chinaLanguage.equals(language) || taiwanLanguage.equals(language))
				{
					if(locale.equals(Locale.TAIWAN) || locale.toString().contains(Locale.TAIWAN.toString()))
					{
						locale = Locale.TAIWAN;
					}
					else
					{
						locale = Locale.CHINA;
					}
				}
				else {
					// Every non-Chinese browser language maps to English, so fr_FR gives
					// Locale.ENGLISH.
					locale = Locale.ENGLISH;
				}
			}
		}

		// Stored as the locale string, such as "zh_TW", which getLocaleType maps back on the next
		// request. Later requests without the parameter therefore reuse this choice instead of the
		// browser locale.
		request.getSession().setAttribute("BOF_Locale", locale.toString());

		// makes sure thread local has locale restored
		MessageHelper.setCurrentLocale(locale);
		SQLExceptionMessageHelper.setCurrentLocale(locale);
		return locale;
	}

	/**
	 * Only exact, case-sensitive matches are recognised. Null or any other code gives null, which
	 * getUserLocale treats as keeping the default.
	 */
	public static Locale getLocaleType(String l) {
		Locale locale = null;
		if ("en".equals(l)) {
			locale = Locale.ENGLISH;
		} else if ("tw".equals(l) || "zh_TW".equals(l)) {// 对繁体中文进行区分
			locale = Locale.TAIWAN;
		} else if ("zhCN".equals(l) || "cn".equals(l) || "zh_CN".equals(l)) {
			locale = Locale.CHINA;
		}
		return locale;
	}

	/**
	 * An interface is listed only if it has a non-empty hardware address and at least one address
	 * that is not loopback, wildcard or link-local.
	 */
	public JSONArray getIPAndMacInfos() throws IOException {
		JSONArray items = new JSONArray();
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		Enumeration<NetworkInterface> en = NetworkInterface
				.getNetworkInterfaces();

		while (en.hasMoreElements()) {
			NetworkInterface intf = en.nextElement();
			Enumeration<InetAddress> enAddr = intf.getInetAddresses();
			byte[] hardAddr = intf.getHardwareAddress();
			List<String> ips = new ArrayList<String>();
			while (enAddr.hasMoreElements()) {
				InetAddress addr = enAddr.nextElement();
				if (addr.getHostAddress() != null
						&& !addr.isLoopbackAddress()
						&& !addr.isAnyLocalAddress()
						&& !addr.isLinkLocalAddress()) {
					ips.add(addr.getHostAddress());
				}
			}
			if (hardAddr != null && hardAddr.length != 0 && ips.size() != 0) {
				String name = intf.getDisplayName();
				StringBuilder buf = new StringBuilder();
				if (hardAddr != null) {
					for (int i = 0; i < hardAddr.length; i++) {
						// Masking gives a value from 0 to 255, written as two hex digits: byte -1
						// becomes 255, "FF", and byte 10 becomes "0A". Six bytes give a
						// 12-character MAC with no separators.
						int value = hardAddr[i] & 0xff;
						buf.append("" + hexDigits[value / 16] + hexDigits[value % 16]);
					}
				}
				String mac = buf.toString();
				buf.setLength(0);
				if (ips.size() > 0) {
					for (int i = 0; i < ips.size(); i++) {
						if (i > 0)
							buf.append(',');
						buf.append(ips.get(i));
					}
				}
				String ip = buf.toString();
				JSONObject item = new JSONObject();
				item.put("name", name);
				item.put("mac", mac);
				item.put("ip", ip);
				items.put(item);
			}
		}

		return items;
	}

	/**
	 * Synchronized so that two callers cannot both install a timer. The previous timer is
	 * cancelled through the logging cancel override below.
	 */
	public synchronized void initStuckTimer() {
		if (stuckTimer != null) {
			stuckTimer.cancel();
		}
		stuckTimer = new Timer("Quararix Stuck Timer") {
			// 非BIConfigService发起的取消会记录调用堆栈
			public void cancel() {
				StackTraceElement[] trace = Thread.currentThread()
						.getStackTrace();

				// A frame of that class anywhere in the stack counts, so indirect calls through it
				// also cancel quietly. Any other caller has the full stack and thread name logged
				// before the timer is cancelled.
				for (int i = 0; i < trace.length; i++) {
					if (trace[i].getClassName().contentEquals(
							"quararix.config.BIConfigService")) {
						super.cancel();
						return;
					}
				}

				for (int i = 0; i < trace.length; i++) {
					LOG.info("\tat " + trace[i]);
				}
				LOG.info("Thread [" + Thread.currentThread().getName() + "]");
				super.cancel();
			}
		};
	}

	/**
	 * For a key failure, or a workbook password failure matched by exact message text, returns a
	 * QuararixException wrapping e. Every other exception is returned as e itself.
	 */
	public Exception checkExceptionType(Exception e) {
		if (e instanceof InvalidKeyException) {
			return new QuararixException(CommonErrorCode.FILE_ENCRYPTION_IMPORT_FAILED, e);
		} else if (e instanceof CellsException) {
			if (e.getMessage().equals("Invalid password.") || e.getMessage().equals("Please provide password for the Workbook file.")) {
				return new QuararixException(CommonErrorCode.FILE_ENCRYPTION_IMPORT_FAILED, e);
			}
		}
		return e;
	}

	public boolean isTestEnv() {
		return isTestEnv;
	}

	public void setTestEnv(boolean isTestEnv) {
		this.isTestEnv = isTestEnv;
	}
	
	/**
	 * 获得唯一码
	 * 
	 * @return
	 */
	public static String generateUniqueCode() {
		try {
			MessageDigest md = MessageDigest.getInstance("md5");
			// MD5 yields 16 bytes, which encode to 24 Base64 characters ending in "==". Removing
			// '=', '+' and '/' leaves 22 characters, minus one for each '+' or '/'. Returns null
			// only if MD5 is unavailable.
			byte[] bs = md.digest(UUID.randomUUID().toString().getBytes());
			BASE64Encoder base = new BASE64Encoder();
			return base.encode(bs).replace("=", "").replace("+", "")
					.replace("/", "").toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
	
	public static Date getZeroPointOfDay(Date day) {
		if (day == null)
			return null;
		// Midnight in the JVM's default time zone. A new Date is returned and the argument is left
		// unchanged.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(day);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	/**
	 * 网络传输算法
	 * 
	 */
	public static String getNetWorkAlgorithmByJDBC() {
		// 首次查询后一直使用缓存的值
		if (netWorkAlgorithm != null) {
			return netWorkAlgorithm;
		}
		Connection conn;
		try {
			conn = DbUtil.getRepoConnection();
			// With no connection the fallback is cached too, so a repository that works later is
			// never consulted.
			if (conn == null) {
				netWorkAlgorithm = "SF1";
				return netWorkAlgorithm;
			}
		} catch (Exception e1) {
			LOG.error(e1);
			netWorkAlgorithm = "SF1";
			return netWorkAlgorithm;
		}
		PreparedStatement prep = null;
		ResultSet rs = null;
		String sql = "select c_value from t_systemconfig where c_key = 'NETWORK_TRANSNISSION_ALGORITHM'";
		try {
			prep = conn.prepareStatement(sql);
			rs = prep.executeQuery();
			if (rs.next()) {
				netWorkAlgorithm = rs.getString("c_value");
			}
		} catch (SQLException e) {
			LOG.error(e);
		} finally {
			if (prep != null) {
				try {
					prep.close();
				} catch (SQLException e) {
					LOG.error(e);
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.error(e);
				}
			}
		}
		// A missing row, an SQL error or an empty value all end here and cache "SF1".
		if(StringUtil.isNullOrEmpty(netWorkAlgorithm))
		{
			netWorkAlgorithm = "SF1";
		}
		return netWorkAlgorithm;
	}
	
	public static boolean isCauseBySQLExp(Exception e)
	{
		if(e == null)
		{
			return false;
		}
		// Starts at the cause, so e itself is never tested. The walk stops at the first
		// SQLException or at a cause whose class is exactly Exception.
		// RuntimeException→IOException→SQLException gives true, while
		// RuntimeException→Exception→SQLException gives false.
		Throwable t = e.getCause();
		while(t != null && !t.getClass().equals(Exception.class) && !(t instanceof SQLException))
		{
			t = t.getCause();
		}
		if(t instanceof SQLException)
		{
			return true;
		}
		
		return false;
	}
	
	
	public static void replaceAccordingUnifiedPrompt(ObjectNode resultNode){
		if(resultNode==null){
			return;
		}
		
		// needChangeMsg reads the setting itself, and this method then reads it again for the
		// prompt text.
		if(!needChangeMsg()){
			return;
		}
		
		String uniFiedPrompt = null;
		try{
			uniFiedPrompt = (String)VirtualDatabaseUtil.getSystemConfigLongValue("UNIFIED_PROMPT_INFORMATION");
		}
		catch(Exception e)
		{
			return;
		}
		//修改result
		if(resultNode.has("result")){
			// Only an existing result field is overwritten, and detail is removed so that only the
			// unified text reaches the caller.
			resultNode.put("result", uniFiedPrompt);
		}
		//去掉detail
		if(resultNode.has("detail")){
			resultNode.remove("detail");
		}
	}
	
	public static String replaceWithUnifiedPrompt(String message){
		// When unified mode is on, the configured prompt replaces any message; otherwise the
		// message is returned unchanged.
		if(!needChangeMsg()){
			return message;
		}
		
		String uniFiedPrompt = null;
		try{
			uniFiedPrompt = (String)VirtualDatabaseUtil.getSystemConfigLongValue("UNIFIED_PROMPT_INFORMATION");
		}
		catch(Exception e)
		{
			return message;
		}
		return uniFiedPrompt;
	}
	
	public static boolean needChangeMsg(){
		String uniFiedPrompt = null;
		try{
			// A failed lookup counts as not found. So does a non-String value, because its failed
			// cast happens inside the try.
			uniFiedPrompt = (String)VirtualDatabaseUtil.getSystemConfigLongValue("UNIFIED_PROMPT_INFORMATION");
		}
		catch(Exception e)
		{
			uniFiedPrompt = null;
		}
		//没查到信息，勾了统一提示信息选项,返回null;自定义模式，返回false；统一模式，则返回字符串内容;
		if(StringUtil.isNullOrEmpty(uniFiedPrompt) || "false".equals(uniFiedPrompt)){
			return false;
		}
		return true;
	}

}
