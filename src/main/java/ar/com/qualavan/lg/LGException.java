/*
 * Checked exception for device errors, optionally tagged with an LGExceptionCode whose only
 * constant is DEVICE_NOT_FOUND.
 */
package ar.com.qualavan.lg;

@SuppressWarnings("serial")
public class LGException extends Exception 
{
	/**
	 * Null unless set by the code constructor or setCode.
	 */
	private LGExceptionCode code;
	
	public enum LGExceptionCode
	{
		DEVICE_NOT_FOUND
	}
	
	public LGException(String message, Throwable t)
	{
		super(message, t);
	}
	
	public LGException(String message, LGExceptionCode code)
	{
		super(message);
		this.code = code;
	}
	
	public LGException(String message)
	{
		super(message);
	}

	public LGExceptionCode getCode() 
	{
		return code;
	}

	public void setCode(LGExceptionCode code) 
	{
		this.code = code;
	}
}
