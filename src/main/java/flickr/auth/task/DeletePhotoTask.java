/*
 * Posts an empty body with the photo id and the session token; the reply's body is discarded, so
 * success shows only in the response's status.
 */
package flickr.auth.task;

import app.net.message.Response;
import app.net.message.SimpleResponse;
import flickr.auth.AuthManager;

/**
 * Deletes one of the signed-in user's photos.
 */
public class DeletePhotoTask extends ApiTask {
	public final String id;

	public DeletePhotoTask(AuthManager manager, String id) {
		super(manager);
		this.id = id;
	}

	@Override
	public Response run() {
		SimpleResponse response = new SimpleResponse();
		request(manager, "POST", "delete?id=" + encode(id) + token(), new byte[0], response);
		return response;
	}
}
