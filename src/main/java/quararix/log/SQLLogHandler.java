/*
 * Keeps an in-memory, process-wide monitor of SQL executions as two shared static lists: runList
 * for statements in progress and finishList for finished or failed ones, newest first. addSQLLog
 * puts "run" entries into runList. On any other status it removes the matching id from runList,
 * and only while monitoring is started does it also push the entry onto finishList, trimming the
 * tail so both lists together stay within maxMonitorValue. getSqlLogs and getSqlLogsByKey start
 * monitoring on first use, loading history through SQLLogUtil.readSqlLog. They then snapshot the
 * lists, filter by status, sort, optionally match a keyword and cut one page. stopMonitor and
 * clearSqlLogs replace the lists with new empty ones rather than clearing them.
 */
package quararix.log;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import quararix.util.CommonErrorCode;
import quararix.util.SQLLogUtil;
import quararix.util.StringUtil;

public final class SQLLogHandler implements ISQLLogHandler {
	private static final Logger LOG = Logger.getLogger(SQLLogHandler.class);
	/**
	 * Eager singleton; the constructor is private, but all state below is static and shared across
	 * every caller.
	 */
	private static SQLLogHandler sqlLogHandler = new SQLLogHandler();
	private static final Logger SQLLOG = Logger.getLogger("common.sql");
	/**
	 * Cap on finishList and runList combined; initialCapacity is derived once from the starting
	 * 3000 and does not follow later setMaxMonitorValue calls.
	 */
	private static int maxMonitorValue = 3000;
	private static boolean isStart = false;
	private static boolean isMonitorHsql = false;  //是否监控内嵌HSQL，默认为false。
	private static int initialCapacity = maxMonitorValue + 100;
	/**
	 * Synchronized wrappers guard single calls only; loops over them lock on the list itself, as
	 * in isInterrupt and addSQLLog.
	 */
	private static List<ISQLLog> finishList = Collections.synchronizedList(new ArrayList<ISQLLog>(initialCapacity));
	private static List<ISQLLog> runList = Collections.synchronizedList(new ArrayList<ISQLLog>(initialCapacity));
	
	private SQLLogHandler(){}
	
	public static SQLLogHandler getInstance() {
        return sqlLogHandler;
    }
	
