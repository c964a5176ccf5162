package quararix.log;

import java.io.OutputStream;

/**
 * The SQL monitor: keeps the running and completed SQL log entries, and exports the SQL log
 * files.
 */
public interface ISQLLogHandler {

	/**
	 * Records an entry: one in "run" joins the running list; a completed one leaves it, and is
	 * kept while monitoring is on.
	 */
	void addSQLLog(ISQLLog sqlLog);

	/**
	 * Starts monitoring, keeping at most maxMonitorValue completed entries.
	 * 
	 * @return whether monitoring is on
	 */
	boolean startMonitor(int maxMonitorValue);

	/**
	 * Stops monitoring and drops the entries held.
	 * 
	 * @return whether monitoring is still on
	 */
	boolean stopMonitor();

	boolean isMonitoring();

	/**
	 * Writes the SQL log files to the stream as a zip.
	 */
	void exportSqlLogs(OutputStream os) throws Exception;
}
