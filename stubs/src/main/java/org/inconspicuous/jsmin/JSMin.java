package org.inconspicuous.jsmin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the single-class JavaScript minifier the library calls (not served by a registry).
 * It copies string and regular expression literals as they are, drops comments, and keeps white
 * space only where two tokens would otherwise join, or a line break where one may end a statement.
 */
public class JSMin {

	private final InputStream in;

	private final OutputStream out;

	public JSMin(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void jsmin() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		String src = new String(buf.toByteArray(), StandardCharsets.UTF_8);
		StringBuilder dst = new StringBuilder(src.length());
		int i = 0;
		boolean space = false;
		boolean newline = false;
		while (i < src.length()) {
			char c = src.charAt(i);
			char next = i + 1 < src.length() ? src.charAt(i + 1) : 0;
			if (c == '/' && next == '/') {
				while (i < src.length() && src.charAt(i) != '\n') {
					i++;
				}
				continue;
			}
			if (c == '/' && next == '*') {
				int end = src.indexOf("*/", i + 2);
				if (end < 0) {
					throw new IOException("Unterminated comment");
				}
				space = true;
				i = end + 2;
				continue;
			}
			if (Character.isWhitespace(c)) {
				space = true;
				newline |= c == '\n' || c == '\r';
				i++;
				continue;
			}
			char prev = dst.length() > 0 ? dst.charAt(dst.length() - 1) : 0;
			if (space && prev != 0) {
				if (newline && endsStatement(prev) && beginsStatement(c)) {
					dst.append('\n');
				} else if (isWord(prev) && isWord(c) || (prev == c && (c == '+' || c == '-'))) {
					dst.append(' ');
				}
			}
			space = false;
			newline = false;
			if (c == '\'' || c == '"' || c == '`' || c == '/' && regexAllowed(prev)) {
				i = copyLiteral(src, i, dst);
			} else {
				dst.append(c);
				i++;
			}
		}
		out.write(dst.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Copies a string or regular expression literal that starts at i; returns the index after it. */
	private static int copyLiteral(String src, int i, StringBuilder dst) throws IOException {
		char quote = src.charAt(i);
		boolean inClass = false;
		dst.append(quote);
		for (i++; i < src.length(); i++) {
			char c = src.charAt(i);
			dst.append(c);
			if (c == '\\' && i + 1 < src.length()) {
				dst.append(src.charAt(++i));
			} else if (quote == '/' && c == '[') {
				inClass = true;
			} else if (quote == '/' && c == ']') {
				inClass = false;
			} else if (c == quote && !inClass) {
				return i + 1;
			} else if (c == '\n' && quote != '`') {
				break;
			}
		}
		throw new IOException(quote == '/' ? "Unterminated regular expression" : "Unterminated string");
	}

	private static boolean isWord(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '\\' || c > 126;
	}

	private static boolean regexAllowed(char prev) {
		return prev == 0 || "(,=:[!&|?{};~+-*%<>".indexOf(prev) >= 0;
	}

	private static boolean endsStatement(char c) {
		return isWord(c) || ")]}'\"`+-".indexOf(c) >= 0;
	}

	private static boolean beginsStatement(char c) {
		return isWord(c) || "([{'\"`+-!~/".indexOf(c) >= 0;
	}

}
