/*
 * Builds at runtime, with Javassist, a subclass of an IDirectSave class that is named after it
 * with a $RedisEnhancer suffix and implements IDirectSaveEnhancer, and returns new instances of
 * it. The subclass wraps every public non-static setter that takes one argument and returns void,
 * so that RedisUtil.directSave runs after it. It also replaces boolean is...Interrupt... getters
 * with ones that first load a copy of the object from a Redis hash. Both use the session id and
 * key set by setRedisSessionKey; until that call both are null and the getters fall back to the
 * inherited ones.
 */
package quararix.redis;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.QuararixException;
import quararix.redis.IDirectSave.IDirectSaveEnhancer;
import quararix.util.CommonErrorCode;

import smartbilibs.javassist.ClassPool;
import smartbilibs.javassist.CtClass;
import smartbilibs.javassist.CtField;
import smartbilibs.javassist.CtMethod;
import smartbilibs.javassist.CtNewMethod;
import smartbilibs.javassist.CtPrimitiveType;
import smartbilibs.javassist.LoaderClassPath;

final class DirectSaveHelper {
	
	private DirectSaveHelper() {
		
	}
	
	/**
	 * Holds one generated class per original class; reuse matters because defining the same class
	 * name twice in one loader fails with a LinkageError.
	 */
	private static Map<Class<IDirectSave>, Class<IDirectSaveEnhancer>> map = new ConcurrentHashMap<Class<IDirectSave>, Class<IDirectSaveEnhancer>>();
	
	/**
	 * synchronized makes lookup, generation and caching one step, so two threads cannot both
	 * generate the class for the same type.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends IDirectSave> T create(Class<T> clz) {
		Class<IDirectSaveEnhancer> enhancerClz = map.get(clz);
		if (enhancerClz == null) {
			enhancerClz = createEnhancerClz(clz);
			map.put((Class<IDirectSave>)clz, enhancerClz);
		}
		try {
			// Needs an accessible no-argument constructor. Any failure is wrapped in
			// QuararixException.
			return (T) enhancerClz.newInstance();
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
	
	private static <T extends IDirectSave>  Class<IDirectSaveEnhancer> createEnhancerClz(Class<T> clz) {
		// Checked before any bytecode work; a class implementing neither interface is rejected
		// with a QuararixException.
		if (!Serializable.class.isAssignableFrom(clz) && !RedisSerializable.class.isAssignableFrom(clz))
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR).setDetail("Muse be Serializable or RedisSerializable");
		
		// A fresh pool backed by the target's own loader lets Javassist find the class and its
		// types where that loader sees them.
		ClassPool pool = new ClassPool();
		pool.appendClassPath(new LoaderClassPath(clz.getClassLoader()));
		try {
			CtClass ctClz = pool.get(clz.getName());
			CtClass ctEnhancerClz = pool.makeClass(clz.getName() + "$RedisEnhancer", ctClz);
			ctEnhancerClz.addInterface(pool.get(IDirectSaveEnhancer.class.getName()));
			ctEnhancerClz.addField(CtField.make("private String __redisId;", ctEnhancerClz));
			ctEnhancerClz.addField(CtField.make("private String __redisKey;", ctEnhancerClz));
			
			// getMethods includes inherited methods, so matching setters and getters declared in
			// superclasses are wrapped too.
			for (CtMethod method : ctEnhancerClz.getMethods()) {
				if (Modifier.isPublic(method.getModifiers()) && 
						!Modifier.isStatic(method.getModifiers())) {
					if (method.getName().startsWith("set") && 
							method.getParameterTypes().length == 1 &&
							method.getReturnType() == CtPrimitiveType.voidType) {
						// The delegator calls the inherited setter, and insertAfter runs
						// directSave only once it returns normally, so a setter that throws saves
						// nothing.
						CtMethod delegator = CtNewMethod.delegator(method, ctEnhancerClz);
						delegator.insertAfter("quararix.redis.RedisUtil.getInstance().directSave(__redisId, __redisKey, (quararix.redis.IDirectSave.IDirectSaveEnhancer) this);");
						ctEnhancerClz.addMethod(delegator);
					} else if (method.getName().startsWith("is") &&
							method.getName().contains("Interrupt") && 
							method.getParameterTypes().length == 0 &&
							method.getReturnType() == CtPrimitiveType.booleanType) {
						// Example: isInterrupted gets a delegator named isInterrupted$Internal,
						// and a new isInterrupted reads hash field __redisKey under __redisId.
						// With no key or empty bytes it calls super; otherwise it calls
						// isInterrupted$Internal on the object RedisSession.readObject rebuilt.
						CtMethod delegator = CtNewMethod.delegator(method, ctEnhancerClz);
						delegator.setName(method.getName() + "$Internal");
						ctEnhancerClz.addMethod(delegator);
						CtMethod readMethod = CtNewMethod.make(
							new StringBuilder()
							.append("public boolean ").append(method.getName()).append("() {")
								.append("byte[] buff = null;")
								.append("if (__redisKey != null) buff = quararix.redis.RedisUtil.getInstance().hgetB(__redisId, __redisKey);")
								.append("if (buff == null || buff.length == 0) return super.").append(method.getName()).append("();")
								.append("quararix.framework.RedisSession s = (quararix.framework.RedisSession)")
								.append("quararix.state.StateModule.getInstance().getSession();")
								.append("return ((").append(ctEnhancerClz.getName()).append(") s.readObject(__redisKey, buff)).")
								.append(method.getName()).append("$Internal();")
							.append("}").toString()
						, ctEnhancerClz);
						
						ctEnhancerClz.addMethod(readMethod);
					}
				}
			}
			
			ctEnhancerClz.addMethod(CtNewMethod.make("public void setRedisSessionKey(String sessionId, String key) {this.__redisId = sessionId; this.__redisKey = key;}", ctEnhancerClz));
			byte[] buff = ctEnhancerClz.toBytecode();
			
			// ClassLoader.defineClass is protected, so it is called reflectively after
			// setAccessible, placing the class in the target's loader beside its superclass.
			Class<?> cl = Class.forName("java.lang.ClassLoader");  
			Method defineClass = cl.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);  
			defineClass.setAccessible(true);
			
			@SuppressWarnings("unchecked")
			Class <IDirectSaveEnhancer> enhancerClz = (Class<IDirectSaveEnhancer>) defineClass.invoke(clz.getClassLoader(), ctEnhancerClz.getName(), buff, 0, buff.length);
			return enhancerClz;
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
	
	
}
