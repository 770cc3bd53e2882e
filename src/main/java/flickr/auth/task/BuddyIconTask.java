/*
 * Fetches one user's icon address as trimmed text in the response's message.
 */
package flickr.auth.task;

import app.net.message.Response;
import app.net.message.TextResponse;
import flickr.auth.AuthManager;

/**
 * The address of a user's buddy icon.
 */
public class BuddyIconTask extends ApiTask {
	public final String userId;

	public BuddyIconTask(AuthManager manager, String userId) {
		super(manager);
		this.userId = userId;
	}

	@Override
	public Response run() {
		TextResponse response = new TextResponse();
		byte[] body = request(manager, "GET", "buddyicon?user=" + encode(userId), null, response);
		// On failure message stays unset, and status carries the error from request.
		if (body != null) {
			response.message = new String(body, UTF8).trim();
		}
		return response;
	}
}
