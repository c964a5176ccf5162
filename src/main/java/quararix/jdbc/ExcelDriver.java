/*
 * Serves spreadsheet workbooks as SQL tables through JDBC by loading each workbook into its own
 * HSQLDB file database, one sheet per table. A "jdbc:quararix:excel:" URL is mapped to an HSQLDB
 * file URL. The first connection to that database builds an ExcelDriverDataLoader, runs it once in
 * the caller's thread, then schedules it on a shared timer every five seconds. Each run either
 * rebuilds the tables when the workbook's modification time changed, or, when triggers have
 * stamped tables changed by SQL, writes those tables back into the workbook and saves it. connect
 * and close on returned connections run under one shared lock.
 */
package quararix.jdbc;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.DateTime;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.Range;
import com.aspose.cells.Row;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.sun.mail.util.BASE64DecoderStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.tools.ant.util.ReaderInputStream;
import org.hibernate.type.StringClobType;
import org.hsqldb.DatabaseManager;
import org.hsqldb.jdbcDriver;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.util.CommonErrorCode;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;

public class ExcelDriver implements Driver {
	
	/**
	 * Daemon timer shared by every loader; java.util.Timer runs its tasks one at a time on one
	 * thread, so a slow reload delays all other workbooks.
	 */
	private static Timer timer = new Timer("ExcelDriver Data Loader",true);
	/**
	 * Held by connect and by close on proxied connections, so opening a new database and closing
	 * the last connection of one never overlap.
	 */
	private static final Object LOCK=new Object();
	static {
		// Reads the "<product>.exceldir" system property, falling back to a relative
		// "<product>excel" directory, and creates it. pathPrefix becomes its canonical path plus a
		// separator. It is the root for the HSQLDB databases and for downloaded resource files,
		// and the bound for resource-id paths. A registration failure is only logged.
		try {
			String dir = System.getProperty(ServerUtil.getProductNameLowerCase()+".exceldir");
			if (dir == null) {
				dir = ServerUtil.getProductNameLowerCase()+"excel";
			}
			new File(dir).mkdirs();
			pathPrefix = new File(dir).getCanonicalPath() + File.separatorChar;
			DriverManager.registerDriver(new ExcelDriver());
		} catch (SQLException e) {
			Logger.getLogger(ExcelDriver.class).error(e.getMessage(), e);
		} catch(IOException e){
			Logger.getLogger(ExcelDriver.class).error(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Column descriptor: a sanitized header name and an SQL type string. Equality on both lets
	 * handleFile compare whole column lists with List.equals to decide whether a table must be
	 * recreated. For example, header "Unit Price" over decimal values gives Field("Unit_Price",
	 * "double").
	 */
	private static final class Field{
		private String name;
		private String type;
		private Field(String n, String t) {
			name=makeName(n);
			type=t;
		}
		public int hashCode() {
			if(name==null||type==null) {
				return super.hashCode();
			}
			return name.hashCode()+type.hashCode();
		}
		public boolean equals(Object o) {
			Field f=(Field)o;
			return name.equals(f.name) && type.equals(f.type);
		}
	}

	/**
	 * One task per open database, linking it to one workbook file. The state below persists
	 * between timer runs, so run is synchronized.
	 */
	private static class ExcelDriverDataLoader extends TimerTask {
		/**
		 * Trigger name pattern with {0} the table and {1} the operation, e.g.
		 * quararix_trigger_insert_Sheet1. dropTable uses it to remove what TRIGGER_SQL creates.
		 */
		private static final String TRIGGER = "quararix_trigger_{1}_{0}";
		/**
		 * Statement-level trigger that sets now() on the table's row in the tracking table after
		 * each insert, update or delete. The doubled quotes are MessageFormat escapes and yield
		 * name='Sheet1'.
		 */
		private static final String TRIGGER_SQL = "create trigger quararix_trigger_{1}_{0} AFTER {1} on {0} FOR EACH STATEMENT update x.quararix_excel_last_modified set lastmod = now() where name=''{0}''";
		private final String dbUrl;
		/**
		 * dbUrl without "jdbc:hsqldb:", in the form HSQLDB's DatabaseManager lists open databases,
		 * so run can tell whether the database is still open.
		 */
		private String uri;
		private final File file;
		/**
		 * Non-null only when the workbook comes from the repository table instead of a plain file
		 * path.
		 */
		private final String fileResoruceId;
		/**
		 * Repository timestamp of the last download; it starts at 0, so the first run always
		 * downloads.
		 */
		private long fileResoruceIdLastMod;
		/**
		 * Workbook modification time as of the last load or save. A differing file time means a
		 * full reload, an equal one means checking for SQL changes.
		 */
		private long lastMod;
		/**
		 * Sanitized table name to the columns its table was created with; used to detect changed
		 * headers and vanished sheets.
		 */
		private Map<String, List<Field>> tables = new HashMap<String, List<Field>>();
		private final String password;
		/**
		 * Reset at the start of each run; connectInternal reads it after the first run to fail the
		 * connect.
		 */
		private Exception lastException;
		ExcelDriverDataLoader(String dbUrl, String connUrl, String password) throws SQLException {
			this.dbUrl=dbUrl;
			this.password=password;
			// A "fileresource:abc" suffix maps to pathPrefix/abc.xlsx. The canonical-path check
			// rejects ids such as "../x" that resolve outside the excel directory. Any other
			// suffix is a plain file path that must already exist.
			uri = dbUrl.substring("jdbc:hsqldb:".length());
			String fileName = connUrl.substring("jdbc:quararix:excel:".length());
			if (fileName.startsWith("fileresource:")) {
				fileResoruceId = fileName.substring("fileresource:".length());
				file = new File(pathPrefix + "/"+ fileResoruceId + ".xlsx");
				String canonicalPath;
				try {
					canonicalPath = file.getCanonicalPath();
				} catch (IOException e) {
					throw new SQLException(e);
				}
				if (!canonicalPath.startsWith(pathPrefix)) {
					throw new SQLException("Invalid file resource id:" + fileResoruceId);
				}
			} else {
				fileResoruceId = null;
				file = new File(fileName);
				if (!file.exists()) {
					throw new SQLException(fileName + " not exists");
				}
			}
		}

		/**
		 * Works only while HSQLDB still has the database open; otherwise it deletes the database
		 * directory and cancels itself. For repository workbooks it first refreshes the local
		 * copy. Then it shuts down if the file is gone, reloads if the file time changed, or
		 * writes back SQL changes.
		 */
		public synchronized void run() {
			lastException=null;
			try {
				if (DatabaseManager.getDatabaseURIs().contains(uri)) {
					if (fileResoruceId != null) {
						long newLastMod = -1;
						Connection conn = ConnectionPool.getInstance().getConnection((String)null);
						PreparedStatement prep = null;
						ResultSet rs = null;
						try {
							prep = conn.prepareStatement("select c_lastmodified from t_restree where c_resid=?");
							prep.setString(1, fileResoruceId);
							rs = prep.executeQuery();
							// A missing repository row deletes the local copy, so the file-missing
							// branch below shuts the database down with this error kept.
							if (rs.next()) {
								newLastMod = rs.getTimestamp(1).getTime();
							} else {
								file.delete();
								lastException=new QuararixException(CommonErrorCode.SQL_ERROR).setDetail("fileResoruceId not found:"+fileResoruceId);
							}
							rs.close();
							rs = null;
							prep.close();
							prep = null;
							// -1 means the row was not found; otherwise it downloads only when the
							// repository timestamp moved.
							if (newLastMod != -1 && newLastMod != fileResoruceIdLastMod) {
								prep = conn.prepareStatement("select c_content from t_fileresource where c_id=?");
								prep.setString(1, fileResoruceId);
								rs = prep.executeQuery();
								rs.next();
								Reader reader = rs.getCharacterStream(1);
								// The content column holds Base64 text, decoded while streaming
								// into the local file.
								BASE64DecoderStream in = new BASE64DecoderStream(new ReaderInputStream(reader));
								FileOutputStream fos = new FileOutputStream(file);
								try {
									byte[] b = new byte[4096];
									int readed;
									while ((readed = in.read(b)) >= 0) {
										fos.write(b, 0, readed);
									}
								} finally {
									in.close();
									fos.close();
									reader.close();
								}
								fileResoruceIdLastMod = newLastMod;
								// Giving the file the repository timestamp makes it differ from
								// lastMod, so handleFile reloads it further down in this same run.
								file.setLastModified(fileResoruceIdLastMod);
							}
						} finally {
							if (rs != null) {
								rs.close();
							}
							if (prep != null) {
								prep.close();
							}
							conn.close();
						}
					}
					// The workbook is gone: HSQLDB is shut down, an error is recorded unless one
					// was already set, and the task cancels itself. The database directory, the
					// parent of the "file:" path, is then emptied and removed.
					if (!file.exists()) {
						Properties prop = new Properties();
						prop.setProperty("shutdown", "true");
						prop.setProperty("default_schema", "true");
						Connection conn = jdbcDriver.connect(dbUrl, prop);
						Statement stat = conn.createStatement();
						stat.executeUpdate("shutdown");
						if(lastException==null) {
							lastException = new QuararixException(CommonErrorCode.SQL_ERROR).setDetail("File not found:" + file.getCanonicalPath());
						}
						cancel();
						try {
							stat.close();
						} catch (Exception e) {
						}
						try {
							conn.close();
						} catch (Exception e) {
						}
						File parentFile = new File(uri.substring("file:".length())).getParentFile();
						deleteFile(parentFile);
						parentFile.delete();
						return;
					} else {
						if (lastMod != file.lastModified()) {
							handleFile();
						} else {
							handleLastFile();
						}
					}
				} else {
					// The database was closed, e.g. after its last connection was closed, so its
					// files are removed and the task stops rescheduling.
					File parentFile = new File(uri.substring("file:".length())).getParentFile();
					deleteFile(parentFile);
					parentFile.delete();
					cancel();
				}
			} catch (Exception e) {
				lastException=e;
				Logger.getLogger(ExcelDriver.class).error(file + "@" + e.getMessage(), e);
			}
		}

		/**
		 * Rebuilds the database from the workbook in one transaction. Each sheet with a non-empty
		 * header row becomes a table with inferred column types, recreated only when its columns
		 * changed, then refilled. Tables with no matching sheet are dropped, and the tracking
		 * table gets one row per table stamped with the file time.
		 */
		private void handleFile() throws Exception {
			Workbook book = null;
			if (StringUtil.isNullOrEmpty(password)) {
				book = new Workbook(file.getCanonicalPath());
			}else{
				LoadOptions options = new LoadOptions();
				options.setPassword(password);
				book = new Workbook(file.getCanonicalPath(),options);
			}
			WorksheetCollection worksheets = book.getWorksheets();
			Properties prop = new Properties();
			prop.setProperty("shutdown", "true");
			prop.setProperty("default_schema", "true");
			Connection conn = jdbcDriver.connect(dbUrl, prop);
			// Manual commit makes the rebuild all-or-nothing; the rollback in finally undoes
			// partial work on failure and does nothing after the commit.
			conn.setAutoCommit(false);
			Statement stat = null;
			PreparedStatement prep = null;
			// Starts as every known table; each sheet that yields columns removes its own, and the
			// rest are dropped after the loop.
			Map<String, List<Field>> missingTables = new HashMap<String, List<Field>>(tables);
			try {
				stat = conn.createStatement();
				try {
					// Fails harmlessly when schema x already exists, so the exception is ignored.
					stat.executeUpdate("create schema x");
				} catch (Exception ex) {
				}
				try {
					// The tracking table is recreated from scratch, with a truncate as fallback if
					// that fails.
					stat.executeUpdate("drop table x.quararix_excel_last_modified if exists");
					stat.executeUpdate("create table x.quararix_excel_last_modified(name varchar(255) not null, lastmod timestamp)");
				} catch (Exception e) {
					stat.executeUpdate("truncate table x.quararix_excel_last_modified");
				}
				stat.close();
				stat = null;
				Timestamp lastModTime = new Timestamp(file.lastModified());
				Set<String> worksheetTables = new HashSet<String>();
				for (int i = 0; i < worksheets.getCount(); i++) {
					stat = conn.createStatement();
					Worksheet worksheet = worksheets.get(i);
					Cells cells = worksheet.getCells();
					int minColumn = cells.getMinDataColumn();
					int maxColumn = cells.getMaxDataColumn();
					int minRow = cells.getMinDataRow();
					int maxRow = cells.getMaxDataRow();
					// Negative minimum row or column means the sheet has no data and is skipped.
					if (minRow >= 0 && minColumn >= 0) {
						List<Field> newColumns = new ArrayList<Field>();
						Set<String> worksheetColumns = new HashSet<String>();
						// The first data row is the header; the rows below it are data.
						Row row = cells.getRows().get(minRow);
						// Moves minColumn to the first non-blank header cell; the next loop ends
						// the header at the first blank cell after it.
						for (int c = minColumn; c <= maxColumn; c++) {
							Object name = row.get(c).getValue();
							if (name == null || "".equals(name)) {
								continue;
							}
							minColumn = c;
							break;
						}
						for (int c = minColumn; c <= maxColumn; c++) {
							Object name = row.get(c).getValue();
							if (name == null || "".equals(name)) {
								maxColumn = c - 1;
								break;
							}
							String type = "varchar(4096)";
							boolean number = true;
							boolean integer = true;
							boolean datetime = true;
							int cellType = -1;
							// Each data cell rules types out until neither number nor datetime is
							// left. Values 3 and 4 give integer; 3 and 4.5 give double; only dates
							// give datetime; any text gives varchar. cellType keeps the style of
							// the last non-null cell scanned.
							for (int r = minRow + 1; (number || datetime) && r <= maxRow; r++) {
								Object value = cells.get(r, c).getValue();
								if (value != null) {
									cellType = cells.get(r, c).getStyle().getNumber();
									boolean isNumber = false;
									// An Integer in a general style whose custom format starts
									// with "0." counts as a decimal, so the column becomes double,
									// not integer.
									if (value instanceof Integer && cellType == 0) {
										Style style = cells.get(r, c).getStyle();
										String custom = style.getCustom();
										isNumber = custom == null ? false : custom.startsWith("0.");
									}
									if (value instanceof Integer && !isNumber) {
										datetime = false;
									} else if (value instanceof Number || isNumber) {
										integer = false;
										datetime = false;
									} else if (value instanceof DateTime) {
										integer = false;
										number = false;
									} else {
										datetime = false;
										integer = false;
										number = false;
									}
								}
							}
							// columns formatted as text stay varchar
							if(49 == cellType) {
								type = "varchar(4096)";
							} else if (integer) {
								type = "integer";
							} else if (number) {
								type = "double";
							} else if (datetime) {
								type = "datetime";
							}
							// A repeated header name drops the whole sheet. Its table stays in
							// missingTables and is removed after the loop.
							if (!worksheetColumns.add(String.valueOf(name))) {
								Logger.getLogger(getClass()).error(file + "@Duplicate column:" + name + " in " + worksheet.getName());
								worksheetColumns = null;
								break;
							}
							newColumns.add(new Field(String.valueOf(name), type));
						}
						if (worksheetColumns != null) {
							String tableName = makeName(worksheet.getName());
							// Distinct sheet names can sanitize alike, e.g. "A B" and "A-B" both
							// become "A_B"; only the first sheet is kept.
							if (!worksheetTables.add(tableName)) {
								Logger.getLogger(getClass()).error(file + "@Duplicate table name:" + tableName);
								continue;
							}
							List<Field> columns = tables.get(tableName);
							if(newColumns.size()>0) {
								missingTables.remove(tableName);
							}
							// With unchanged columns the existing table and its triggers stay, and
							// only the data is reloaded.
							if (columns == null || !newColumns.equals(columns)) {
								dropTable(stat, tableName);
								if (newColumns.size() == 0) {
									tables.remove(tableName);
									continue;
								}
								StringBuilder buff = new StringBuilder();
								buff.append("create table ");
								buff.append(tableName).append('(');
								for (Field f : newColumns) {
									buff.append(f.name).append(' ');
									buff.append(f.type).append(',');
								}
								// Replaces the trailing comma with the closing parenthesis.
								buff.setCharAt(buff.length() - 1, ')');
								stat.execute(buff.toString());
								// Triggers for all three operations make any SQL change to the
								// table visible to handleLastFile.
								stat.execute(MessageFormat.format(TRIGGER_SQL, tableName, "insert"));
								stat.execute(MessageFormat.format(TRIGGER_SQL, tableName, "update"));
								stat.execute(MessageFormat.format(TRIGGER_SQL, tableName, "delete"));
								tables.put(tableName, newColumns);
							}
							stat.close();
							stat = null;
							initSheetDatas(conn, tableName, newColumns, minRow, maxRow, minColumn, maxColumn, cells);
						}
					}
				}
				stat = conn.createStatement();
				for (String missingTable : missingTables.keySet()) {
					tables.remove(missingTable);
					dropTable(stat, missingTable);
				}
				stat.close();
				stat = null;
				// Every row is stamped with the file time, so "lastmod > lastMod" in
				// handleLastFile matches only tables a trigger touched afterwards.
				prep = conn.prepareStatement("insert into x.quararix_excel_last_modified(name, lastmod) values(?,?)");
				for (String tableName : tables.keySet()) {
					prep.setString(1, tableName);
					prep.setTimestamp(2, lastModTime);
					prep.executeUpdate();
				}
				prep.close();
				prep = null;
				lastMod = file.lastModified();
				conn.commit();
			} finally {
				if (stat != null) {
					try {
						stat.close();
					} catch (Exception ex) {
					}
				}
				if (prep != null) {
					try {
						prep.close();
					} catch (Exception ex) {
					}
				}
				try {
					conn.rollback();
				} catch (Exception ex) {
				}
				try {
					conn.setAutoCommit(true);
				} catch (Exception ex) {
				}
				conn.close();
			}
			Logger.getLogger(getClass()).debug("reload " + file.getCanonicalPath());
		}

		/**
		 * Finds tables whose trigger stamp is newer than lastMod. When there are any, it copies
		 * their rows back into the matching sheets, saves the workbook and, for repository
		 * workbooks, uploads the saved file. The transaction is only read and then rolled back.
		 */
		private void handleLastFile() throws Exception {
			Properties prop = new Properties();
			prop.setProperty("shutdown", "true");
			prop.setProperty("default_schema", "true");
			Connection conn = jdbcDriver.connect(dbUrl, prop);
			conn.setAutoCommit(false);
			PreparedStatement prep = null;
			ResultSet rs = null;
			try {
				prep = conn.prepareStatement("select name from x.quararix_excel_last_modified where lastmod > ?");
				prep.setTimestamp(1, new Timestamp(lastMod));
				rs = prep.executeQuery();
				List<String> tables = new ArrayList<String>();
				while (rs.next()) {
					tables.add(rs.getString(1));
				}
				rs.close();
				rs = null;
				prep.close();
				prep = null;
				// The workbook is opened only when at least one table changed.
				if (tables.size() > 0) {
					Workbook book = null;
					if (StringUtil.isNullOrEmpty(password)) {
						book = new Workbook(file.getCanonicalPath());
					}else{
						LoadOptions options = new LoadOptions();
						options.setPassword(password);
						book = new Workbook(file.getCanonicalPath(),options);
					}
					WorksheetCollection worksheets = book.getWorksheets();
					for (String tableName : tables) {
						handleTable(tableName, worksheets, conn);
					}
					Logger.getLogger(getClass()).debug("update " + file.getCanonicalPath());
					// Saving changes the file time; lastMod is set to it afterwards, so the next
					// run takes the write-back branch again instead of reloading.
					book.save(file.getCanonicalPath());
					if (fileResoruceId != null) {
						Connection repoConn = ConnectionPool.getInstance().getConnection((String)null);
						FileInputStream in = null;
						try {
							prep = repoConn.prepareStatement("update t_fileresource set c_content=? where c_id=?");
							in = new FileInputStream(file);
							// A class loaded by name is used to bind the saved file stream as the
							// content parameter.
							StringClobType sct = (StringClobType) Class.forName("quararix.repository.StringClobType").newInstance();
							sct.nullSafeSet(prep, in, 1);
							prep.setString(2, fileResoruceId);
							prep.executeUpdate();
							prep.close();
							prep = null;
						} finally {
							if (in != null) {
								in.close();
							}
							if (repoConn != null) {
								repoConn.close();
							}
						}
					}
					lastMod = file.lastModified();
				}
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception ex) {
					}
				}
				if (prep != null) {
					try {
						prep.close();
					} catch (Exception ex) {
					}
				}
				try {
					conn.rollback();
				} catch (Exception ex) {
				}
				try {
					conn.setAutoCommit(true);
				} catch (Exception ex) {
				}
				conn.close();
			}
		}

		/**
		 * Writes one table back into the sheet whose sanitized name matches; without such a sheet
		 * it does nothing. Headers and types are found as in handleFile, so the select lists the
		 * same columns in sheet order. Rows are written from below the header, then the sheet is
		 * trimmed or extended to the result size.
		 */
		private void handleTable(String tableName, WorksheetCollection worksheets, Connection conn) throws SQLException {
			PreparedStatement prep = null;
			ResultSet rs = null;
			Cells cells = null;
			for (int i = 0; i < worksheets.getCount(); i++) {
				Worksheet worksheet = worksheets.get(i);
				if (tableName.equals(makeName(worksheet.getName()))) {
					cells = worksheet.getCells();
					break;
				}
			}
			if (cells == null) {
				return;
			}
			int minColumn = cells.getMinDataColumn();
			int maxColumn = cells.getMaxDataColumn();
			int minRow = cells.getMinDataRow();
			int maxRow = cells.getMaxDataRow();
			Row row = cells.getRows().get(minRow);
			for (int c = minColumn; c <= maxColumn; c++) {
				Object name = row.get(c).getValue();
				if (name == null || "".equals(name)) {
					continue;
				}
				minColumn = c;
				break;
			}
			StringBuilder select = new StringBuilder();
			select.append("select ");
			List<Field> newColumns = new ArrayList<Field>();
			for (int c = minColumn; c <= maxColumn; c++) {
				Object name = row.get(c).getValue();
				if (name == null || "".equals(name)) {
					maxColumn = c - 1;
					break;
				}
				String type = "varchar(4096)";
				boolean number = true;
				boolean integer = true;
				boolean datetime = true;
				int cellType = -1;
				for (int r = minRow + 1; (number || datetime) && r <= maxRow; r++) {
					Object value = cells.get(r, c).getValue();
					if (value != null) {
						boolean isNumber = false;
						Style style = cells.get(r, c).getStyle();
						cellType = style.getNumber();
						if (value instanceof Integer && style.getNumber() == 0) {
							String custom = style.getCustom();
							isNumber = custom == null ? false : custom.startsWith("0.");
						}
						if (value instanceof Integer && !isNumber) {
							datetime = false;
						} else if (value instanceof Number || isNumber) {
							integer = false;
							datetime = false;
						} else if (value instanceof DateTime) {
							integer = false;
							number = false;
						} else {
							datetime = false;
							integer = false;
							number = false;
						}
					}
				}
				// columns formatted as text stay varchar
				if(49 == cellType) {
					type = "varchar(4096)";
				} else if (integer) {
					type = "integer";
				} else if (number) {
					type = "double";
				} else if (datetime) {
					type = "datetime";
				}
				newColumns.add(new Field(String.valueOf(name), type));
				// Uses makeName so the selected names match those used in create table.
				select.append(makeName(String.valueOf(name))).append(',');
			}
			if (newColumns.isEmpty()) {
				return;
			}
			// Removes the trailing comma.
			select.setLength(select.length() - 1);
			select.append(" from ").append(tableName);
			prep = conn.prepareStatement(select.toString());
			rs = prep.executeQuery();
			int r = minRow + 1;
			while (rs.next()) {
				// r tracks the sheet row being filled; after the loop it is one past the last row
				// written.
				row = cells.getRows().get(r++);
				for (int j = 0; j < newColumns.size(); j++) {
					Field field = newColumns.get(j);
					if (field.type.equals("varchar(4096)")) {
						row.get(minColumn + j).setValue(rs.getString(j + 1));
					} else if (field.type.equals("double")) {
						row.get(minColumn + j).setValue(rs.getDouble(j + 1));
					} else if (field.type.equals("integer")) {
						row.get(minColumn + j).setValue(rs.getInt(j + 1));
					} else if (field.type.equals("datetime")) {
						row.get(minColumn + j).setValue(new DateTime(rs.getTimestamp(j + 1)));
					}
				}
			}
			rs.close();
			rs = null;
			prep.close();
			prep = null;
			// With minRow 0 and maxRow 10, 8 result rows leave r at 9 and rows 9 and 10 are
			// deleted. 12 rows leave r at 13, and new rows 11 and 12 copy each column's style from
			// row 10.
			if (maxRow >= r) {
				cells.deleteRows(r, maxRow - r + 1);
			} else {
				for (int j = minColumn; j <= maxColumn; j++) {
					Style style = cells.get(maxRow, j).getStyle();
					for (int rr = maxRow + 1; rr < r; rr++) {
						cells.get(rr, j).setStyle(style);
					}
				}
			}
		}

		/**
		 * Triggers are dropped before their table, and every drop uses "if exists", so this also
		 * works on a first load.
		 */
		private void dropTable(Statement stat, String tableName) throws SQLException {
			stat.execute("drop trigger " + MessageFormat.format(TRIGGER, tableName, "insert") + " if exists");
			stat.execute("drop trigger " + MessageFormat.format(TRIGGER, tableName, "update") + " if exists");
			stat.execute("drop trigger " + MessageFormat.format(TRIGGER, tableName, "delete") + " if exists");
			stat.execute("drop table " + tableName + " if exists");
		}

		/**
		 * Empties the table and inserts one row per data row, binding one parameter per column,
		 * read from minColumn to maxColumn. Values are converted to each column's inferred type;
		 * nulls bind a typed null.
		 */
		private void initSheetDatas(Connection conn, String tableName, List<Field> newColumns, int minRow, int maxRow, int minColumn, int maxColumn, Cells cells) throws SQLException, ParseException {
			Statement stat = null;
			PreparedStatement prep = null;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				stat = conn.createStatement();
				stat.execute("truncate table " + tableName);
				stat.close();
				stat = null;
				StringBuilder buff = new StringBuilder();
				buff.append("insert into ");
				buff.append(tableName).append(" values(");
				for (int c = 0; c < newColumns.size(); c++) {
					buff.append("?,");
				}
				buff.setCharAt(buff.length() - 1, ')');
				prep = conn.prepareStatement(buff.toString());
				// remembers the top-left cell of a merged range that spans rows, per column, so its value fills the rows below
				Cell[] mergedCells = new Cell[maxColumn+1];
				for (int r = minRow + 1; r <= maxRow; r++) {
					Row row = cells.getRows().get(r);
					for (int c = minColumn, t = 0; c <= maxColumn; c++, t++) {
						String type = newColumns.get(t).type;
						Cell cell = mergedCells[c];
						if(cell==null) {
							cell=row.get(c);
							Range range = cell.getMergedRange();
							if(range!=null && range.getRowCount()>1) {
								mergedCells[c]=cell;
							}
						} else if(cell.getRow()+cell.getMergedRange().getRowCount()<=r+1) {
							mergedCells[c]=null;
						}
						Object value = cell.getValue();
						if (value == null) {
							if (type.equals("double")) {
								prep.setNull(t + 1, Types.DOUBLE);
							} else if (type.equals("integer")) {
								prep.setNull(t + 1, Types.INTEGER);
							} else if (type.equals("datetime")) {
								prep.setNull(t + 1, Types.TIMESTAMP);
							} else {
								prep.setNull(t + 1, Types.VARCHAR);
							}
						} else {
							if (type.equals("double")) {
								if (value instanceof Number) {
									prep.setDouble(t + 1, ((Number) value).doubleValue());
								} else {
									prep.setDouble(t + 1, Double.parseDouble(value.toString()));
								}
							} else if (type.equals("integer")) {
								if (value instanceof Integer) {
									prep.setInt(t + 1, (Integer) value);
								} else {
									prep.setInt(t + 1, Integer.parseInt(value.toString()));
								}
							} else if (type.equals("datetime")) {
								if (value instanceof DateTime) {
									prep.setTimestamp(t + 1, new Timestamp(((DateTime) value).toDate().getTime()));
								} else {
									// Text in a datetime column must match yyyy-MM-dd HH:mm:ss,
									// otherwise the ParseException ends the load. Empty text binds
									// null.
									String v=value.toString();
									if(v.length()==0) {
										prep.setNull(t + 1, Types.TIMESTAMP);
									}else {
										prep.setTimestamp(t + 1, new Timestamp(format.parse(v).getTime()));
									}
								}
							} else {
								try{
									// Text columns store the cell's display string as formatted in
									// the sheet, not its raw value.
									prep.setString(t + 1, cell.getDisplayStringValue());
								}catch(Exception e){
									String readError = StringUtil.getLanguageValue("Readdataerrors");
									String cellLoca = StringUtil.getLanguageValue("Celllocation");
									// The message is built from localized strings, the table name
									// and the cell name.
									throw new SQLException(readError+":Sheet"+"_" + tableName + "_" + cellLoca + cell.getName());
								}
							}
						}
					}
					prep.addBatch();
					// Flushes when the absolute row index is a multiple of 25. With maxRow 60 that
					// is after rows 25 and 50, and the check below flushes rows 51 to 60.
					if (r % 25 == 0) {
						prep.executeBatch();
					}
				}
				if (maxRow % 25 != 0) {
					prep.executeBatch();
				}
			} finally {
				if (prep != null) {
					try {
						prep.close();
					} catch (Exception ex) {
					}
				}
				if (stat != null) {
					try {
						stat.close();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * Turns a header or sheet name into an SQL identifier. A non-letter first character gets an
	 * "F" prefix, and every non-letter, non-digit becomes "_", so "9 Sales" becomes "F9_Sales".
	 * The name must be non-empty, since the first character is read.
	 */
	private static String makeName(String name) {
		StringBuilder buff = new StringBuilder();
		char[] array = name.toCharArray();
		if (!Character.isLetter(array[0])) {
			buff.append('F');
		}
		for (char ch : array) {
			if (!Character.isLetter(ch) && !Character.isDigit(ch)) {
				ch = '_';
			}
			buff.append(ch);
		}
		return buff.toString();
	}

	/**
	 * Recursively deletes the contents of dir but leaves dir itself; callers delete it afterwards.
	 */
	private static void deleteFile(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteFile(file);
				}
				file.delete();
			}
		}
	}
	/**
	 * Assigned in the static block above; it has no initializer here, so that value stays.
	 */
	private static String pathPrefix;
	/**
	 * Initialized after the static block runs, because it comes later in textual order, so that
	 * block must not use it.
	 */
	private static Driver jdbcDriver= new jdbcDriver();

	// maps the excel url to an hsqldb file url, hex-encoding every non-alphanumeric character
	private String replaceURL(String url) {
		StringBuilder buff = new StringBuilder("jdbc:hsqldb:file:" + pathPrefix);
		for (int i = "jdbc:quararix:excel:".length(); i < url.length(); i++) {
			char ch = url.charAt(i);
			if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9') {
				buff.append(ch);
			} else {
				// Setting bit 16 makes toHexString always return five digits; the leading "1" is
				// then replaced by "_". '.' is 0x2E, giving "1002e" and then "_002e", so
				// "jdbc:quararix:excel:a.xlsx" maps to pathPrefix + "a_002exlsx/db".
				buff.append(Integer.toHexString(ch | 0x10000));
				buff.setCharAt(buff.length() - 5, '_');
			}
		}
		buff.append(File.separatorChar).append("db");
		return buff.toString();
	}

	protected void loadData(String filePath) throws SQLException {
		Properties prop = new Properties();
		prop.setProperty("user", "sa");
		prop.setProperty("password", "");
		prop.setProperty("shutdown", "true");
	}

	/**
	 * All connects are serialized, so two callers can't both see the database as new and start two
	 * loaders.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		synchronized(LOCK){
			return connectInternal(url, info);
		}
	}
	
	private Connection connectInternal(String url, Properties info) throws SQLException {
		// Returning null for foreign URLs lets DriverManager try other drivers.
		if (!url.startsWith("jdbc:quararix:excel:")) {
			return null;
		}
		String newUrl = replaceURL(url);
		String uri = newUrl.substring("jdbc:hsqldb:".length());
		Properties prop = new Properties();
		prop.setProperty("shutdown", "true");
		prop.setProperty("default_schema", "true");
		// A database HSQLDB has not got open gets its directory cleared of files from earlier
		// sessions, or created.
		boolean newDB = !DatabaseManager.getDatabaseURIs().contains(uri);
		if (newDB) {
			File parentFile = new File(newUrl.substring("jdbc:hsqldb:file:".length())).getParentFile();
			if (parentFile.exists()) {
				deleteFile(parentFile);
			} else {
				parentFile.mkdirs();
			}
		}
		// Opened before the loader runs and held by the caller afterwards, so the database stays
		// open; the loader checks for that on every run.
		Connection conn = jdbcDriver.connect(newUrl, prop);
		if (newDB) {
			try {
				// The "password" property is used only to open the workbook. The first load runs
				// in this thread so its error reaches the caller, and later runs start five
				// seconds apart.
				ExcelDriverDataLoader loader = new ExcelDriverDataLoader(newUrl, url, info.getProperty("password"));
				loader.run();
				if(loader.lastException!=null) {
					if(loader.lastException instanceof SQLException){
						throw (SQLException)loader.lastException;
					}
					throw new SQLException(loader.lastException);
				}
				timer.schedule(loader, 5000, 5000);
			} catch (SQLException e) {
				conn.close();
				throw e;
			} catch (RuntimeException e) {
				conn.close();
				throw e;
			}
		}
		// The returned proxy passes calls through, except getMetaData, which returns a wrapped
		// metadata object, and close, which takes LOCK. Reflection errors are unwrapped.
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				try {
					if(method.getName().equals("getMetaData")){
						DatabaseMetaData metaData = conn.getMetaData();
						return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DatabaseMetaData.class }, new InvocationHandler() {
							public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
								// exposes only the second schema row of the underlying result
								if(method.getName().equals("getSchemas")) {
									ResultSet rs = metaData.getSchemas();
									// Skips the first schema row before wrapping the result.
									rs.next();
									return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ResultSet.class }, new InvocationHandler() {
										private boolean next;
										public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
											if(method.getName().equals("next")){
												// next returns the underlying answer at most once,
												// and false after that.
												if(next) {
													return false;
												}
												next=true;
												return rs.next();
											}
											return method.invoke(rs, args);
										}
									});
								} else {
									return method.invoke(metaData, args);
								}
							}
						});
					} else if(method.getName().equals("close")){
						synchronized(LOCK){
							return method.invoke(conn, args);
						}
					}else{
						return method.invoke(conn, args);
					}
				} catch (InvocationTargetException e) {
					// Unwrapped so callers see the driver's own SQLException, not the reflection wrapper.
					throw e.getTargetException();
				}
			}
		});
	}

	public boolean acceptsURL(String url) throws SQLException {
		return url.startsWith("jdbc:quararix:excel:");
	}

	/**
	 * HSQLDB is asked about the translated file URL. The version and compliance methods below also
	 * delegate to it.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		url = replaceURL(url);
		return jdbcDriver.getPropertyInfo(url, info);
	}

	public int getMajorVersion() {
		return jdbcDriver.getMajorVersion();
	}

	public int getMinorVersion() {
		return jdbcDriver.getMinorVersion();
	}

	public boolean jdbcCompliant() {
		return jdbcDriver.jdbcCompliant();
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

}
