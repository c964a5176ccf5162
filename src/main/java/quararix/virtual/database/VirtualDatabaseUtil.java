/*
 * Records query results into an XML file and replays them later, and reaches application services
 * only through reflection. startRecordData opens a temporary file behind a SAX TransformerHandler
 * that is kept in session attributes. Each saveData call appends a connection element holding SQL,
 * parameters, columns and rows, and stopRecordData appends the key cache and six configuration
 * values, then ends the document and closes the stream. initRestorePool parses that file once per
 * session, rebuilds VirtualPool connections, statements and result sets, and writes the recorded
 * key cache and configuration back. The file is kept under RecordDataFile in the HttpSession; the
 * rest of the recording state lives in state-module session attributes.
 */
package quararix.virtual.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.AttributesImpl;

import quararix.util.Constants;
import quararix.util.FileUtil;
import quararix.util.ReflectUtil;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;
import quararix.virtual.database.restore.VirtualPool;

public final class VirtualDatabaseUtil
{
	private static final Logger LOG = Logger.getLogger(VirtualDatabaseUtil.class);
	/**
	 * Key of the open TransformerHandler for the current recording. While it is absent, saveData
	 * writes nothing, and stopRecordData removes it after ending the document.
	 */
	public static final String SESSION_KEY_CONNECTION_XML_HANDLER = "CONNECTION_XML_HANDLER_MAP";
	/**
	 * Key of the FileOutputStream the handler writes to. stopRecordData closes it only after
	 * endDocument, so the whole document reaches the file.
	 */
	public static final String SESSION_KEY_FILE_OUTPUTSTREAM = "FILE_OUTPUTSTREAM";
	/**
	 * initRestorePool stores here the MEMDB_MAXROW value it reads before applying the recorded
	 * configuration, so this key holds the setting that was in force before the restore.
	 */
	public static final String SESSION_KEY_SYSTEM_MEMDB_MAXROW = "SYSTEM_MEMDB_MAXROW";
	/**
	 * Holds Boolean true from the end of a successful startRecordData until stopRecordData;
	 * isRecordDatabase and the early return in stopRecordData read it.
	 */
	public static final String SESSION_KEY_IS_RECORD_DATABASE = "IS_RECORD_DATABASE";
	/**
	 * Read by isRestoreDatabase and removed by clearRestorePool; a missing value counts as false.
	 */
	public static final String SESSION_KEY_IS_RESTORE_DATABASE = "IS_RESTORE_DATABASE";
	
	public static final String CONNECTION_TYPE_SQL = "sql";
	
	public static final String CONNECTION_TYPE_PROCEDURE = "procedure";
	
	/**
	 * The class has only static members, and the private constructor keeps it from being
	 * instantiated.
	 */
	private VirtualDatabaseUtil()
	{
	}
	
	/**
	 * Loads the generator class by name at run time, finds getKeyCache and invokes it with no
	 * target object, then casts the result to a table of names to Integer. stopRecordData
	 * serialises this table into the keycache element.
	 */
	@SuppressWarnings("unchecked")
	public static Hashtable<String, Integer> invokeSessionUUIDGeneratorGetKeyCache() throws Exception
	{
		Class cls = ReflectUtil.loadClass("quararix.freequery.util.SessionUUIDGenerator" );
		
		Method getKeyCacheMethod = ReflectUtil.findMethod(cls,"getKeyCache" );
		
		return (Hashtable<String, Integer>)ReflectUtil.invokeMethod(getKeyCacheMethod, null);
	}
	
	/**
	 * Counterpart of the getter: initRestorePool passes in the table rebuilt by getKeycache, so
	 * the generator gets the recorded table back.
	 */
	public static void invokeSessionUUIDGeneratorSetKeyCache(Hashtable<String, Integer> keyCache) throws Exception
	{
		Class cls = ReflectUtil.loadClass("quararix.freequery.util.SessionUUIDGenerator" );
		
		Method setKeyCacheMethod = ReflectUtil.findMethod(cls,"setKeyCache", Hashtable.class);
		
		ReflectUtil.invokeMethod(setKeyCacheMethod, null, keyCache);
	}
	
	/**
	 * 获取StateModule
	 * 
	 * @return
	 * @throws Exception
	 */
	public static Object getStateModule() throws Exception
	{
		// Every session accessor below resolves its method on the runtime class of this object on
		// each call; nothing is cached between calls.
		return ReflectUtil.getStateModule();
	}
	
	/**
	 * 赋值
	 * 
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public static void setSessionAttribute(String key, Object value) throws Exception
	{
		Object stateModule = getStateModule();
		
		// Unlike in getSessionAttribute, lookup and invocation failures propagate here, so the
		// recording methods that call this end up in their own catch blocks.
		Method setSessionAttributeMethod = ReflectUtil.findMethod(stateModule.getClass(),"setSessionAttribute", String.class, Object.class);
		
		ReflectUtil.invokeMethod(setSessionAttributeMethod, stateModule, key, value);
	}
	
	/**
	 * 获取SystemConfigService实例
	 * 
	 * @return
	 * @throws Exception
	 */
	public static Object getSystemConfigService() throws Exception
	{
		// Resolves the configuration singleton afresh on every call; each of the three
		// configuration helpers below calls this once.
		Class cls = ReflectUtil.loadClass("quararix.config.SystemConfigService" );
		
		Method getInstanceMethod = ReflectUtil.findMethod(cls,"getInstance" );
		
		return ReflectUtil.invokeMethod(getInstanceMethod, null);
	}
	
