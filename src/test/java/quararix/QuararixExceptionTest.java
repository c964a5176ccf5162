/*
 * Checks how the error-code enums and QuararixException turn into text and what data they keep.
 * The message language comes first from the thread's locale in MessageHelper and otherwise from
 * the language in CommonConfiguration. reset clears both after each test so later tests see the
 * defaults. Wrapping another QuararixException takes over its code, detail and cause.
 */
package quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

import quararix.export.ExportMessage;
import quararix.util.CommonErrorCode;
import quararix.util.MessageHelper;

public class QuararixExceptionTest {

	@After
	public void reset() {
		MessageHelper.setCurrentLocale(null);
		CommonConfiguration.getInstance().setLanguage(null);
	}

	@Test
	public void messagesFollowThreadLocaleThenConfiguration() {
		MessageHelper.setCurrentLocale(Locale.ENGLISH);
		String english = CommonErrorCode.GET_CONNECTION_FAIL.toString();
		assertNotEquals("GET_CONNECTION_FAIL", english);
		MessageHelper.setCurrentLocale(null);
		// With no thread locale, the default language gives text that differs from the English
		// text.
		String chinese = CommonErrorCode.GET_CONNECTION_FAIL.toString();
		assertNotEquals(english, chinese);
		CommonConfiguration.getInstance().setLanguage("en");
		// Setting the configuration language to en now gives the same text as the thread-locale
		// English.
		assertEquals(english, CommonErrorCode.GET_CONNECTION_FAIL.toString());
		assertNotEquals("DOWNLOAD_FILE", ExportMessage.DOWNLOAD_FILE.toString());
	}

	@Test
	public void wrappingKeepsCodeAndDetail() {
		IOException io = new IOException("disk");
		QuararixException inner = new QuararixException(CommonErrorCode.GET_CONNECTION_FAIL, io).setDetail("pool t1");
		// outer's own UNKOWN_ERROR gives way to inner's code, and outer reports inner's detail and
		// inner's cause, the IOException.
		QuararixException outer = new QuararixException(CommonErrorCode.UNKOWN_ERROR, inner);
		assertSame(CommonErrorCode.GET_CONNECTION_FAIL, outer.getErrorCode());
		assertSame(io, outer.getCause());
		assertEquals("pool t1", outer.getDetail());
		assertEquals(CommonErrorCode.GET_CONNECTION_FAIL + ":pool t1", outer.toString());
		// An OutOfMemoryError cause turns UNKOWN_ERROR into OUT_OF_MEMORY_ERROR.
		assertSame(CommonErrorCode.OUT_OF_MEMORY_ERROR,
				new QuararixException(CommonErrorCode.UNKOWN_ERROR, new OutOfMemoryError()).getErrorCode());
	}

}
