package flickr.auth;

import android.os.AsyncTask;

import app.brilera.meta.PhotoMeta;
import app.brilera.meta.PhotoTag;
import app.net.message.Response;
import app.net.message.ResponseCallback;
import flickr.auth.task.ApiTask;

/**
 * The web photo service's client: holds the signed-in account and runs calls, reporting each
 * result to its callback.
 */
public class AuthManager implements PhotoMeta {
	/**
	 * The service's base address: the system property brilera.service.url, or this machine.
	 */
	public static String baseUrl = System.getProperty("brilera.service.url", "http://localhost:8765/");

	/**
	 * The signed-in account (key: account id, userName, token), or null.
	 */
	public static PhotoMeta.KeyValueEntry session;

	public final ResponseCallback callback;

	public AuthManager(ResponseCallback callback) {
		this.callback = callback;
	}

	public PhotoMeta.KeyValueEntry getSession() {
		return session;
	}

	/**
	 * Runs its calls in the background, stopping at the first failure, and reports the last
	 * response with the userData it was given.
	 */
	public class ServiceTask extends AsyncTask<ApiTask, Void, Response> implements PhotoTag {
		public final Object userData;

		public ServiceTask(Object userData) {
			this.userData = userData;
		}

		@Override
		protected Response doInBackground(ApiTask... tasks) {
			Response response = null;
			for (ApiTask task : tasks) {
				response = task.run();
				if (response.status != Response.STATUS_OK) {
					break;
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response response) {
			if (callback != null) {
				callback.onResult(response, userData);
			}
		}
	}
}
