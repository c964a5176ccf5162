package quararix.log;

import java.util.List;

/**
 * One page of a SQL monitor query: the entries of the page, the count of all matching entries,
 * and whether statements on the embedded HSQL are monitored.
 */
public class SQLLogGroup {

	private List<ISQLLog> sqlLogList;

	private SQLLogCount sqlLogCount;

	private boolean isMonitorHsql;

	public List<ISQLLog> getSqlLogList() {
		return sqlLogList;
	}

	public void setSqlLogList(List<ISQLLog> sqlLogList) {
		this.sqlLogList = sqlLogList;
	}

	public SQLLogCount getSqlLogCount() {
		return sqlLogCount;
	}

	public void setSqlLogCount(SQLLogCount sqlLogCount) {
		this.sqlLogCount = sqlLogCount;
	}

	public boolean getIsMonitorHsql() {
		return isMonitorHsql;
	}

	public void setIsMonitorHsql(boolean isMonitorHsql) {
		this.isMonitorHsql = isMonitorHsql;
	}
}
