/*
 * Static hooks for marking request and task boundaries. As written, each start and end call
 * returns at once without touching the thread map or depth counter, and getTasks builds a new
 * empty TreeMap on every call.
 */
package quararix.util;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public final class QuararixTaskHelper {
	private static Map<Thread, QuararixTask> tasks = new ConcurrentHashMap<Thread, QuararixTask>();
	private static ThreadLocal<Integer> deeps = new ThreadLocal<Integer>();
	
	private QuararixTaskHelper(){}
	
	public static void startRequest(HttpServletRequest request) {
	}

	public static void endRequest() {
	}
	
	public static void startTask(String type, String desc, Runnable runnable){
	}

	public static void startTask(String type, String desc){
	}

	public static void endTask(){
	}

	public static Map<Thread, QuararixTask> getTasks() {
		return new TreeMap<Thread, QuararixTask>();
	}
}
