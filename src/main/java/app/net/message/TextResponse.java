/*
 * Server response whose payload is a single text message.
 */
package app.net.message;

public class TextResponse extends Response {
	public String message;
}
