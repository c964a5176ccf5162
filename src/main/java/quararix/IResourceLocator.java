/*
 * Abstraction for reading resources by path as streams, with variants that bypass a cache or skip
 * encoding conversion. It also offers real-path lookup, cache clearing and version information as
 * JSON. GbkJsp consults it before the servlet context.
 */
package quararix;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

public interface IResourceLocator
{
	InputStream getResourceAsStream(String path) throws IOException;

	// 调用不走cache，读取文件的最新内容
	InputStream getResourceAsStreamWithoutCache(String path) throws IOException;

	// 不要进行encoding转换
	InputStream getResourceAsStreamWithoutEncoding(String path) throws IOException;

	List<InputStream> getAllResourceAsStream(String path) throws IOException;
	
	String getRealPath(String path);
	
	// 清除缓存
	void clearCache();
	

	/**
	 * 得到版本信息
	 */
	JSONObject getVersionObject() throws IOException;
	
	/**
	 * 得到版本列表
	 */
	JSONArray getVersionList() throws IOException;
	
	
}
