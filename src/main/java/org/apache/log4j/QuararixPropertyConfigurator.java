/*
 * Turns Log4j 1 properties into settings on the current Log4j 2 style logger context. configure
 * reads the root level and appender list, then every log4j.logger.* entry, and builds each named
 * appender through addAppender. A static processing flag makes a nested configure call return at
 * once, and a finally block clears it even when parsing throws. When PropertyConfigurator comes
 * from another class loader, that Log4j 1 is configured too, and processLog4j1 replaces its
 * appenders with one that forwards each event into this logging system.
 */
package org.apache.log4j;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;

import smartbixlibs.org.apache.logging.log4j.core.Appender;
import smartbixlibs.org.apache.logging.log4j.core.Layout;
import smartbixlibs.org.apache.logging.log4j.core.LoggerContext;
import smartbixlibs.org.apache.logging.log4j.core.appender.ConsoleAppender;
import smartbixlibs.org.apache.logging.log4j.core.appender.RollingFileAppender;
import smartbixlibs.org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import smartbixlibs.org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import smartbixlibs.org.apache.logging.log4j.core.appender.rolling.action.Action;
import smartbixlibs.org.apache.logging.log4j.core.config.Configuration;
import smartbixlibs.org.apache.logging.log4j.core.config.Configurator;
import smartbixlibs.org.apache.logging.log4j.core.config.DefaultConfiguration;
import smartbixlibs.org.apache.logging.log4j.core.config.LoggerConfig;
import smartbixlibs.org.apache.logging.log4j.core.layout.AbstractLayout;
import smartbixlibs.org.apache.logging.log4j.core.layout.AbstractStringLayout;
import smartbixlibs.org.apache.logging.log4j.core.layout.PatternLayout;
import smartbixlibs.org.apache.logging.log4j.core.lookup.Interpolator;
import smartbixlibs.org.apache.logging.log4j.core.lookup.StrLookup;
import smartbixlibs.org.apache.logging.log4j.core.lookup.StrSubstitutor;
import smartbixlibs.org.apache.logging.log4j.core.pattern.MessagePatternConverter;
import smartbixlibs.org.apache.logging.log4j.core.pattern.PatternFormatter;

public final class QuararixPropertyConfigurator {

  /**
   * True while configureInternal runs; configure returns immediately when it is set, so a nested
   * call during configuration does nothing.
   */
  private static boolean processing;
  private static LoggerContext context;
  
  private QuararixPropertyConfigurator() {}
  
  /**
   * Any exception from configureInternal reaches the caller, but the flag is still reset, so a
   * later call can try again.
   */
  public static void configure(Properties p) {
    if (processing) {
      return;
    }
    try {
      configureInternal(p);
    } finally {
      processing = false;
    }
  }
  
