/*
 * An unchecked exception whose message is the text of its error code. When it wraps another
 * QuararixException it flattens one level by taking over that exception's code, cause and detail.
 * Stack traces are shortened lazily on the first read or print. toString adds converted SQL error
 * text and an escaped detail after the code.
 */
package quararix;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;

import quararix.sqlexception.QuararixExceptionConvertor;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;

/**
 * Unchecked exception carrying an error code. When a QuararixException is wrapped, the wrapper
 * keeps the inner code.
 */
public class QuararixException extends RuntimeException implements Serializable
{
	private static final long serialVersionUID = -7643808918438424154L;

	/**
	 * The error code; getMsg and the constructors' messages come from its toString.
	 */
	private Enum errorCode;

	/**
	 * The throwable used to build the short stack trace. For a wrapped QuararixException this is
	 * that exception's cause, or the exception itself when it has no cause.
	 */
	private Throwable t;
	
	/**
	 * Free-form text added to toString after HTML escaping, and carried over when this exception
	 * is wrapped.
	 */
	private String detail;
	
	/**
	 * 初始化错误代码，下级异常为SmartbiException时以其错误代码为准，
	 * 内存溢出时使用OUT_OF_MEMORY_ERROR，否则使用当前错误代码
	 */
	private static Enum getErrorCode(Enum errorCode, Throwable t)
	{
		// A nested QuararixException's code wins, so rewrapping keeps the innermost code. An
		// OutOfMemoryError always maps to OUT_OF_MEMORY_ERROR.
		Enum code = null;
		if(t instanceof QuararixException)
		{
			code = ((QuararixException)t).getErrorCode();
		}else if(t instanceof OutOfMemoryError)
		{
			code = CommonErrorCode.OUT_OF_MEMORY_ERROR;
		}
		else
		{
			code = errorCode;
		}
		return code;
	}
	
	private static Throwable getCause(Throwable t)
	{
		// Skips one QuararixException level so the wrapper does not appear twice in the cause
		// chain.
		return t instanceof QuararixException ? t.getCause() : t;
	}
	
	public QuararixException(Enum errorCode)
	{
		super(errorCode.toString());
		setErrorCode(errorCode);
	}

	public QuararixException(Enum errorCode, Throwable t)
	{
		// The message and cause must be worked out by the static helpers, because super must run
		// before any field can be set.
		super(getErrorCode(errorCode, t).toString(), getCause(t));
		if(t instanceof QuararixException)
		{
			setErrorCode(((QuararixException)t).getErrorCode());
			// Taking the inner cause makes the wrapper point past the inner exception, which
			// matches what getCause passed to super.
			this.t = ((QuararixException)t).getCause();
			this.detail = ((QuararixException)t).detail;
			if(this.t == null)
				this.t = t;
		}else if(t instanceof OutOfMemoryError)
		{
			setErrorCode(CommonErrorCode.OUT_OF_MEMORY_ERROR);
			this.t = t;
		}
		else
		{
			setErrorCode(errorCode);
			this.t = t;
		}
	}
	
	@Override
	public void printStackTrace()
	{
		initStackTrace();
		super.printStackTrace();
	}
	
	@Override
	public void printStackTrace(PrintStream s)
	{
		initStackTrace();
		super.printStackTrace(s);
	}
	
	@Override
	public void printStackTrace(PrintWriter s)
	{
		initStackTrace();
		super.printStackTrace(s);
	}
	
	@Override
	public StackTraceElement[] getStackTrace()
	{
		initStackTrace();
		return super.getStackTrace();
	}
	
	@Override
	public void setStackTrace(StackTraceElement[] stackTrace) 
	{
		// Marking the trace as set stops a later lazy rewrite from replacing a trace that was
		// given explicitly.
		stackTraceInitialized = true;
		super.setStackTrace(stackTrace);
	}
	
	private boolean stackTraceInitialized;
	
	private void initStackTrace()
	{
		if(stackTraceInitialized) return;
		// The flag is set before getStackTrace is called below, so that the overridden
		// getStackTrace returns at once instead of recursing back into this method.
		stackTraceInitialized = true;
		if(t != null)
		{
			if(!(t instanceof QuararixException))
			{
				// Three frames: where this was thrown, a "..." marker, and the cause's first frame
				// from a quararix class.
				StackTraceElement[] newTrace = new StackTraceElement[3];
				// 第一个为当前抛出位置，第二个为省略标记，第三个为下级异常中第一个出自smartbi的位置
				newTrace[0] = getStackTrace()[0];
				newTrace[1] = new StackTraceElement(".", ".", "...", -1);
				for(StackTraceElement item: t.getStackTrace()){
					if(item.getClassName().startsWith("quararix")){
						newTrace[2] = item;
						break;
					}
				}
				
				// 找不到出自smartbi的位置时保留原堆栈
				if(newTrace[2] != null)
					setStackTrace(newTrace);
			}
			else
			{
				// Adopts the nested QuararixException's trace unchanged.
				setStackTrace(t.getStackTrace());
			}
		}
	}

	
	/**
	 * Returns this, so a detail can be attached in one throw statement.
	 */
	public QuararixException setDetail(String detail)
	{
		this.detail = detail;
		return this;
	}
	
	
	public String getDetail()
	{
		return this.detail;
	}

	public Enum getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(Enum errorCode)
	{
		this.errorCode = errorCode;
	}
	
	public String getStackTraceInfo() 
	{
	    return StringUtil.getStackTraceInfo(this);
	}

	public String getMsg()
	{
		return errorCode.toString();
	}
	
	@Override
	public String toString()
	{
		String msg = getMsg();
		// This is the cause passed to super, so for a wrapped QuararixException it is already the
		// inner exception's cause.
		Throwable t = getCause();
		if(t instanceof SQLException) 
		{
		    String errorInfo = QuararixExceptionConvertor.convert(t);
		    // Example: code text "DB_ERROR", a converted SQL message "x" and the detail "y" give
		    // "DB_ERROR:x:y". A null conversion simply adds nothing.
		    if(errorInfo != null)
		    	msg += ":" + errorInfo;
		}
		
		if(getDetail() != null)
			msg += ":" + StringUtil.replaceHTML2(getDetail());
		
		return msg;
	}
}
