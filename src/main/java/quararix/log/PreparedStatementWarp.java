/*
 * Wraps JDBC execute calls so each execution is tracked in a SQLLog record: run stamps it as
 * started, the statement executes, then finish or faild updates status and elapsed interval. At
 * each stage the same record is passed to SQLLogHandler and, subject to filters, written to the
 * "common.sql" logger. A SQLException goes through faild and is rethrown unchanged; other
 * exceptions bypass the failure record.
 */
package quararix.log;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

import quararix.util.SQLLogUtil;
import quararix.util.StringUtil;

/**
 * 包装Statement的执行，在SQL开始执行、执行完成和执行失败时记录SQL日志
 */
public final class PreparedStatementWarp {
	private static final Logger LOG = Logger.getLogger(PreparedStatementWarp.class);
	/**
	 * Named logger that receives the record at each stage, separate from the class logger used for
	 * interval errors.
	 */
	private static final Logger SQLLOG = Logger.getLogger("common.sql");

	private PreparedStatementWarp() {

	}

	/**
	 * Gives each execution a new random id and resets interval to 0; a start time already set by
	 * the caller is kept. Runs on the "Inside HSQL" data source are logged only when isMonitorHsql
	 * is on, and SQL longer than 1024*1024 (1,048,576) characters only at trace level.
	 */
	private static String run(Statement statement, SQLLog sqlLog) {
		String id = UUID.randomUUID().toString();
		sqlLog.setPs(statement);
		sqlLog.setId(id);
		sqlLog.setInterval(0);
		sqlLog.setStatus("run");
		if (StringUtil.isNullOrEmpty(sqlLog.getStartTime())) {
			sqlLog.setStartTime(SQLLogUtil.getDateFormat().format(new Date()));
		}
		if (SQLLogHandler.isMonitorHsql() || !"Inside HSQL".equals(sqlLog.getDataSource())) {
			if (sqlLog.getSql().length() > 1024 * 1024) {
				if (SQLLOG.isTraceEnabled())
					SQLLOG.trace(sqlLog);
			} else {
				SQLLOG.info(sqlLog);
			}
		}
		SQLLogHandler.getInstance().addSQLLog(sqlLog);
		return id;
	}

	/**
	 * If SQLLogUtil.getInterval throws ParseException, the error is logged and the interval keeps
	 * the 0 set by run.
	 */
	private static String finish(String id, SQLLog sqlLog) {
		sqlLog.setStatus("finish");
		try {
			sqlLog.setInterval(SQLLogUtil.getInterval(sqlLog));
		} catch (ParseException e) {
			LOG.error(e);
		}
		if (SQLLogHandler.isMonitorHsql() || !"Inside HSQL".equals(sqlLog.getDataSource())) {
			if (sqlLog.getSql().length() > 1024 * 1024) {
				if (SQLLOG.isTraceEnabled())
					SQLLOG.trace(sqlLog);
			} else {
				SQLLOG.info(sqlLog);
			}
		}
		SQLLogHandler.getInstance().addSQLLog(sqlLog);
		return id;
	}

	/**
	 * Keeps the message and at most the first 10 stack frames, each followed by <br/>: a 25-frame
	 * trace yields 10 entries. Unlike run and finish, it logs at info whatever the data source or
	 * SQL length.
	 */
	private static String faild(String id, SQLLog sqlLog, Exception e) {
		sqlLog.setStatus("faild");
		sqlLog.setFaildMsg(e.getMessage());
		StackTraceElement[] ste = e.getStackTrace();
		StringBuffer buffer = new StringBuffer();
		int size = (ste.length > 10 ? 10 : ste.length);
		for (int i = 0; i < size; i++)
			buffer.append(ste[i].toString() + "<br/>");
		sqlLog.setStackMsg(buffer.toString());
		try {
			sqlLog.setInterval(SQLLogUtil.getInterval(sqlLog));
		} catch (ParseException e1) {
			LOG.error(e1);
		}
		SQLLOG.info(sqlLog);
		SQLLogHandler.getInstance().addSQLLog(sqlLog);
		return id;
	}

