/*
 * Decodes Base64 text into bytes through Apache Commons Codec.
 */
package sun.misc;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

public class BASE64Decoder {

	 public byte[] decodeBuffer(String str) throws IOException {
		return Base64.decodeBase64(str);
	}

}
