// Replacement of the web photo service (the real one can't be had here): a small HTTP server on
// loopback doing the real work for the calls the app's client (flickr.auth) makes. Its sign-in is a
// plain stand-in that signs in the account the server was started with.
package stubs.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class PhotoServiceReplacement {
	public static final int PUBLIC = 1;

	public static class Account {
		public String id, name, token;
		public final Set<String> favourites = new HashSet<String>();
	}

	public static class Photo {
		public String id, owner, title;
		public int permission;
		public int downloads;
		public byte[] data;
	}

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** Newest first. */
	public final List<Photo> photos = new ArrayList<Photo>();
	public final String signedInId;
	public HttpServer server;
	public int nextId = 1000;

	/**
	 * A service whose sign-in gives the account signedInId.
	 */
	public PhotoServiceReplacement(String signedInId) {
		this.signedInId = signedInId;
	}

	/**
	 * Serves on loopback at the port (0: any free one) and returns the base address.
	 */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public Account addAccount(String id, String name, String token) {
		Account account = new Account();
		account.id = id;
		account.name = name;
		account.token = token;
		accounts.put(id, account);
		return account;
	}

	public Photo addPhoto(String owner, String title, int permission, byte[] data) {
		Photo photo = new Photo();
		photo.id = String.valueOf(nextId++);
		photo.owner = owner;
		photo.title = title;
		photo.permission = permission;
		photo.data = data;
		photos.add(0, photo);
		return photo;
	}

	/**
	 * Seeds from a folder: accounts.tsv holds "id, name, token" lines and photos.tsv "file, owner,
	 * title, permission, downloads, favourited by (ids joined by commas)" lines, tab separated.
	 */
	public void seed(File folder) throws IOException {
		for (String line : Files.readAllLines(new File(folder, "accounts.tsv").toPath())) {
			String[] f = line.split("\t");
			if (f.length == 3) {
				addAccount(f[0], f[1], f[2]);
			}
		}
		for (String line : Files.readAllLines(new File(folder, "photos.tsv").toPath())) {
			String[] f = line.split("\t", -1);
			if (f.length == 6) {
				Photo photo = addPhoto(f[1], f[2], Integer.parseInt(f[3]), Files.readAllBytes(new File(folder, f[0]).toPath()));
				photo.downloads = Integer.parseInt(f[4]);
				for (String fan : f[5].split(",")) {
					if (accounts.containsKey(fan)) {
						accounts.get(fan).favourites.add(photo.id);
					}
				}
			}
		}
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		byte[] body = readAll(exchange.getRequestBody());
		Account caller = null;
		for (Account account : accounts.values()) {
			if (account.token.equals(q.get("token"))) {
				caller = account;
			}
		}
		String path = exchange.getRequestURI().getPath().substring(1);
		int code = 200;
		byte[] reply = new byte[0];
		Photo photo = find(q.get("id"));
		switch (path) {
			case "auth/signin":
				Account user = accounts.get(signedInId);
				reply = text(user.token + "\t" + user.id + "\t" + user.name);
				break;
			case "auth/check":
				if (caller == null) {
					code = 401;
				} else {
					reply = text(caller.id + "\t" + caller.name);
				}
				break;
			case "photos":
				reply = text(list(caller, Integer.parseInt(q.get("type")), q.get("user"),
						Integer.parseInt(q.get("per_page")), Integer.parseInt(q.get("page"))));
				break;
			case "photo":
				if (photo == null) {
					code = 404;
				} else if (!visible(photo, caller)) {
					code = 403;
				} else if ("2".equals(q.get("size"))) {
					reply = thumbnail(photo.data);
				} else {
					photo.downloads++;
					reply = photo.data;
				}
				break;
			case "buddyicon":
				reply = text("http://localhost:" + server.getAddress().getPort() + "/icon?user=" + q.get("user"));
				break;
			case "icon":
				reply = icon(q.get("user"));
				break;
			case "upload":
				if (caller == null) {
					code = 401;
				} else {
					reply = text(addPhoto(caller.id, q.get("title"), Integer.parseInt(q.get("perm")), body).id);
				}
				break;
			case "settitle":
			case "setperm":
			case "delete":
				code = caller == null ? 401 : photo == null ? 404 : !photo.owner.equals(caller.id) ? 403 : 200;
				if (code == 200 && path.equals("settitle")) {
					photo.title = q.get("title");
				} else if (code == 200 && path.equals("setperm")) {
					photo.permission = Integer.parseInt(q.get("perm"));
				} else if (code == 200) {
					photos.remove(photo);
				}
				break;
			default:
				code = 404;
		}
		exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	public Photo find(String id) {
		for (Photo photo : photos) {
			if (photo.id.equals(id)) {
				return photo;
			}
		}
		return null;
	}

	/** Public photos for everyone, all of them for their owner. */
	public boolean visible(Photo photo, Account caller) {
		return photo.permission == PUBLIC || (caller != null && caller.id.equals(photo.owner));
	}

	/**
	 * Type 1: a user's photos (all for the owner, public ones for others), or the recent public ones
	 * with no user; 2: the public ones, most downloaded first; 3: a user's public favourites. Pages
	 * count from 1.
	 */
	public String list(Account caller, int type, String userId, int perPage, int page) {
		List<Photo> found = new ArrayList<Photo>();
		Account user = userId != null ? accounts.get(userId) : null;
		for (Photo photo : photos) {
			boolean own = type == 1 && userId != null;
			boolean wanted = type == 3 ? user != null && user.favourites.contains(photo.id)
					: !own || photo.owner.equals(userId);
			if (wanted && (own ? visible(photo, caller) : photo.permission == PUBLIC)) {
				found.add(photo);
			}
		}
		if (type == 2) {
			found.sort((a, b) -> b.downloads - a.downloads);
		}
		StringBuilder lines = new StringBuilder();
		for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
			Photo photo = found.get(i);
			Account owner = accounts.get(photo.owner);
			lines.append(photo.id).append('\t').append(photo.title).append('\t').append(photo.owner).append('\t')
					.append(owner != null ? owner.name : photo.owner).append('\t').append(photo.permission).append('\n');
		}
		return lines.toString();
	}

	/**
	 * The photo's JPEG, which a .p3d file holds from its JPEG start marker on, up to the
	 * "<p3d start>" marker when the JPEG comes first.
	 */
	public static byte[] thumbnail(byte[] data) {
		int start = indexOf(data, new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff}, 0);
		int end = indexOf(data, "<p3d start>".getBytes(StandardCharsets.US_ASCII), Math.max(0, start));
		start = Math.max(0, start);
		byte[] jpeg = new byte[(end > start ? end : data.length) - start];
		System.arraycopy(data, start, jpeg, 0, jpeg.length);
		return jpeg;
	}

	public static int indexOf(byte[] data, byte[] part, int from) {
		outer:
		for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** A user's icon: a PNG in a colour of the user's own. */
	public static byte[] icon(String userId) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((userId.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
