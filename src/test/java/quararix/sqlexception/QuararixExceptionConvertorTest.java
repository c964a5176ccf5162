package quararix.sqlexception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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

	/** A server that answers the login with MySQL's error packet 1045/28000, "Access denied". */
	static QuararixException refusedMySQL() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				try (Socket s = server.accept()) {
					ByteArrayOutputStream hello = new ByteArrayOutputStream();
					hello.write(10);
					hello.write("5.7.0\0\1\0\0\0abcdefgh\0".getBytes(StandardCharsets.ISO_8859_1));
					// capabilities LONG_PASSWORD, PROTOCOL_41, SECURE_CONNECTION, PLUGIN_AUTH;
					// utf8; status; 21 bytes of scramble; 10 reserved bytes
					hello.write(new byte[] { 1, (byte) 0x82, 33, 2, 0, 8, 0, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
					hello.write("ijklmnopqrst\0mysql_native_password\0".getBytes(StandardCharsets.ISO_8859_1));
					packet(s.getOutputStream(), 0, hello.toByteArray());
					s.getInputStream().read(new byte[4096]); // the client's login
					packet(s.getOutputStream(), 2, "\u00ff\u0015\u0004#28000Access denied for user 'u'".getBytes(StandardCharsets.ISO_8859_1));
					s.getInputStream().read();
				} catch (IOException e) {
					// the client went away
				}
			});
			t.start();
			try {
				DbUtil.getConnection("com.mysql.jdbc.Driver", "jdbc:mysql://127.0.0.1:" + server.getLocalPort() + "/db", "u", "p", "m");
			} catch (QuararixException e) {
				return e;
			} finally {
				t.join(5000);
			}
		}
		throw new AssertionError("a refused login connected");
	}

	private static void packet(OutputStream out, int seq, byte[] payload) throws IOException {
		out.write(new byte[] { (byte) payload.length, (byte) (payload.length >> 8), 0, (byte) seq });
		out.write(payload);
		out.flush();
	}

	@Test
	public void mysqlErrorGetsReadableText() throws Exception {
		MessageHelper.setCurrentLocale(Locale.ENGLISH);
		SQLExceptionMessageHelper.setCurrentLocale(Locale.ENGLISH);
		QuararixException e = unreachableMySQL();
		assertEquals(CommonErrorCode.GET_CONNECTION_FAIL, e.getErrorCode());
		assertTrue(e.toString(), e.toString().contains(":The database server cannot be reached:"));

		String refused = refusedMySQL().toString();
		assertTrue(refused, refused.contains(":Access denied: the user name or password is wrong"));

		SQLExceptionMessageHelper.setCurrentLocale(null); // the configured default, zh_CN
		assertTrue(unreachableMySQL().toString().contains(":\u65e0\u6cd5\u8fde\u63a5\u5230\u6570\u636e\u5e93\u670d\u52a1\u5668:"));

		// another driver's SQLException with the same code adds nothing
		assertEquals(CommonErrorCode.GET_CONNECTION_FAIL.toString(),
				new QuararixException(CommonErrorCode.GET_CONNECTION_FAIL, new SQLException("x", "08S01", 0)).toString());
	}
}
