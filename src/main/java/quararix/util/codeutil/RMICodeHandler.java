/*
 * Wraps the system coder for RMI request text. encode turns a string into UTF-8 bytes, runs
 * CodeHandler.enCode on them and returns the characters. decode reverses those steps and splits
 * the result into class name, method name and parameters.
 */
package quararix.util.codeutil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;

public final class RMICodeHandler {
	private RMICodeHandler() {
		;
	}

	/**
	 * 编码，将要传输的数据进行编码处理
	 * 
	 * @param data String 要编码的数据
	 * @return char[] 编码后的数据
	 */
	public static char[] encode(String data) {
		byte[] dataByte = CodeHandler.strToByteArrayByUTF8(data);
		dataByte = CodeHandler.enCode(dataByte);
		String encodedData = CodeHandler.byteArrayToStrByUTF8(dataByte);
		return encodedData.toCharArray();
	}

	/**
	 * 解码，将要传输的数据进行解码处理
	 * 
	 * @param data String 要解码的数据
	 * @return String[] 解码后的数据，数值中的元素依次为：⑴className:类名，即接口名、⑵methodName:方法名、⑶parameters:参数
	 */
	public static String[] decode(String data) {
		byte[] dataByte = CodeHandler.strToByteArrayByUTF8(data);
		dataByte = CodeHandler.deCode(dataByte);
		String decodedData = CodeHandler.byteArrayToStrByUTF8(dataByte);
		String className = null;
		String methodName = null;
		String params = null;
		char[] charList = decodedData.toCharArray();
		int prevIndex = 0;
		for (int i = 0; i < charList.length; i++) {
			char ch = charList[i];
			// A space or '+' separates fields only until both names are found, so "Svc get a%3D1"
			// yields Svc, get and a=1.
			if ((ch == ' ' || ch == '+') && (className == null || methodName == null)) {
				if (className == null) {
					// 空格隔开的第一个串是类名，即接口名
					className = new String(charList, 0, i);
				} else if (methodName == null) {
					// 空格隔开的第二个串是方法名
					methodName = new String(charList, prevIndex, i - prevIndex);
				}
				prevIndex = i + 1;
			}
		}
		try {
			// Everything after the last consumed separator is URL-decoded. With fewer than two
			// separators the names that were not found stay null: "Svc" alone gives a null class
			// name and the parameters "Svc".
			params = URLDecoder.decode(new String(charList, prevIndex, charList.length - prevIndex), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
		return new String[] { className, methodName, params };
	}
}
