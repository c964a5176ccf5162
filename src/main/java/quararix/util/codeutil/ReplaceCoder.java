package quararix.util.codeutil;

/**
 * Default wire coder, registered as SF1. Each visible ASCII byte (33 '!' to 126 '~') is replaced by
 * the one OFFSET places on in that range, wrapping round, and decoding moves it back. Every other
 * byte passes unchanged: space, control characters and all bytes of multi-byte UTF-8 characters
 * (0x80 and above). UTF-8 text therefore stays UTF-8 text, and decode(encode(b)) equals b for any
 * bytes. A null array stays null.
 */
public class ReplaceCoder implements ICoder {
    private static final int FIRST_CHAR = 33;

    private static final int CHAR_COUNT = 94;

    private static final int OFFSET = 47;

    @Override
    public byte[] encode(byte[] dataByte) {
        return replace(dataByte, OFFSET);
    }

    @Override
    public byte[] decode(byte[] dataByte) {
        return replace(dataByte, CHAR_COUNT - OFFSET);
    }

    /**
     * Returns a new array; the given one is left as it was.
     */
    private static byte[] replace(byte[] dataByte, int offset) {
        if (dataByte == null) {
            return null;
        }
        byte[] result = new byte[dataByte.length];
        for (int i = 0; i < dataByte.length; i++) {
            int b = dataByte[i];
            if (b >= FIRST_CHAR && b < FIRST_CHAR + CHAR_COUNT) {
                b = FIRST_CHAR + (b - FIRST_CHAR + offset) % CHAR_COUNT;
            }
            result[i] = (byte) b;
        }
        return result;
    }
}
