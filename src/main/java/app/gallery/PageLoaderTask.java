/*
 * Pushes each blur level's bitmap from the carousel into its renderer, holding the carousel's lock
 * separately for each level.
 */
package app.gallery;

import android.graphics.Bitmap;

public class PageLoaderTask implements Runnable
{
	public final GalleryCarousel owner;
	
	public PageLoaderTask(GalleryCarousel owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		for(int l = 0; l < owner.blurLevels.length; l++) {
			synchronized(owner) {
				Bitmap bmp = owner.getLevelBitmap(l);
				owner.photoRenderer.setPageBitmap(l, bmp);
			}
		}
	}
}