  private static void configureInternal(Properties p) {
    processing = true;
    // The root entry must be present and has the form level, appender, appender...; for example
    // "INFO, stdout, file" gives level INFO and the appender names stdout and file.
    String root = p.getProperty("log4j.rootLogger");
    String[] rootList = root.split(",");
    // The level token is upper-cased and trimmed, so " info" and "INFO" select the same level.
    smartbixlibs.org.apache.logging.log4j.Level level = smartbixlibs.org.apache.logging.log4j.Level.toLevel(rootList[0]
        .toUpperCase().trim());
    // The existing context and its configuration are reused; appenders are added to them, and
    // nothing already there is cleared except console appenders that are replaced below.
    context = (LoggerContext) smartbixlibs.org.apache.logging.log4j.LogManager.getContext(false);
    Configuration conf = context.getConfiguration();
    Configurator.setRootLevel(level);
    smartbixlibs.org.apache.logging.log4j.core.Logger rootLog = context.getRootLogger();
    // Started and attached to the root logger before any listed appender, so events logged through
    // the root get their source and thrown proxy rewritten.
    QuararixMethodNameAppender methodNameAppender = new QuararixMethodNameAppender();
    methodNameAppender.start();
    rootLog.addAppender(methodNameAppender);
    // Index 0 held the level, so appender names start at 1; a null from addAppender, such as the
    // empty name in "INFO,,stdout", is skipped.
    for (int i = 1; i < rootList.length; i++) {
      Appender appender = addAppender(rootList[i].trim(), p, conf);
      if (appender == null) {
        continue;
      }
      appender.start();
      // Before a console appender is added, every console appender already on the root is removed,
      // so a default console output or an earlier console entry is replaced rather than
      // duplicated.
      if (appender instanceof ConsoleAppender) {
        for (Appender ap : rootLog.getAppenders().values()) {
          if (ap instanceof ConsoleAppender) {
            rootLog.removeAppender(ap);
          }
        }
      }
      rootLog.addAppender(appender);
    }
    // Keys come in the Properties table's own order, so no order among logger entries can be
    // relied on.
    Iterator<Object> it = p.keySet().iterator();
    while (it.hasNext()) {
      String key = it.next().toString();
      if (key.startsWith("log4j.logger.")) {
        // For "log4j.logger.org.hibernate=WARN, file" the name is org.hibernate, the level WARN
        // and the appender list file.
        String name = key.substring("log4j.logger.".length());
        String[] subList = p.getProperty(key).split(",");
        level = smartbixlibs.org.apache.logging.log4j.Level.toLevel(subList[0].toUpperCase().trim());
        Configurator.setLevel(name, level);
        // The same level is also put into a new additive LoggerConfig (the true argument), so this
        // logger's events still reach the root's appenders.
        LoggerConfig c = new LoggerConfig(name, level, true);
        conf.addLogger(name, c);
        for (int i = 1; i < subList.length; i++) {
          // addAppender builds a new instance on every call, so an appender named for several
          // loggers becomes separate instances; console appenders replace any console appender
          // already on that logger, as for the root.
          Appender appender = addAppender(subList[i].trim(), p, conf);
          if (appender == null) {
            continue;
          }
          appender.start();
          smartbixlibs.org.apache.logging.log4j.core.Logger l = context.getLogger(name);
          if (appender instanceof ConsoleAppender) {
            for (Appender ap : l.getAppenders().values()) {
              if (ap instanceof ConsoleAppender) {
                l.removeAppender(ap);
              }
            }
          }
          l.addAppender(appender);
        }
      }
    }
    /*
     When a separate log4j 1 is loaded by another class loader, configure it as well
     and redirect its output into this logging system.
    */
    if (PropertyConfigurator.class.getClassLoader() != QuararixPropertyConfigurator.class.getClassLoader()) {
      PropertyConfigurator.configure(p);
      processLog4j1();
    }
  }

  /**
   * Applies the per-logger step to the root and to every configured logger of the context's
   * current configuration.
   */
  @SuppressWarnings("unused")
  private static void removeJndiLookup() {
    Configuration conf = ((LoggerContext) smartbixlibs.org.apache.logging.log4j.LogManager.getContext(false))
        .getConfiguration();
    removeJndiLookup(conf.getRootLogger());
    for (LoggerConfig logger : conf.getLoggers().values()) {
      removeJndiLookup(logger);
    }
  }

  /**
   * For each appender whose layout is an AbstractLayout, reflection reaches the layout's
   * eventSerializer and the serializer's formatters array. Each message converter there is
   * replaced in place by one built with the nolookups option, keeping its formatting info. Because
   * the same array is changed, the serializer uses the new converters without the layout being
   * rebuilt.
   */
  private static void removeJndiLookup(LoggerConfig log) {
    for (Appender appender : log.getAppenders().values()) {
      Layout<? extends Serializable> layout = appender.getLayout();
      if (layout instanceof AbstractLayout) {
        Configuration conf = ((AbstractLayout<?>) layout).getConfiguration();
        try {
          Field f = layout.getClass().getDeclaredField("eventSerializer");
          f.setAccessible(true);
          AbstractStringLayout.Serializer eventSerializer = (AbstractStringLayout.Serializer) f.get(layout);
          f = eventSerializer.getClass().getDeclaredField("formatters");
          f.setAccessible(true);
          PatternFormatter[] formats = (PatternFormatter[]) f.get(eventSerializer);
          for (int i = 0; i < formats.length; i++) {
            PatternFormatter format = formats[i];
            if (format.getConverter() instanceof MessagePatternConverter) {
              Constructor<MessagePatternConverter> ctor = MessagePatternConverter.class.getDeclaredConstructor(Configuration.class, String[].class);
              ctor.setAccessible(true);
              MessagePatternConverter converter = ctor.newInstance(conf, new String[] {"nolookups"});
              formats[i] = new PatternFormatter(converter, format.getFormattingInfo());
            }
          }
        } catch (Exception ex) {
          // A layout without these private fields ends up here; the error is printed and the
          // interpolator step below still runs.
          ex.printStackTrace();
        }
        StrSubstitutor strSubstitutor = conf.getStrSubstitutor();
        StrLookup lookup = strSubstitutor.getVariableResolver();
        if (lookup instanceof Interpolator) {
          try {
            Field field = Interpolator.class.getDeclaredField("lookups");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, StrLookup> lookups = (Map<String, StrLookup>) field.get(lookup);
            // Emptying the interpolator's lookups map leaves no prefixed lookup for variables in
            // that configuration.
            lookups.clear();
          } catch (Exception e) {} // ignore
        }
      }
    }
  }

