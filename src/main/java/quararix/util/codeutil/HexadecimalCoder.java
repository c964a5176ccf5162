/*
 * Runs the replace coder first and then rewrites selected punctuation characters as hexadecimal
 * tokens of the form 0x<hex>x9. Decoding undoes the two steps in the reverse order. Two static
 * maps, built once from the code list, translate a character to its lowercase hex text and back.
 */
package quararix.util.codeutil;

import java.util.HashMap;
import java.util.Map;

import quararix.util.StringUtil;

public class HexadecimalCoder implements ICoder {
    private static ICoder replaceCoder = new ReplaceCoder();
    private static final String PRFIX_CHAR = "0x";

    private static final String SUFFIX_CHAR = "x9";

    private static final int[] CHAR_CODE_LIST = { 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 58, 59, 60, 61, 62, 63, 64,
            91, 92, 93, 94, 95, 96, 120, 123, 124, 125, 126 };

    private static Map<Character, String> specialCharToHex = new HashMap<Character, String>(CHAR_CODE_LIST.length);
    private static Map<String, Character> hexTospecialChar = new HashMap<String, Character>(CHAR_CODE_LIST.length);
    static {
        // Integer.toHexString gives lowercase text without leading zeros, so 33 gives "21".
        // Parsing that text back returns the same code, so each entry maps (char) code to that
        // text in both directions.
        for (int charAscii : CHAR_CODE_LIST) {
            String hexString = Integer.toHexString(charAscii);
            int code = Integer.parseInt(hexString, 16);
            char specialChar = (char) code;
            specialCharToHex.put(specialChar, hexString);
            hexTospecialChar.put(hexString, specialChar);
        }
    }

    @Override
    public byte[] encode(byte[] dataByte) {
        dataByte = replaceCoder.encode(dataByte);
        return convertToHexadecimal(dataByte);
    }

    @Override
    public byte[] decode(byte[] dataByte) {
        if (dataByte == null) {
            return null;
        }
        String dataStr = CodeHandler.byteArrayToStrByUTF8(dataByte);
        int beginIndex = dataStr.indexOf(PRFIX_CHAR);
        // With no prefix anywhere the text holds no tokens, so only the replace step is undone.
        if (beginIndex < 0) {
            return replaceCoder.decode(dataByte);
        }
        int lastIndex = 0;
        StringBuilder sb = new StringBuilder();
        while (beginIndex >= 0) {
            int endIndex = dataStr.indexOf(SUFFIX_CHAR, beginIndex);
            // A prefix with no suffix after it ends the scan, and the tail from lastIndex on is
            // then copied unchanged.
            if (endIndex < 0) {
                break;
            }
            sb.append(dataStr, lastIndex, beginIndex);
            String key = dataStr.substring(beginIndex + PRFIX_CHAR.length(), endIndex);
            Character value = hexTospecialChar.get(key);
            // Text between the markers that is not a known hex code, such as 0xzzx9, is copied
            // back unchanged together with its markers.
            if (value == null) {
                sb.append(PRFIX_CHAR + key + SUFFIX_CHAR);
            } else {
                sb.append(value);
            }
            lastIndex = endIndex + SUFFIX_CHAR.length();
            beginIndex = dataStr.indexOf(PRFIX_CHAR, lastIndex);
        }
        sb.append(dataStr.substring(lastIndex, dataStr.length()));
        byte[] resultByte = CodeHandler.strToByteArrayByUTF8(sb.toString());
        // The replace step is undone last because encode applied it first.
        return replaceCoder.decode(resultByte);
    }

    /**
     * 判断一个字符是否是合法的十六进制字符
     *
     * @param c char 要判断的字符
     * @return boolean true：是，false：否
     */
    private boolean isHex(char c) {
        if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
            return true;
        }
        return false;
    }

    /**
     * 将特殊字符替换为"0x" + 十六进制码 + "x9"的形式
     *
     * @param dataByte byte[]
     * @return byte[]
     */
    private byte[] convertToHexadecimal(byte[] dataByte) {
        String str = "";
        str = CodeHandler.byteArrayToStrByUTF8(dataByte);
        char[] strCh = str.toCharArray();
        StringBuffer stringBuffer = new StringBuffer();
        int length = str.length();
        for (int i = 0; i < length; i++) {
            // Each character in the table becomes a token, so the character with code 33 becomes
            // 0x21x9; all other characters are copied as they are.
            String specialChar = specialCharToHex.get(strCh[i]);
            if (!StringUtil.isNullOrEmpty(specialChar)) {
                stringBuffer.append(PRFIX_CHAR + specialChar + SUFFIX_CHAR);
            } else {
                stringBuffer.append(strCh[i]);
            }
        }
        return CodeHandler.strToByteArrayByUTF8(stringBuffer.toString());
    }
}
