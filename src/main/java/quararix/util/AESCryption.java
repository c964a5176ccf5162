package quararix.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import quararix.QuararixException;

/**
 * AES for passwords kept in settings as "{AES}" followed by the cipher text (the Redis URL's
 * password, for one): AES-128 in ECB mode with PKCS#5 padding under the key KEY, the cipher text
 * Base64-encoded, the plain text UTF-8.
 */
public final class AESCryption {
	static final String KEY = "vision.settings!";

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private AESCryption() {
	}

	/**
	 * @param cipherText the Base64 text that follows "{AES}"
	 * @return the plain text
	 * @throws QuararixException UNKOWN_ERROR when the text is not Base64 or was not encrypted with
	 *             KEY
	 */
	public static String decrypt(String cipherText) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			byte[] plain = cipher.doFinal(Base64.getDecoder().decode(cipherText.trim()));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
}
