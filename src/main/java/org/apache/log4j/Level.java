/*
 * Seven named level constants and an exact, case-sensitive lookup from a level name to one of
 * them.
 */
package org.apache.log4j;

/**
 * Log4j 1 style level constants, looked up by name.
 **/
@Deprecated
public class Level extends Priority {

  /**
   * These are separate objects from Priority's constants of the same names, so levels from the two
   * classes are equal only by name (toString), not by identity.
   */
  public static final Level OFF = new Level("OFF");
  public static final Level TRACE = new Level("TRACE");
  public static final Level DEBUG = new Level("DEBUG");
  public static final Level INFO = new Level("INFO");
  public static final Level WARN = new Level("WARN");
  public static final Level ERROR = new Level("ERROR");
  public static final Level FATAL = new Level("FATAL");
  private String name;

  protected Level(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return this.name;
  }

  /**
   * The argument is compared with each constant's name using equals, so null, unknown or
   * lower-case names give null; for example toLevel("info") returns null, and toLevel("info",
   * Level.WARN) then gives WARN.
   */
  public static Level toLevel(String level) {
    if (OFF.toString().equals(level)) {
      return OFF;
    }
    if (TRACE.toString().equals(level)) {
      return TRACE;
    }
    if (DEBUG.toString().equals(level)) {
      return DEBUG;
    }
    if (INFO.toString().equals(level)) {
      return INFO;
    }
    if (WARN.toString().equals(level)) {
      return WARN;
    }
    if (ERROR.toString().equals(level)) {
      return ERROR;
    }
    if (FATAL.toString().equals(level)) {
      return FATAL;
    }
    return null;
  }

  public static Level toLevel(String level, Level defaultLevel) {
    Level l = toLevel(level);
    return l == null ? defaultLevel : l;
  }

}