	/**
	 * 判断sql是否被中断过（中断正在运行的statement）
	 * @param sqlLogId sqllog id
	 * @return 是否被中断过
	 */
	public static boolean isInterrupt(String sqlLogId){
		// Searches only finishList, so a statement still running reports false; a null or empty id
		// also gives false.
		synchronized (finishList) {
			for (ISQLLog sqlLog : finishList) {
				if(!StringUtil.isNullOrEmpty(sqlLogId) && sqlLogId.equals(sqlLog.getId())){
					// Assumes every stored entry is a SQLLog.
					return ((SQLLog)sqlLog).isInterrupt();
				}
			}
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see quararix.log.ISQLLogHandler#addSQLLog(quararix.log.ISQLLog)
	 */
	@Override
	public void addSQLLog(ISQLLog sqlLog) {
		if(sqlLog!=null){
			if(StringUtil.equals("run", sqlLog.getStatus())){
				sqlLog.setInterval(0);
				// Statements on the embedded HSQL source are tracked only when isMonitorHsql is
				// on.
				if(isMonitorHsql || !"Inside HSQL".equals(sqlLog.getDataSource())){//非monitorHsql，不记录hsql跑的sql。
					runList.add(sqlLog);
				}
			}else if(isStart){
				// Any non-"run" status while started: move the entry from runList to finishList.
				if(isMonitorHsql || !"Inside HSQL".equals(sqlLog.getDataSource())){
					ISQLLog iSqlLog = null;
					synchronized (runList) {
						int size = runList.size();
						for(int i=0;i<size;i++){ 
							iSqlLog = runList.get(i);
							if(StringUtil.equals(sqlLog.getId(), iSqlLog.getId())){
								runList.remove(iSqlLog);
								break;
							}
						}
					}
					synchronized (finishList) {
						// Example: cap 3000, runList 10, finishList 2995. Here i=2995 and j=2990,
						// so the six oldest tail entries go, leaving 2989; after the insert, 2990
						// + 10 = 3000.
						if(finishList.size() + runList.size() >= SQLLogHandler.maxMonitorValue){
							int i = finishList.size();
							int j = SQLLogHandler.maxMonitorValue - runList.size();
							while (i >= j && i > 0) {
								finishList.remove(i - 1);
								i--;
							}
						}
						// Index 0 holds the newest entry, which is why trimming removes from the
						// end.
						finishList.add(0, sqlLog);
					}
				}
			}else{
				// Not started: the finished entry is dropped from runList and not kept anywhere.
				if(isMonitorHsql || !"Inside HSQL".equals(sqlLog.getDataSource())){
					//非monitorHsql，不记录hsql跑的sql
					ISQLLog iSqlLog = null;
					synchronized (runList) {
						int size = runList.size();
						for(int i = 0;i < size;i++){ 
							iSqlLog = runList.get(i);
							if(StringUtil.equals(sqlLog.getId(), iSqlLog.getId())){
								runList.remove(i);
								break;
							}
						}
					}
				}
			}
		}						
	}
	
	public void addSQLLogByOutter(ISQLLog sqlLog){
		// Writes to the "common.sql" logger whether or not monitoring is started, but only for the
		// statuses finish, faild and run.
		if(sqlLog != null && (isMonitorHsql || !"Inside HSQL".equals(sqlLog.getDataSource())) && (StringUtil.equals("finish", sqlLog.getStatus()) 
				|| StringUtil.equals("faild", sqlLog.getStatus()) || StringUtil.equals("run", sqlLog.getStatus()))) {
			// Statements longer than 1,048,576 characters are written only when trace is enabled;
			// all others go at info level.
			if(sqlLog.getSql().length() > 1*1024*1024){
				if(SQLLOG.isTraceEnabled()){
					SQLLOG.trace(sqlLog);
				}
			}else{
				SQLLOG.info(sqlLog);
			}	
		}
	}
	
	public SQLLogGroup getSqlLogs(int page,int pageRows,boolean isFinish, boolean isRun,boolean isFaild, String sortValue,boolean isPositive){
		// The first read turns monitoring on, which loads earlier entries into finishList.
		if(!isMonitoring()){
			startMonitor(maxMonitorValue);
		}
		List<ISQLLog> list = new ArrayList<ISQLLog>();
		SQLLogGroup sqlLogGroup = new SQLLogGroup();
		SQLLogCount sqlLogCount = new SQLLogCount();
		if(isFaild && isFinish && isRun){
			// Sorting and paging work on a copy, so the shared lists keep their order.
			List<ISQLLog> listCopy = new ArrayList<ISQLLog>(finishList);
			listCopy.addAll(runList);
			SQLLogUtil.sortByFieldName(listCopy, sortValue, isPositive);
			// Pages are 1-based. For page 2, 20 rows and 30 entries, items 20..29 are returned;
			// page 0 starts at -20 and the loop guard returns nothing.
			int totalSize = page * pageRows > listCopy.size() ? listCopy.size() : page * pageRows;
			for(int i = (page -1) * pageRows; -1 < i && i < totalSize ;i++){
				list.add(listCopy.get(i));
			}
			sqlLogCount.setRowCount(listCopy.size());
			sqlLogGroup.setSqlLogList(list);
			sqlLogGroup.setSqlLogCount(sqlLogCount);
		}else if(!isFaild && !isFinish){					   
			if(isRun && runList!= null){
				int totalSize = runList.size();
				// This branch counts pages back from the end of the sorted copy. With 50 entries
				// and 20 rows, page 1 gives 30..49 and page 3 gives 0..9; the loop also stops at
				// the copy's size in case runList changed meanwhile.
				int sIndex =  totalSize - page * pageRows <= 0 ? 0 : totalSize - page * pageRows;
				int eIndex =  totalSize - (page -1) * pageRows <= 0 ? 0 : totalSize - (page -1) * pageRows;
				List<ISQLLog> listCopy = new ArrayList<ISQLLog>(runList);
				SQLLogUtil.sortByFieldName(listCopy, sortValue, isPositive);
				for(int i = sIndex ; i < eIndex && i < listCopy.size() ; i++){
					list.add(listCopy.get(i));
				}
				sqlLogCount.setRowCount(listCopy.size());
				sqlLogGroup.setSqlLogList(list);
				sqlLogGroup.setSqlLogCount(sqlLogCount);
			}
		}else{
			// Mixed filters: finished entries first, then failed, then running, and the sort
			// decides the final order.
			List<ISQLLog> listCopy = new ArrayList<ISQLLog>(finishList);
			List<ISQLLog> lists = new ArrayList<ISQLLog>();
			if(isFinish){
				for (int i = 0; i < listCopy.size(); i++) {
					if (StringUtil.equals(listCopy.get(i).getStatus(), "finish")) {
						lists.add(listCopy.get(i));
					}
				}
			}
			if(isFaild){
				for (int i = 0; i < listCopy.size(); i++) {
					if((StringUtil.equals(listCopy.get(i).getStatus(), "faild"))) {
						lists.add(listCopy.get(i));
					}
				}
			}
			if(isRun){
				lists.addAll(runList);
			}
			SQLLogUtil.sortByFieldName(lists, sortValue, isPositive);
			int totalSize = page * pageRows > lists.size() ? lists.size() : page * pageRows;
			for(int i = (page -1) * pageRows; -1 < i && i < totalSize ;i++){
				list.add(lists.get(i));
			}
			sqlLogCount.setRowCount(lists.size());
			sqlLogGroup.setSqlLogList(list);
			sqlLogGroup.setSqlLogCount(sqlLogCount);
		}
		sqlLogGroup.setIsMonitorHsql(isMonitorHsql);
		return sqlLogGroup;	
	}
	
	
	/**
	 * Same filtering as getSqlLogs, but rows must contain keyword, and the row count is the number
	 * of matches, not the number of entries.
	 */
	public SQLLogGroup getSqlLogsByKey(String keyword,int page,int pageRows,boolean isFinish, boolean isRun,boolean isFaild, String sortValue,boolean isPositive){
		if(!isMonitoring()){
			startMonitor(maxMonitorValue);
		}
		List<ISQLLog> list = new ArrayList<ISQLLog>();
		SQLLogGroup sqlLogGroup = new SQLLogGroup();
		SQLLogCount sqlLogCount = new SQLLogCount();
		List<ISQLLog> searchResult = new ArrayList<ISQLLog>();
		if(isFaild && isFinish && isRun){
			List<ISQLLog> listCopy = new ArrayList<ISQLLog>(finishList);
			listCopy.addAll(runList);
			SQLLogUtil.sortByFieldName(listCopy, sortValue, isPositive);
			for(int i = 0; i < listCopy.size(); i++){
				if(isContainKey((SQLLog) listCopy.get(i), keyword)){
					searchResult.add(listCopy.get(i));
				}
			}
			int totalSize = page * pageRows > searchResult.size() ? searchResult.size() : page * pageRows;
			for(int i = (page -1) * pageRows; -1 < i && i < totalSize ;i++){
				list.add(searchResult.get(i));
			}
		}else if(!isFaild && !isFinish){					   
			if(isRun && runList!= null){
				// This branch does not sort, and it pages forward from the start, unlike the
				// running-only branch of getSqlLogs.
				List<ISQLLog> listCopy = new ArrayList<ISQLLog>(runList);
				for(int i=0; i < listCopy.size(); i++){
					if(isContainKey((SQLLog) listCopy.get(i), keyword)){
						searchResult.add(listCopy.get(i));
					}
				}
				int totalSize = page * pageRows > searchResult.size() ? searchResult.size() : page * pageRows;
				for(int i = (page -1) * pageRows; -1 < i && i < totalSize ;i++){
					list.add(searchResult.get(i));
				}
			}
		}else{
			List<ISQLLog> listCopy = new ArrayList<ISQLLog>(finishList);
			List<ISQLLog> lists = new ArrayList<ISQLLog>();
			if(isFinish){
				for (int i = 0; i < listCopy.size(); i++) {
					if (StringUtil.equals(listCopy.get(i).getStatus(), "finish")) {
						lists.add(listCopy.get(i));
					}
				}
			}
			if(isFaild){
				for (int i = 0; i < listCopy.size(); i++) {
					if((StringUtil.equals(listCopy.get(i).getStatus(), "faild"))) {
						lists.add(listCopy.get(i));
					}
				}
			}
			if(isRun){
				lists.addAll(runList);
			}
			SQLLogUtil.sortByFieldName(lists, sortValue, isPositive);
			for(int i = 0; i < lists.size(); i++){
				if(isContainKey((SQLLog) lists.get(i), keyword)){
					searchResult.add(lists.get(i));
				}
			}
			int totalSize = page * pageRows > searchResult.size() ? searchResult.size() : page * pageRows;
			for(int i = (page -1) * pageRows; -1 < i && i < totalSize ;i++){
				list.add(searchResult.get(i));
			}
		}
		sqlLogCount.setRowCount(searchResult.size());
		sqlLogGroup.setSqlLogList(list);
		sqlLogGroup.setSqlLogCount(sqlLogCount);
		sqlLogGroup.setIsMonitorHsql(isMonitorHsql);
		return sqlLogGroup;	
	}
	
	private boolean isContainKey(SQLLog sqlLog, String key){
		// Matches against the whole JSON text, key names included, so the keyword "sql" matches
		// every entry.
		if(sqlLog.toString().contains(key)){
			return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see quararix.log.ISQLLogHandler#startMonitor(int)
	 */
	@Override
	public boolean startMonitor(int maxMonitorValue){
		// The parameter hides the static field; setMaxMonitorValue stores it first so readSqlLog
		// and later trimming use the same cap. Any exception leaves finishList empty and
		// monitoring off.
		synchronized (SQLLogHandler.class) {
			try {
				setMaxMonitorValue(maxMonitorValue);
				SQLLogUtil.readSqlLog(finishList,maxMonitorValue);
				isStart = true;
			} catch (Exception e) {
				finishList = Collections.synchronizedList(new ArrayList<ISQLLog>(initialCapacity));
				isStart = false;
				LOG.error(e);
			}
		}
		return isStart;
	}
	
	/**
	 * 清除SqlLog文件和内存。
	 * @return 是否删除成功
	 * @throws Exception 删除文件时的异常
	 */
	public boolean clearSqlLogs() throws Exception{
		// Resets the cap and stops monitoring but leaves runList as it is. A false from
		// deleteSqlLogFiles is only logged and still yields true; an exception yields false.
		synchronized (SQLLogHandler.class) {
			// 清除内存
			SQLLogHandler.finishList = Collections.synchronizedList(new ArrayList<ISQLLog>(initialCapacity));
			// 清空配置项
			maxMonitorValue = 3000;
			isStart = false;
			try{
				// 清除文件		
				if(!SQLLogUtil.deleteSqlLogFiles()){
					LOG.error(CommonErrorCode.FILE_DELETE_FAILD);
				}	
			}catch(Exception e){
				LOG.error(e);
				return false;
			}
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see quararix.log.ISQLLogHandler#stopMonitor()
	 */
	@Override
	public boolean stopMonitor(){
		// Returns isStart, which this call has just set to false.
		synchronized (SQLLogHandler.sqlLogHandler) {
			isStart = false;
			SQLLogHandler.finishList = Collections.synchronizedList(new ArrayList<ISQLLog>(initialCapacity));
			SQLLogHandler.runList = Collections.synchronizedList(new ArrayList<ISQLLog>(initialCapacity));
		}
		return isStart;
	}

	/* (non-Javadoc)
	 * @see quararix.log.ISQLLogHandler#isMonitoring()
	 */
	@Override
	public boolean isMonitoring(){
		return isStart;
	}
	
	/**
	 * 中断运行的statement
	 * @param id sqlLog id
	 * @return 是否中断成功
	 */
	public boolean stopStatement(String id){
		// Acts only on statements still in runList.
		return SQLLogUtil.stopStatement(id, runList);
	}
	
	public static int getMaxMonitorValue() {
		return maxMonitorValue;
	}

	/**
	 * Does not trim the lists now; the next finished entry added while monitoring trims them.
	 */
	public static void setMaxMonitorValue(int maxMonitorValue) {
		SQLLogHandler.maxMonitorValue = maxMonitorValue;
	}
	
	public static boolean isMonitorHsql() {
		return isMonitorHsql;
	}

	/**
	 * An instance method that sets the static flag shared by all callers.
	 */
	public void setMonitorHsql(boolean isMonitor) {
		isMonitorHsql = isMonitor;
	}

	@Override
	public void exportSqlLogs(OutputStream os) throws Exception {
		// Zips every log file from SQLLogUtil with GBK entry names; when there are none, a single
		// empty "no-trace-data" entry keeps the archive from being empty. The finally block
		// flushes and closes zos.
		ZipOutputStream zos = new ZipOutputStream(os);
        zos.setEncoding("GBK");
        try {
			File[] files  = SQLLogUtil.getLogFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					SQLLogUtil.writeFully(zos, file);
				}
			}else{
				 ZipEntry entry = new ZipEntry("no-trace-data");
                 zos.putNextEntry(entry);
                 zos.closeEntry();
			}
        }catch(Exception e){
        	throw e;
        } finally {
            if (zos != null) {
                zos.flush();
                zos.close();
            }
        }
	}

}
