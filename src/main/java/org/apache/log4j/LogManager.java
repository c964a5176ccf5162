/*
 * Each lookup passes straight through to the static method of the same name on Logger; this class
 * keeps no state or cache of its own.
 */
package org.apache.log4j;

import java.util.Enumeration;

/**
 * Log4j 1 style entry point that delegates to {@link Logger}.
 **/
@Deprecated
public class LogManager {

  protected LogManager() {}
  
  public static Enumeration getCurrentLoggers() {
    return null;
  }

  public static Logger getLogger(Class<?> clz) {
    return Logger.getLogger(clz);
  }

  public static Logger getLogger(String name) {
    return Logger.getLogger(name);
  }

  public static Logger getRootLogger() {
    return Logger.getRootLogger();
  }

}
