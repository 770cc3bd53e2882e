package app.net.message;

/**
 * One photo entry in ListResponse.items; fields start as null or zero.
 */
public class PhotoRecord {
	public String title;
	public String author;
	public String imageUrl;
	public String summary;
	public int order;
	
	public PhotoRecord() {
		
	}
}
