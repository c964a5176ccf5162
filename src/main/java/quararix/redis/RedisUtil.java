/*
 * Provides one shared Redis client for the application, chosen once from the configured Redis URL.
 * A DummyRedisUtil is used when the virtual database is inactive, the URL is empty or setup fails;
 * a cluster client is used for several hosts; for one host, the class is picked by the server's
 * major version. Each operation borrows a connection from `pool`, runs one command and returns the
 * connection through try-with-resources. A second pool, `pool2`, feeds a daemon thread that
 * listens on a per-application channel for task ids to cancel, so its blocking subscription never
 * takes a connection from `pool`. Lua scripts are loaded once and rerun by SHA, and reloaded when
 * the server no longer knows them.
 */
package quararix.redis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.AESCryption;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;
import quararix.virtual.database.VirtualDatabaseUtil;

import smartbilibs.org.apache.commons.pool2.PooledObject;
import smartbilibs.org.apache.commons.pool2.PooledObjectFactory;
import smartbilibs.org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import smartbilibs.redis.clients.jedis.BinaryJedisPubSub;
import smartbilibs.redis.clients.jedis.HostAndPort;
import smartbilibs.redis.clients.jedis.Jedis;
import smartbilibs.redis.clients.jedis.JedisCluster;
import smartbilibs.redis.clients.jedis.JedisPool;
import smartbilibs.redis.clients.jedis.JedisPoolConfig;
import smartbilibs.redis.clients.jedis.Protocol;
import smartbilibs.redis.clients.jedis.exceptions.JedisException;
import smartbilibs.redis.clients.jedis.exceptions.JedisNoScriptException;
import smartbilibs.redis.clients.jedis.params.SetParams;
import smartbilibs.redis.clients.jedis.util.Pool;

public class RedisUtil {

	private static String sessionCookieName;
	public static String getSessionCookieName() {
		return sessionCookieName;
	}
	public static void setSessionCookieName(String sessionCookieName) {
		RedisUtil.sessionCookieName = sessionCookieName;
	}


	/**
	 * Every string key, field and message is encoded with this charset, so the String and byte[]
	 * overloads address the same Redis keys.
	 */
	final static Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Volatile so that a thread reading the field outside the lock in getInstance sees a fully
	 * constructed client.
	 */
	private static volatile RedisUtil instance;
	