	/**
	 * 获取getValue参数
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static Object getSystemConfigValue(String key) throws Exception
	{
		Object systemConfigService = getSystemConfigService();
		
		// The result is returned untyped. addSystemConfig and initRestorePool cast it to String,
		// and addSystemConfig treats null as unset.
		Method getValueMethod = ReflectUtil.findMethod(systemConfigService.getClass(),"getValue", String.class);
		
		return ReflectUtil.invokeMethod(getValueMethod, systemConfigService, key);
	}
	
	/**
	 * 获取getLongValue参数
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static Object getSystemConfigLongValue(String key) throws Exception
	{
		Object systemConfigService = getSystemConfigService();
		
		Method getLongValueMethod = ReflectUtil.findMethod(systemConfigService.getClass(),"getLongValue", String.class);
		
		return ReflectUtil.invokeMethod(getLongValueMethod, systemConfigService, key);
	}
	
	/**
	 * 修改配置参数
	 * 
	 * @param key
	 * @param value
	 * @param longValue
	 * @return
	 * @throws Exception
	 */
	public static Object updateSystemConfigValue(String key, String value, String longValue) throws Exception
	{
		Object systemConfigService = getSystemConfigService();
		
		// initRestorePool passes null as longValue for each of the six recorded keys.
		Method updateSystemConfigMethod = ReflectUtil.findMethod(systemConfigService.getClass(),"updateSystemConfig", String.class, String.class, String.class);
		
		return ReflectUtil.invokeMethod(updateSystemConfigMethod, systemConfigService, key, value, longValue);
	}
	
	/**
	 * 获取ClearPoolCacheService实例
	 * 
	 * @return
	 * @throws Exception
	 */
	public static Object getClearPoolCacheService() throws Exception
	{
		Class cls = ReflectUtil.loadClass("quararix.composite.ClearPoolCacheService" );
		
		Method getInstanceMethod = ReflectUtil.findMethod(cls,"getInstance" );
		
		return ReflectUtil.invokeMethod(getInstanceMethod, null);
	}
	
	
	/**
	 * 清除缓存
	 * 
	 * @throws Exception
	 */
	public static void clearCache() throws Exception
	{
		// Called by startRecordData before a new recording file is created, and as the last step
		// of initRestorePool(InputStream) once the pool has been rebuilt.
		Object clearPoolCacheService = getClearPoolCacheService();
		Method clearCacheMethod = ReflectUtil.findMethod(clearPoolCacheService.getClass(),"clearCache");
		ReflectUtil.invokeMethod(clearCacheMethod, clearPoolCacheService);
	}
	
	/**
	 * 获取赋值
	 * 
	 * @param key
	 * @return
	 */
	public static Object getSessionAttribute(String key)
	{
		// Any failure, including a missing state module, is logged at debug level and returns
		// null, so callers cannot tell a failed lookup from an absent attribute. isRecordDatabase,
		// isRestoreDatabase and stopRecordData all treat null as false.
		Object attribute = null;
		try
		{
			Object stateModule = getStateModule();
			
			Method getSessionAttributeMethod = ReflectUtil.findMethod(stateModule.getClass(),"getSessionAttribute", String.class);
			
			attribute = ReflectUtil.invokeMethod(getSessionAttributeMethod, stateModule, key);
		} catch (Exception e)
		{
			LOG.debug("getSessionAttribute error", e);
		}
		
		return attribute;
	}
	
	/**
	 * 获取Session
	 * 
	 * @return
	 */
	public static HttpSession getSession()
	{
		HttpSession session = null;
		try
		{
			Object stateModule = getStateModule();
			
			// Uses Class.getMethod, which finds only public methods. Every failure is swallowed
			// and yields null, and startRecordData and initRestorePool then fail inside their own
			// try blocks when they use the result.
			Method getSessionMethod = stateModule.getClass().getMethod("getSession");
			session = (HttpSession) getSessionMethod.invoke(stateModule);
		} catch (Exception e)
		{
		}
		
		return session;
	}
	
	/**
	 * 赋值Session
	 * 
	 * @param session
	 */
	public static void setSession(HttpSession session)
	{
		try
		{
			Object stateModule = getStateModule();
			
			Method setSessionMethod = stateModule.getClass().getMethod("setSession", HttpSession.class);
			// Failures are ignored without logging.
			setSessionMethod.invoke(stateModule, session);
		} catch (Exception e)
		{
		}
	}
	
	/**
	 * 获取request参数
	 * 
	 * @return
	 */
	public static HttpServletRequest getRequest()
	{
		HttpServletRequest request = null;
		try
		{
			Object stateModule = getStateModule();
			
			// Failures are logged at warn level and null is returned.
			Method getRequestMethod = ReflectUtil.findMethod(stateModule.getClass(),"getRequest");
			
			request = (HttpServletRequest) ReflectUtil.invokeMethod(getRequestMethod, stateModule);
			
		} catch (Exception e)
		{
			LOG.warn("getRequest error", e);
		}
		
		return request;
	}
	
