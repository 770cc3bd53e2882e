/*
 * Holds the bitmap that RenderTask splits into per-level layers.
 */
package app.photo.depth;

import android.graphics.Bitmap;

public class DepthImage {

    public Bitmap bitmap;

}
