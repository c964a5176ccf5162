/*
 * Finds, reads, filters, sorts, clears and zips the rolling SQL monitor logs. getLogFileDir caches
 * the folder under ServerUtil's monitor directory. getLogFiles lists that folder, or, when it is
 * empty, asks the "common.sql" log4j2 logger's rolling appender for its files. readSqlLog reads
 * them newest first through processSqlLog, which turns each JSON line into an SQLLog, and keeps
 * finished or failed entries up to a limit. sortByFieldName orders such lists, and stopStatement
 * cancels running statements by id.
 */
package quararix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import quararix.QuararixException;
import quararix.log.ISQLLog;
import quararix.log.SQLLog;
import quararix.log.SQLLogHandler;
import quararix.net.sf.json.JSONObject;

import smartbixlibs.org.apache.logging.log4j.LogManager;
import smartbixlibs.org.apache.logging.log4j.core.Appender;
import smartbixlibs.org.apache.logging.log4j.core.LoggerContext;
import smartbixlibs.org.apache.logging.log4j.core.appender.RollingFileAppender;
import smartbixlibs.org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import smartbixlibs.org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import smartbixlibs.org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;

public final class SQLLogUtil {

	private static final Logger LOG = Logger.getLogger(SQLLogUtil.class);

	// 文件夹
	public static final String FOLDER_NAME = "sql";
	// 文件名前缀
	public static final String FILE_NAME = "sqls";
	/**
	 * Cached absolute folder, ending in the file separator; it stays null until the first
	 * getLogFileDir call fills it under the class lock.
	 */
	private static String logFileDir = null;

	// 执行中
	public static final String RUN = "run";
	// 执行失败
	public static final String FAILD = "faild";
	// 执行完成
	public static final String FINISH = "finish";
	// 系统监控
	public static final String SYSTEMRESOURCE = "system";
	// HSQL服务
	public static final String INSIDEHSQL = "Inside HSQL";

	public static final String LOGGER_NAME = "common.sql";

	private SQLLogUtil() {
	}