	/**
	 * @see PreparedStatement#execute()
	 */
	public static boolean execute(PreparedStatement statement, SQLLog sqlLog) throws SQLException {
		// finish runs only after the statement returns normally; on SQLException the record is
		// marked faild and the same exception rethrown. Every wrapper below repeats this pattern.
		boolean set = false;
		String id = null;
		try {
			id = run(statement, sqlLog);
			set = statement.execute();
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}

	/**
	 * Executes the SQL text held in the record through execute(String) rather than the statement's
	 * prepared SQL.
	 */
	public static boolean executeWithSql(PreparedStatement statement, SQLLog sqlLog) throws SQLException {
		boolean set = false;
		String id = null;
		try {
			id = run(statement, sqlLog);
			set = statement.execute(sqlLog.getSql());
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}

	/**
	 * @see PreparedStatement#executeQuery()
	 */
	public static ResultSet executeQuery(PreparedStatement statement, SQLLog sqlLog)
			throws SQLException {
		ResultSet set = null;
		String id = null;
		try {
			id = run(statement, sqlLog);
			set = statement.executeQuery();
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		// The ResultSet is returned open; closing it is the caller's job.
		return set;
	}

	public static ResultSet executeQueryWithSql(PreparedStatement statement, SQLLog sqlLog)
			throws SQLException {
		ResultSet set = null;
		String id = null;
		try {
			id = run(statement, sqlLog);
			set = statement.executeQuery(sqlLog.getSql());
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}

	/**
	 * @see PreparedStatement#executeUpdate()
	 */
	public static int executeUpdate(PreparedStatement statement, SQLLog sqlLog) throws SQLException {
		int set = -1;
		String id = null;
		try {
			id = run(statement, sqlLog);
			set = statement.executeUpdate();
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}

	public static int executeUpdateWithSql(PreparedStatement statement, SQLLog sqlLog)
			throws SQLException {
		int set = -1;
		String id = null;
		try {
			id = run(statement, sqlLog);
			set = statement.executeUpdate(sqlLog.getSql());
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}

	/**
	 * Runs the sql argument, while the record's own SQL is what gets logged and size-checked.
	 */
	public static int executeUpdateWithSql(Statement statement, String sql, SQLLog sqlLog)
			throws SQLException {
		int set = -1;
		String id = null;
		try {
			id = run(statement, sqlLog);
			set = statement.executeUpdate(sql);
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}

	/**
	 * A whole batch is recorded as a single entry; the returned array holds one update count per
	 * command.
	 */
	public static int[] executeBatch(PreparedStatement statement, SQLLog sqlLog)
			throws SQLException {
		int[] set = null;
		String id = null;
		try {
			id = run(statement, sqlLog);
			set = statement.executeBatch();
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}

	/**
	 * @see Statement#executeUpdate(String)
	 */
	public static int executeUpdateWithSql(Statement statement, SQLLog sqlLog) throws SQLException {
		int set = -1;
		String id = null;
		try {
			id = run(statement, sqlLog);
			set = statement.executeUpdate(sqlLog.getSql());
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}

	/**
	 * @see Statement#executeQuery(String)
	 */
	public static ResultSet executeQuery(Statement statement, SQLLog sqlLog) throws SQLException {
		ResultSet set = null;
		String id = null;
		try {
			id = run(statement, sqlLog);
			// Query text comes from the record, since a plain Statement carries no SQL of its own.
			set = statement.executeQuery(sqlLog.getSql());
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}

	/**
	 * @see Statement#execute(String)
	 */
	public static boolean execute(Statement statement, SQLLog sqlLog) throws SQLException {
		boolean set = false;
		String id = null;
		try {
			id = run(statement, sqlLog);
			set = statement.execute(sqlLog.getSql());
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}

	/**
	 * @see Statement#executeUpdate(String)
	 */
	public static int executeUpdate(Statement statement, SQLLog sqlLog) throws SQLException {
		int set = -1;
		String id = null;
		try {
			id = run(statement, sqlLog);
			set = statement.executeUpdate(sqlLog.getSql());
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}

	/**
	 * @see CallableStatement#executeQuery()
	 */
	public static ResultSet executeQuery(CallableStatement statement, SQLLog sqlLog)
			throws SQLException {
		ResultSet set = null;
		String id = null;
		try {
			id = run(statement, sqlLog);
			// The call prepared on the statement runs; the record only supplies what is logged.
			set = statement.executeQuery();
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}

	/**
	 * @see CallableStatement#execute()
	 */
	public static boolean execute(CallableStatement statement, SQLLog sqlLog) throws SQLException {
		boolean set = false;
		String id = null;
		try {
			id = run(statement, sqlLog);
			set = statement.execute();
			finish(id, sqlLog);
		} catch (SQLException e) {
			faild(id, sqlLog, e);
			throw e;
		}
		return set;
	}
}
