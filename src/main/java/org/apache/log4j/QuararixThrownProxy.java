/*
 * Both overridden renderings walk the throwable's cause chain. For each QuararixException with a
 * non-null detail, they replace every occurrence of that exception's message in the rendered text
 * with the message, a colon and the detail.
 */
package org.apache.log4j;

import java.util.List;

import quararix.QuararixException;

import smartbixlibs.org.apache.logging.log4j.core.impl.ThrowableProxy;
import smartbixlibs.org.apache.logging.log4j.core.pattern.TextRenderer;

/**
 * Adds each QuararixException's detail to that exception's message in the rendered text.
 */
public class QuararixThrownProxy extends ThrowableProxy {

  public QuararixThrownProxy(Throwable throwable) {
    super(throwable);
  }

  @Override
  public String getMessage() {
    String result = super.getMessage();
    // For example a cause with message Bad input and detail id=7 turns each Bad input into Bad
    // input:id=7, including copies of that text in outer messages.
    for (Throwable t = getThrowable(); t != null; t = t.getCause()) {
      if (t instanceof QuararixException) {
        QuararixException ex = (QuararixException) t;
        String detail = ex.getDetail();
        if (detail != null) {
          String msg = t.getMessage();
          result = result.replace(msg, (msg + ":") + detail);
        }
      }
    }
    return result;
  }

  @Override
  public String getExtendedStackTraceAsString(List<String> ignorePackages, TextRenderer textRenderer, String suffix) {
    String result = super.getExtendedStackTraceAsString(ignorePackages, textRenderer, suffix);
    // The stack trace text gets the same replacement, so the detail also shows in the exception
    // lines of the rendered trace.
    for (Throwable t = getThrowable(); t != null; t = t.getCause()) {
      if (t instanceof QuararixException) {
        QuararixException ex = (QuararixException) t;
        String detail = ex.getDetail();
        if (detail != null) {
          String msg = t.getMessage();
          result = result.replace(msg, (msg + ":") + detail);
        }
      }
    }
    return result;
  }

}