	/**
	 * SimpleDateFormat keeps parse state in the instance, so each thread gets its own copy; every
	 * start time is parsed through this one pattern.
	 */
	private static ThreadLocal<DateFormat> dateFormatLocal = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		}

	};

	/**
	 * 获取日期转换工具类
	 */
	public static DateFormat getDateFormat() {
		return dateFormatLocal.get();
	}

	/**
	 * 返回日志文件的文件夹
	 * 
	 * @return
	 */
	public static synchronized String getLogFileDir() {
		// Resolved only once, so later changes to ServerUtil's config folder or product name do
		// not move this folder.
		if (logFileDir == null) {
			String dir = ServerUtil.getMonitorLogsDir();
			File file = new File(dir, FOLDER_NAME);
			try {
				logFileDir = file.getCanonicalPath(); // 将相对路径名转换为唯一的绝对路径名
			} catch (IOException e) {
				logFileDir = file.getAbsolutePath();
			}
			logFileDir += System.getProperty("file.separator");
		}
		return logFileDir;
	}

	/**
	 * 返回日志文件的文件夹路径
	 */
	public static String getLogFolderPath() {
		// Relative to the config folder and always built with forward slashes: product "Quararix"
		// gives "mlogs-quararix/sql/sqls".
		return "mlogs-" + ServerUtil.getProductNameLowerCase() + "/" + FOLDER_NAME + "/" + FILE_NAME;
	}

	/**
	 * 获取所有文件
	 * 
	 * @return
	 */
	public static File[] getLogFiles() {
		String path = getLogFileDir();
		if (!StringUtil.isNullOrEmpty(path)) {
			File[] files = new File(path).listFiles();
			if (files != null && files.length > 0) {
				// Every entry of the folder is returned, subfolders included; readSqlLog skips
				// anything that is not a readable file.
				return new File(path).listFiles();
			} else {
				// Used when the folder is missing or empty: the files are taken from the
				// configuration of the "common.sql" logger instead.
				LoggerContext logCtx = (LoggerContext) LogManager.getContext(false);
				smartbixlibs.org.apache.logging.log4j.core.Logger log = logCtx.getLogger(LOGGER_NAME);
				// Only the first rolling file appender is used; if the logger has none, the empty
				// array at the end is returned.
				for (Appender appender : log.getAppenders().values()) {
					if (appender instanceof RollingFileAppender) {
						RollingFileAppender rolling = (RollingFileAppender) appender;
						List<File> fileList = new ArrayList<File>();
						// 处理活动日志文件
						File file = new File(rolling.getFileName());
						if (file.exists() && file.isFile() && file.canRead()) {
							fileList.add(file);
						}
						// 处理swap文件
						RollingFileManager manager = rolling.getManager();
						RolloverStrategy strategy = manager.getRolloverStrategy();
						if (strategy instanceof DefaultRolloverStrategy) {
							DefaultRolloverStrategy defaultStrategy = (DefaultRolloverStrategy) strategy;
							String pattern = manager.getPatternProcessor().getPattern();
							// 遍历swap文件
							for (int i = defaultStrategy.getMinIndex(); i <= defaultStrategy.getMaxIndex(); ++i) {
								String newFileName = pattern.replace("%i", Integer.toString(i));
								file = new File(newFileName);
								if (file.exists() && file.isFile() && file.canRead()) {
									fileList.add(file);
								}
							}
						}
						return fileList.toArray(new File[fileList.size()]);
					}
				}
			}
		}
		return new File[0];
	}

	/**
	 * 将文件按照最后修改时间逆向排序
	 * 
	 * @param files
	 * @return 排好序的list
	 */
	public static List<File> sortFileByModified(File[] files) {
		// Selection sort that reorders the caller's array in place, newest first; null or empty
		// input gives an empty list. Example with times 5, 9, 7: pass 0 swaps in 9, giving 9, 5,
		// 7, and pass 1 swaps 7 and 5, giving 9, 7, 5.
		List<File> filesList = new ArrayList<File>();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				for (int j = i + 1; j < files.length; j++) {
					if (files[j].lastModified() > files[i].lastModified()) {
						File temp = files[i];
						files[i] = files[j];
						files[j] = temp;
					}
				}
				filesList.add(files[i]);
			}
		}
		return filesList;
	}

	/**
	 * 读取sql监控日志文件内容到List
	 * 
	 * @param finishList      Sql日志列表
	 * @param maxMonitorValue 最大读取数
	 */
	public static void readSqlLog(List<ISQLLog> finishList, int maxMonitorValue) throws Exception {
		boolean isMonitorHsql = SQLLogHandler.isMonitorHsql();
		BufferedReader bufferedReader = null;
		InputStream in = null;
		try {
			List<List<ISQLLog>> fileLogLists = new ArrayList<List<ISQLLog>>();
			// Newest file first, so the count limit below cuts off the oldest files.
			List<File> filesList = sortFileByModified(getLogFiles());
			List<ISQLLog> fileLogs = null;
			for (File file : filesList) {
				if (file.exists() && file.isFile() && file.canRead()) {
					fileLogs = new ArrayList<ISQLLog>();
					in = new FileInputStream(file);
					if (in != null) {
						bufferedReader = new BufferedReader(new InputStreamReader(in));
						String log = "";
						while ((log = bufferedReader.readLine()) != null) {
							// Blank lines are skipped. An entry is kept only if it has a non-empty
							// id and a status of FINISH or FAILD, and, unless HSQL monitoring is
							// on, a data source other than INSIDEHSQL.
							if (!StringUtil.isNullOrEmpty(log)) {
								// 处理单条数据
								SQLLog sqlLog = processSqlLog(log);
								// status是finish或者faild才 到界面监控
								// 如果启用了hsql监控，放进去，如果没启动hsql监控，但是数据源不是“Inside
								// HSQL”,也放进去。
								if (sqlLog != null && !StringUtil.isNullOrEmpty(sqlLog.getId()) && (sqlLog.getStatus().equals(FINISH) || sqlLog.getStatus().equals(FAILD))
										&& (isMonitorHsql || (!isMonitorHsql && !INSIDEHSQL.equals(sqlLog.getDataSource())))) {
									fileLogs.add(sqlLog);
								}
							}
						}
						// A file's list is added even when none of its lines passed, so the last
						// list may be empty.
						fileLogLists.add(fileLogs);
						// 读完当前文件即释放，避免打开下一个文件时泄漏
						bufferedReader.close();
						bufferedReader = null;
						in = null;
					}

					// Once the running total across all files read reaches maxMonitorValue, no
					// older file is opened. The lists before the last one therefore hold fewer
					// than maxMonitorValue entries together.
					int countRow = 0;
					for (List<ISQLLog> list : fileLogLists) {
						countRow += list.size();
					}
					if (countRow >= maxMonitorValue) {
						break;
					}
				}
			}

			// Every list but the last is appended whole. The last list is appended in reverse,
			// from its end down to index residue. Example: with limit 100, earlier lists of 80
			// entries and a last list of 50, residue is 50 - 20 = 30, so indexes 49 to 30 add 20
			// entries. A last list of 10 clamps residue to 0, and all 10 go in. Entries already in
			// finishList count against the limit.
			int size = fileLogLists.size();
			for (int i = 0; i < size; i++) {
				if (i != size - 1) {
					finishList.addAll(fileLogLists.get(i));
				} else {
					List<ISQLLog> list = fileLogLists.get(i);
					int residue = list.size() - (maxMonitorValue - finishList.size());
					residue = residue < 0 ? 0 : residue;
					for (int j = list.size() - 1; j >= residue; j--) {
						finishList.add(list.get(j));
					}
				}
			}
		} catch (Exception e) {
			// Logged and rethrown unchanged; the finally block then closes a reader left open by a
			// failure partway through a file.
			LOG.error(e);
			throw e;
		} finally {
			// 释放读取器
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			// 释放输入流
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * 处理监控中的单条日志
	 * 
	 * @param log
	 * @return
	 * @throws Exception
	 */
	public static SQLLog processSqlLog(String log) throws Exception {
		// Only lines that begin with "{" are parsed, and anything else returns null. A parse
		// failure is logged with the raw line and leaves obj null, so it returns null as well.
		if (!StringUtil.isNullOrEmpty(log) && log.startsWith("{")) {
			JSONObject obj = null;
			try {
				obj = JSONObject.fromString(log);
			} catch (Exception e) {
				LOG.error(e.getMessage() + "\n" + log);
			}
			SQLLog sqlLog = new SQLLog();
			try {
				if (obj == null || obj.isEmpty()) {
					return null;
				}
				// Keys missing from the record take the JSON library's optString and optInt
				// defaults instead of failing.
				sqlLog.setUserName(obj.optString("userName"));
				sqlLog.setUserIp(obj.optString("userIp"));
				sqlLog.setStartTime(obj.optString("startTime"));
				sqlLog.setId(obj.optString("id"));
				sqlLog.setDataSource(obj.optString("dataSource"));
				sqlLog.setStatus(obj.optString("status"));
				sqlLog.setResId(obj.optString("resId"));
				sqlLog.setInterval(obj.optInt("interval"));
				sqlLog.setSql(obj.optString("sql"));
				sqlLog.setFaildMsg(obj.optString("faildMsg"));
				sqlLog.setStackMsg(obj.optString("stackMsg"));
			} catch (Exception e) {
				LOG.error(e);
				throw e;
			}
			return sqlLog;
		} else {
			return null;
		}
	}

	/**
	 * 删除日志
	 * 
	 * @return 是否成功
	 */
	public static boolean deleteSqlLogFiles() throws Exception {
		try {
			File[] files = getLogFiles();
			for (File file : files) {
				if (file.exists()) {
					// Emptied, not deleted: the appender keeps the file open and goes on writing to it.
					OutputStream out = new FileOutputStream(file);
					out.write(new byte[0]);
					out.close();
				}
			}
		} catch (Exception e) {
			LOG.error(e);
			throw e;
		}
		// Returns true whenever no exception occurs; a failure is thrown to the caller, never
		// reported as false.
		return true;
	}

	/**
	 * 中断statement
	 * 
	 * @param id
	 * @return
	 */
	public static boolean stopStatement(String id, List<ISQLLog> sqlLogs) {
		// A null id, an empty list or an id that matches no entry does nothing and still returns
		// true.
		if ((id != null) && (sqlLogs != null && sqlLogs.size() > 0)) {
			// A copy is walked: a cancelled statement's thread removes it from sqlLogs meanwhile.
			Iterator<ISQLLog> it = new ArrayList<ISQLLog>(sqlLogs).iterator();
			while (it.hasNext()) {
				ISQLLog sqlLog = it.next();
				// Matching goes on after a cancel, so every entry with this id is handled. The
				// loop stops early only when an entry without a statement is removed and the
				// method returns.
				if (StringUtil.equals(id, sqlLog.getId())) {
					Statement ps = sqlLog.getPs();
					try {
						if (ps != null) {
							// 设置中断标记sqlLog.setInterrupt(true)
							SQLLog sqlLogTemp = null;
							if (sqlLog instanceof SQLLog) {
								sqlLogTemp = (SQLLog) sqlLog;
							}
							if (sqlLogTemp != null) {
								sqlLogTemp.setInterrupt(true);
								LOG.debug("cancel sql " + sqlLog.getSql());
							}
							// An open statement is cancelled; for a closed one, only the entry's
							// status is set to FAILD.
							if (!ps.isClosed()) {
								ps.cancel();
							} else {
								if (sqlLogTemp != null) {
									sqlLogTemp.setStatus(FAILD);
								}
							}
						} else {
							sqlLogs.remove(sqlLog);
							return true;
						}
					} catch (SQLException e) {
						LOG.error(e);
						// A driver message starting with "Unknown thread id" gets a localized
						// detail text; any other SQL error is wrapped with the same error code
						// only.
						if (e.getMessage() != null && e.getMessage().startsWith("Unknown thread id")) {
							throw new QuararixException(CommonErrorCode.INTERRUPTE_SQL_FAILD, e).setDetail(StringUtil.getLanguageValue("cannotInterruptFetchData"));
						} else {
							throw new QuararixException(CommonErrorCode.INTERRUPTE_SQL_FAILD, e);
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * 按字段名称排序
	 * 
	 * @param list
	 * @param sortValue
	 * @param isPositive
	 */
	public static void sortByFieldName(List<ISQLLog> list, final String sortValue, final boolean isPositive) {
		// Each comparator reduces the raw comparison to -1, 0 or 1 and flips the sign when
		// isPositive is false, giving descending order. Any sortValue not matched here, null
		// included, sorts by start time.
		if (StringUtil.equals("dataSource", sortValue)) {
			Comparator<ISQLLog> cmp = new Comparator<ISQLLog>() {
				@Override
				public int compare(ISQLLog o1, ISQLLog o2) {
					int i = StringUtil.compareTo(o1.getDataSource(), o2.getDataSource());
					if (i > 0) {
						return isPositive ? 1 : -1;
					}
					if (i == 0) {
						return 0;
					}
					return isPositive ? -1 : 1;
				}
			};
			Collections.sort(list, cmp);
		} else if (StringUtil.equals("interval", sortValue)) {
			Comparator<ISQLLog> cmp = new Comparator<ISQLLog>() {
				@Override
				public int compare(ISQLLog o1, ISQLLog o2) {
					Integer o1Interval = o1.getInterval() == null ? 0 : o1.getInterval();
					Integer o2InterVal = o2.getInterval() == null ? 0 : o2.getInterval();
					int i = o1Interval.compareTo(o2InterVal);
					if (i > 0) {
						return isPositive ? 1 : -1;
					}
					if (i == 0) {
						return 0;
					}
					return isPositive ? -1 : 1;
				}
			};
			Collections.sort(list, cmp);
		} else if (StringUtil.equals("userName", sortValue)) {
			Comparator<ISQLLog> cmp = new Comparator<ISQLLog>() {
				@Override
				public int compare(ISQLLog o1, ISQLLog o2) {
					int i = StringUtil.compareTo(o1.getUserName(), o2.getUserName());
					if (i > 0) {
						return isPositive ? 1 : -1;
					}
					if (i == 0) {
						return 0;
					}
					return isPositive ? -1 : 1;
				}
			};
			Collections.sort(list, cmp);
		} else if (StringUtil.equals("status", sortValue)) {
			Comparator<ISQLLog> cmp = new Comparator<ISQLLog>() {
				@Override
				public int compare(ISQLLog o1, ISQLLog o2) {
					int i = StringUtil.compareTo(o1.getStatus(), o2.getStatus());
					if (i > 0) {
						return isPositive ? 1 : -1;
					}
					if (i == 0) {
						return 0;
					}
					return isPositive ? -1 : 1;
				}
			};
			Collections.sort(list, cmp);
		} else {
			Comparator<ISQLLog> cmp = new Comparator<ISQLLog>() {
				@Override
				public int compare(ISQLLog o1, ISQLLog o2) {
					long i = 0;
					try {
						// Empty start times count as 0 and sort as oldest; a start time that fails
						// to parse is logged, and the pair is treated as equal.
						long o1Time = StringUtil.isNullOrEmpty(o1.getStartTime()) ? 0 : getDateFormat().parse(o1.getStartTime()).getTime();
						long o2Time = StringUtil.isNullOrEmpty(o2.getStartTime()) ? 0 : getDateFormat().parse(o2.getStartTime()).getTime();
						i = o1Time - o2Time;
					} catch (ParseException e) {
						Logger.getLogger(this.getClass()).error(e.getMessage(), e);
					}
					// Only the sign of the long difference is used, so large time gaps never have
					// to fit an int.
					if (i > 0) {
						return isPositive ? 1 : -1;
					}
					if (i == 0) {
						return 0;
					}
					return isPositive ? -1 : 1;
				}
			};
			Collections.sort(list, cmp);
		}
	}

	/**
	 * @param sqlLog
	 * @return 从开始时间到现在的时间
	 * @throws ParseException
	 */
	public static int getInterval(SQLLog sqlLog) throws ParseException {
		// Milliseconds from the logged start time to now, or -1 when there is no log or start
		// time. The int cast keeps values exact only up to 2,147,483,647 ms, about 24.8 days.
		if (sqlLog != null && !StringUtil.isNullOrEmpty(sqlLog.getStartTime())) {
			return (int) (new Date().getTime() - getDateFormat().parse(sqlLog.getStartTime()).getTime());
		}
		return -1;
	}

	public static void writeFully(ZipOutputStream zip, File file) throws IOException {
		// Null arguments or a missing file add nothing and raise nothing.
		if (zip == null || file == null || !file.exists()) {
			return;
		}
		// The entry carries only the file name, not its folder, and keeps the file's modification
		// time.
		ZipEntry entry = new ZipEntry(file.getName());
		entry.setTime(file.lastModified());
		zip.putNextEntry(entry);
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			byte[] buff = new byte[4096];
			int readed;
			while ((readed = is.read(buff)) > 0) {
				zip.write(buff, 0, readed);
			}
		} finally {
			// Closing the entry in finally lets the caller put the next entry on the same zip
			// stream, which the caller must still finish and close.
			if (is != null)
				is.close();
			if (zip != null)
				zip.closeEntry();
		}
	}
}
