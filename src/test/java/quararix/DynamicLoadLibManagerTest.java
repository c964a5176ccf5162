/*
 * Tests loading a JDBC driver from a jar placed in a catalog subfolder of the dynamic library
 * path, not from the class path. The jar named by the test.driver.jar system property is copied
 * into lib/H2DRV before init. H2 connections are then opened through ConnectionPool and through
 * DbUtil using that catalog. The jar is then overwritten with a later modification time, and the
 * test polls until loadClass returns a different Class. After stop, no monitor thread may still be
 * running.
 */
package quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.DefaultConnectionInfo;
import quararix.util.CommonUtil;
import quararix.util.DbUtil;

public class DynamicLoadLibManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This class is referred to only by name; the first step shows it is missing from the class
	 * path.
	 */
	static final String DRIVER = "org.h2.Driver";

	/**
	 * Runs select 1 and returns the single value, so a working connection gives 1.
	 */
	static int selectOne(Connection c) throws Exception {
		ResultSet rs = c.createStatement().executeQuery("select 1");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void driverJarInCatalogFolderIsLoadedAndReloaded() throws Exception {
		File jar = new File(System.getProperty("test.driver.jar"));
		try {
			Class.forName(DRIVER);
			throw new AssertionError("the driver must not be on the class path");
		} catch (ClassNotFoundException expected) {
		}
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath()); // where the loaders' jar copies go
		File lib = new File(tmp.getRoot(), "lib");
		DynamicLoadLibManager manager = new DynamicLoadLibManager();
		// Setting the path also creates the folder, as the next assertion shows.
		manager.setDynamicLibraryPath(lib.getPath());
		assertTrue(lib.isDirectory());
		File catalog = new File(lib, "H2DRV");
		catalog.mkdirs();
		File copy = new File(catalog, "driver.jar");
		Files.copy(jar.toPath(), copy.toPath());
		// The jar is already in place when init runs, so the H2DRV catalog exists when the manager
		// first reads the folder.
		manager.init();
		try {
			assertTrue(DynamicLoadLibManager.getDriverCatalogs().contains("H2DRV"));
			Class<?> first = DynamicLoadLibManager.loadClass("H2DRV", DRIVER);
			// a read without cache sees the folder and leaves the loaders in use alone
			assertEquals(DynamicLoadLibManager.getDriverCatalogs(), DynamicLoadLibManager.getDriverCatalogsNoCache());
			// The loader stays cached, so a second lookup returns the identical Class.
			assertSame(first, DynamicLoadLibManager.loadClass("H2DRV", DRIVER));

			DefaultConnectionInfo info = new DefaultConnectionInfo();
			info.setId("dyn");
			info.setDriver(DRIVER);
			info.setDriverCatalog("H2DRV");
			info.setUrl("jdbc:h2:mem:dyn");
			info.setUser("sa");
			Connection c = ConnectionPool.getInstance().getConnection(info);
			assertEquals(1, selectOne(c));
			c.close();
			CommonUtil.getInstance().setTestEnv(true); // H2 in process, not over tcp
			c = DbUtil.getConnection("H2", "H2DRV", "", "mem:dyn2", "sa", "", "dyn2");
			assertEquals(1, selectOne(c));
			c.close();

			// a changed jar is picked up by the folder monitor (it polls every 30 s)
			Files.copy(jar.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Moving the file time five seconds ahead makes the change visible even if the copy
			// lands within the same second as the old file time.
			copy.setLastModified(System.currentTimeMillis() + 5000);
			Class<?> now = first;
			// Up to 90 polls of 500 ms give 45 s, which is longer than one 30 s monitor cycle.
			for (int i = 0; i < 90 && now == first; i++) {
				Thread.sleep(500);
				now = DynamicLoadLibManager.loadClass("H2DRV", DRIVER);
			}
			assertNotSame(first, now);
			assertEquals(DRIVER, now.getName());
		} finally {
			manager.stop();
		}
		// After stop, any thread named FileAlterationMonitorThread must have ended.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			assertTrue(!t.getName().equals("FileAlterationMonitorThread") || !t.isAlive());
		}
	}
}
