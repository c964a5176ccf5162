package org.apache.log4j;

@Deprecated
public class Priority {

  /**
   * Level instances named as the Level constants but made here, since Level may be loaded first and
   * its constants are not yet set while Priority loads. Levels are matched by name.
   */
  public static final Priority OFF = new Level("OFF");
  public static final Priority TRACE = new Level("TRACE");
  public static final Priority DEBUG = new Level("DEBUG");
  public static final Priority INFO = new Level("INFO");
  public static final Priority WARN = new Level("WARN");
  public static final Priority ERROR = new Level("ERROR");
  public static final Priority FATAL = new Level("FATAL");

  protected Priority() {}

}
