package org.apache.log4j;

import java.util.Properties;

public final class PropertyConfigurator {

  private PropertyConfigurator() {}

  /**
   * Forwards to QuararixPropertyConfigurator; a call made while it is already configuring returns
   * at once.
   */
  public static void configure(Properties p) {
    QuararixPropertyConfigurator.configure(p);
  }

}
