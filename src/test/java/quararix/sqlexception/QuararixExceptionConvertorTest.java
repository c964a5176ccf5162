package quararix.sqlexception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.DbUtil;
import quararix.util.MessageHelper;

public class QuararixExceptionConvertorTest {

	@After
	public void reset() {
		MessageHelper.setCurrentLocale(null);
		SQLExceptionMessageHelper.setCurrentLocale(null);
	}

	/** Connector/J 5.1 meets a closed port: its CommunicationsException reaches the message. */
	static QuararixException unreachableMySQL() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		try {
			DbUtil.getConnection("com.mysql.jdbc.Driver", "jdbc:mysql://127.0.0.1:" + port + "/db", "u", "p", "m");
		} catch (QuararixException e) {
			return e;
		}
		throw new AssertionError("connected to a closed port");
	}

	@Test
	public void mysqlErrorGetsReadableText() throws Exception {
		MessageHelper.setCurrentLocale(Locale.ENGLISH);
		SQLExceptionMessageHelper.setCurrentLocale(Locale.ENGLISH);
		QuararixException e = unreachableMySQL();
		assertEquals(CommonErrorCode.GET_CONNECTION_FAIL, e.getErrorCode());
		assertTrue(e.toString(), e.toString().contains(":The database server cannot be reached:"));

		SQLExceptionMessageHelper.setCurrentLocale(null); // the configured default, zh_CN
		assertTrue(unreachableMySQL().toString().contains(":\u65e0\u6cd5\u8fde\u63a5\u5230\u6570\u636e\u5e93\u670d\u52a1\u5668:"));

		// another driver's SQLException with the same code adds nothing
		assertEquals(CommonErrorCode.GET_CONNECTION_FAIL.toString(),
				new QuararixException(CommonErrorCode.GET_CONNECTION_FAIL, new SQLException("x", "08S01", 0)).toString());
	}
}