	/**
	 * 赋值request参数
	 * 
	 * @param request
	 */
	public static void setRequest(HttpServletRequest request)
	{
		HttpServletRequest object = null;
		try
		{
			// Failures are logged at warn level and not rethrown.
			Object stateModule = getStateModule();
			
			Method setRequestMethod = ReflectUtil.findMethod(stateModule.getClass(),"setRequest", HttpServletRequest.class);
			
			object = (HttpServletRequest) ReflectUtil.invokeMethod(setRequestMethod, stateModule, request);
			
		} catch (Exception e)
		{
			LOG.warn("setRequest error", e);
		}
		
	}
	
	/**
	 * 开始记录数据
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void startRecordData()
	{
		// Synchronized on the class, as stopRecordData is, so a start and a stop never run at the
		// same time. Any exception ends the start early and is only logged; if it happens before
		// the recording flag is set, isRecordDatabase stays false.
		try
		{
			TransformerHandler handler = (TransformerHandler) getSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_CONNECTION_XML_HANDLER);
			
			// A handler still in the session means an earlier recording was never stopped. Ending
			// its root element and document completes that XML before the handler is replaced
			// below.
			if (handler != null)
			{
				handler.endElement("", "", "virtualdatabases");
				handler.endDocument();
			}//确保考前关掉
			
			// The earlier recording's file is deleted before a new temp file takes its session
			// slot, so each start replaces the previous file.
			File oldFile = (File) VirtualDatabaseUtil.getSession().getAttribute("RecordDataFile");
			if (oldFile != null)
			{
				oldFile.delete();
			}
			VirtualDatabaseUtil.clearCache();
			
			File tmp = FileUtil.createTempFile("datasource", ".xml" );
			
			// The file is kept in the session so initRestorePool can read it and the next
			// startRecordData can delete it before creating a new one.
			VirtualDatabaseUtil.getSession().setAttribute("RecordDataFile", tmp);
			
			OutputStream os = new FileOutputStream(tmp);
			
			// The handler writes to os. Both are stored so that saveData can find the handler, and
			// so that stopRecordData can end the document and then close the stream.
			handler = XmlUtility.newTransformerHandler(os);
			
			setSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_FILE_OUTPUTSTREAM, os);
			
			setSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_CONNECTION_XML_HANDLER, handler);
			
			// The root element opened here stays open across calls: each saveData adds a
			// connection child to it, and stopRecordData or the next startRecordData ends it.
			handler.startDocument();
			AttributesImpl attrs = new AttributesImpl();
			XmlUtility.addAttribute(attrs, "version", "1.0");
			handler.startElement("", "", "virtualdatabases", attrs);
			
			// Set only after the document is open, so stopRecordData's early return keeps it from
			// ending a document that was never started.
			setSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_IS_RECORD_DATABASE, new Boolean(true));
			
			//添加日志信息
			setOperationLog("RECORD_DATA", StringUtil.getLanguageValue("RecordData"));
		} catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static synchronized void stopRecordData()
	{
		// A second stop, or a stop without a start, returns here because the flag is then false or
		// null.
		Boolean isRecord = (Boolean) VirtualDatabaseUtil.getSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_IS_RECORD_DATABASE);
		
		if (isRecord == null || !isRecord)
		{
			return;
		}
		
		try
		{
			TransformerHandler handler = (TransformerHandler) getSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_CONNECTION_XML_HANDLER);
			if (handler != null)
			{
				// Locks the same handler object that saveData locks, so no connection element can
				// be written in the middle of the trailer.
				synchronized (handler)
				{
					AttributesImpl keyCacheAttrs = new AttributesImpl();
					handler.startElement("", "", "keycache", keyCacheAttrs);
					// Each entry becomes an empty key element with name and value attributes; for
					// example, an entry mapping "orders" to 12 is written as key name="orders"
					// value="12". getKeycache parses these back.
					Hashtable<String, Integer> keyCache = invokeSessionUUIDGeneratorGetKeyCache();
					
					Iterator<String> it = keyCache.keySet().iterator();
					while(it.hasNext())
					{
						String key = it.next();
						AttributesImpl keyAttrs = new AttributesImpl();
						XmlUtility.addAttribute(keyAttrs, "name", key);
						XmlUtility.addAttribute(keyAttrs, "value", keyCache.get(key).toString());
						handler.startElement("", "", "key", keyAttrs);
						handler.endElement("", "", "key");
					}
					handler.endElement("", "", "keycache");
					
					// Each call writes an element named after its key, carrying the current
					// configured value or the Constants default when the key has no value.
					// initRestorePool recognises exactly these six element names.
					addSystemConfig(handler, "MEMDB_MAXROW", String.valueOf(Constants.DEFAULT_MEMDB_MAXROW));
					addSystemConfig(handler, "QUERY_DEFAULT_ROWS", String.valueOf(Constants.DEFAULT_QUERY_DEFAULT_ROWS));
					addSystemConfig(handler, "QUERY_RETRIEVECOUNT", String.valueOf(Constants.DEFAULT_QUERY_RETRIEVECOUNT));
					addSystemConfig(handler, "FUSION_CHART_MAXROW", String.valueOf(Constants.DEFAULT_FUSION_CHART_MAXROW));
					addSystemConfig(handler, "SYSTEM_AUTOCACHE", String.valueOf(Constants.DEFAULT_SYSTEM_AUTOCACHE));
					addSystemConfig(handler, "SYSTEM_PAGE", String.valueOf(Constants.DEFAULT_SYSTEM_PAGE));
					
					handler.endElement("", "", "virtualdatabases");
					handler.endDocument();
				}
			}
			
			// Closed only after endDocument, because the handler writes through this stream until
			// the document is finished.
			OutputStream os = (OutputStream) getSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_FILE_OUTPUTSTREAM);
			if (os != null)
			{
				os.close();
			}
			
			// Removing the handler makes later saveData calls return at once; the recording flag
			// is cleared last.
			setSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_FILE_OUTPUTSTREAM, null);
			
			setSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_CONNECTION_XML_HANDLER, null);
			
			clearRecordCount();
			
			setSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_IS_RECORD_DATABASE, new Boolean(false));  
		} catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Writes one empty element whose name is systemKey and whose value attribute is the configured
	 * value, or defaultValue when getSystemConfigValue returns null. Exceptions from the
	 * configuration lookup reach the caller.
	 */
	public static void addSystemConfig(TransformerHandler handler, String systemKey, String defaultValue) throws Exception
	{
		AttributesImpl valueAttrs=new AttributesImpl();
		String value = (String)getSystemConfigValue(systemKey);
		XmlUtility.addAttribute(valueAttrs, "value",value == null ? defaultValue : value );
		handler.startElement("", "", systemKey, valueAttrs);
		handler.endElement("", "", systemKey);
	}
	
