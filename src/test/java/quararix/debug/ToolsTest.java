/*
 * Checks that Tools.getClassUrl, with the language set to English, reports a class's name, driver
 * type, the jar URL it came from and its chain of class loaders. It also checks that a core class
 * names the bootstrap loader and that an unknown name ends with "Class not found".
 */
package quararix.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import quararix.CommonConfiguration;

public class ToolsTest {

	@Test
	public void classUrlAndLoaderChain() {
		// The report labels depend on the language, so English must be set before the English
		// texts are asserted.
		CommonConfiguration.getInstance().setLanguage("en");
		List<String> found = Tools.getClassUrl("org.hsqldb.jdbc.JDBCDriver", "HSQL");
		String text = String.join("\n", found);
		assertEquals("org.hsqldb.jdbc.JDBCDriver", found.get(1));
		assertTrue(text, text.contains("Driver type :\nHSQL"));
		assertTrue(text, text.contains("Class path: \njar:file:") && text.contains("hsqldb-2.7.1.jar!/org/hsqldb/jdbc/JDBCDriver.class"));
		assertTrue(text, text.contains("Class loader: \n<nobr>"));
		assertTrue(text, text.contains("┗" + ToolsTest.class.getClassLoader()));

		assertTrue(String.join("\n", Tools.getClassUrl("java.lang.String")).contains("Bootstrap loader"));

		List<String> missing = Tools.getClassUrl("no.such.Driver");
		assertEquals("no.such.Driver", missing.get(1));
		assertEquals("Class not found", missing.get(missing.size() - 1));
	}
}
