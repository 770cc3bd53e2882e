package app.photo.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.InputStream;
import java.io.Serializable;

/*
 * Wrapper for any kind of image data source.
 */
public abstract class ImageSource implements Serializable {

    // Returns unique ID for this source.
    public abstract String getId();

    // Returns name for this source or null if none.
    public String getName() { return null; }

    // Opens a stream or null.
    public abstract InputStream openStream(Context context);

    // Loads a thumbnail for this source.
    public abstract Bitmap loadThumbnail(Context context, int targetSize);

    // Returns true if somehow exists.
    public abstract boolean exists(Context context);

    // Writes this instance status into a new bundle.
    public abstract Bundle toBundle();
}
