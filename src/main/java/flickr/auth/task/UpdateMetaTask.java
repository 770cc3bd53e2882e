/*
 * Posts a photo's new title, URL-encoded in the query with the session token, as an empty-body
 * request; only status reports the result.
 */
package flickr.auth.task;

import app.net.message.Response;
import app.net.message.SimpleResponse;
import flickr.auth.AuthManager;

/**
 * Sets a photo's title.
 */
public class UpdateMetaTask extends ApiTask {
	public final String id;
	public final String title;

	public UpdateMetaTask(AuthManager manager, String id, String title) {
		super(manager);
		this.id = id;
		this.title = title;
	}

	@Override
	public Response run() {
		SimpleResponse response = new SimpleResponse();
		request(manager, "POST", "settitle?id=" + encode(id) + "&title=" + encode(title) + token(), new byte[0], response);
		return response;
	}
}
