package quararix.util.encrypt;

/**
 * 用户密码加密器
 *
 */
public interface IUserPasswordEncryptor {
	/**
	 * 根据原始密码生成加密的密码，该密码在用户登录过程中用于与数据库中的加密密码进行比较
	 * @param password 原始密码
	 * @return 加密密码
	 */
	String encrypt(String password);

    /**
     * 验证指定的明文密码是否与指定的密文密码一致
     * @param targetPassword 指定的明文密码
     * @param encryptedPassword 指定的密文密码
     * @return 两个密码一致时，返回true，否则返回false
     */
	boolean isPasswordValidate(String targetPassword, String encryptedPassword);
}
