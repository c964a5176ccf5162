package quararix.util;

/**
 * The class name, method name and parameters of one RMI request, as RMIUtil parses them.
 */
public class RMIInfo {

	private String className;

	private String methodName;

	private String params;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

}
