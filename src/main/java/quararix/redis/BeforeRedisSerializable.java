package quararix.redis;

/**
 * 注册了 {@link RedisSerializable.Adapter} 的对象 toRedisString 之前会被调用
 * 
 */
public interface BeforeRedisSerializable {
	/**
	 * 在 toRedisString 前执行的操作操作
	 */
	public void beforeToRedisString();
}
