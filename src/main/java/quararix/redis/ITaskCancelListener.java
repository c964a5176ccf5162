/*
 * Listener with an id and a cancel callback; DummyRedisUtil discards every registration.
 */
package quararix.redis;

public interface ITaskCancelListener {

	public String getId();
	
	void cancel();
}
