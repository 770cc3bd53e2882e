package app.gallery;

import app.photo.gallery.adapter.PhotoAdapter;

/**
 * Plain holder with public fields. The constructor takes pageCount before description.
 */
public class PhotoItem
{
	public String title;
	public String description;
	public int pageCount;
	public PhotoAdapter options;

	public PhotoItem(String title,int pageCount,String description,PhotoAdapter options){
		this.title=title;
		this.pageCount=pageCount;
		this.description=description;
		this.options=options;
	}
}
