/*
 * Single-method contract for a task that cleans caches when invoked.
 */
package quararix.cache.clean;

public interface IEhCacheCleaner {

	public void doClean();
}
