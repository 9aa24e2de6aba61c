package ar.com.qualavan.lg;

@SuppressWarnings("serial")
public class LGException extends Exception 
{
	private LGExceptionCode code;
	
	public enum LGExceptionCode
	{
		DEVICE_NOT_FOUND
	}
	
	public LGException(String arg, Throwable t)
	{
		super(arg, t);
	}
	
	public LGException(String arg, LGExceptionCode code)
	{
		super(arg);
		this.code = code;
	}
	
	public LGException(String arg)
	{
		super(arg);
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
