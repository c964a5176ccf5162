/*
 * Loads the running build's tag and build time once from /vision/packageinfo.txt in the servlet
 * context and decides whether another PackageInfo is newer. Comparison accepts only tags equal to
 * master or starting with Branch_. Equal tags compare their build times, master beats a branch,
 * and two different branches compare the text after the last underscore of each tag, both parsed
 * by DateUtil.
 */
package quararix.packageinfo;

import java.io.InputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quararix.util.DateUtil;
import quararix.util.StringUtil;
import quararix.virtual.database.VirtualDatabaseUtil;

import smartbixlibs.org.apache.logging.log4j.LogManager;
import smartbixlibs.org.apache.logging.log4j.Logger;

/**
 * 构建包信息工具类
 *
 */
public final class PackageInfoUtil {

	private static final Logger LOG = LogManager.getLogger(PackageInfoUtil.class);
	
	/**
	 * Created lazily by getInstance; its constructor reads the package file at that moment.
	 */
	private static PackageInfoUtil instance;
	
	private PackageInfo systemPackageInfo;

	public static PackageInfoUtil getInstance() {
		if (instance == null) {
			instance = new PackageInfoUtil();
		}
		return instance;

	}

	private PackageInfoUtil() {
		init();
	}
	
	private void init() {
		initSystemPackageInfo();
	}

	private void initSystemPackageInfo() {
		systemPackageInfo = new PackageInfo();
		// DEV remains when the file is missing or empty, and since DEV fails checkTagName,
		// isHigherThanSystemVersion then always returns false.
		systemPackageInfo.setTagName("DEV");
		String packageInfo = readPackageInfo();
		if (StringUtil.isNullOrEmpty(packageInfo)) {
			return;
		}
		
		systemPackageInfo.setBuildTime(match("\\bBuild Time:(\\d+)\\b", packageInfo));
		// If a pattern finds nothing, match returns null and that field becomes null, which
		// replaces DEV for the tag.
		systemPackageInfo.setTagName(match("\\bTAG:([\\w- ]+)\\b", packageInfo));
	}
	
	private String match(String pattern, String text) {
		Matcher m = Pattern.compile(pattern).matcher(text);
	
		if (m.find()) {
			// group(0) is the whole match, so the text after its first colon is returned: Build
			// Time:42 gives 42.
			String match = m.group(0);
			return match.substring(match.indexOf(":") + 1);
		}
		return null;
	}
	
	private String readPackageInfo() {
		String packageInfo = null;
		try {
			InputStream in = VirtualDatabaseUtil.getServletContext().getResourceAsStream("/vision/packageinfo.txt");
			// A missing resource and any read failure both yield null, and failures are logged.
			if (in == null)
				return packageInfo;

			packageInfo = StringUtil.readFromStream(in, "UTF-8");
			in.close();
		} catch (Exception e) {
			LOG.error(e);
		}
		return packageInfo;
	}
	
	/**
	 * 判断当前构建包的信息是否要比系统版本更高
	 * 
	 * @param packageInfo
	 * @return 高于系统版本返回true,否则返回false
	 */
	public boolean isHigherThanSystemVersion(PackageInfo packageInfo) {
		return compareVersion(packageInfo, systemPackageInfo);
	}

	/**
	 * 比较两个构建版本，packInfo是否要比packInfo2更高
	 * 
	 * @param packInfo
	 * @param packInfo2
	 * @return 如果packInfo比packInfo2高返回true,否则返回false
	 */
	public boolean compareVersion(PackageInfo packInfo, PackageInfo packInfo2) {
		if ((packInfo == null) || (packInfo2 == null)) {
			return false;
		}
		String packageTagName1 = packInfo.getTagName();
		if (!checkTagName(packageTagName1))
			return false;

		String packageTagName2 = packInfo2.getTagName();
		if (!checkTagName(packageTagName2))
			return false;

		String buildTime1 = null;
		String buildTime2 = null;
		if (packageTagName1.equals(packageTagName2)) {
			buildTime1 = packInfo.getBuildTime();
			buildTime2 = packInfo2.getBuildTime();
		} else {
			if ("master".equals(packageTagName1))
				return true;

			if ("master".equals(packageTagName2))
				return false;

			// Example: for the tag Branch_a_b the suffix b is what DateUtil.parse receives.
			buildTime1 = packageTagName1.substring(packageTagName1.lastIndexOf("_") + 1);
			buildTime2 = packageTagName2.substring(packageTagName2.lastIndexOf("_") + 1);
		}

		try {
			Date b1 = DateUtil.parse(buildTime1);
			Date b2 = DateUtil.parse(buildTime2);
			// after is strict, so equal times give false; a parse exception or a null date ends in
			// the catch below and also gives false.
			return b1.after(b2);
		} catch (Exception e) {
			return false;
		}

	}

	private boolean checkTagName(String tagName) {
		if (StringUtil.isNullOrEmpty(tagName))
			return false;
		if (tagName.length() < 2)
			return false;
		if ((!("master".equals(tagName))) && (!(tagName.startsWith("Branch_"))))
			return false;
		return true;
	}
	

	public PackageInfo getSystemPackageInfo() {
		return systemPackageInfo;
	}

	public void setSystemPackageInfo(PackageInfo systemPackageInfo) {
		this.systemPackageInfo = systemPackageInfo;
	}

}
