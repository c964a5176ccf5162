/*
 * Holds session and request key names for time-consuming tasks, services and client ids, each
 * prefixed with the package name.
 */
package quararix.timeconsuming;

public final class TimeConsumingConstants {

	public static final String TIME_CONSUMING_TASK_SESSION_KEY = "quararix.timeconsuming.TimeConsumingTaskKey";
	
	public static final String TIME_CONSUMING_SERVICE_SESSION_KEY = "quararix.timeconsuming.TimeConsumingServiceKey";
	
	public static final String TIME_CONSUMING_CLIENT_ID_KEY = "quararix.timeconsuming.ClientIdKey";

	private TimeConsumingConstants() {
	}
	
}
