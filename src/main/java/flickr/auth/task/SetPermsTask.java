/*
 * Posts a photo's new permission with an empty body; the number is sent unchanged, so a
 * WebService.Permission is passed as its ordinal plus one, PRIVATE as 5.
 */
package flickr.auth.task;

import app.net.message.Response;
import app.net.message.SimpleResponse;
import flickr.auth.AuthManager;

/**
 * Sets a photo's permission (1 public to 5 private).
 */
public class SetPermsTask extends ApiTask {
	public final String id;
	public final int permission;

	public SetPermsTask(AuthManager manager, String id, int permission) {
		super(manager);
		this.id = id;
		this.permission = permission;
	}

	@Override
	public Response run() {
		SimpleResponse response = new SimpleResponse();
		request(manager, "POST", "setperm?id=" + encode(id) + "&perm=" + permission + token(), new byte[0], response);
		return response;
	}
}
