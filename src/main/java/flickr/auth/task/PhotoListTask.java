package flickr.auth.task;

import app.net.message.ListResponse;
import app.net.message.PhotoRecord;
import app.net.message.Response;
import flickr.auth.AuthManager;

import java.util.ArrayList;

/**
 * A page of photos: type 1 recent (or the user's own with a user id), 2 popular, 3 the user's
 * favourites.
 */
public class PhotoListTask extends ApiTask {
	public final int type;
	public final String userId;
	public final int perPage;
	public final int page;

	public PhotoListTask(AuthManager manager, int type, String userId, int perPage, int page) {
		super(manager);
		this.type = type;
		this.userId = userId;
		this.perPage = perPage;
		this.page = page;
	}

	/**
	 * Each line is "id, title, owner id, owner name, permission" separated by tabs.
	 */
	@Override
	public Response run() {
		ListResponse response = new ListResponse();
		response.items = new ArrayList<PhotoRecord>();
		byte[] body = request(manager, "GET", "photos?type=" + type + (userId != null ? "&user=" + encode(userId) : "")
				+ "&per_page=" + perPage + "&page=" + page + token(), null, response);
		if (body != null) {
			for (String line : new String(body, UTF8).split("\n")) {
				String[] fields = line.split("\t");
				if (fields.length == 5) {
					PhotoRecord record = new PhotoRecord();
					record.id = fields[0];
					record.title = fields[1];
					record.ownerId = fields[2];
					record.ownerName = fields[3];
					record.permissionIndex = Integer.parseInt(fields[4]) - 1;
					response.items.add(record);
				}
			}
		}
		return response;
	}
}
