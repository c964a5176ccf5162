/*
 * Holds one shared CacheBuilder, built again when it is null or no longer alive, and lets callers
 * shut it down through destroy.
 */
package quararix.cache;

public final class CacheBuilderFactory
{
  private static CacheBuilder builder = new EhCacheBuilderImpl();

  private CacheBuilderFactory()
  {
  }

  public static CacheBuilder createCacheBuilder()
  {
    if(builder == null || !builder.isAlive()) {
      builder = new EhCacheBuilderImpl();
    }
    return builder;
  }

  public static void destroy() {
    if (builder != null) {
      builder.destroy();
    }
    builder = null;
  }

}
