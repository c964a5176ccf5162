/*
 * A mutable record of one SQL execution: who ran it, from which address, on which data source, the
 * statement text, its status, when it started, how long it took and any failure text. Both
 * non-empty constructors stamp startTime with the date format from SQLLogUtil at the moment of
 * creation. getInterval turns that start time into a live elapsed value while the status is "run",
 * and falls back to the stored interval otherwise. toString renders the fields as a JSON object,
 * which SQLLogHandler searches for keywords.
 */
package quararix.log;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.dbcp.DelegatingStatement;

import quararix.net.sf.json.JSONObject;
import quararix.util.JSONFields;
import quararix.util.SQLLogUtil;
import quararix.util.StringUtil;

/**
 * The annotation names the same eleven keys that toString writes; userAlias, isInterrupt and ps
 * appear in neither, so add a new field to both lists together.
 */
@JSONFields(fields = { "userName", "userIp", "dataSource", "id", "resId",
		"sql", "status", "startTime", "interval", "faildMsg", "stackMsg" })
public class SQLLog implements ISQLLog {

	private String userName;
	private String userIp;
	private String dataSource;
	private String id;
	private String resId;
	private String sql;
	private String status;
	private String startTime;
	// Stored elapsed time, returned only when the entry is not running or has no start time.
	private Integer interval = 0;
	private boolean isInterrupt = false;  // 是否中断正在运行的Statement。
	// Kept as a plain Statement, but getPs hands it out only when it is a PreparedStatement or a
	// DelegatingStatement.
	private Statement ps;
	private String userAlias;
	private String faildMsg;
	private String stackMsg;

	public SQLLog(){}

	public SQLLog(String id, String dataSource, String resId,
			String status, String sql) {
		this.id = id;
		this.dataSource = dataSource;
		this.resId = resId;
		this.status = status;
		this.startTime = SQLLogUtil.getDateFormat().format(new Date());
		this.sql = sql;
	}
	
	// Leaves id and status null, so getInterval returns the stored interval until setStatus("run")
	// and a start time make it compute a live value.
	public SQLLog(String dataSource, String resId, String sql, String userAlias,
			String userName, String userIp) {
		this.dataSource = dataSource;
		this.resId = resId;
		this.userName = userName;
		this.userAlias = userAlias;
		this.userIp = userIp;
		this.startTime = SQLLogUtil.getDateFormat().format(new Date());
		this.sql = sql;
	}
	
	@Override
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	@Override
	public String getUserIp() {
		return userIp;
	}
	public void setUserIp(String userIp) {
		this.userIp = userIp;
	}
	/* (non-Javadoc)
	 * @see quararix.log.ISQLLog#getDataSource()
	 */
	@Override
	public String getDataSource() {
		// An empty data source reads as null; SQLLogHandler compares this value with "Inside
		// HSQL", so an empty one counts as not HSQL.
		return "".equals(dataSource) ? null : dataSource;
	}
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
	/* (non-Javadoc)
	 * @see quararix.log.ISQLLog#getId()
	 */
	@Override
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/* (non-Javadoc)
	 * @see quararix.log.ISQLLog#getResId()
	 */
	@Override
	public String getResId() {
		return "".equals(resId) ? null : resId;
	}
	public void setResId(String resId) {
		this.resId = resId;
	}
	/* (non-Javadoc)
	 * @see quararix.log.ISQLLog#getSql()
	 */
	@Override
	public String getSql() {
		return sql;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
	
	/* (non-Javadoc)
	 * @see quararix.log.ISQLLog#getStatus()
	 */
	@Override
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	/* (non-Javadoc)
	 * @see quararix.log.ISQLLog#getStartTime()
	 */
	@Override
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	/* (non-Javadoc)
	 * @see quararix.log.ISQLLog#getInterval()
	 */
	@Override
	public Integer getInterval() {
		// Example: status "run" and a start time parsed as 1500 ms ago gives 1500; if the start
		// time cannot be parsed, 0 is returned, not the stored interval.
		if(StringUtil.equals("run", status) && !StringUtil.isNullOrEmpty(this.getStartTime())){
			try {
				return (int) (new Date().getTime() - (SQLLogUtil.getDateFormat().parse(this.getStartTime())).getTime());
			} catch (ParseException e) {
				return 0;
			}
		}
		return interval;
	}
	
	@Override
	public void setInterval(Integer interval) {
		this.interval = interval;
	}


	/* (non-Javadoc)
	 * @see quararix.log.ISQLLog#getPs()
	 */
	@Override
	public Statement getPs() {
		// Any other Statement type, and a null ps, yields null.
		if(ps instanceof PreparedStatement){
			return ps;
		}else if(ps instanceof DelegatingStatement){
			return ps;
		}else{
			return null;
		}
	}
	
	public void setPs(Statement ps) {
		this.ps = ps;
	}
	
	/* (non-Javadoc)
	 * @see quararix.log.ISQLLog#getUserAlias()
	 */
	@Override
	public String getUserAlias() {
		return userAlias;
	}
	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}
	
	public boolean isInterrupt() {
		return isInterrupt;
	}

	public void setInterrupt(boolean isInterrupt) {
		this.isInterrupt = isInterrupt;
	}

	public String getFaildMsg() {
		return faildMsg;
	}

	public void setFaildMsg(String faildMsg) {
		// Null becomes ""; each CR or LF becomes its own "<br/>", so "a\r\nb" is stored as
		// "a<br/><br/>b".
		if(null!=faildMsg){
			this.faildMsg = faildMsg.replaceAll("\r|\n", "<br/>");
		}else{
			this.faildMsg = "";
		}
		
	}

	public String getStackMsg() {
		return stackMsg;
	}

	public void setStackMsg(String stackMsg) {
		// Uses the same CR/LF to "<br/>" replacement as setFaildMsg.
		this.stackMsg = stackMsg.replaceAll("\r|\n", "<br/>");
	}
	
	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		obj.put("userName", this.userName);
		obj.put("userIp", this.userIp);
		obj.put("startTime", this.startTime);
		obj.put("id", this.id);
		obj.put("dataSource", this.dataSource);
		obj.put("status", this.status);
		obj.put("resId", this.resId);
		// Goes through getInterval, so a running entry shows time elapsed up to this call.
		obj.put("interval", this.getInterval() );
		// Line breaks become single spaces so the statement stays on one line of output; sql must
		// not be null here.
		obj.put("sql", this.sql.replaceAll("\r|\n", " "));
		obj.put("faildMsg", this.faildMsg);
		obj.put("stackMsg", this.stackMsg);
		return obj.toString();
	}

}
