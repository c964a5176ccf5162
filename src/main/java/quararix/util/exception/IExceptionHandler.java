/*
 * Plug-in for ExceptionUtil; accept decides whether the other two methods handle a throwable.
 */
package quararix.util.exception;

public interface IExceptionHandler {
    public boolean accept(Throwable t);

    public String getStackTraceInfo(Throwable t);
    
    public String getDetail(Throwable t);
}
