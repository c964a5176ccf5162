/*
 * Changes only the event passed to append and writes no output. It swaps the event's thrown proxy
 * for a QuararixThrownProxy. When the recorded source location is missing or points into a logging
 * wrapper, it replaces the location with the caller frame found outside those wrappers. Both event
 * fields are private to the event class, so they are reached by reflection and cached in static
 * fields shared by all instances.
 */
package org.apache.log4j;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;

import smartbixlibs.org.apache.logging.log4j.core.LogEvent;
import smartbixlibs.org.apache.logging.log4j.core.appender.AbstractAppender;
import smartbixlibs.org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * A custom appender that sets the source location of an event to the first caller
 * outside the known logging wrapper classes listed in FQCNS, and wraps thrown
 * exceptions in a {@link QuararixThrownProxy}.
 */
public class QuararixMethodNameAppender extends AbstractAppender {

  /**
   * Class names treated as logging wrappers; the first of these met while walking in from the
   * outer end of the stack ends the caller search.
   */
  private static final Set<String> FQCNS = new HashSet<>();
  private static Field sourceField;
  private static Field thrownProxyField;
  
  static {
    FQCNS.add("smartbixlibs.org.apache.logging.log4j.spi.AbstractLogger");
    FQCNS.add("org.apache.log4j.Logger");
    FQCNS.add("org.apache.log4j.Category");
    FQCNS.add("org.slf4j.log4j12.Log4jLoggerAdapter");
    FQCNS.add("org.apache.commons.logging.impl.Log4JLogger");
    FQCNS.add("smartbixlibs.org.hibernate.internal.CoreMessageLogger_$logger");
    FQCNS.add("smartbixlibs.org.hibernate.annotations.common.util.impl.Log_$logger");
    FQCNS.add("smartbixlibs.org.hibernate.cache.ehcache.EhCacheMessageLogger_$logger");
    FQCNS.add("smartbixlibs.org.jboss.logging.DelegatingBasicLogger");
    FQCNS.add("smartbixlibs.org.jboss.logging.Logger");
  }

  /**
   * Registered under its simple class name, with no filter and a default pattern layout.
   */
  protected QuararixMethodNameAppender() {
    super(QuararixMethodNameAppender.class.getSimpleName(), null, PatternLayout.newBuilder().build());
  }

  @Override
  public void append(LogEvent event) {
    // Each field is looked up on the class of the first event seen and reused for every later
    // event; a lookup failure is wrapped in a QuararixException.
    if (sourceField == null) {
      try {
        Field f = event.getClass().getDeclaredField("source");
        f.setAccessible(true);
        sourceField = f;
      } catch (Exception e) {
        throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
      }
    }
    if (thrownProxyField == null) {
      try {
        Field f = event.getClass().getDeclaredField("thrownProxy");
        f.setAccessible(true);
        thrownProxyField = f;
      } catch (Exception e) {
        throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
      }
    }
    try {
      Throwable thrown = event.getThrown();
      if (thrown != null) {
        // The throwable is wrapped before the source is fixed, so layouts render exception text
        // through QuararixThrownProxy.
        thrownProxyField.set(event, new QuararixThrownProxy(thrown));
      }
      StackTraceElement source = (StackTraceElement) sourceField.get(event);
      if (source == null || FQCNS.contains(source.getClassName())) {
        // The walk keeps the last frame seen before a wrapper. With [0] append, [5]
        // org.apache.log4j.Category, [6] Service.run and [9] Thread.run, it visits 9, 8, 7 and 6,
        // stops at 5, and picks Service.run. Index 0 is never taken, and with no wrapper on the
        // stack the result is frame 1.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        for (int i = stackTrace.length - 1; i > 0; i--) {
          String className = stackTrace[i].getClassName();
          if (FQCNS.contains(className)) {
            break;
          }
          source = stackTrace[i];
        }
        sourceField.set(event, source);
      }
    } catch (IllegalArgumentException | IllegalAccessException e) {
      throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
    } 
  }

}
