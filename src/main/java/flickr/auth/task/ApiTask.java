package flickr.auth.task;

import app.net.message.Response;
import flickr.auth.AuthManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * One call to the web photo service.
 */
public abstract class ApiTask {
	public static final Charset UTF8 = Charset.forName("UTF-8");

	public final AuthManager manager;

	public ApiTask(AuthManager manager) {
		this.manager = manager;
	}

	/**
	 * Makes the call and returns its response; a failure is in the response's status.
	 */
	public abstract Response run();

	/**
	 * The signed-in account's token as a query parameter, or an empty string.
	 */
	public String token() {
		return manager.getSession() != null ? "&token=" + encode(manager.getSession().token) : "";
	}

	public static String encode(String text) {
		try {
			return URLEncoder.encode(text != null ? text : "", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends the request and returns the reply's body. On failure it returns null and marks the
	 * response: errorCode is the service's code (300 or more), or 0 when no connection was made.
	 */
	public static byte[] request(AuthManager manager, String method, String path, byte[] body, Response response) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(AuthManager.baseUrl + path).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = connection.getResponseCode();
			if (code >= 300) {
				response.status = 1;
				response.errorCode = code;
				response.errorMessage = connection.getResponseMessage();
				connection.disconnect();
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				data.write(buffer, 0, n);
			}
			in.close();
			return data.toByteArray();
		} catch (IOException e) {
			response.status = 1;
			response.errorCode = 0;
			return null;
		}
	}
}