	/**
	 * Double-checked lazy creation. While the virtual database is inactive, a fresh DummyRedisUtil
	 * is returned without being stored, so each later call checks again.
	 */
	public static RedisUtil getInstance() {
		if (instance == null) {
			synchronized(RedisUtil.class) {
				// Another thread may have built the instance while this one waited for the lock.
				if (instance != null) {
					return instance;
				}
				
				RedisUtil tmp = null;
				try {
					if (!VirtualDatabaseUtil.isActived())
						return new DummyRedisUtil();
					
					String url = CommonConfiguration.getInstance().getRedisUrl();
					if (StringUtil.isNullOrEmpty(url)) {
						tmp = new DummyRedisUtil();
					}
					else {
						// [password@]host:port[,host:port...][/db]
						int aIndex = url.indexOf('@');
						String password = null;
						// Text before the first '@' is the password. For example, "pw@h:6379/2"
						// gives password "pw" and leaves url "h:6379/2".
						if (aIndex > 0) {
							password = url.substring(0, aIndex);
							url = url.substring(aIndex + 1);
						}
						// A password starting with "{AES}" is stored encrypted, and only the part
						// after that prefix is decrypted.
						if (password != null && password.startsWith("{AES}")) {
							password = AESCryption.decrypt(password.substring("{AES}".length()));
						}
						int db = 0;
						// The database index follows the last '/'. For "h:6379/2", db is 2 and
						// sIndex is 6. Without a '/', sIndex becomes the full length, so the
						// substring below keeps the whole url.
						int sIndex = url.lastIndexOf('/');
						if (sIndex > 0) {
							db = Integer.parseInt(url.substring(sIndex + 1));
						}
						else {
							sIndex = url.length();
						}
						// Exactly one comma-separated entry means a single server. More entries go
						// to RedisUtilCluster, which receives only the host list and password, so
						// no db index is passed on that path.
						String[] list = url.substring(0, sIndex).split(",");
						if (list.length == 1) {
							url = list[0];
							int index = url.indexOf(':');
							String host = url.substring(0, index);
							int port = Integer.parseInt(url.substring(index + 1, sIndex));
							String info;
							// A short-lived connection outside any pool, used only to read the
							// "server" section of INFO.
							try (Jedis jedis = new Jedis(host, port)) {
								if (password != null) {
									jedis.auth(password);
								}
								info = jedis.info("server");
							}
							// Takes the digits between "redis_version:" and the next '.', which is
							// the major version; a major below 5 selects RedisUtilV3.
							index = info.indexOf("redis_version:") + "redis_version:".length();
							int version = Integer.parseInt(info.substring(index, info.indexOf('.', index)));
							if (version < 5) {
								tmp = new RedisUtilV3(host, port, password, db);
							}	
							else {	
								tmp = new RedisUtil(host, port, password, db);
							}
						}
						else {
							tmp = new RedisUtilCluster(list, password);
						}
						
						// The deployed packageinfo.txt text is kept in Redis under this key. When
						// the stored text differs, the whole selected database is flushed and the
						// new text is written. When nothing is stored yet, the text is only
						// written.
						String packageInfoKey = (tmp.getKeyPrefix() + "_packageinfo").toLowerCase();
						packageInfoKey.toLowerCase();
						InputStream in = VirtualDatabaseUtil.getServletContext().getResourceAsStream("/vision/packageinfo.txt");
						if (in != null) {
							String packageInfo = StringUtil.readFromStream(in, "UTF-8");
							in.close();
							String jedisPackageInfo = tmp.get(packageInfoKey);
							if (jedisPackageInfo != null) {
								if (!packageInfo.equals(jedisPackageInfo)) {
									Logger.getLogger(RedisUtil.class).warn("packageinfo.txt is difference between server and redis, flushdb in redis.");
									tmp.flushDB();
									tmp.set(packageInfoKey, packageInfo);
								}
							}
							else {
								tmp.set(packageInfoKey, packageInfo);
							}
						}
						
					}
				}
				catch(Exception e) {
					Logger.getLogger(RedisUtil.class).error(e.getMessage(), e);
					tmp = new DummyRedisUtil(); 
				}
				
				// Published only after the client and the package check are complete, so unlocked
				// readers never see a half-built instance.
				instance = tmp;
			}

		}
		return instance;
	}
	
	/**
	 * Keyed by listener id. A second listener with the same id replaces the first, and the
	 * subscribe thread removes an entry when its id arrives.
	 */
	Map<String, ITaskCancelListener> listeners = new ConcurrentHashMap<>();
	byte[] taskCancelSubscribeKey;
	BinaryJedisPubSub taskCancelSubscribeKeyPubSub;
	Thread taskCancelSubscribeThread;

	/**
	 * `pool` serves all ordinary commands; `pool2` is used only by the task-cancel subscribe
	 * thread.
	 */
	Pool<Jedis> pool;
	Pool<Jedis> pool2;

	/**
	 * Leaves both pools null and starts no thread.
	 */
	RedisUtil() {}

