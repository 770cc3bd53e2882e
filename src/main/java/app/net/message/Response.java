package app.net.message;

/**
 * Base class for a response from server. 
 */
public abstract class Response {
	/** Resulting status code */
	public int status = STATUS_OK;
	
	/** Error code when status is not {@link #STATUS_OK} */
	public int errorCode = 0;
	
	/** The server's message with an errorCode of 300 or more */
	public String errorMessage;
	
	/** Everything is ok, no error */
	public static final int STATUS_OK = 0;
}
