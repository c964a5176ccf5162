package quararix.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射工具类。Classes of the host application are reached only by name through these helpers, so
 * this library has no compile-time dependency on them.
 */
public final class ReflectUtil {

	private ReflectUtil() {
	}

	/**
	 * Loads a class through the thread's context class loader, falling back to the loader of this
	 * class.
	 */
	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				return Class.forName(className, true, loader);
			} catch (ClassNotFoundException e) {
				// fall back to this class's loader
			}
		}
		return Class.forName(className);
	}

	/**
	 * Finds a method with exactly these parameter types: a public one, inherited ones included,
	 * else one declared in the class or a superclass, which is then made accessible.
	 */
	public static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		Method method = null;
		try {
			method = cls.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			for (Class<?> c = cls; c != null && method == null; c = c.getSuperclass()) {
				try {
					method = c.getDeclaredMethod(name, parameterTypes);
				} catch (NoSuchMethodException e1) {
					// try the superclass
				}
			}
			if (method == null) {
				throw e;
			}
			method.setAccessible(true);
		}
		return method;
	}

	/**
	 * Invokes the method; a null target calls a static method. An exception thrown by the method
	 * itself is rethrown unwrapped.
	 */
	public static Object invokeMethod(Method method, Object target, Object... args) throws Exception {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}

	/**
	 * Finds a field declared in the class or one of its superclasses.
	 * 
	 * @param accessible true to make the field accessible, so private fields can be read
	 */
	public static Field getField(Class<?> cls, String name, boolean accessible) throws NoSuchFieldException {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				if (accessible) {
					field.setAccessible(true);
				}
				return field;
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * 获取宿主程序的StateModule实例(quararix.state.StateModule.getInstance())
	 */
	public static Object getStateModule() throws Exception {
		Class<?> cls = loadClass("quararix.state.StateModule");
		return invokeMethod(findMethod(cls, "getInstance"), null);
	}
}
