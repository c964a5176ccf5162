/*
 * Tests ConfigHelper's search for the config file, PropertiesUtil's save and reload, and the
 * ServerUtil folders built from the config directory and product name. The servlet context is a
 * proxy over the shared CONTEXT map and is set on ConfigHelper once per JVM, so every test sees
 * the same init parameters and any resources earlier tests added. fake is also used by
 * CommonUtilTest for requests and sessions.
 */
package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigHelperTest {
	/**
	 * One folder for all tests of the class, removed after the last one.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A servlet API object whose getters answer from values: "name" for a getter without
	 * arguments, "name:arg" for one with; a two-argument setter stores under its getter's key.
	 */
	static <T> T fake(Class<T> type, final Map<String, Object> values) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			// setAttribute(name, value) is stored under getAttribute:name, so a later
			// getAttribute(name) returns value.
			if (m.getName().startsWith("set") && a != null && a.length == 2) {
				values.put("get" + m.getName().substring(3) + ":" + a[0], a[1]);
				return null;
			}
			// Only the first argument forms the key; any key not in the map answers null.
			return values.get(a == null || a.length == 0 ? m.getName() : m.getName() + ":" + a[0]);
		}));
	}

	static final Map<String, Object> CONTEXT = new HashMap<String, Object>();

	/** Sets the context once per JVM, with the init-params ProductName, ConfigFileDir and DevEnv. */
	static ServletContext setUpContext(File configFileDir) throws Exception {
		// Once the map is filled, later calls keep the first configFileDir; both callers here pass
		// conf under the temporary folder.
		if (CONTEXT.isEmpty()) {
			CONTEXT.put("getContextPath", "/quararix");
			CONTEXT.put("getInitParameter:ProductName", "Demo");
			CONTEXT.put("getInitParameter:ConfigFileDir", configFileDir.getPath());
			CONTEXT.put("getInitParameter:DevEnv", "true");
			ConfigHelper.setContext(fake(ServletContext.class, CONTEXT));
		}
		return ConfigHelper.getInstance().getContext();
	}

	@Test
	public void checkConfigFileFindsOutsideFolderThenWebInf() throws Exception {
		ServletContext sc = setUpContext(new File(tmp.getRoot(), "conf"));
		ConfigHelper helper = ConfigHelper.getInstance();
		assertTrue(helper.isDevEnv());
		String propFile = helper.getConfigPropFileName();
		// The properties file is the product name in lower case under ConfigFileDir: Demo gives
		// demo.properties.
		assertEquals(new File(tmp.getRoot(), "conf/demo.properties").getCanonicalPath(), propFile);
		// The result is -1 while no configFileDir property is set, 0 once it names a folder
		// without demo-config.xml, and 1 once that file exists there.
		assertEquals(-1, helper.checkConfigFile());

		File configDir = tmp.newFolder("config");
		assertTrue(CommonUtil.getInstance().setPropConfigValue(sc, propFile, "configFileDir", configDir.getPath()));
		assertEquals(configDir.getPath(), CommonUtil.getInstance().getPropConfigValue(sc, propFile, "configFileDir"));
		assertNull(CommonUtil.getInstance().getPropConfigValue(sc, propFile, "other"));
		assertEquals(0, helper.checkConfigFile());
		assertTrue(new File(configDir, "demo-config.xml").createNewFile());
		assertEquals(1, helper.checkConfigFile());
		assertEquals(configDir.getPath() + "/demo-config.xml", helper.getConfigFileName());

		// The cached configFile static is overwritten with Integer.MIN_VALUE; with the WEB-INF
		// resource now present, the next check answers 2 and names the WEB-INF path.
		Field cached = ConfigHelper.class.getDeclaredField("configFile");
		cached.setAccessible(true);
		cached.setInt(null, Integer.MIN_VALUE);
		CONTEXT.put("getResourceAsStream:/WEB-INF/demo-config.xml", new ByteArrayInputStream(new byte[0]));
		assertEquals(2, helper.checkConfigFile());
		assertEquals("/WEB-INF/demo-config.xml", helper.getConfigFileName());

		// A stream that records its close replaces the resource.
		final boolean[] closed = { false };
		CONTEXT.put("getResourceAsStream:/WEB-INF/demo-config.xml", new ByteArrayInputStream(new byte[0]) {
			@Override
			public void close() {
				closed[0] = true;
			}
		});
		assertEquals("/WEB-INF/demo-config.xml", helper.getConfigFileName());
		assertTrue("the WEB-INF stream opened to find the file is closed", closed[0]);
	}

	@Test
	public void propertiesFileRoundTrip() throws Exception {
		File file = new File(tmp.getRoot(), "p.properties");
		// isFirstTime is true while the file does not exist; after save, a new instance reads a,
		// and the deleted b gives null unless a default is passed.
		PropertiesUtil prop = new PropertiesUtil(file.getPath());
		assertTrue(prop.isFirstTime());
		prop.setValue("a", "1");
		prop.setValue("b", "2");
		prop.deleteValue("b");
		prop.save();
		PropertiesUtil again = new PropertiesUtil(file.getPath());
		assertFalse(again.isFirstTime());
		assertEquals("1", again.getValue("a"));
		assertNull(again.getValue("b"));
		assertEquals("d", again.getValue("b", "d"));
	}

	@Test
	public void serverFoldersFollowConfigDirAndProductName() throws Exception {
		setUpContext(new File(tmp.getRoot(), "conf"));
		File conf = new File(tmp.getRoot(), "conf");
		// Folder names join a prefix to the lower-case product name under ConfigFileDir, and the
		// connection pool folder is created by the call.
		assertEquals(new File(conf, "mlogs-demo").getCanonicalPath(), ServerUtil.getMonitorLogsDir());
		assertEquals(new File(conf, "connpool-demo").getCanonicalPath(), ServerUtil.getConnectionPoolInfoDir());
		assertTrue(new File(conf, "connpool-demo").isDirectory());
	}
}
