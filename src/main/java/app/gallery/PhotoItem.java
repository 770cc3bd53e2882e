package app.gallery;

import app.photo.gallery.adapter.PhotoAdapter;

/**
 * Plain holder with public fields. The constructor takes the list type before the user id.
 */
public class PhotoItem
{
	public String title;
	public String userId;
	public int type;
	public PhotoAdapter adapter;

	public PhotoItem(String title,int type,String userId,PhotoAdapter adapter){
		this.title=title;
		this.type=type;
		this.userId=userId;
		this.adapter=adapter;
	}
}
