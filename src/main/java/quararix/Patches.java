/*
 * Defines a fixed registry of patch identifiers mapped to readable descriptions. It is filled once
 * in a static initializer when the class loads. The private constructor prevents instances, and
 * LinkedHashMap keeps iteration in the order of the put calls.
 */
package quararix;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 所有补丁列表，<补丁编号,描述>
 * 
 *
 */
public final class Patches 
{
	private Patches(){};

	/**
	 * Keys are patch identifiers and values are descriptions. Callers that iterate see the entries
	 * in the order they were added below.
	 */
	public static final Map<String, String> ALL = new LinkedHashMap<String, String>();
	
	static 
	{
		ALL.put("PATCH_20191212","SQL注入、访问其它文件 (PATCH_20191212  @2019-12-12)");
		ALL.put("PATCH_20191218","XSS 攻击 (Patch.20191218  @2019-12-18)");
		ALL.put("PATCH_20200325","未授权登录配置界面、SQL注入 (Patch.20200325  @2020-03-25)");
		ALL.put("PATCH_20200414","限制配置界面及管理页面的访问地址 (Patch.20200414 @2020-04-14)");
		ALL.put("PATCH_20200603","修复补丁包日期显示异常问题(Patch.20200603 @2020-06-03)");
		ALL.put("PATCH_20201014","config界面的文件路径增加访问限制 (Patch.20201014 @2020-10-14)");
		ALL.put("PATCH_20210318","config界面的文件路径增加访问限制 (Patch.20210318 @2021-03-18)");
		ALL.put("PATCH_20210428","修复可任意上传文件的漏洞(Patch.20210428 @2021-04-28)");
		ALL.put("PATCH_20210716","修复了产品登录验证的漏洞(Patch.20210716 @2021-07-16)");
		ALL.put("PATCH_20210824","修复了脚本注入漏洞(Patch.20210824 @2021-08-24)");
		ALL.put("PATCH_20211210","修复了Log4j2的JNDI漏洞 (Patch.20211210 @2021-12-10)");

		
	}
}
