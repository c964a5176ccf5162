package quararix.redis;

/**
 * 该类用于需要在Redis中序列化的主要的对象
 * 
 */
public interface RedisSerializable {

    /**
     * 转化成Redis字符串
     * @return 转化后的字符串
     */
    public abstract String toRedisString();

    /**
     * 从Redis串中获取值
     * @param redisString Redis中的字符串值
     */
    public abstract void fromRedisString(String redisString);
}
