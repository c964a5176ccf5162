/*
 * Checks that ExceptionUtil asks a registered IExceptionHandler first and uses its answers for the
 * throwables it accepts. For other throwables it falls back to the real stack trace and to the
 * exception's own detail. Also checks that noPermission fills an English message template with the
 * path, the operation name and its code.
 */
package quararix.util.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.ExceptionDetailUtil;
import quararix.util.MessageHelper;

public class ExceptionUtilTest {

	@Test
	public void registeredHandlersAreConsulted() {
		ExceptionUtil.registerRequestOperationLogHandler(new IExceptionHandler() {
			public boolean accept(Throwable t) {
				// Only a QuararixException whose detail is exactly "secret" is accepted; "plain"
				// below gets the default treatment.
				return t instanceof QuararixException && "secret".equals(((QuararixException) t).getDetail());
			}
			public String getStackTraceInfo(Throwable t) {
				return "hidden stack";
			}
			public String getDetail(Throwable t) {
				return "hidden detail";
			}
		});
		QuararixException secret = new QuararixException(CommonErrorCode.UNKOWN_ERROR).setDetail("secret");
		QuararixException plain = new QuararixException(CommonErrorCode.UNKOWN_ERROR).setDetail("no table");
		assertEquals("hidden stack", ExceptionUtil.getStackTraceInfo(secret));
		assertEquals("hidden detail", ExceptionUtil.getDetail(secret));
		// The fallback trace is that of where the exception was built, which is this test method.
		assertTrue(ExceptionUtil.getStackTraceInfo(plain).contains("ExceptionUtilTest.registeredHandlersAreConsulted"));
		assertEquals("no table", ExceptionUtil.getDetail(plain));
		// The exception's message "x" is not used as its detail; a non-QuararixException gives
		// null.
		assertNull(ExceptionUtil.getDetail(new IllegalStateException("x")));
	}

	@Test
	public void noPermissionFillsTheTemplate() {
		// The locale is set before the call so that the template resolves to its English text.
		MessageHelper.setCurrentLocale(Locale.ENGLISH);
		assertEquals("Insufficient permission: Hide filter (DIMENSION_FILTER_HIDE) is required on /common/transito",
				ExceptionDetailUtil.noPermission("/common/transito", "Hide filter", "DIMENSION_FILTER_HIDE"));
	}
}
