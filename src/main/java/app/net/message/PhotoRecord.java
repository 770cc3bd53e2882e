/*
 * Mutable data holder for one photo entry listed in a ListResponse.
 */
package app.net.message;

public class PhotoRecord {
	public String title;
	public String id;
	public String ownerName;
	public String ownerId;
	public int permissionIndex;
	
	public PhotoRecord() {
		
	}
}
