/*
 * Abstract Log4j 1 style logger API: level checks, plus one log call that carries the caller's
 * fully qualified class name.
 */
package org.apache.log4j;

@Deprecated
public abstract class Category {

  public abstract boolean isInfoEnabled();

  public abstract boolean isTraceEnabled();

  public abstract boolean isDebugEnabled();

  public abstract boolean isEnabledFor(Priority level);

  public abstract void log(String fqcn, Priority level, Object message, Throwable e);

}
