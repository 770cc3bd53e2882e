/*
 * Server response whose payload is a list of photo records.
 */
package app.net.message;

import java.util.List;

public class ListResponse extends Response {
	public List<PhotoRecord> items;
}
