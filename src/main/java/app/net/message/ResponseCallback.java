/*
 * Receives a finished response together with the user data object passed by the caller.
 */
package app.net.message;

public interface ResponseCallback {
	public void onResult(Response result, Object userData);
}