  /**
   * A script removes every appender from each logger that LogManager.getCurrentLoggers returns and
   * from the root logger. A generated appender is then attached to the root logger to forward
   * events into this logging system.
   */
  private static void processLog4j1() {
    Context context = ContextFactory.getGlobal().enterContext();
    // An optimization level of -1 makes Rhino interpret the script instead of compiling it to
    // classes.
    context.setOptimizationLevel(-1);
    try {
      Scriptable scope = context.initStandardObjects();
      context.evaluateString(scope, "var loggers = Packages.org.apache.log4j.LogManager.getCurrentLoggers();"
          + "while (loggers.hasMoreElements()) {" 
          + "var logger = loggers.nextElement();"
          + "logger.removeAllAppenders();"
          + "}" 
          + "Packages.org.apache.log4j.Logger.getRootLogger().removeAllAppenders();", "Log4j1", 1, null);
      // Log4j 1 classes are loaded through PropertyConfigurator's loader; a null (bootstrap)
      // loader falls back to the system loader and then to this class's loader.
      ClassLoader loader = PropertyConfigurator.class.getClassLoader();
      if (loader == null) {
        loader = ClassLoader.getSystemClassLoader();
        if (loader == null) {
          loader = QuararixPropertyConfigurator.class.getClassLoader();
        }
      }
      // cglib subclasses that loader's WriterAppender and defines the proxy class in this class's
      // loader.
      Enhancer en = new Enhancer();
      en.setClassLoader(QuararixPropertyConfigurator.class.getClassLoader());
      en.setSuperclass(loader.loadClass("org.apache.log4j.WriterAppender"));
      en.setCallback(new MethodInterceptor() {
        private Method getLoggerName;
        private Method getLevel;
        private Method getMessage;
        private Method getThrowableInformation;
        private Method getThrowable;
        {
          // The event accessors are resolved once, when the interceptor is created, and reused for
          // every event; this lookup falls back only to the system loader.
          ClassLoader loader = PropertyConfigurator.class.getClassLoader();
          if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
          }
          Class<?> clzLoggingEvent = loader.loadClass("org.apache.log4j.spi.LoggingEvent");
          getLoggerName = clzLoggingEvent.getMethod("getLoggerName");
          getLevel = clzLoggingEvent.getMethod("getLevel");
          getMessage = clzLoggingEvent.getMethod("getMessage");
          getThrowableInformation = clzLoggingEvent.getMethod("getThrowableInformation");
          Class<?> clzThrowableInformation = loader.loadClass("org.apache.log4j.spi.ThrowableInformation");
          getThrowable = clzThrowableInformation.getMethod("getThrowable");
        }
        @Override
        public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
          // Only doAppend is handled; every other call on the proxy returns null without reaching
          // the WriterAppender superclass.
          if (method.getName().equals("doAppend")) {
            Object loggingEvent = args[0];
            String loggerName = (String) getLoggerName.invoke(loggingEvent);
            String level = getLevel.invoke(loggingEvent).toString();
            // The Log4j 1 level is matched by its name; for example an event on logger a.b at WARN
            // is logged to this system's logger a.b at WARN, with the throwable from its
            // ThrowableInformation when there is one.
            smartbixlibs.org.apache.logging.log4j.Level toLevel = smartbixlibs.org.apache.logging.log4j.Level.toLevel(level);
            Object message = getMessage.invoke(loggingEvent);
            Object throwableInformation = getThrowableInformation.invoke(loggingEvent);
            Throwable throwable = null;
            if (throwableInformation != null) {
              throwable = (Throwable) getThrowable.invoke(throwableInformation);
            }
            smartbixlibs.org.apache.logging.log4j.LogManager.getLogger(loggerName).log(toLevel, message, throwable);
          }
          return null;
        }
      });
      Object appender = en.create();
      Logger rootLogger = Logger.getRootLogger();
      // addAppender is found by reflection, taking the Appender type from the same loader as
      // WriterAppender so that it matches the proxy's type.
      Class<?> clzAppender = loader.loadClass("org.apache.log4j.Appender");
      Method addAppender = rootLogger.getClass().getMethod("addAppender", clzAppender);
      addAppender.invoke(rootLogger, appender);
    } catch (Exception e) {
      // Any failure while building or attaching the proxy is wrapped in a QuararixException; the
      // finally block always pairs Context.exit with enterContext.
      throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
    } finally {
      Context.exit();
    }
  }

  /**
   * Builds a Log4j 2 appender from the log4j.appender.<name> entries. Returns null only for an
   * empty name; a missing appender class, an unknown class or a non-pattern layout makes it throw.
   * Example: class org.apache.log4j.RollingFileAppender, File logs/app.log and MaxBackupIndex 5
   * give an appender that writes logs/app.log and rolls to logs/app.log.1 up to logs/app.log.5.
   */
  private static Appender addAppender(String name, Properties p, Configuration conf) {
    if (name.length() == 0) {
      return null;
    }
    String prefix = "log4j.appender." + name;
    String clz = p.getProperty(prefix);
    // Both RollingFileAppender and DailyRollingFileAppender become a size-based rolling appender;
    // no time-based policy is built.
    if (clz.equals("org.apache.log4j.RollingFileAppender") || clz.equals("org.apache.log4j.DailyRollingFileAppender")) {
      try {
        RollingFileAppender.Builder<?> builder = RollingFileAppender.newBuilder();
        builder.withName(name);
        String layout = p.getProperty(prefix + ".layout");
        if (layout != null) {
          // Only PatternLayout is accepted, and its ConversionPattern becomes the Log4j 2 pattern,
          // resolved against the passed configuration.
          if (!layout.equals("org.apache.log4j.PatternLayout")) {
            throw new IllegalArgumentException(layout);
          }
          String pattern = p.getProperty(prefix + ".layout.ConversionPattern");
          PatternLayout.Builder patternBuilder = PatternLayout.newBuilder();
          patternBuilder.withPattern(pattern).withConfiguration(conf);
          builder.withLayout(patternBuilder.build());
        }
        String fileName = p.getProperty(prefix + ".File");
        if (fileName != null) {
          builder.withFileName(fileName);
          // %i is the rollover index, so rolled files get .1, .2 and so on after the file name.
          builder.withFilePattern(fileName + ".%i");
        }
        String maxIndex = p.getProperty(prefix + ".MaxBackupIndex");
        if (maxIndex != null) {
          // MaxBackupIndex is passed as the strategy's maximum index.
          DefaultRolloverStrategy strategy = DefaultRolloverStrategy.createStrategy(maxIndex, null, null, null, new Action[0], true,
              new DefaultConfiguration());
          builder.withStrategy(strategy);
        }
        // Log4j 2 builds no rolling appender without a policy, so a missing MaxFileSize takes
        // Log4j 1's default of 10MB.
        String maxSize = p.getProperty(prefix + ".MaxFileSize", "10MB");
        if (maxSize != null) {
          SizeBasedTriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy(maxSize);
          builder.withPolicy(policy);
        }
        return builder.setConfiguration(conf).build();
      } catch (IllegalArgumentException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalArgumentException(e);
      }
    } else if (clz.equals("org.apache.log4j.ConsoleAppender")) {
      ConsoleAppender.Builder<?> builder = ConsoleAppender.newBuilder();
      builder.withName(name);
      String layout = p.getProperty(prefix + ".layout");
      if (layout != null) {
        if (!layout.equals("org.apache.log4j.PatternLayout")) {
          throw new IllegalArgumentException(layout);
        }
        String pattern = p.getProperty(prefix + ".layout.ConversionPattern");
        PatternLayout.Builder patternBuilder = PatternLayout.newBuilder();
        patternBuilder.withPattern(pattern).withConfiguration(conf);
        builder.withLayout(patternBuilder.build());
      }
      return builder.setConfiguration(conf).build();
    } else if (clz.equals("quararix.logs.SessionAppender")) {
      try {
        // Created through its no-argument constructor and returned unstarted; configureInternal
        // starts it.
        return (Appender) Class.forName(clz).newInstance();
      } catch (Exception e) {
        throw new IllegalArgumentException(e);
      }
    } else {
      // Any other appender class is rejected, with the class name as the message.
      throw new IllegalArgumentException(clz);
    }
  }

}
