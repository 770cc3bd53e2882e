package app.gallery;

import app.photo.gallery.adapter.CategoryAdapter;
import com.quanevex.brilera.PhotoGalleryActivity;

/**
 * Holds the gallery activity for category selection callbacks.
 */
public final class ThumbnailAdapterListener
implements CategoryAdapter.CategorySelectListener
{
	public final PhotoGalleryActivity activity;
	
	public ThumbnailAdapterListener(PhotoGalleryActivity activity)
	{
		this.activity = activity;
	}
}
