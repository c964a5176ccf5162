/*
 * Checks that setting ExportStatus to interrupted cancels the statement registered as running and
 * calls the registered cancel hook. An uncommitted insert on a holder connection locks T, so the
 * export's update is still blocked when the flag is set.
 */
package quararix.export;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class ExportStatusTest {

	@Test
	public void interruptCancelsTheRunningStatementAndTheHook() throws Exception {
		// a holder keeps a lock on T, so the export's update waits until it is cancelled
		Connection holder = DriverManager.getConnection("jdbc:hsqldb:mem:export", "SA", "");
		holder.createStatement().execute("CREATE TABLE T(ID INT)");
		holder.createStatement().execute("CREATE TABLE U(ID INT)");
		holder.setAutoCommit(false);
		holder.createStatement().executeUpdate("INSERT INTO T VALUES (1)");
		Connection export = DriverManager.getConnection("jdbc:hsqldb:mem:export", "SA", "");
		export.setAutoCommit(false);
		export.createStatement().executeUpdate("INSERT INTO U VALUES (1)");
		final Statement stmt = export.createStatement();
		final ExportStatus status = new ExportStatus();
		final boolean[] cancelled = new boolean[1];
		status.setRunningStat(stmt);
		status.setExportCancel(() -> cancelled[0] = true);
		final SQLException[] thrown = new SQLException[1];
		Thread t = new Thread(() -> {
			try {
				stmt.executeUpdate("UPDATE T SET ID = 2");
			} catch (SQLException e) {
				thrown[0] = e;
			}
		});
		t.start();
		// Spins until the worker parks on the lock, so the interrupt arrives while executeUpdate
		// is still inside the database.
		while (t.getState() != Thread.State.WAITING)
			Thread.sleep(10);

		status.setInterrupted(true);
		t.join(10000);
		assertTrue(status.isInterrupted());
		assertTrue(cancelled[0]);
		// The cancelled update must have thrown, and HSQLDB's message for it contains "aborted"; a
		// null means the update was never cancelled.
		assertTrue(String.valueOf(thrown[0]), thrown[0] != null && thrown[0].getMessage().contains("aborted"));
		// Ends the holder's transaction, which releases its lock on T.
		holder.rollback();
	}
}
