/*
 * Implements PhotoMeta.PhotoMarker while holding the gallery activity; it declares only that field
 * and its constructor.
 */
package app.gallery;

import app.brilera.meta.PhotoMeta;
import com.quanevex.brilera.PhotoGalleryActivity;

public final class GalleryEventListener implements PhotoMeta.PhotoMarker
{
	public final PhotoGalleryActivity activity;
	
	public GalleryEventListener(PhotoGalleryActivity activity)
	{
		this.activity = activity;
	}
}
