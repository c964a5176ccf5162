package quararix.util.codeutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;

/**
 * Coding of XML interface data, streamed, with the system coder of CodeHandler. A coder works on
 * whole texts, so the data is coded in one piece.
 */
public final class XCodeHandler {
    private XCodeHandler() {
    }

    /**
     * 编码，返回写入数据的流
     *
     * @param out OutputStream 接收编码后数据的流
     * @return OutputStream that collects what is written. Its close writes all of it, encoded,
     *         to out and closes out.
     */
    public static OutputStream encode(final OutputStream out) {
        return new ByteArrayOutputStream() {
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (closed) {
                    return;
                }
                closed = true;
                out.write(CodeHandler.enCode(toByteArray()));
                out.close();
            }
        };
    }

    /**
     * 解码，读完并关闭in
     *
     * @param in InputStream 编码后的数据
     * @return InputStream of the decoded data
     */
    public static InputStream decode(InputStream in) {
        try {
            byte[] dataByte = StringUtil.streamToByteArray(in);
            in.close();
            return new ByteArrayInputStream(CodeHandler.deCode(dataByte));
        } catch (IOException e) {
            throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
        }
    }
}
