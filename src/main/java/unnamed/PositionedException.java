package unnamed;

public final class PositionedException extends Exception
{
	public Throwable cause;

	public PositionedException(String message, XmlParser parser, Throwable cause)
	{
		super(
				(message == null ? "" : message + " ") +
				(parser == null ? "" : "(position:" + parser.getPosition() + ") ") +
				(cause == null ? "" : "caused by: " + cause));
		
		this.cause = cause;
	}
	
	public final void printStackTrace()
	{
		if (this.cause == null)
		{
			super.printStackTrace();
			return;
		}

		synchronized (System.err)
		{
			System.err.println(super.getMessage() + "; nested exception is:");
			this.cause.printStackTrace();
		}
	}
}
