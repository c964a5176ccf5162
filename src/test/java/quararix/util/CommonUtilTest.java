/*
 * Tests CommonUtil and nearby helpers: the order in which a request's locale is chosen, unique
 * codes from a freshly loaded CommonUtil, rules for SQL-caused and encryption-related exceptions,
 * the default app server type, replacement of the stuck timer, and the list of network interfaces.
 * Requests and sessions are proxies over maps built with ConfigHelperTest.fake, and the message
 * locale and configured language are reset after each test.
 */
package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidKeyException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;

import com.aspose.cells.CellsException;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

public class CommonUtilTest {

	@After
	public void reset() {
		MessageHelper.setCurrentLocale(null);
		CommonConfiguration.getInstance().setLanguage(null);
	}

	/**
	 * The session map is shared with the caller and its BOF_Locale entry is overwritten on each
	 * call; because fake stores setAttribute under getAttribute:name, a locale that getUserLocale
	 * saves can be read back from it.
	 */
	private static Locale userLocale(String param, String sessionValue, Cookie[] cookies, Locale browser,
			Map<String, Object> session) {
		session.put("getAttribute:BOF_Locale", sessionValue);
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("getParameter:l", param);
		req.put("getSession", ConfigHelperTest.fake(HttpSession.class, session));
		req.put("getCookies", cookies);
		req.put("getLocale", browser);
		return CommonUtil.getInstance().getUserLocale(ConfigHelperTest.fake(HttpServletRequest.class, req));
	}

	@Test
	public void userLocaleFromParameterSessionCookieThenBrowser() {
		Map<String, Object> session = new HashMap<String, Object>();
		Cookie[] cookies = { new Cookie("currentUsingLanguage", "cn") };
		// The l parameter beats session, cookie and browser, and is also saved to the session and
		// made MessageHelper's current locale.
		assertEquals(Locale.ENGLISH, userLocale("en", "zh_TW", cookies, Locale.TAIWAN, session));
		assertEquals("en", session.get("getAttribute:BOF_Locale"));
		assertEquals(Locale.ENGLISH, MessageHelper.getCurrentLocale());
		// Without a parameter the session value comes next, then the currentUsingLanguage cookie,
		// where cn gives China, then the browser: traditional Chinese gives Taiwan, simplified
		// gives China, and another language such as French gives English.
		assertEquals(Locale.TAIWAN, userLocale(null, "zh_TW", cookies, Locale.ENGLISH, session));
		assertEquals(Locale.CHINA, userLocale(null, null, cookies, Locale.ENGLISH, session));
		assertEquals(Locale.TAIWAN, userLocale(null, null, null, Locale.forLanguageTag("zh-Hant-TW"), session));
		assertEquals(Locale.CHINA, userLocale(null, null, null, Locale.SIMPLIFIED_CHINESE, session));
		assertEquals(Locale.ENGLISH, userLocale(null, null, null, Locale.FRANCE, session));
		// an unknown code keeps the configured locale
		CommonConfiguration.getInstance().setLanguage("zh_TW");
		assertEquals(Locale.TAIWAN, userLocale("xx", null, null, Locale.ENGLISH, session));
		// getLocaleType knows the short code tw but gives null for zh.
		assertEquals(Locale.TAIWAN, CommonUtil.getLocaleType("tw"));
		assertNull(CommonUtil.getLocaleType("zh"));
	}

	@Test
	public void uniqueCodesThroughOwnClassLoader() throws Exception {
		// The loader's parent is the system loader's parent, so CommonUtil and its dependencies
		// load again from the class path instead of being shared with the test's copies.
		Set<URL> urls = new HashSet<URL>();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.add(new File(path).toURI().toURL());
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
				ClassLoader.getSystemClassLoader().getParent())) {
			Class<?> clz = loader.loadClass(CommonUtil.class.getName());
			Set<String> codes = new HashSet<String>();
			// Twenty codes, each 1 to 22 lowercase letters or digits, must all differ.
			for (int i = 0; i < 20; i++) {
				String code = (String) clz.getMethod("generateUniqueCode").invoke(null);
				assertTrue(code, code.matches("[0-9a-z]{1,22}"));
				codes.add(code);
			}
			assertEquals(20, codes.size());
		}
	}

	@Test
	public void exceptionRules() {
		// An SQLException under an IllegalStateException counts; an SQLException alone, or one
		// under a plain Exception, does not.
		assertTrue(CommonUtil.isCauseBySQLExp(new RuntimeException(new IllegalStateException(new SQLException()))));
		assertFalse(CommonUtil.isCauseBySQLExp(new SQLException()));
		assertFalse(CommonUtil.isCauseBySQLExp(new RuntimeException(new Exception(new SQLException()))));

		// An InvalidKeyException, or a CellsException with the message Invalid password., becomes
		// a QuararixException with FILE_ENCRYPTION_IMPORT_FAILED; any other CellsException is
		// returned as is.
		Exception e = CommonUtil.getInstance().checkExceptionType(new InvalidKeyException());
		assertSame(CommonErrorCode.FILE_ENCRYPTION_IMPORT_FAILED, ((QuararixException) e).getErrorCode());
		e = CommonUtil.getInstance().checkExceptionType(new CellsException("Invalid password.", null));
		assertSame(CommonErrorCode.FILE_ENCRYPTION_IMPORT_FAILED, ((QuararixException) e).getErrorCode());
		CellsException other = new CellsException("Other", null);
		assertSame(other, CommonUtil.getInstance().checkExceptionType(other));

		// getZeroPointOfDay must match DateUtil.getDateBegin for the same instant.
		Date day = CommonUtil.getZeroPointOfDay(new Date(1000000000000L));
		assertEquals(day, DateUtil.getDateBegin(new Date(1000000000000L)));
	}

	@Test
	public void noKnownAppServerGivesDefaultType() {
		assertEquals(0, AppServerUtil.getServerType());
	}

	@Test
	public void stuckTimerIsReplacedOnInit() throws Exception {
		CommonUtil.getInstance().initStuckTimer();
		Timer first = CommonUtil.getInstance().getStuckTimer();
		// The second init cancels the first timer; the failed schedule leaves the task
		// unscheduled, so the same task can still go to the new timer.
		CommonUtil.getInstance().initStuckTimer();
		final CountDownLatch ran = new CountDownLatch(1);
		TimerTask task = new TimerTask() {
			public void run() {
				ran.countDown();
			}
		};
		try {
			first.schedule(task, 0);
			fail("the replaced timer still accepts tasks");
		} catch (IllegalStateException expected) {
		}
		CommonUtil.getInstance().getStuckTimer().schedule(task, 0);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// Cancelled here so its thread does not outlive the test.
		CommonUtil.getInstance().getStuckTimer().cancel();
	}

	@Test
	public void interfacesAreListedWithMacAndAddresses() throws Exception {
		JSONArray items = CommonUtil.getInstance().getIPAndMacInfos();
		// For each interface, mac is the hardware address as uppercase two-digit hex without
		// separators and ip is not empty; an empty list passes.
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			StringBuilder mac = new StringBuilder();
			for (byte b : NetworkInterface.getByName(item.getString("name")).getHardwareAddress())
				mac.append(String.format("%02X", b));
			assertEquals(mac.toString(), item.getString("mac"));
			assertFalse(item.getString("ip").isEmpty());
		}
	}
}
