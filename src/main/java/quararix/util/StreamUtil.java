package quararix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import quararix.QuararixException;

/**
 * 用来打开资源文件
 */
public final class StreamUtil {
	private static File classes;
	
	private StreamUtil(){}
	
	/**
	 * 取得资源，跟Class.getResourceAsStream 函数的功能是一致的
	 * 
	 * 优先从classes目录打开
	 * 
	 * @param clz 基于类的资源名
	 * @param name 相对于类名的资源名称
	 * @return
	 */
	public static InputStream getResourceAsStream(Class<?> clz, String name) {
		// A leading "/" resolves from the classpath root. Otherwise the class's package path is
		// prefixed: "x.png" for quararix.util.Foo becomes "quararix/util/x.png".
		if (name.startsWith("/")) {
			return getResourceAsStream(clz.getClassLoader(), name.substring(1));
		}
		String baseName = clz.getName();
		int index = baseName.lastIndexOf('.');
		if (index != -1) {
			name = baseName.substring(0, index).replace('.', '/') + "/" + name;
		}
		return getResourceAsStream(clz.getClassLoader(), name);
	}
	
	/**
	 * 获取resource
	 * 
	 * @param loader
	 * @param name
	 * @return
	 */
	public static InputStream getResourceAsStream(ClassLoader loader, String name) {
		// Only for this class's own loader, a file under the classes folder takes precedence over
		// the loader. Before setWebRoot is called, classes is null and the name resolves against
		// the working directory.
		if (loader == StreamUtil.class.getClassLoader()) {
			File f = new File(classes, name);
			if (f.exists()) {
				try {
					return new FileInputStream(f);
				} catch (FileNotFoundException e) {
					throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
				}
			}
			return loader.getResourceAsStream(name);
		}
		return loader.getResourceAsStream(name);
	}
	
	public static void setWebRoot(File classes) {
		StreamUtil.classes = classes;
	}
}
