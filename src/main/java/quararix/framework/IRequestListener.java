package quararix.framework;

import javax.servlet.http.HttpServletRequest;

/**
 * Told when a request starts and ends. OperationLogHelper notifies the registered operation log
 * handlers that implement it.
 */
public interface IRequestListener {

	void doStartRequest(HttpServletRequest request);

	void doEndRequest(HttpServletRequest request);
}
