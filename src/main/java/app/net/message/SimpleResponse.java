package app.net.message;

/**
 * Ok or error, no other data. 
 */
public class SimpleResponse extends Response {
	
}
