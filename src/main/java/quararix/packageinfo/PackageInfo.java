/*
 * Holds a build's tag name and build time as plain strings, set by constructor or setters;
 * PackageInfoUtil reads and compares two of these to decide which build is newer.
 */
package quararix.packageinfo;

public class PackageInfo {
	/**
	 * 版本标识，一般为GIT的TAG名
	 */
	private String tagName;
	
	/**
	 * 构建时间
	 */
	private String buildTime;

	public PackageInfo() {

	}

	public PackageInfo(String tagName, String buildTime) {
		this.tagName = tagName;
		this.buildTime = buildTime;
	}

	public String getTagName() {
		return tagName;
	}

	public String getBuildTime() {
		return buildTime;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void setBuildTime(String buildTime) {
		this.buildTime = buildTime;
	}
}
