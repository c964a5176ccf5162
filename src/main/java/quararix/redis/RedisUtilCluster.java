/*
 * Implements the Redis helper over a Redis Cluster. The constructor parses the seed nodes, builds
 * two JedisCluster clients and starts a daemon thread that listens for task-cancel messages.
 * Single-key and hash commands go straight to cluster, which routes each key to the node owning
 * its slot. Key listing, pattern deletes, flushes, login counts and diagnostics walk the nodes
 * from cluster.getClusterNodes(), because those commands see only the node they run on. cluster2
 * carries only the cancel channel's publish and subscribe. rebuildPool must run before the
 * subscribe thread starts, since the thread reads cluster2.
 */
package quararix.redis;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

import smartbilibs.redis.clients.jedis.BinaryJedisPubSub;
import smartbilibs.redis.clients.jedis.HostAndPort;
import smartbilibs.redis.clients.jedis.Jedis;
import smartbilibs.redis.clients.jedis.JedisCluster;
import smartbilibs.redis.clients.jedis.JedisPool;
import smartbilibs.redis.clients.jedis.Protocol;
import smartbilibs.redis.clients.jedis.exceptions.JedisException;
import smartbilibs.redis.clients.jedis.exceptions.JedisNoScriptException;

class RedisUtilCluster extends RedisUtil {

    private JedisCluster cluster;
    private JedisCluster cluster2;

    /**
     * Seed nodes are kept so that rebuildPool can create fresh clients from them at any later
     * time.
     */
    private Set<HostAndPort> servers;

    private String password;

    RedisUtilCluster(String[] list, String password) {
        this.password = password;

        // 每项格式为 host:port
        servers = new HashSet<HostAndPort>();
        for (String u : list) {
            int index = u.indexOf(':');
            String host = u.substring(0, index);
            int port = Integer.parseInt(u.substring(index + 1));
            servers.add(new HostAndPort(host, port));
        }

        rebuildPool();

        startTaskCancelSubscribeThread();
    }

    @Override
    protected void rebuildPool() {
        JedisCluster newCluster = new JedisCluster(servers, Protocol.DEFAULT_TIMEOUT, Protocol.DEFAULT_TIMEOUT, 5, password, getPoolConfig());
        JedisCluster newCluster2 = new JedisCluster(servers, Protocol.DEFAULT_TIMEOUT, Protocol.DEFAULT_TIMEOUT, 5, password, getPoolConfig());
        // New clients are built and assigned before the old ones are closed, so the fields are not
        // left pointing at a closed client.
        JedisCluster oldCluster = cluster;
        JedisCluster oldCluster2 = cluster2;
        cluster = newCluster;
        cluster2 = newCluster2;

        if (oldCluster != null) {
            oldCluster.close();
        }

        if (oldCluster2 != null) {
            oldCluster2.close();
        }
    }

    @Override
    public void shutdown() {
        // The interrupt ends the subscribe thread's retries. Unsubscribing first lets the blocked
        // subscribe call return, so the thread ends; a thread not subscribed (not yet, or Redis is
        // down) cannot be unsubscribed, and the interrupt alone ends it.
        taskCancelSubscribeThread.interrupt();
        if (taskCancelSubscribeKeyPubSub != null) {
            try {
                taskCancelSubscribeKeyPubSub.unsubscribe();
            } catch (RuntimeException notSubscribed) {
            }
            taskCancelSubscribeKeyPubSub = null;
        }
        cluster.close();
        cluster2.close();
    }

    @Override
    public Set<String> keys(String pattern) {
        Set<String> result = new HashSet<String>();
        // Replicas are queried as well; the HashSet merges a key found on a master and on its
        // replica into one entry.
        for (JedisPool pool : cluster.getClusterNodes().values()) {
            try (Jedis jedis = pool.getResource()) {
                result.addAll(jedis.keys(pattern));
            } catch (Throwable ex) {
                //忽略任何错误，以使其它节点可以查询到
            }
        }
        return result;
    }

    @Override
    public String get(String key) {
        return cluster.get(key);
    }

    @Override
    public byte[] get(byte[] key) {
        return cluster.get(key);
    }

    @Override
    public Map<byte[], byte[]> hget(String key) {
        // The returned map has byte[] keys, which compare by identity, so a field is found by
        // iterating the entries, not by looking it up with a new array.
        return cluster.hgetAll(key.getBytes(UTF8));
    }

    @Override
    public String hget(String key, String field) {
        return cluster.hget(key, field);
    }

    @Override
    public byte[] hgetB(String key, String field) {
        return cluster.hget(key.getBytes(UTF8), field.getBytes(UTF8));
    }

    @Override
    public byte[] hget(byte[] key, byte[] field) {
        return cluster.hget(key, field);
    }

    @Override
    public void hset(String key, String field, String value) {
        cluster.hset(key, field, value);
    }

