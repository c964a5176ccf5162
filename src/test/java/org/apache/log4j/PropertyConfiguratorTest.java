/*
 * Checks that a log4j 1.x properties configuration passed to PropertyConfigurator sets up a
 * console appender and a rolling-file appender, and that the file's contents come out as expected.
 * The config helper builds the shared set of properties. Each logging test configures log4j, logs
 * through Logger, and then reads the file back from the temporary folder. The last test checks
 * that a configuration naming an unsupported appender class throws an exception instead.
 */
package org.apache.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;

public class PropertyConfiguratorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Sets the root logger to INFO, writing to stdout and to a RollingFileAppender called name that
   * writes to file. A null maxFileSize leaves that key out, so the appender runs with its own
   * default. quiet.name is raised to WARN, so its info calls are dropped.
   */
  private Properties config(File file, String maxFileSize, String name) {
    Properties p = new Properties();
    p.setProperty("log4j.rootLogger", "INFO, stdout, " + name);
    p.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
    p.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
    p.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%p %m%n");
    p.setProperty("log4j.appender." + name, "org.apache.log4j.RollingFileAppender");
    p.setProperty("log4j.appender." + name + ".File", file.getPath());
    if (maxFileSize != null) {
      p.setProperty("log4j.appender." + name + ".MaxFileSize", maxFileSize);
    }
    p.setProperty("log4j.appender." + name + ".MaxBackupIndex", "2");
    p.setProperty("log4j.appender." + name + ".layout", "org.apache.log4j.PatternLayout");
    // %C:%L prints the calling class and line. The first test checks that the class shown is the
    // test class, not the Logger facade.
    p.setProperty("log4j.appender." + name + ".layout.ConversionPattern", "%p %C:%L %m%n");
    p.setProperty("log4j.logger.quiet.name", "WARN");
    return p;
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void logsThroughTheFacadeToTheConfiguredFile() throws Exception {
    File file = new File(tmp.getRoot(), "app.log");
    PropertyConfigurator.configure(config(file, "1MB", "R"));
    Logger log = Logger.getLogger(PropertyConfiguratorTest.class);
    // Logger and LogManager must hand back the same instance for the same class.
    assertSame(log, LogManager.getLogger(PropertyConfiguratorTest.class));

    log.info("hello info");
    // The exception is written as its error code's text, a colon and the detail, which an
    // assertion below looks for in the file.
    log.error("load failed", new QuararixException(CommonErrorCode.UNKOWN_ERROR).setDetail("no table"));
    Logger.getLogger("quiet.name").info("hidden info");
    Logger.getLogger("quiet.name").warn("shown warn");

    String text = read(file);
    assertTrue(text, text.contains("INFO " + PropertyConfiguratorTest.class.getName() + ":"));
    assertTrue(text, text.contains(" hello info"));
    // This text would appear if %C resolved to the facade instead of to the caller.
    assertFalse(text, text.contains("org.apache.log4j.Logger:"));
    assertTrue(text, text.contains(CommonErrorCode.UNKOWN_ERROR.toString() + ":no table"));
    assertTrue(text, text.contains("shown warn"));
    // quiet.name is at WARN, so its info message above is filtered out while its warn message is
    // kept.
    assertFalse(text, text.contains("hidden info"));
  }

  @Test
  public void rollingFileWithoutMaxFileSizeStillWrites() throws Exception {
    File file = new File(tmp.getRoot(), "nosize.log");
    // Even with no MaxFileSize set, the rolling appender must still create the file and write to
    // it.
    PropertyConfigurator.configure(config(file, null, "NoSize"));
    Logger.getLogger(PropertyConfiguratorTest.class).warn("still written");
    assertTrue(read(file).contains("still written"));
  }

  @Test
  public void priorityConstantsAreSetAfterLevelIsUsed() {
    // the facade's calls load Level before anything names Priority
    Logger.getLogger(PropertyConfiguratorTest.class).debug("first");
    // FATAL is above any threshold the root can have, so this holds only if Priority.FATAL refers
    // to a real level even though Level was loaded first.
    assertTrue(Logger.getRootLogger().isEnabledFor(Priority.FATAL));
  }

  @Test
  public void unsupportedAppenderIsRefused() {
    // The refusal depends only on the appender class, and the exception message is exactly that
    // class name.
    Properties p = new Properties();
    p.setProperty("log4j.rootLogger", "INFO, X");
    p.setProperty("log4j.appender.X", "org.apache.log4j.net.SocketAppender");
    try {
      PropertyConfigurator.configure(p);
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("org.apache.log4j.net.SocketAppender", e.getMessage());
    }
  }

}
