/*
 * Exercises FileUtil's file operations in a per-test temporary folder, then the temporary-file
 * location read from configuration, then StreamUtil's resource lookup, which prefers a copy under
 * a set web root over the class path.
 */
package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createAppendClearCopyAndDelete() throws Exception {
		// The missing folders a/b are created along with the file.
		File file = FileUtil.createFile(tmp.getRoot().getPath(), "a/b/f.txt");
		assertTrue(file.getParentFile().isDirectory());
		// Each append writes the text and a line break in the given encoding; \r is stripped
		// before comparing so the check also holds with CRLF endings.
		FileUtil.appendFile(file, "中文", "GBK");
		FileUtil.appendFile(file, "x", "GBK");
		assertEquals("中文\nx\n", new String(Files.readAllBytes(file.toPath()), "GBK").replace("\r", ""));

		File dest = new File(tmp.getRoot(), "copy");
		// Copies the whole a tree; the copied f.txt having the same length shows its content came
		// along.
		FileUtil.copy(new File(tmp.getRoot(), "a"), dest);
		assertEquals(file.length(), new File(dest, "b/f.txt").length());

		FileUtil.clearFile(file);
		assertEquals(0, file.length());
		// deleteDir removes the non-empty tree and reports true.
		assertTrue(FileUtil.deleteDir(new File(tmp.getRoot(), "a")));
		assertFalse(FileUtil.exists(file.getPath()));
	}

	@Test
	public void tempFileGoesUnderConfiguredTmpFolder() throws Exception {
		File conf = tmp.newFolder("conf");
		ServletContext sc = ConfigHelperTest.setUpContext(conf);
		File tmpDir = tmp.newFolder("t");
		// tmpDir is written into the configuration properties file, and createTempFile then puts
		// its file in a tmp-demo folder beneath it.
		CommonUtil.getInstance().setPropConfigValue(sc, ConfigHelper.getInstance().getConfigPropFileName(), "tmpDir",
				tmpDir.getPath());
		File created = FileUtil.createTempFile("datasource", ".xml");
		assertEquals(new File(tmpDir, "tmp-demo").getCanonicalFile(), created.getParentFile());
		assertTrue(created.getName().startsWith("datasource") && created.getName().endsWith(".xml"));
	}

	@Test
	public void resourceIsReadFromClassesFolderFirstThenClassPath() throws Exception {
		// A copy of CommonErrorCode.properties under the web root, at XmlUtility's package path.
		File own = FileUtil.createFile(tmp.getRoot().getPath(), "quararix/util/CommonErrorCode.properties");
		FileUtil.appendFile(own, "own", null);
		// With the web root set, the relative name resolves against XmlUtility's package and is
		// read from this copy; the absolute name is still found on the class path.
		StreamUtil.setWebRoot(tmp.getRoot());
		try (InputStream in = StreamUtil.getResourceAsStream(XmlUtility.class, "CommonErrorCode.properties");
				InputStream abs = StreamUtil.getResourceAsStream(XmlUtility.class, "/quararix/language.properties")) {
			assertEquals("own", StringUtil.readFromStream(in, "UTF-8").trim());
			assertNotNull(abs);
		} finally {
			// Cleared in finally so later lookups go back to the class path.
			StreamUtil.setWebRoot(null);
		}
	}
}
