/*
 * Runs the sign-in on a background thread, then on the main thread stores the account as
 * AuthManager's shared session and hands it to the gallery.
 */
package flickr.auth;

import android.os.AsyncTask;

import app.brilera.meta.PhotoMeta;
import app.gallery.GalleryEventListener;
import app.net.message.TextResponse;
import flickr.auth.task.ApiTask;

import com.quanevex.brilera.PhotoGalleryActivity;

/**
 * Signs in: a stored token is checked, with none the service's sign-in is asked. The account, or
 * null, goes to the gallery's onLoginResult.
 */
public class AuthTask extends AsyncTask<String, Void, PhotoMeta.KeyValueEntry> {
	public final PhotoGalleryActivity activity;
	public final AuthManager manager;
	public final PhotoMeta.PhotoMarker marker;

	public AuthTask(PhotoGalleryActivity activity, AuthManager manager, PhotoMeta.PhotoMarker marker) {
		this.activity = activity;
		this.manager = manager;
		this.marker = marker;
	}

	@Override
	protected PhotoMeta.KeyValueEntry doInBackground(String... tokens) {
		// Called with no argument, the task asks for a new sign-in.
		String token = tokens.length > 0 ? tokens[0] : null;
		TextResponse response = new TextResponse();
		// The check answers "id<TAB>name", the sign-in "token<TAB>id<TAB>name".
		byte[] body = token != null
				? ApiTask.request(manager, "GET", "auth/check?token=" + ApiTask.encode(token), null, response)
				: ApiTask.request(manager, "GET", "auth/signin", null, response);
		if (body == null) {
			return null;
		}
		String[] fields = new String(body, ApiTask.UTF8).trim().split("\t");
		// The sign-in reply carries the token first: "abc<TAB>42<TAB>Ann" gives token "abc" and
		// fields {"42", "Ann"}, the check's layout.
		if (token == null) {
			if (fields.length < 3) {
				return null;
			}
			token = fields[0];
			fields = new String[]{fields[1], fields[2]};
		}
		if (fields.length < 2) {
			return null;
		}
		// The account id and name both come from the reply; a failed request, or a body with too
		// few fields, gives null instead.
		PhotoMeta.KeyValueEntry user = new PhotoMeta.KeyValueEntry(fields[0], fields[1]);
		user.userName = fields[1];
		user.token = token;
		return user;
	}

	@Override
	protected void onPostExecute(PhotoMeta.KeyValueEntry user) {
		// Set even when null, so a failed check signs the user out.
		AuthManager.session = user;
		((GalleryEventListener) marker).activity.onLoginResult(user);
	}
}
