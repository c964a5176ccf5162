/*
 * Read view of one logged SQL execution (user, source, statement, status, timing) with a settable
 * interval.
 */
package quararix.log;

import java.sql.Statement;

public interface ISQLLog {

	String getUserName();
	
	String getUserIp();
	
	String getDataSource();

	String getId();

	String getResId();

	String getSql();

	String getStatus();

	String getStartTime();

	Integer getInterval();

	Statement getPs();

	void setInterval(Integer interval);
	
	String getUserAlias();
}
