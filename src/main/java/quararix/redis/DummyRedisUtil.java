/*
 * Stands in for RedisUtil with no backend: isActive reports false, and reads return null, empty
 * collections, an empty JSONArray or -1. Every write, delete, expiry and listener method does
 * nothing. Nothing is stored, so a value set through it is never read back.
 */
package quararix.redis;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.net.sf.json.JSONArray;

class DummyRedisUtil extends RedisUtil {

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public String get(String key) {
		return null;
	}

	@Override
	public byte[] get(byte[] key) {
		return null;
	}

	@Override
	public String hget(String key, String field) {
		return null;
	}

	@Override
	public byte[] hget(byte[] key, byte[] field) {
		return null;
	}

	@Override
	public void hset(String key, String field, String value) {

	}

	@Override
	public void hset(byte[] key, byte[] field, byte[] value) {

	}

	@Override
	public void set(String key, String value) {

	}

	@Override
	public void set(byte[] key, byte[] value) {

	}

	@Override
	public void del(String key) {

	}

	@Override
	public void del(byte[] key) {

	}

	@Override
	public void delPattern(String pattern) {

	}

	@Override
	public void shutdown() {

	}

	@Override
	public void set(String key, byte[] value) {

	}

	@Override
	public void set(String key, int secondsToExpire, byte[] value) {

	}

	/**
	 * The listener is not kept, so cancalTask has nothing to reach.
	 */
	@Override
	public void addTaskCancelListener(ITaskCancelListener listener) {

	}

	@Override
	public void removeTaskCancelListener(ITaskCancelListener listener) {

	}

	@Override
	public void cancalTask(String id) {

	}

	/**
	 * DirectSaveHelper's generated getters treat a null result here as absent and fall back to the
	 * inherited getter.
	 */
	@Override
	public byte[] hgetB(String key, String field) {
		return null;
	}

	@Override
	public void hset(String key, String field, byte[] value) {

	}

	@Override
	public void hset(String key, String field, byte[] value, int secondsToExpire) {

	}

	@Override
	public void clearCache() {

	}

	/**
	 * Empty collections, unlike the null from get or hget, let callers iterate without a null
	 * check.
	 */
	@Override
	public Set<String> keys(String pattern) {
		return Collections.emptySet();
	}

	@Override
	public Map<byte[], byte[]> hget(String key) {
		return Collections.emptyMap();
	}

	@Override
	public void hset(String key, Map<byte[], byte[]> map) {

	}

	@Override
	public void hset(String key, Map<byte[], byte[]> map, int secondsToExpire) {

	}

	/**
	 * Gives -1 rather than any hash length.
	 */
	@Override
	public long hlen(String key) {
		return -1L;
	}

	@Override
	public void hdel(String key, String... fields) {
		
	}

	@Override
	public void hdel(String key, byte[] field) {
		
	}

	@Override
	public void hdel(byte[] key, byte[] field) {
		
	}

	@Override
	public void flushDB() {
		
	}

	@Override
	public List<Long> getLoginedCount() {
		return Collections.emptyList();
	}

	@Override
	public String getInfo(String section, String itemName) {
		return null;
	}

	@Override
	public void touch(String key) {
	}
	
	/**
	 * Returns null rather than an empty map, unlike keys and hget(String), so callers must check
	 * for it.
	 */
	@Override
	public Map<String, String> getInfos() {
		return null;
	}

	/**
	 * There are no servers to test, so the list is empty.
	 */
	@Override
	public JSONArray testAllServers() {
		return new JSONArray();
	}

	@Override
	public void expire(String key, int secondsToExpire) {
		
	}

}
