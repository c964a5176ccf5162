/*
 * TimerTask that logs the pool's connection stack map, plus a thread dump obtained reflectively
 * from ExportLog, at most once per 60 seconds across all instances, since the timestamp is static
 * and starts at 0. Runs closer together do nothing. Any Throwable, including a missing class, is
 * logged and swallowed, so the Timer thread keeps running.
 */
package quararix.connectionpool;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class BorrowStuckTask extends TimerTask {
	private static long threaDumpTime;
	public BorrowStuckTask() {
	}
	
	@Override
	public void run() {
		try {
			long current = System.currentTimeMillis();
			if (current - threaDumpTime > 60000L) {
				Logger.getLogger(this.getClass()).info(
						ConnectionPool.getInstance().printConnStackMap());
				threaDumpTime = current;
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Class exportLog = Class.forName("quararix.freequery.migrate.ExportLog");
				Method method = exportLog.getMethod("exportThreadDumpInfo",new Class[]{OutputStream.class});
				method.invoke(exportLog.newInstance(),new Object[]{out});
				Logger.getLogger(this.getClass()).warn(out.toString("UTF-8"));
			}
		} catch (Throwable t) {
			Logger.getLogger(this.getClass()).error(t.getMessage(), t);
		}
	}
}
