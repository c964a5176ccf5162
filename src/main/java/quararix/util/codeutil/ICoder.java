package quararix.util.codeutil;

/**
 * 
 *  编码接口
 */
public interface ICoder {
	/**
	 * 对指定的字节数组编码
	 * @param dataByte byte[]
	 * @return byte[]
	 */
    byte[] encode(byte[] dataByte);
    
    /**
     * 对指定的字节数组解码
     * @param dataByte byte[]
     * @return byte[]
     */  
    byte[] decode(byte[] dataByte);
}