	/**
	 * Product name and web app name joined by "_". It forms the task-cancel channel and the
	 * packageinfo key, which keeps the keys of different web apps apart on one server.
	 */
	public String getKeyPrefix() {
		try {
			return ServerUtil.getProductName() + "_" + CommonUtil.getInstance().getWebAppName(VirtualDatabaseUtil.getServletContext(), false);
		}
		catch(Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
	
	/**
	 * createDirectSave branches on this value.
	 */
	public boolean isActive() {
		return true;
	}
	
	String host;
	int port;
	String password;
	int db;
	GenericObjectPoolConfig<JedisPoolConfig> config;
	/**
	 * The order matters: the config must exist before rebuildPool, and the pools must exist before
	 * the subscribe thread starts, because that thread reads `pool2`.
	 */
	RedisUtil(String host, int port, String password, int db) {
		Logger.getLogger(this.getClass()).info("Redis URL is " + host + ":" + port);
		config = getPoolConfig();
		this.host = host;
		this.port = port;
		this.password = password;
		this.db = db;
		rebuildPool();

		startTaskCancelSubscribeThread();
	}
	
	/**
	 * Both new pools are assigned before the old ones are closed, so a caller that reads the
	 * fields after the swap gets an open pool.
	 */
	protected void rebuildPool() {
		Pool<Jedis> newPool = new MyJedisPool(config, host, port, Protocol.DEFAULT_TIMEOUT, password, db);
		Pool<Jedis> newPool2 = new MyJedisPool(config, host, port, Protocol.DEFAULT_TIMEOUT, password, db);
		
		Pool<Jedis> oldPool = pool;
		Pool<Jedis> oldPool2 = pool2;
		pool = newPool;
		pool2 = newPool2;
		
		if (oldPool != null) {
			oldPool.close();
		}
		
		if (oldPool2 != null) {
			oldPool2.close();
		}
	}
	
	public void shutdown() {
		// The interrupt ends the subscribe thread's retries. Unsubscribing first lets the blocked
		// subscribe call return before pool2 is closed; a thread not subscribed (not yet, or Redis
		// is down) cannot be unsubscribed, and the interrupt alone ends it.
		taskCancelSubscribeThread.interrupt();
		if (taskCancelSubscribeKeyPubSub != null) {
			try {
				taskCancelSubscribeKeyPubSub.unsubscribe();
			}
			catch (RuntimeException notSubscribed) {
			}
			taskCancelSubscribeKeyPubSub = null;
		}
		// With both pools closed and `instance` cleared, the next getInstance builds a new client
		// from the current configuration.
		pool.close();
		pool2.close();
		
		instance = null;
	}
	
	/**
	 * Replaces the Jedis factory with PooledObjectFactoryWrapper, so the validation on each borrow
	 * is throttled.
	 */
	private static class MyJedisPool extends JedisPool {
		MyJedisPool(GenericObjectPoolConfig<JedisPoolConfig> poolConfig, String host, int port, int timeout, String password, int database) {
			super(poolConfig, host, port, timeout, password, database);
		}
		@Override
		public void initPool(GenericObjectPoolConfig poolConfig, PooledObjectFactory<Jedis> factory) {
			if (factory != null) {
				factory = new PooledObjectFactoryWrapper(factory);
			}
			super.initPool(poolConfig, factory);

		}
	}

	/**
	 * Passes every call through to the wrapped factory except validateObject, which runs the real
	 * check only on a first borrow or after a long idle time.
	 */
	private static class PooledObjectFactoryWrapper implements PooledObjectFactory<Jedis> {
		private static final long REVALID_TIME = 60000; 
		PooledObjectFactory<Jedis> factory;
		PooledObjectFactoryWrapper(PooledObjectFactory<Jedis> factory) {
			this.factory = factory;
		}
		@Override
		public PooledObject<Jedis> makeObject() throws Exception {
			return factory.makeObject();
		}

		@Override
		public void destroyObject(PooledObject<Jedis> p) throws Exception {
			factory.destroyObject(p);
		}

		@Override
		public boolean validateObject(PooledObject<Jedis> p) {
			// Create time equals last-borrow time only on the first borrow of a newly made
			// connection.
			if (p.getCreateTime() == p.getLastBorrowTime()) {
				// new borrow
				return factory.validateObject(p);
			}
			long currentTime = System.currentTimeMillis();
			// only revalidate connections that have been idle for REVALID_TIME
			if (currentTime - p.getLastReturnTime() >= REVALID_TIME) {
				return factory.validateObject(p);
			}
			return true;
		}

		@Override
		public void activateObject(PooledObject<Jedis> p) throws Exception {
			factory.activateObject(p);
		}

		@Override
		public void passivateObject(PooledObject<Jedis> p) throws Exception {
			factory.passivateObject(p);
		}
		
	}
	
	/**
	 * Allows up to 1000 connections, all of which may sit idle. testOnBorrow makes the pool call
	 * validateObject on every borrow, and PooledObjectFactoryWrapper decides how often that
	 * reaches the server.
	 */
	public GenericObjectPoolConfig<JedisPoolConfig> getPoolConfig() {
	 	GenericObjectPoolConfig<JedisPoolConfig> config = new GenericObjectPoolConfig();
	 	config.setMaxIdle(1000);
	 	config.setMaxTotal(1000);
		config.setTestOnBorrow(true);
	 	
	 	return config;
	}
	
	/**
	 * Runs KEYS, which walks every key of the selected database.
	 */
	public Set<String> keys(String pattern) {    
		try(Jedis jedis = pool.getResource();) {
			return jedis.keys(pattern);
		}
	}

	/**
	 * A null key returns null without borrowing a connection.
	 */
	public String get(String key) { 
		if (key == null)
			return null;
		try(Jedis jedis = pool.getResource();) {
			return jedis.get(key);
		}
	}
	
	public byte[] get(byte[] key) {
		if (key == null)
			return null;
		try(Jedis jedis = pool.getResource();) {
			return jedis.get(key);
		}
	}

	/**
	 * Returns all fields of the hash as raw bytes; the key is encoded as UTF-8.
	 */
	public Map<byte[], byte[]> hget(String key) {
		try(Jedis jedis = pool.getResource();) {
			return jedis.hgetAll(key.getBytes(UTF8));  
		}
	}

	public String hget(String key, String field) {
		try(Jedis jedis = pool.getResource();) {
			return jedis.hget(key, field);
		}
	}
	
	public byte[] hgetB(String key, String field) {
		try(Jedis jedis = pool.getResource();) {
			return jedis.hget(key.getBytes(UTF8), field.getBytes(UTF8));  
		}
	}
	
	public byte[] hget(byte[] key, byte[] field) {
		try(Jedis jedis = pool.getResource();) {
			return jedis.hget(key, field);  
		}
	}
	
	public void hset(String key, String field, String value) {
		try(Jedis jedis = pool.getResource();) {
			jedis.hset(key, field, value);
		}
	}
	
	public void hset(String key, Map<byte[], byte[]> map) {
		try(Jedis jedis = pool.getResource();) {
			jedis.hset(key.getBytes(UTF8), map);
		}
	}
	
	/**
	 * HSET and EXPIRE are sent as two commands. The TTL covers the whole hash and is reset on each
	 * call.
	 */
	public void hset(String key, Map<byte[], byte[]> map, int secondsToExpire) {
		try(Jedis jedis = pool.getResource();) {
			jedis.hset(key.getBytes(UTF8), map);
			jedis.expire(key, secondsToExpire);
		}
	}

	public void hset(String key, String field, byte[] value) {
		try(Jedis jedis = pool.getResource();) {
			jedis.hset(key.getBytes(UTF8), field.getBytes(UTF8), value);
		}
	}
	
	/**
	 * A null value deletes the field instead, and the TTL is left unchanged in that case.
	 */
	public void hset(String key, String field, byte[] value, int secondsToExpire) {
		if (value == null) {
			hdel(key, field);
			return ;
		}
		try(Jedis jedis = pool.getResource();) {
			byte[] keyBytes = key.getBytes(UTF8);
			jedis.hset(keyBytes, field.getBytes(UTF8), value);
			jedis.expire(keyBytes, secondsToExpire);
		}
	}	

	public void hset(byte[] key, byte[] field, byte[] value) {
		if (value == null) {
			hdel(key, field);
			return ;
		}
		try(Jedis jedis = pool.getResource();) {
			jedis.hset(key, field, value);
		}
	}
	
	
	public long hlen(String key) {
		try(Jedis jedis = pool.getResource();) {
			return jedis.hlen(key);
		}
	}
	
	public void hdel(String key, String... fields) {
		try(Jedis jedis = pool.getResource();) {
			jedis.hdel(key, fields);
		}
	}
	
	public void hdel(String key, byte[] field) {
		try(Jedis jedis = pool.getResource();) {
			jedis.hdel(key.getBytes(UTF8), field);
		}
	}
	
	public void hdel(byte[] key, byte[] field) {
		try(Jedis jedis = pool.getResource();) {
			jedis.hdel(key, field);
		}
	}
	
	/**
	 * A null key is silently ignored, and the value is stored with no expiry.
	 */
	public void set(String key, byte[] value) {
		if (key == null)
			return ;
		try(Jedis jedis = pool.getResource();) {
			jedis.set(key.getBytes(UTF8), value);
		}
	}
	
	/**
	 * SET with the EX option stores the value and its TTL in a single command.
	 */
	public void set(String key, int secondsToExpire, byte[] value) {
		if (key == null)
			return ;
		try(Jedis jedis = pool.getResource();) {
			jedis.set(key.getBytes(UTF8), value, SetParams.setParams().ex(secondsToExpire));
		}
	}
	
	public void set(String key, String value) {
		if (key == null)
			return ;
		try(Jedis jedis = pool.getResource();) {
			jedis.set(key, value);
		}
	}

	public void set(byte[] key, byte[] value) {
		if (key == null)
			return ;
		try(Jedis jedis = pool.getResource();) {
			jedis.set(key, value);
		}
	}
	
	public void del(String key) {
		try(Jedis jedis = pool.getResource();) {
			jedis.del(key);
		}
	}
	
	public void del(byte[] key) {
		try(Jedis jedis = pool.getResource();) {
			jedis.del(key);
		}
	}
	
	public void delPattern(String pattern) {
		try(Jedis jedis = pool.getResource();) {
			delPattern(jedis, pattern);
		}
	}
	
	/**
	 * SHAs of the loaded Lua scripts, cached per instance; each is null until its first load and
	 * again after the server reports it unknown.
	 */
	String scriptClearCacheSha;
	String scriptLoginedCountSha;
	String scriptDeletePatternSha;
	
	protected void delPattern(Jedis jedis, String pattern) {
		// The script runs KEYS with ARGV[1] and deletes the matches in one DEL. It returns nil
		// when nothing matches, because DEL needs at least one key.
		String script = "local function del(keys) if (#keys == 0) then return nil; end; return redis.call('del', unpack(keys)); end; return del(redis.call('keys', ARGV[1]))";
		
		// reload the script when the server no longer knows the cached sha
		while (true) {
			try {
				if (scriptDeletePatternSha == null) {
					scriptDeletePatternSha = jedis.scriptLoad(script);
				}
				jedis.evalsha(scriptDeletePatternSha, 0, pattern);
				break;
			} catch(JedisNoScriptException ex) {
				// Clearing the SHA makes the next loop pass load the script again before rerunning
				// it.
				scriptDeletePatternSha = null;
			}
		}
	}
	
	public void addTaskCancelListener(ITaskCancelListener listener) {
		listeners.put(listener.getId(), listener);
	}
	
	public void removeTaskCancelListener(ITaskCancelListener listener) {
		listeners.remove(listener.getId());
	}
	
	/**
	 * Publishes the id on this app's channel. Every subscriber on that channel receives it, and
	 * the one holding a listener under that id cancels it.
	 */
	public void cancalTask(String id) {
		try(Jedis jedis = pool.getResource();) {
			jedis.publish(taskCancelSubscribeKey, id.getBytes(UTF8));
		}
	}
	
	
	protected void startTaskCancelSubscribeThread() {
		// Any earlier subscription is ended before the channel key and thread are replaced.
		if (taskCancelSubscribeKeyPubSub != null) {
			taskCancelSubscribeKeyPubSub.unsubscribe();
			taskCancelSubscribeKeyPubSub = null;
		}
		String key = getKeyPrefix() + "_taskCancelSubscribe";
		taskCancelSubscribeKey = key.getBytes(UTF8);
		
		taskCancelSubscribeThread = new Thread("RedisUtil-TaskCancelSubscribeThread") {
			@Override
			public void run() {
				// The pub/sub object is created inside the thread, so the field stays null until
				// the thread runs; shutdown allows for that.
				taskCancelSubscribeKeyPubSub = new BinaryJedisPubSub() {
					@Override
					public void onMessage(byte[] channel, byte[] message) {
						// Uses remove rather than get, so a repeated message for the same id finds
						// nothing and cancels nothing.
						ITaskCancelListener listener = listeners.remove(new String(message, UTF8));
						if (listener != null) {
							listener.cancel();
						}
					}
				};
			
				// subscribe blocks until unsubscribe, which ends the thread. After a connection error
				// the loop waits a second and subscribes again, until the thread is interrupted or
				// pool2 is closed.
				while(!isInterrupted() && !pool2.isClosed()) {
					try(Jedis jedis = pool2.getResource();) {
						jedis.subscribe(taskCancelSubscribeKeyPubSub, taskCancelSubscribeKey);
						break;
					}
					catch (JedisException jedisEx) {
						Logger.getLogger(getClass()).error(jedisEx.getMessage(), jedisEx);	
						try {
							sleep(1000);
						}
						catch (InterruptedException stop) {
							break;
						}
					}
				}
			}
		};
		
		// As a daemon, this thread does not keep the JVM alive.
		taskCancelSubscribeThread.setDaemon(true);
		taskCancelSubscribeThread.start();
	}

	public void flushDB() {
		try(Jedis jedis = pool.getResource();) {
			jedis.flushDB();
		}
	}
	
	/**
	 * Rebuilds both pools first, then deletes keys through a connection from the new pool.
	 */
	public void clearCache() {
		rebuildPool();
		try(Jedis jedis = pool.getResource();) {
			clearCache(jedis);
		}
	}
	
	protected void clearCache(Jedis jedis) {
		// Deletes every key whose name does not contain "sessionid/" and returns how many were
		// deleted; the Java side ignores that count.
		String script = "local clientids = redis.call('keys', '*')\n"
				+ "local deleted = 0\n"
				+ "for _,key in ipairs(clientids) do\n"
				+ "	if not (string.find(key, 'sessionid/')) then\n"
				+ "		redis.call('DEL', key)\n"
				+ "		deleted = deleted + 1\n"
				+ "	end\n"
				+ "end\n"
				+ "return deleted";

		while (true) {
			try {
				if (scriptClearCacheSha == null) {
					scriptClearCacheSha = jedis.scriptLoad(script); 
				}
				jedis.evalsha(scriptClearCacheSha, 0);
				break;
			} catch(JedisNoScriptException ex) {
				scriptClearCacheSha = null;
			}
		}		
	}
	
	public List<Long> getLoginedCount() {
		try(Jedis jedis = pool.getResource();) {
			// Counts session hashes under ARGV[1]. Keys with a further '/' from position
			// len(ARGV[1])+2 on are skipped. A key counts only if it has a User field. A
			// mobileClientType that is missing or contains "pc" counts as pc; anything else counts
			// as mobile. The script returns {pc, mobile}.
			String script = "local pc,mobile=0,0; local keys = redis.call('keys', ARGV[1]);\n"
					+ "local start = string.len(ARGV[1]) + 2;\n"
					+ "for _,key in ipairs(keys) do\n"
					+ "    local next = string.find(key, '/', start);\n"
					+ "    if (next) then\n"
					+ "    else\n"
					+ "    local user = redis.call('hget', key, 'User');\n"
					+ "    if (user) then\n"
					+ "        local client = redis.call('hget', key, 'mobileClientType');\n"
					+ "        if (not client) then\n"
					+ "            client = 'pc';\n"
					+ "        end\n"
					+ "        local index = string.find(client, 'pc')\n"
					+ "        if (index) then\n"
					+ "            pc = pc + 1;\n"
					+ "        else\n"
					+ "            mobile = mobile + 1;\n"
					+ "        end\n"
					+ "    end\n"
					+ "    end\n"
					+ "end\n"
					+ "return {pc,mobile}";		
			
			
			while (true) {
				try {
					if (scriptLoginedCountSha == null) {
						scriptLoginedCountSha = jedis.scriptLoad(script); 
					}
					
					// A Lua table of numbers arrives as a list of Long values, hence the unchecked
					// cast; the loop exits only through this return or an exception.
					return (List<Long>)jedis.evalsha(scriptLoginedCountSha, 0, sessionCookieName + "/*");
				} catch(JedisNoScriptException ex) {
					scriptLoginedCountSha = null;
				}
			}		
		}
	}
	
	public void touch(String key) {
		try(Jedis jedis = pool.getResource();) {
			jedis.touch(key);
		}
	}
	
	/**
	 * Big-endian, 8 bytes. For example, 258 becomes {0,0,0,0,0,0,1,2}.
	 */
	public byte[] toBytes(long v) {
        return new byte[] {
						(byte)((v >> 56) & 0xFF),
						(byte)((v >> 48) & 0xFF),
						(byte)((v >> 40) & 0xFF),
						(byte)((v >> 32) & 0xFF),
						(byte)((v >> 24) & 0xFF),
						(byte)((v >> 16) & 0xFF),
						(byte)((v >>  8) & 0xFF),
						(byte)((v      ) & 0xFF),
                };
	}
	
	/**
	 * Inverse of toBytes(long); null gives 0. For example, {1,2} gives 258. Arrays longer than 8
	 * bytes keep only their last 8 bytes.
	 */
	public long toLong(byte[] b) {
		if (b == null) {
			return 0;
		}
        long l = 0;
        for (int i = 0; i < b.length; i++) {
            l <<= 8;
            // The 0xff mask stops sign extension; without it, a byte of -1 would set every higher
            // bit.
            l |= b[i] & 0xff;
        }
        
        return l;
	}
	
	public byte[] toBytes(int v) {
        return new byte[] {
						(byte)((v >> 24) & 0xFF),
						(byte)((v >> 16) & 0xFF),
						(byte)((v >>  8) & 0xFF),
						(byte)((v      ) & 0xFF),
                };
	}
	
	/**
	 * Same big-endian decoding as toLong but into an int, so only the last 4 bytes of a longer
	 * array survive.
	 */
	public int toInt(byte[] b) {
		if (b == null) {
			return 0;
		}
        int l = 0;
        for (int i = 0; i < b.length; i++) {
            l <<= 8;
            l |= b[i] & 0xff;
        }
        
        return l;
	}

	/**
	 * Parses the same URL format as getInstance but ignores the db index. It returns the localized
	 * "${Testpassed}" text on success and "Fail" otherwise. Connection and authentication
	 * exceptions are not caught here.
	 */
	public String testConnection(String url) {
		String result = "Fail";
		int aIndex = url.indexOf('@');
		String password = null;
		if (aIndex > 0) {
			password = url.substring(0, aIndex);
			url = url.substring(aIndex + 1);
		}
		
		if (password != null && password.startsWith("{AES}")) {
			password = AESCryption.decrypt(password.substring("{AES}".length()));
		}
		
		int sIndex = url.lastIndexOf('/');
		if (sIndex < 0) {
			sIndex = url.length();
		}
		
		String[] list = url.substring(0, sIndex).split(",");
		if (list.length == 1) {
			url = list[0];
			int index = url.indexOf(':');
			String host = url.substring(0, index);
			int port = Integer.parseInt(url.substring(index + 1, sIndex));
			
			try(Jedis jedis = new Jedis(host, port);) {
				if (password != null) {
					jedis.auth(password);
				}
				// A single server passes when PING answers "PONG".
				if ("PONG".equals(jedis.ping())) {
					HttpServletRequest request = VirtualDatabaseUtil.getRequest();
					Locale locale = CommonUtil.getInstance().getUserLocale(request);
					result = StringUtil.replaceLanguage("${Testpassed}", locale);
				}
			}
		}
		else {
			Set<HostAndPort> servers = new HashSet<>();
			for(String u : list) {
				int index = u.indexOf(':');
				String host = u.substring(0, index);
				// Each entry here is host:port; the substring above already removed any "/db"
				// suffix from the last entry.
				int port = Integer.parseInt(u.substring(index + 1));
				servers.add(new HostAndPort(host, port));
			}
			
			// Connection and socket timeouts use the Jedis default, with up to 5 attempts and a
			// fresh default pool config. The cluster passes when ECHO returns "PING".
			try(JedisCluster cluster = new JedisCluster(servers, Protocol.DEFAULT_TIMEOUT, Protocol.DEFAULT_TIMEOUT, 5, password, new GenericObjectPoolConfig<>()); ) {
				if ("PING".equals(cluster.echo("PING"))) {
					HttpServletRequest request = VirtualDatabaseUtil.getRequest();
					Locale locale = CommonUtil.getInstance().getUserLocale(request);
					result = StringUtil.replaceLanguage("${Testpassed}", locale);
				}
			}
		}
		
		
		return result;
	}
	
	/**
	 * Returns one entry, keyed "Redis", holding the full INFO text.
	 */
	public Map<String, String> getInfos() {
		try(Jedis jedis = pool.getResource();) {
			Map<String, String> result = new HashMap<>();
			result.put("Redis", jedis.info());
			return result;
		}
	}
	
	public String getInfo(String section, String itemName) {
		try(Jedis jedis = pool.getResource();) {
			return getInfo(jedis, section, itemName);
		}
	}

	/**
	 * With a null itemName, the whole section is returned. Otherwise the value of the matching
	 * "name:value" line is returned; for "used_memory:1024" and item "used_memory", that is
	 * "1024". It returns "" when the item is absent or INFO is empty.
	 */
	protected String getInfo(Jedis jedis, String section, String itemName) {
		String infos = jedis.info(section);
		if (!StringUtil.isNullOrEmpty(infos)) {
			if (itemName == null) {
				return infos;
			}
			
			// Splitting on either character leaves empty strings between "\r" and "\n"; these and
			// the '#' section headers are skipped below.
			String[] lines = infos.split("[\r\n]");
			for(String line : lines) {
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				int idx = line.indexOf(':');
				if (idx >= 0 && StringUtil.equals(line.substring(0, idx), itemName)) {
					return line.substring(idx + 1);
				}
			}
		}
		return "";
	}
	
	
	/**
	 * 测试所有服务器状态
	 */
	public JSONArray testAllServers() {
		// The only test is borrowing a connection, which under testOnBorrow may also run
		// validateObject. The result is a one-element array with "status", plus "message" and
		// "stackTrace" on failure.
		JSONArray result = new JSONArray();
		JSONObject json = new JSONObject();
		json.put("server", host + ":" + port);
		try(Jedis jedis = pool.getResource();) {
			json.put("status", true);
		}
		catch(Exception ex) {
			json.put("status", false);
			json.put("message", ex.getMessage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(out);
			ex.printStackTrace(ps);
			ps.close();
			try {
				json.put("stackTrace", out.toString("UTF-8"));
			} catch (UnsupportedEncodingException ignore) {
				// never come here
			}
			Logger.getLogger(getClass()).error(ex.getMessage(), ex);
		}
		
		result.put(json);
		
		return result;
	}
	
	/**
	 * Sets or resets the TTL of the whole key.
	 */
	public void expire(String key, int secondsToExpire) { 
		try(Jedis jedis = pool.getResource();) {
			jedis.expire(key, secondsToExpire);  
		}
	}

	/**
	 * Writes one hash field, sessionKey, under the key sessionId, with no expiry; null ids are
	 * ignored. A RedisSerializable value is stored as its class name, a newline and its JSON text
	 * in UTF-8; any other value is stored as Java-serialized bytes.
	 */
	public void directSave(String sessionId, String sessionKey, IDirectSave.IDirectSaveEnhancer v) {
		if (sessionId == null || sessionKey == null) {
			return;
		}
		if (v instanceof RedisSerializable)
		{
			String json = ((RedisSerializable)v).toRedisString();
			byte[] value = (v.getClass().getName() + '\n' + json).getBytes(UTF8);
			this.hset(sessionId, sessionKey, value);
		}
		else
		{
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(v);
				oos.close();
				byte[] value = baos.toByteArray();
				this.hset(sessionId, sessionKey, value);
			} catch (IOException e) {
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
			}
		}
	}

	/**
	 * When inactive, a plain instance is returned through the no-argument constructor. Otherwise
	 * DirectSaveHelper builds it. Either failure is wrapped in QuararixException.
	 */
	public <T extends IDirectSave> T createDirectSave(Class<T> clz) {
		if (!isActive()) {
			try {
				return clz.newInstance();
			}
			catch(Exception e) {
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
			}
		}
		else {
			try {
				return DirectSaveHelper.create(clz);
			}
			catch(Exception e) {
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
			}
		}
	}
}
