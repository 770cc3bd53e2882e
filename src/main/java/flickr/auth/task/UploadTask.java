/*
 * Reads the whole file into memory, closes the stream and posts the bytes as the request body,
 * with title, permission and token in the query.
 */
package flickr.auth.task;

import app.brilera.p3dio.P3dFile;
import app.net.message.Response;
import app.net.message.SimpleResponse;
import flickr.auth.AuthManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a .p3d file as a photo of the signed-in user.
 */
public class UploadTask extends ApiTask {
	public final InputStream stream;
	public final String title;
	public final int permission;

	public UploadTask(AuthManager manager, InputStream stream, String title, int permission) {
		super(manager);
		this.stream = stream;
		this.title = title;
		this.permission = permission;
	}

	@Override
	public Response run() {
		SimpleResponse response = new SimpleResponse();
		try {
			byte[] data = P3dFile.readAll(stream);
			stream.close();
			request(manager, "POST", "upload?title=" + encode(title) + "&perm=" + permission + token(), data, response);
		} catch (IOException e) {
			// A read failure sets status only: errorCode and errorMessage keep the new response's
			// values, and no request is sent.
			response.status = 1;
		}
		return response;
	}
}
