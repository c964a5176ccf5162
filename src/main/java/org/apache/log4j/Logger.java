/*
 * Adapts Log4j 1 style calls onto a relocated Log4j 2 ExtendedLogger. getLogger caches one wrapper
 * per name in a concurrent map. Every level method funnels into log with this class's FQCN. log
 * converts the Log4j 1 Priority to a Log4j 2 Level before logIfEnabled decides whether to write
 * the event.
 */
package org.apache.log4j;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import smartbixlibs.org.apache.logging.log4j.LogManager;
import smartbixlibs.org.apache.logging.log4j.spi.ExtendedLogger;

/**
 * Log4j 1 style logger, one instance per name, that hands every call on to the relocated Log4j 2
 * logger of the same name. Messages pass as objects, and this class's name is the FQCN, so the
 * source location is the caller of this class.
 */
@Deprecated
public class Logger extends Category {

  private static final String FQCN = Logger.class.getName();
  /**
   * Wrappers by logger name. This class only ever adds entries, so a name keeps its wrapper for as
   * long as the class is loaded.
   */
  private static final ConcurrentMap<String, Logger> LOGGERS = new ConcurrentHashMap<>();
  private final ExtendedLogger logger;

  protected Logger(ExtendedLogger logger) {
    this.logger = logger;
  }

  public static Logger getLogger(Class<?> clz) {
    return getLogger(clz.getName());
  }

  public static Logger getLogger(String name) {
    // Two threads can both miss here and build a wrapper each. putIfAbsent stores only the first,
    // and the other thread returns the stored one, so callers of a name share a single Logger.
    Logger log = LOGGERS.get(name);
    if (log == null) {
      log = new Logger((ExtendedLogger) LogManager.getLogger(name));
      Logger old = LOGGERS.putIfAbsent(name, log);
      if (old != null) {
        log = old;
      }
    }
    return log;
  }

  public static Logger getRootLogger() {
    // The root logger is cached like any named one, under Log4j 2's root logger name.
    return getLogger(LogManager.ROOT_LOGGER_NAME);
  }

  private static smartbixlibs.org.apache.logging.log4j.Level toLevel(Priority level) {
    // Converts by the text of Priority.toString; Log4j 2's Level.toLevel(String) turns text it
    // does not recognize into DEBUG.
    return smartbixlibs.org.apache.logging.log4j.Level.toLevel(level.toString());
  }

  @Override
  public boolean isInfoEnabled() {
    return logger.isInfoEnabled();
  }

  @Override
  public boolean isTraceEnabled() {
    return logger.isTraceEnabled();
  }

  @Override
  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  @Override
  public boolean isEnabledFor(Priority level) {
    return logger.isEnabled(toLevel(level));
  }

  @Override
  public void log(String fqcn, Priority level, Object message, Throwable e) {
    // The null is the marker argument. logIfEnabled checks the level before anything is logged.
    // fqcn tells Log4j 2 which frames to skip when it finds the calling location.
    logger.logIfEnabled(fqcn, toLevel(level), null, message, e);
  }

  /**
   * Each level method, with or without a throwable, reduces to log with the fixed FQCN; the
   * one-argument forms pass a null throwable, so no stack trace is logged.
   */
  public void trace(Object message) {
    log(FQCN, Level.TRACE, message, null);
  }

  public void trace(Object message, Throwable t) {
    log(FQCN, Level.TRACE, message, t);
  }

  public void debug(Object message) {
    log(FQCN, Level.DEBUG, message, null);
  }

  public void debug(Object message, Throwable t) {
    log(FQCN, Level.DEBUG, message, t);
  }

  public void info(Object message) {
    log(FQCN, Level.INFO, message, null);
  }

  public void info(Object message, Throwable t) {
    log(FQCN, Level.INFO, message, t);
  }

  public void warn(Object message) {
    log(FQCN, Level.WARN, message, null);
  }

  public void warn(Object message, Throwable t) {
    log(FQCN, Level.WARN, message, t);
  }

  public void error(Object message) {
    log(FQCN, Level.ERROR, message, null);
  }

  public void error(Object message, Throwable t) {
    log(FQCN, Level.ERROR, message, t);
  }

}
