/*
 * Formats exceptions through registered IExceptionHandler plug-ins, and falls back to default
 * formatting when none of them accepts the throwable. Handlers are kept in a static list in
 * registration order, and the first one whose accept returns true produces the result.
 */
package quararix.util.exception;

import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.util.StringUtil;

public final class ExceptionUtil {
    private static List<IExceptionHandler> exceptionHandlers = new ArrayList<IExceptionHandler>();

    private ExceptionUtil() {
    }

    /**
     * Duplicates are not checked, so registering the same handler twice adds a second entry.
     */
    public static void registerRequestOperationLogHandler(IExceptionHandler handler) {
        exceptionHandlers.add(handler);
    }

    public static String getStackTraceInfo(Throwable t) {
        if (t == null) {
            return null;
        }
        for (IExceptionHandler handler : exceptionHandlers) {
            if (handler.accept(t)) {
                return handler.getStackTraceInfo(t);
            }
        }
        return StringUtil.getStackTraceInfo(t);
    }

    /**
     * 取异常中detail
     */
    public static String getDetail(Throwable t) {
        // Only a QuararixException carries a detail. Null or any other type returns null before any
        // handler is asked.
        if (t == null || !(t instanceof QuararixException)) {
            return null;
        }
        for (IExceptionHandler handler : exceptionHandlers) {
            if (handler.accept(t)) {
                return handler.getDetail(t);
            }
        }
        // No handler accepted, so the exception's own detail is used.
        return ((QuararixException) t).getDetail();
    }
}
