/*
 * Chooses the byte coder used for network transmission data, and converts between strings and
 * UTF-8 bytes for the other coders. Coders are kept by name in a static map, which is filled at
 * class load with the replace, reserve and hexadecimal coders. enCode and deCode look up the
 * configured name through getSystemCoder on every call and hand the bytes to that coder. Data only
 * comes back intact when decoding resolves to the same coder name that encoding used.
 */
package quararix.util.codeutil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;
import quararix.virtual.database.VirtualDatabaseUtil;

public final class CodeHandler {
    private final static Logger LOG = Logger.getLogger(CodeHandler.class);

    private static final String REPLACECODER = "SF1";
    private static final String HEXADECIMALCODER = "SF2";
    private static final String RESERVECODER = "SF3";

    private CodeHandler() {
    }

    /**
     * Shared by all callers and returned as-is by getCodersMap; addCode with an existing name such
     * as SF1 replaces that built-in coder.
     */
    private static Map<String, ICoder> codersMap = new HashMap<String, ICoder>();
    static {
        codersMap.put(REPLACECODER, new ReplaceCoder());
        codersMap.put(RESERVECODER, new ReserveCoder());
        codersMap.put(HEXADECIMALCODER, new HexadecimalCoder());
    }

    public static void addCode(String coderName, ICoder coder) {
        codersMap.put(coderName, coder);
    }

    /**
     * 网络通讯数据编码
     *
     * @param dataByte byte[]
     * @return byte[]
     */
    public static byte[] enCode(byte[] dataByte) {
        ICoder coder = getSystemCoder();
        return coder.encode(dataByte);
    }

    /**
     * 网络通讯数据解码
     *
     * @param dataByte byte[]
     * @return byte[]
     */
    public static byte[] deCode(byte[] dataByte) {
        ICoder coder = getSystemCoder();
        return coder.decode(dataByte);
    }

    /**
     * 获取当前系统的编码器
     */
    private static ICoder getSystemCoder() {
        // The name comes first from the system config value. The JDBC lookup is used when that
        // value is null or empty, or when its call throws. SF1 is used when both are empty. A name
        // that is set but not registered is logged and also falls back to SF1.
        String algorithName = null;
        try {
            algorithName = (String) VirtualDatabaseUtil.getSystemConfigValue("NETWORK_TRANSNISSION_ALGORITHM");
        } catch (Exception e) {
            LOG.error(e);
            algorithName = null;
        }
        if (StringUtil.isNullOrEmpty(algorithName)) {
            algorithName = CommonUtil.getNetWorkAlgorithmByJDBC();
        }
        if (StringUtil.isNullOrEmpty(algorithName)) {
            algorithName = REPLACECODER;
        }
        ICoder coder = codersMap.get(algorithName);
        if (coder == null) {
            LOG.error(CommonErrorCode.INCORRECT_CONFIGURATION_OF_NETWORK_TRANSMISSION_ALGORITHM);
            algorithName = REPLACECODER;
            coder = codersMap.get(algorithName);
        }
        return coder;
    }

    public static Map<String, ICoder> getCodersMap() {
        return codersMap;
    }

    /**
     * A Java platform must support UTF-8, so the wrapping into QuararixException with UNKOWN_ERROR
     * is not expected to run.
     */
    public static String byteArrayToStrByUTF8(byte[] dataByte) {
        try {
            return new String(dataByte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
        }
    }

    public static byte[] strToByteArrayByUTF8(String dataStr) {
        try {
            return dataStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
        }
    }
}
