/*
 * Server response that carries a raw byte payload, such as image file data.
 */
package app.net.message;

public class BinaryResponse extends Response {
	public byte[] data;
}
