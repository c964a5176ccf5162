package org.apache.log4j;

@Deprecated
public class Priority {

  /**
   * These are the same instances as the Level constants, so identity comparison works across both.
   */
  public static final Priority OFF = Level.OFF;
  public static final Priority TRACE = Level.TRACE;
  public static final Priority DEBUG = Level.DEBUG;
  public static final Priority INFO = Level.INFO;
  public static final Priority WARN = Level.WARN;
  public static final Priority ERROR = Level.ERROR;
  public static final Priority FATAL = Level.FATAL;

  protected Priority() {}

}
