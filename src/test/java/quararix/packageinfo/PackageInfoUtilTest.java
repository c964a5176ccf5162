/*
 * Checks that PackageInfoUtil reads the tag and build time from /vision/packageinfo.txt through
 * the servlet context set on Framework, and how other package infos rank against that system
 * version. The context is cleared after the test so the Framework instance does not hand it to
 * later tests.
 */
package quararix.packageinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Test;

import quararix.framework.Framework;

public class PackageInfoUtilTest {

	@After
	public void reset() {
		Framework.getInstance().setServletContext(null);
	}

	@Test
	public void readsPackageInfoAndOrdersBuilds() {
		// One TAG line and one Build Time line, each a key, a colon and the value.
		final byte[] text = "TAG:Branch_x_20230512\nBuild Time:202305121030\n".getBytes(StandardCharsets.UTF_8);
		// the web application's context as the host hands it in, serving the one file
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) ->
						"getResourceAsStream".equals(method.getName()) && "/vision/packageinfo.txt".equals(args[0])
								? new ByteArrayInputStream(text) : null);
		Framework.getInstance().setServletContext(context);

		PackageInfoUtil util = PackageInfoUtil.getInstance();
		assertEquals("Branch_x_20230512", util.getSystemPackageInfo().getTagName());
		assertEquals("202305121030", util.getSystemPackageInfo().getBuildTime());

		// With the same tag only a later build time ranks higher; master ranks higher, another
		// branch ranks by the number ending its name, and DEV does not rank higher even with a
		// later build time.
		assertTrue(util.isHigherThanSystemVersion(new PackageInfo("Branch_x_20230512", "202305121100")));
		assertFalse(util.isHigherThanSystemVersion(new PackageInfo("Branch_x_20230512", "202305121030")));
		assertTrue(util.isHigherThanSystemVersion(new PackageInfo("master", null)));
		assertTrue(util.isHigherThanSystemVersion(new PackageInfo("Branch_y_20230601", null)));
		assertFalse(util.isHigherThanSystemVersion(new PackageInfo("Branch_y_20230501", null)));
		assertFalse(util.isHigherThanSystemVersion(new PackageInfo("DEV", "202401010000")));
		// The order is not symmetric: with the system info first and master second, compareVersion
		// returns false.
		assertFalse(util.compareVersion(util.getSystemPackageInfo(), new PackageInfo("master", null)));
	}
}
