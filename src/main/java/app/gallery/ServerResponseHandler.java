package app.gallery;

import app.net.message.Response;
import app.net.message.ResponseCallback;

public class ServerResponseHandler implements ResponseCallback {
	public final PhotoActivityBase activity;

	public ServerResponseHandler(PhotoActivityBase activity) {
		this.activity = activity;
	}

	/**
	 * onImageDeleted runs when handleResponse returns false, which is when status is STATUS_OK: the
	 * photo is deleted.
	 */
	@Override
	public void onResult(Response result, Object userData) {
		if (!activity.handleResponse(result)) {
			activity.onImageDeleted();
		}
	}
}
