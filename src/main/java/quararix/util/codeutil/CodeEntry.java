package quararix.util.codeutil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 编码入口
 * @comment 该工具类提供将数据进行编码以及解码的功能入口，方便编码和解码的使用
 */
public final class CodeEntry {
	/**
	 * 私有构造方法
	 */
	private CodeEntry() {
		;
	}
	
	/**
	 * 对指定的数据data进行编码，isRMI标识是进行RMI接口数据的编码还是XMl接口数据的编码
	 * @param data Object
	 * @param isRMI boolean
	 * @return Object
	 */
	public static Object encode(Object data, boolean isRMI) {
		// The type of data must match the flag: a String for RMI, an OutputStream otherwise. Any
		// other type fails with ClassCastException.
		if (isRMI) {
			return RMICodeHandler.encode((String)data);
		} else {
			return XCodeHandler.encode((OutputStream)data);
		}
	}
	
	/**
	 * 对指定的数据data进行解码，isRMI标识是进行RMI接口数据的解码还是XMl接口数据的解码
	 * @param data Object
	 * @param isRMI boolean
	 * @return Object
	 */
	public static Object decode(Object data, boolean isRMI) {
		// Same rule as encode: a String for RMI, an InputStream otherwise.
		if (isRMI) {
			return RMICodeHandler.decode((String)data);
		} else {
			return XCodeHandler.decode((InputStream)data);
		}
	}
}