    @Override
    public void hset(String key, Map<byte[], byte[]> map) {
        cluster.hset(key.getBytes(UTF8), map);
    }

    @Override
    public void hset(String key, Map<byte[], byte[]> map, int secondsToExpire) { //过期
        // HSET and EXPIRE run as two separate commands; the TTL covers the whole hash and is reset
        // on each call, e.g. 60 gives the hash 60 more seconds.
        cluster.hset(key.getBytes(UTF8), map);
        cluster.expire(key, secondsToExpire);
    }

    @Override
    public void hset(String key, String field, byte[] value) {
        cluster.hset(key.getBytes(UTF8), field.getBytes(UTF8), value);
    }

    @Override
    public void hset(String key, String field, byte[] value, int secondsToExpire) { //过期
        // A null value deletes the field instead and leaves the key's existing TTL as it was.
        if (value == null) {
            hdel(key, field);
            return;
        }
        cluster.hset(key.getBytes(UTF8), field.getBytes(UTF8), value);
        cluster.expire(key, secondsToExpire);
    }

    @Override
    public long hlen(String key) {
        return cluster.hlen(key);
    }

    @Override
    public void hset(byte[] key, byte[] field, byte[] value) {
        // A null value removes the field rather than being written.
        if (value == null) {
            cluster.hdel(key, field);
            return;
        }
        cluster.hset(key, field, value);
    }

    @Override
    public void hdel(String key, String... fields) {
        cluster.hdel(key, fields);
    }

    @Override
    public void hdel(String key, byte[] field) {
        cluster.hdel(key.getBytes(UTF8), field);
    }

    @Override
    public void hdel(byte[] key, byte[] field) {
        cluster.hdel(key, field);
    }

    @Override
    public void set(String key, byte[] value) {
        cluster.set(key.getBytes(UTF8), value);
    }

    @Override
    public void set(String key, int secondsToExpire, byte[] value) {
        // The value is stored first and the TTL is set by a second command.
        cluster.set(key.getBytes(UTF8), value);
        cluster.expire(key, secondsToExpire);
    }

    @Override
    public void set(String key, String value) {
        cluster.set(key, value);
    }

    @Override
    public void set(byte[] key, byte[] value) {
        cluster.set(key, value);
    }

    @Override
    public void del(String key) {
        cluster.del(key);
    }

    @Override
    public void del(byte[] key) {
        cluster.del(key);
    }

    @Override
    public void delPattern(String pattern) {
        // Each node runs the delete script on its own keys; a failure on one node is logged and
        // the loop moves on to the rest.
        for (JedisPool pool : cluster.getClusterNodes().values()) {
            try (Jedis jedis = pool.getResource()) {
                try {
                    delPattern(jedis, pattern);
                } catch (JedisException ex) {
                    Logger.getLogger(getClass()).error(ex.getMessage(), ex);
                }
            }
        }
    }

    @Override
    protected void delPattern(Jedis jedis, String pattern) {
        // The script's SHA is cached in a shared field. A node that lacks the script raises
        // NOSCRIPT, which clears the field, so the next pass loads the script on that node and
        // retries. The script deletes every key that KEYS matches for ARGV[1].
        while (true) {
            try {
                if (scriptDeletePatternSha == null) {
                    scriptDeletePatternSha = jedis.scriptLoad("local function del(keys) if (#keys == 0) then return nil; end; local delCount = 0; for i = 1, #keys do delCount = delCount+redis.call('del', keys[i]); end; return delCount; end; return del(redis.call('keys', ARGV[1]))");
                }
                jedis.evalsha(scriptDeletePatternSha, 0, pattern);
                return;
            } catch (JedisNoScriptException ex) {
                scriptDeletePatternSha = null;
            }
        }
    }

    @Override
    protected void startTaskCancelSubscribeThread() {
        // A subscription left from an earlier call is unsubscribed before a new thread is created.
        if (taskCancelSubscribeKeyPubSub != null) {
            taskCancelSubscribeKeyPubSub.unsubscribe();
            taskCancelSubscribeKeyPubSub = null;
        }
        // The channel name comes from getKeyPrefix(), so only helpers using the same prefix
        // exchange cancel messages.
        String key = getKeyPrefix() + "_taskCancelSubscribe";
        taskCancelSubscribeKey = key.getBytes(UTF8);
        taskCancelSubscribeThread = new Thread("RedisUtil-TaskCancelSubscribeThread") {
            @Override
            public void run() {
                taskCancelSubscribeKeyPubSub = new BinaryJedisPubSub() {
                    @Override
                    public void onMessage(byte[] channel, byte[] message) {
                        // remove() makes each registered listener fire at most once; a message
                        // whose id has no listener here is ignored.
                        ITaskCancelListener listener = listeners.remove(new String(message, UTF8));
                        if (listener != null) {
                            listener.cancel();
                        }
                    }
                };
                // subscribe blocks until unsubscribed, which ends the thread. After a failure the
                // loop waits a second and subscribes again, until the thread is interrupted.
                while (!isInterrupted()) {
                    try {
                        cluster2.subscribe(taskCancelSubscribeKeyPubSub, taskCancelSubscribeKey);
                        break;
                    } catch (JedisException e) {
                        Logger.getLogger(getClass()).error(e.getMessage(), e);
                        try {
                            sleep(1000);
                        } catch (InterruptedException stop) {
                            break;
                        }
                    }
                }
            }
        };
        // It is a daemon thread, so a blocked subscribe does not keep the JVM running.
        taskCancelSubscribeThread.setDaemon(true);
        taskCancelSubscribeThread.start();
    }