	public static boolean isRecordDatabase()
	{
		Boolean isRecordDatabase = (Boolean) getSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_IS_RECORD_DATABASE);
		
		// Null, whether from an unset attribute or a failed lookup, counts as not recording.
		return isRecordDatabase != null && isRecordDatabase.booleanValue() ? true : false;
	}
	
	public static boolean isRestoreDatabase()
	{
		boolean isRestore = false;
		
		if (isRestore)
		{
			return true;
		}
		
		// Null, whether from an unset attribute or a failed lookup, counts as not restoring.
		Boolean isRestoreDatabase = (Boolean) getSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_IS_RESTORE_DATABASE);
		
		return isRestoreDatabase != null && isRestoreDatabase.booleanValue() ? true : false;
	}
	
	/**
	 * Counts the connection elements written during the current recording, stored under
	 * RECORD_COUNT. A missing value starts at 0, so the first saveData stores 1 and the second
	 * stores 2; stopRecordData removes it through clearRecordCount.
	 */
	private static void incRecordCount() throws Exception
	{
		Object countObj = getSessionAttribute("RECORD_COUNT");
		int count = 0;
		if (countObj != null)
		{
			count = (Integer) countObj;
		}
		count++;
		setSessionAttribute("RECORD_COUNT", Integer.valueOf(count));
	}
	
	private static void clearRecordCount() throws Exception
	{
		setSessionAttribute("RECORD_COUNT", null);
	}
	
	/**
	 * Does nothing unless a recording is open. Writes the connection's children in the order sql,
	 * parameters, columns, datagrid, and initRestorePool finds each by tag name. Exceptions are
	 * logged and not rethrown, so a recording failure never reaches the query that called this.
	 */
	public static void saveData(String poolName, String sql, List<ParameterInfo> parameters, String type, List<ColumnInfo> columnInfos, List<Map<Object, Object>> datasList)
	{
		try
		{
			TransformerHandler handler = (TransformerHandler)getSessionAttribute(SESSION_KEY_CONNECTION_XML_HANDLER);
			
			if (handler == null)
			{
				return;
			}
			
			// Threads sharing this session's handler take turns here, so the elements of two
			// connections never interleave.
			synchronized(handler)
			{
				AttributesImpl attrs = new AttributesImpl();
				
				XmlUtility.addAttribute(attrs, "datasourceid", poolName);
				
				XmlUtility.addAttribute(attrs, "type", type);
				
				handler.startElement("", "", "connection", attrs);
				
				//处理SQL语句
				handleSQL(handler, sql);
				
				//处理参数
				handleParameter(handler,parameters  );
				
				//处理列信息
				handleColumnInfos(handler, columnInfos);
				
				//处理data
				handleDatas(handler, datasList);
				
				handler.endElement("", "", "connection");
				
				// Incremented only after the connection element is complete.
				incRecordCount();
			}
		} catch (Exception e)
		{
			Logger.getLogger(VirtualDatabaseUtil.class).error(e.getMessage(), e);
		}
	}
	
	/**
	 * The statement goes inside CDATA so characters such as < and & are kept as written;
	 * initRestorePool reads it back with XmlUtility.getTextContent.
	 */
	private static void handleSQL(TransformerHandler handler, String sql) throws Exception
	{
		AttributesImpl sqlAttrs = new AttributesImpl();
		
		handler.startElement("", "", "sql", sqlAttrs);
		
		handler.startCDATA();
		
		char[] content = sql.toCharArray();
		
		handler.characters(content, 0, content.length);
		
		handler.endCDATA();
		
		handler.endElement("", "", "sql");
	}
	
	private static void handleParameter(TransformerHandler handler, List<ParameterInfo> parameters) throws Exception
	{
		AttributesImpl parametersAttrs = new AttributesImpl();
		handler.startElement("", "", "parameters", parametersAttrs);
		
		// Each parameter becomes an empty parameter element with index and value attributes.
		// getParameterInfos returns the values as Strings, not as their recorded types.
		for (ParameterInfo parameter : parameters)
		{
			// A null value is left out, as the recorder and the replaying statement leave it out.
			if (parameter.getValue() == null)
			{
				continue;
			}
			
			AttributesImpl paramAttrs = new AttributesImpl();
			
			XmlUtility.addAttribute(paramAttrs, "index", Integer.toString(parameter.getIndex()));
			
			// java.sql.Date, Time and Timestamp each extend java.util.Date and none of them
			// extends another, so the order of these checks does not change which format is
			// chosen: yyyy-MM-dd, HH:mm and yyyy-MM-dd HH:mm respectively. Any other value is
			// written with toString.
			if (parameter.getValue() instanceof java.sql.Date)
			{
				java.sql.Date value = (java.sql.Date) parameter.getValue();
				
				XmlUtility.addAttribute(paramAttrs, "value", DATE_DATE_FORMAT.get().format(value));
			} else if (parameter.getValue() instanceof Time)
			{
				Time value = (Time) parameter.getValue();
				
				XmlUtility.addAttribute(paramAttrs, "value", TIME_DATE_FORMAT.get().format(value));
			} else if (parameter.getValue() instanceof Timestamp)
			{
				Timestamp value = (Timestamp) parameter.getValue();
				
				XmlUtility.addAttribute(paramAttrs, "value", TIMESTAMP_DATE_FORMAT.get().format(value));
			} else
			{
				XmlUtility.addAttribute(paramAttrs, "value", parameter.getValue().toString());
			}
			
			handler.startElement("", "", "parameter", paramAttrs);
			
			handler.endElement("", "", "parameter");
		}
		handler.endElement("", "", "parameters");
	}
	
	private static void handleColumnInfos(TransformerHandler handler, List<ColumnInfo> columnInfos) throws Exception
	{
		AttributesImpl columnsAttrs = new AttributesImpl();
		handler.startElement("", "", "columns", columnsAttrs);
		
		// All four attributes are written for every column, but getColumnInfos applies scale and
		// precision back only to DECIMAL and NUMERIC columns.
		for (ColumnInfo columnInfo : columnInfos)
		{
			AttributesImpl columnAttrs = new AttributesImpl();
			
			XmlUtility.addAttribute(columnAttrs, "name", columnInfo.getName());
			
			XmlUtility.addAttribute(columnAttrs, "type", Integer.toString(columnInfo.getType()));
			
			XmlUtility.addAttribute(columnAttrs, "scale", Integer.toString(columnInfo.getScale()));
			
			XmlUtility.addAttribute(columnAttrs, "precision", Integer.toString(columnInfo.getPrecision()));
			
			handler.startElement("", "", "column", columnAttrs);
			
			handler.endElement("", "", "column");
		}
			
		handler.endElement("", "", "columns");
	}
	
	private static void handleDatas(TransformerHandler handler, List<Map<Object, Object>> datasList) throws Exception
	{
		AttributesImpl dataGridAttrs = new AttributesImpl();
		
		handler.startElement("", "", "datagrid", dataGridAttrs);
		
		// Each map becomes one datarow, and each entry becomes a data element whose index
		// attribute is the key's toString, so both Integer positions and String labels are kept as
		// text.
		for (Map<Object, Object> datas : datasList)
		{
			AttributesImpl dataRowAttrs = new AttributesImpl();
			
			handler.startElement("", "", "datarow", dataRowAttrs); 
			
			Iterator<Object> it = datas.keySet().iterator();
			while(it.hasNext())
			{
				Object idxObj = it.next();
				
				String index = idxObj.toString();
				
				Object value = datas.get(idxObj);
				
				AttributesImpl dataAttrs = new AttributesImpl();
				
				XmlUtility.addAttribute(dataAttrs, "index", index);
				
				handler.startElement("", "", "data", dataAttrs);
				
				// A null value leaves the data element empty, which getDatas reads back as null.
				// An empty string also produces empty content and therefore also comes back as
				// null.
				if (value != null)
				{
					handler.startCDATA();//添加CDATA
					
					//以字节序列保存，避免中文等字符出错
					{
						// The value's bytes in the platform default charset are written as signed
						// decimals joined by commas. For example, "AB" becomes 65,66, and a byte
						// with value 228 is written as -28. getDatas casts each parsed number back
						// to byte and decodes the bytes with the default charset.
						char[] content = byteArrayToString(value.toString().getBytes()).toCharArray();
						handler.characters(content, 0, content.length);
					}
					handler.endCDATA();
				}
				
				handler.endElement("", "", "data");
			}
			
			handler.endElement("", "", "datarow");
		}
		
		handler.endElement("", "", "datagrid");
	}
	
	/**
	 * 将字节数组转为逗号分隔的字符串
	 */
	private static String byteArrayToString(byte[] byteArray)
	{
		// Appends each signed byte followed by a comma, then drops the final comma; for example,
		// {65, -28} gives "65,-28", and an empty array gives an empty string.
		StringBuffer sb = new StringBuffer();
		
		for (byte b : byteArray)
		{
			sb.append(b).append(",");
		}
		
		if (sb.length() > 0)
		{
			sb.setLength(sb.length() - 1);
		}
		
		return sb.toString();
	}
	/**
	 * 恢复数据时初始化
	 */
	public static void initRestorePool()
	{
		// Runs at most once per session until clearRestorePool removes HAS_RESTORE. The file comes
		// from the HttpSession slot filled by startRecordData; when none exists, new
		// FileInputStream(null) throws, the error is logged and HAS_RESTORE stays unset.
		try
		{
			Object hasRestore = VirtualDatabaseUtil.getSessionAttribute("HAS_RESTORE");
			
			if (hasRestore == null)
			{
				File file = (File) VirtualDatabaseUtil.getSession().getAttribute("RecordDataFile");
				initRestorePool(new FileInputStream(file));
				
				// Set only after the pool has been rebuilt, so a restore that throws is tried
				// again on the next call.
				setSessionAttribute("HAS_RESTORE", "true");
				//添加恢复日志
				setOperationLog("RESTORE_DATA", StringUtil.getLanguageValue("RestoreData"));
			}
			
		} catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
		}
		
	}
	
	/**
	 * 清除恢复标记
	 */
	public static void clearRestorePool()
	{
		try
		{
			// Removing HAS_RESTORE lets the next initRestorePool call read the file again;
			// failures here are ignored.
			setSessionAttribute("HAS_RESTORE", null);
			setSessionAttribute(SESSION_KEY_IS_RESTORE_DATABASE, null);
		} catch (Exception e)
		{
		}
		
	}
	
	/**
	 * 从记录的XML中恢复虚拟数据库
	 * @param is
	 */
	public static void initRestorePool(InputStream is) throws Exception
	{
		// The pool is emptied before parsing, so a failed parse still leaves no earlier restored
		// connections behind.
		VirtualPool.clear();
		
		Document doc = XmlUtility.parse(is);
		
		Element root = doc.getDocumentElement();
		
		// Only direct children of the root are visited. Text nodes and element names not listed
		// below are skipped, and each recognised element is applied on its own, whatever its
		// position.
		Node node = root.getFirstChild();
		
		// Read before the loop, so the session keeps the MEMDB_MAXROW value that was in force
		// before any recorded MEMDB_MAXROW element is applied.
		String dbRow = (String)getSystemConfigValue("MEMDB_MAXROW");
		setSessionAttribute(SESSION_KEY_SYSTEM_MEMDB_MAXROW, dbRow);
		
		for (; node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element) node; 
				
				String type = element.getNodeName();
				
				if (type.equals("connection"))
				{
					String poolName = element.getAttribute("datasourceid"); 
					
					//sql
					Element sqlElement = XmlUtility.getChildElementByTagName(element, "sql");
					
					String sql = XmlUtility.getTextContent(sqlElement);
					
					Element parametersElement = XmlUtility.getChildElementByTagName(element, "parameters");
					
					List<ParameterInfo> parameterInfos = getParameterInfos(parametersElement);
					
					Element columnsElement = XmlUtility.getChildElementByTagName(element, "columns");
					
					List<ColumnInfo> columnInfos = getColumnInfos(columnsElement);
					
					Element datagridElement = XmlUtility.getChildElementByTagName(element, "datagrid");
					
					List<Map<Object, Object>> datasList = getDataLists(datagridElement);
					
					// For each recorded connection, the pool gets a connection for the data source
					// id, a prepared statement for the SQL, and then a result set bound to the
					// parameters, columns and rows. Several connection elements may share one data
					// source id.
					VirtualPool.createConnection(poolName);
					
					VirtualPool.createPreparedStatement(poolName, sql);
					
					VirtualPool.createResultSet(poolName, sql, parameterInfos, columnInfos, datasList);
				} else if (type.equals("keycache"))
				{
					Hashtable<String, Integer> keyCache = getKeycache(element);
					
					invokeSessionUUIDGeneratorSetKeyCache(keyCache);
				} else if (type.equals("MEMDB_MAXROW"))
				{
					String value = element.getAttribute("value");
					// The recorded value replaces the current setting, with longValue passed as
					// null; the five branches below do the same for their own keys.
					updateSystemConfigValue("MEMDB_MAXROW", value, null);
				} else if (type.equals("QUERY_DEFAULT_ROWS"))
				{
					String value = element.getAttribute("value");
					updateSystemConfigValue("QUERY_DEFAULT_ROWS", value, null);
				} else if (type.equals("QUERY_RETRIEVECOUNT"))
				{
					String value = element.getAttribute("value");
					updateSystemConfigValue("QUERY_RETRIEVECOUNT", value, null);
				} else if (type.equals("FUSION_CHART_MAXROW"))
				{
					String value = element.getAttribute("value");
					updateSystemConfigValue("FUSION_CHART_MAXROW", value, null);
				} else if (type.equals("SYSTEM_AUTOCACHE"))
				{
					String value = element.getAttribute("value");
					updateSystemConfigValue("SYSTEM_AUTOCACHE", value, null);
				} else if (type.equals("SYSTEM_PAGE"))
				{
					String value = element.getAttribute("value");
					updateSystemConfigValue("SYSTEM_PAGE", value, null);
				}
			}
		}//end for 
		
		// The cache is cleared only after every recorded element has been applied.
		VirtualDatabaseUtil.clearCache();
	}
	
	/**
	 * Every child element becomes one entry mapping its name to the parsed int. A non-numeric
	 * value attribute throws NumberFormatException, which aborts initRestorePool, and a repeated
	 * name keeps its last value.
	 */
	private static Hashtable<String, Integer> getKeycache(Element element)
	{
		Hashtable<String, Integer> keyCache = new Hashtable<String, Integer>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element keyElement = (Element) node;
				
				String name = keyElement.getAttribute("name");
				
				String value = keyElement.getAttribute("value");
				
				keyCache.put(name, Integer.parseInt(value));
			}
		}
		return keyCache;
	}
	
	/**
	 * A missing parameters element yields an empty list. Each value is set as the attribute
	 * String, whatever type it was recorded from, and each index must parse as an int.
	 */
	private static List<ParameterInfo> getParameterInfos(Element parametersElement)
	{
		List<ParameterInfo> parameterInfos = new ArrayList<ParameterInfo>();
		
		if (parametersElement != null)
		{
			for (Node node = parametersElement.getFirstChild(); node != null; node = node.getNextSibling())
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element parameterElement = (Element) node;
					
					int index = Integer.parseInt(parameterElement.getAttribute("index"));
					
					String value = parameterElement.getAttribute("value");
					
					ParameterInfo info = new ParameterInfo();
					info.setIndex(index);
					info.setValue(value);
					parameterInfos.add(info);
				}
			}
		}
		
		return parameterInfos;
	}

	private static List<ColumnInfo> getColumnInfos(Element columnsElement)
	{
		List<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
		// Requires columnsElement to be non-null.
		for (Node node = columnsElement.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element columnElement = (Element) node;
				
				String name = columnElement.getAttribute("name");
				int type = Integer.parseInt(columnElement.getAttribute("type"));
				int scale = Integer.parseInt(columnElement.getAttribute("scale"));
				int precision = Integer.parseInt(columnElement.getAttribute("precision"));
				
				ColumnInfo info = new ColumnInfo(type, name);
				// Scale and precision are applied only to DECIMAL and NUMERIC columns; for other
				// types the recorded values are parsed but not used.
				switch(type)
				{
				case Types.DECIMAL:
				case Types.NUMERIC:
					info.setScale(scale);
					info.setPrecision(precision);
				break;
				default:
					break;
				}
				columnInfos.add(info);
			}
		}
		
		return columnInfos;
	}
	
	/**
	 * Each element child becomes one row map, kept in document order.
	 */
	private static List<Map<Object, Object>> getDataLists(Element dataGridElement)
	{
		List<Map<Object, Object>> datasList = new ArrayList<Map<Object, Object>>();
		for (Node node = dataGridElement.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element rowElement = (Element) node;
				
				Map<Object, Object> datas = getDatas(rowElement);
				
				datasList.add(datas);
			}
		}
		return datasList;
	}
	
	@SuppressWarnings("unchecked")
	private static Map<Object, Object> getDatas(Element dataRowElement)
	{
		Map<Object, Object> datas = new HashMap<Object, Object>();
		
		for (Node node = dataRowElement.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element dataElement = (Element) node;
				
				String index = dataElement.getAttribute("index");
				
				String content = XmlUtility.getTextContent(dataElement);
				
				// For example, the content "65,-28" gives the tokens "65" and "-28" and the bytes
				// {65, -28}. A token that fails to parse becomes byte 0. Empty content splits into
				// one empty token, but the put below maps that case to null anyway.
				String tokens[] = content.split(",");
				byte[] bArray = new byte[tokens.length];
				
				for (int i = 0; i < tokens.length; i++)
				{
					try
					{
						bArray[i] = (byte)Integer.parseInt(tokens[i]);
					} catch (Exception e)
					{
						bArray[i] = 0; 
					}
				}
				
				// A numeric index comes back as an Integer key and a column label as a String. An
				// empty element was a null value; any other value is a String rebuilt from the bytes,
				// never the original object type.
				datas.put(index.matches("\\d+") ? Integer.valueOf(index) : index, content.length() == 0 ? null : new String(bArray));
			}
		}
		return datas;
	}
	
	/**
	 * 获取操作日志
	 * @return
	 * @throws Exception
	 */
	public static Object getOperationLog() throws Exception
	{
		// Resolves the operation log singleton by name on every call.
		Class cls = ReflectUtil.loadClass("quararix.freequery.systemmanager.OperationLog" );
		
		Method getInstanceMethod = ReflectUtil.findMethod(cls,"getInstance" );
		
		return ReflectUtil.invokeMethod(getInstanceMethod, null);
	}
	
	/**
	 * 添加操作日志
	 * @throws Exception
	 */
	public static void setOperationLog(String type,String value) throws Exception
	{
		Object operationLog = getOperationLog();
		
		// The last two arguments passed here are an empty string and a null list. startRecordData
		// logs RECORD_DATA and initRestorePool logs RESTORE_DATA through this method.
		Method addOperationLogMethod = ReflectUtil.findMethod(operationLog.getClass(),"addOperationLog", String.class, String.class, String.class, List.class);
		
		ReflectUtil.invokeMethod(addOperationLogMethod, operationLog, type, value, "", null);
	}
	
	/**
	 * Resolves the framework singleton and asks it for its ServletContext; nothing is cached
	 * between calls.
	 */
	public static ServletContext getServletContext() throws Exception
	{
		Class cls = ReflectUtil.loadClass("quararix.framework.Framework" );
		
		Method getInstanceMethod = ReflectUtil.findMethod(cls,"getInstance" );
		
		Object framework = ReflectUtil.invokeMethod(getInstanceMethod, null);
		
		return (ServletContext)ReflectUtil.invokeMethod(ReflectUtil.findMethod(cls,"getServletContext" ), framework);
		
	}
	
	public static boolean isActived() throws Exception
	{
		Class cls = ReflectUtil.loadClass("quararix.framework.Framework" );
		
		Method getInstanceMethod = ReflectUtil.findMethod(cls,"getInstance" );
		
		Object framework = ReflectUtil.invokeMethod(getInstanceMethod, null);
		
		// The Boolean result is unboxed on return.
		return (Boolean)ReflectUtil.invokeMethod(ReflectUtil.findMethod(cls,"isActived" ), framework);
		
	}
	
	public static boolean isCurUserFuncTypeAccessible(String name) throws Exception
	{
		Class cls = ReflectUtil.loadClass("quararix.usermanager.UserManagerModule" );
		
		Method getInstanceMethod = ReflectUtil.findMethod(cls,"getInstance" );
		
		Object userManagerModule = ReflectUtil.invokeMethod(getInstanceMethod, null);
		
		// Passes name to the user manager singleton's isCurUserFuncTypeAccessible and unboxes the
		// Boolean it returns.
		return (Boolean)ReflectUtil.invokeMethod(ReflectUtil.findMethod(cls,"isCurUserFuncTypeAccessible", String.class ), userManagerModule, name);
		
	}
	
	/**
	 * Uses Class.forName and getMethod directly instead of ReflectUtil, so only public methods are
	 * found and exceptions thrown by the invoked method arrive wrapped in
	 * InvocationTargetException.
	 */
	public static boolean isCurrentUserAdmin() throws Exception
	{
		Class cls = Class.forName("quararix.usermanager.UserManagerModule");
		
		Method getInstanceMethod = cls.getMethod("getInstance");
		Object userManagerModule = getInstanceMethod.invoke(null);
		
		return ((Boolean)cls.getMethod("isCurrentUserAdmin").invoke(userManagerModule)).booleanValue();
	}
	
	public static String getExtensionsDir() throws Exception
	{
		// Same direct-reflection pattern as above; the result is cast to String.
		Class cls = Class.forName("quararix.extension.ExtensionConfiguration");
		
		Method getInstanceMethod = cls.getMethod("getInstance");
		
		Object config = getInstanceMethod.invoke(null);
		
		return (String) cls.getMethod("getExtensionsDir").invoke(config);
	}
	

	public static void reloadExtensions(String fileName) throws Exception
	{		
		// This and the extension helpers after it look up the manager singleton again on every
		// call.
		Class cls = Class.forName("quararix.extension.ExtensionManager");
		
		Method getInstanceMethod = cls.getMethod("getInstance");
		
		Object manager = getInstanceMethod.invoke(null);
		
		cls.getMethod("reloadExtension",String.class).invoke(manager, fileName);
		
	}
	
	public static boolean needUpgrade(File file) throws Exception
	{
		Class cls = Class.forName("quararix.extension.ExtensionManager");
		
		Method getInstanceMethod = cls.getMethod("getInstance");
		
		Object manager = getInstanceMethod.invoke(null);
		
		return ((Boolean)cls.getMethod("needUpgrade",File.class).invoke(manager, file)).booleanValue();
	}
	
	public static boolean isBuiltin(String fileName) throws Exception
	{
		Class cls = Class.forName("quararix.extension.ExtensionManager");
		
		Method getInstanceMethod = cls.getMethod("getInstance");
		
		Object manager = getInstanceMethod.invoke(null);
		
		return ((Boolean)cls.getMethod("isBuiltin",String.class).invoke(manager, fileName)).booleanValue();
	}
	
    /**
     * Each thread gets its own SimpleDateFormat, since the class keeps mutable state and is not
     * meant for concurrent use.
     */
    public final static ThreadLocal<SimpleDateFormat> DEFAULT_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>()
    {
        protected SimpleDateFormat initialValue() 
        {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };
    
    /**
     * Date
     */
    public static final ThreadLocal<SimpleDateFormat> DATE_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>()
    {
        // Used by handleParameter for java.sql.Date values.
        protected SimpleDateFormat initialValue() 
        {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };
    
    /**
     * TIME
     */
    public static final ThreadLocal<SimpleDateFormat> TIME_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>()
    {
        // Used by handleParameter for java.sql.Time values.
        protected SimpleDateFormat initialValue() 
        {
            return new SimpleDateFormat("HH:mm");
        }
    };
    
    /**
     * TIMESTAMP_DATE_FORMAT
     */
    public static final ThreadLocal<SimpleDateFormat> TIMESTAMP_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>()
    {
        // Used by handleParameter for Timestamp values.
        protected SimpleDateFormat initialValue() 
        {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }
    };

}
