package sun.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;

public class BASE64Encoder {

	/**
	 * 编码字节数组为base64字符串
	 * 
	 * @param buff 二进制数组数据
	 * @return base64字符串
	 */
    public String encode(byte buff[]) {
    	return Base64.encodeBase64String(buff);
        
    }

	/**
	 * 将字节数组编码为base64，写至给定输出流
	 *
	 * @param buff 二进制数组数据
	 * @param out 输出流
	 * @throws IOException
	 */
    public void encode(byte buff[], OutputStream out) throws IOException {
    	out.write(Base64.encodeBase64(buff));
        
    }

	/**
	 * 读取输入流内容，每57字节经过base64编码为一行，并写输出流
	 * @param in InputStream
	 * @param out OutputStream
	 * @throws IOException
	 */
    public void encode(InputStream in, OutputStream out) throws IOException {
        // 57 input bytes encode to exactly 76 characters, with no padding.
        int bytesPerLine = 57;
        byte buff[] = new byte[bytesPerLine];
		int count;
        // Full chunks end with a newline, but a short final chunk does not. An empty stream writes
        // nothing.
        while ((count = readFully(in, buff)) >= 0) {
            if(count != bytesPerLine)
            {
            	byte[] newBuff = new byte[count];
            	System.arraycopy(buff, 0, newBuff, 0, count);
          		 out.write(Base64.encodeBase64(newBuff));
            	break;
            }
          	out.write(Base64.encodeBase64(buff));
  		   	out.write('\n');
        }

    }

	/**
	 * 从给定的输入流中读取数据填满给定字节数组
	 *
	 * @param in 数据输入流
	 * @param buff 目标字节数组
	 * @return 读取长度，未读到数据时为-1
	 * @throws IOException
	 */
    protected int readFully(InputStream in, byte buff[]) throws IOException {
        int total = 0;
        int len = buff.length;
        // A single read may return fewer bytes, so this keeps reading until the buffer is full or
        // the stream ends.
        while (total < len) {
            int count;
            if ((count = in.read(buff, total, len - total)) < 0)
                break;
            total += count;
        }

        // Returns -1 only when nothing was read at all.
        return total == 0 ? -1 : total;
    }

   
}
