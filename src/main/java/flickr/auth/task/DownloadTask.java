/*
 * Fetches a photo in the requested size, adding the session token when signed in.
 */
package flickr.auth.task;

import app.net.message.BinaryResponse;
import app.net.message.Response;
import flickr.auth.AuthManager;

/**
 * A photo's bytes: size 2 its thumbnail, 5 the full .p3d file.
 */
public class DownloadTask extends ApiTask {
	public final String id;
	public final int size;

	public DownloadTask(AuthManager manager, String id, int size) {
		super(manager);
		this.id = id;
		this.size = size;
	}

	@Override
	public Response run() {
		BinaryResponse response = new BinaryResponse();
		// data is null when the request fails, with status and errorCode set by request.
		response.data = request(manager, "GET", "photo?id=" + encode(id) + "&size=" + size + token(), null, response);
		return response;
	}
}
