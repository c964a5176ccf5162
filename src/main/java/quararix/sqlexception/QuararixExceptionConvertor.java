package quararix.sqlexception;

import java.sql.SQLException;

/**
 * 将错误转换为最终用户可读的错误信息
 */
public final class QuararixExceptionConvertor {

	private QuararixExceptionConvertor() {
	}

	/**
	 * 将错误转换为最终用户可读的错误信息
	 * @param t 原始的错误
	 * @return 最终用户可读的错误信息
	 */
	public static String convert(Throwable t) {
        // Returns null for a non-SQLException (the cast fails), a non-MySQL driver or a missing
        // message, so callers must handle null. Connector/J reports some errors, such as a refused
        // login, as a plain SQLException, recognised by the driver class that created it.
        try{
        	// Error code 1045 with SQLState "28000" gives key "1045_28000".
        	String errorKey = ((SQLException)t).getErrorCode() + "_" + ((SQLException)t).getSQLState();
        	String className = t.getClass().getName();
    		if(!className.startsWith("com.mysql.jdbc") && !t.getStackTrace()[0].getClassName().startsWith("com.mysql.jdbc")){
    			return null;
    		}
    		return SQLExceptionMessageHelper.getMessage(errorKey,"MYSQL_SQLEXCEPTION");
        }catch(Exception e){
        	return null;
        }
	}
	

}