    @Override
    public void cancalTask(String id) {
        try {
            // Every subscriber on the channel receives the id, this instance's own thread
            // included; errors are ignored and nothing reaches the caller.
            cluster2.publish(taskCancelSubscribeKey, id.getBytes(UTF8));
        } catch (Exception e) {
        }
    }

    @Override
    public void flushDB() {
        // FLUSHDB runs on each node the client knows, and errors on any node are ignored.
        for (JedisPool pool : cluster.getClusterNodes().values()) {
            try (Jedis jedis = pool.getResource()) {
                try {
                    jedis.flushDB();
                } catch (JedisException ex) {//返回错误。cluster模式下不需要指定某一个数据库删除，即使指定也只是0试
                }
            }
        }
    }

    @Override
    public void clearCache() {
        // The clients are rebuilt first, so the loop below walks the nodes known to the new
        // client.
        rebuildPool();
        for (JedisPool pool : cluster.getClusterNodes().values()) {
            try (Jedis jedis = pool.getResource()) {
                try {
                    clearCache(jedis);
                } catch (JedisException ex) {//返回错误。cluster模式下不需要指定某一个数据库删除，即使指定也只是0试
                }
            }
        }
    }

    @Override
    public List<Long> getLoginedCount() {
        // KEYS sees only the node it runs on, so the script runs on every master and the counts
        // are summed. Replicas hold copies of their masters' keys and are skipped.
        Long[] total = {0L, 0L};
        for (JedisPool pool : cluster.getClusterNodes().values()) {
            try (Jedis jedis = pool.getResource()) {
                // INFO replication is read from each node; a node whose role is not master is
                // skipped.
                if (!jedis.info("replication").contains("role:master")) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                List<Long> result = (List<Long>) jedis.eval(
                "local pc,mobile=0,0; local keys = redis.call('keys', ARGV[1]);\n"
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
                + "return {pc,mobile}",
                0,
                getSessionCookieName() + "/*");
                // result is {pc, mobile} for one master; e.g. 3 and 2 pc sessions on two masters
                // give a pc total of 5.
                total[0] += result.get(0);
                total[1] += result.get(1);
            }
        }
        // The result is a fixed-size list ordered [pc, mobile].
        return Arrays.asList(total);
    }

    @Override
    public void touch(String key) {
        cluster.touch(key);
    }

    @Override
    public Map<String, String> getInfos() {
        Map<String, String> result = new HashMap<String, String>();
        // Entries are keyed "Redis-" plus the node name the client reports; a failure to connect
        // or to read INFO ends the call with that exception.
        for (Map.Entry<String, JedisPool> entry : cluster.getClusterNodes().entrySet()) {
            try (Jedis jedis = entry.getValue().getResource()) {
                result.put("Redis-" + entry.getKey(), jedis.info());
            }
        }
        return result;
    }

    /**
     * Read from the nodes in turn, as getInfos reads them: the first node that has the item
     * answers.
     */
    @Override
    public String getInfo(String section, String itemName) {
        for (JedisPool pool : cluster.getClusterNodes().values()) {
            try (Jedis jedis = pool.getResource()) {
                String value = getInfo(jedis, section, itemName);
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        // An empty string is returned when no node reports the item.
        return "";
    }

    @Override
    public JSONArray testAllServers() {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, JedisPool> entry : cluster.getClusterNodes().entrySet()) {
            JSONObject json = new JSONObject();
            json.put("server", entry.getKey());
            // Getting a pooled connection is the whole test, and status true means one was
            // obtained.
            try (Jedis jedis = entry.getValue().getResource()) {
                json.put("status", true);
            } catch (Exception ex) {
                json.put("status", false);
                json.put("message", ex.getMessage());
                // The stack trace is written into a buffer and stored in the JSON as UTF-8 text.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(out);
                ex.printStackTrace(ps);
                ps.close();
                try {
                    json.put("stackTrace", out.toString("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
                Logger.getLogger(getClass()).error(ex.getMessage(), ex);
            }
            result.put(json);
        }
        return result;
    }

    @Override
    public void expire(String key, int secondsToExpire) {
        cluster.expire(key, secondsToExpire);
    }
}
