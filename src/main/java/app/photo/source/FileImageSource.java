/*
 * Image source for a file in the app's private storage, opened by name through
 * Context.openFileInput; the name is also the id and the only field bundled.
 */
package app.photo.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileImageSource extends ImageSource {
    public String fileName;

    public FileImageSource(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public boolean exists(Context context) {
        try {
            // The file counts as existing if it can be opened and closed; any IOException,
            // including a missing file, gives false.
            context.openFileInput(this.fileName).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public InputStream openStream(Context context) {
        try {
            return context.openFileInput(this.fileName);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Bundle toBundle() {
		Bundle data = new Bundle();
        data.putString("filename", fileName);
		return data;
	}

    @Override
    public String getId() {
        return this.fileName;
    }

    @Override
    public Bitmap loadThumbnail(Context context, int size) {
        Bitmap bitmap = null;
        try {
            InputStream is = context.openFileInput(this.fileName);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // The first pass decodes only the bounds, so the sample size is known before any
            // pixels are decoded.
            BitmapFactory.decodeStream(is, null, opts);
            int scale = 1;
            // The sample factor is the smaller of the two ratios, and at least 1; for example, a
            // 4000x3000 file with size 500 gives min(8, 6) = 6.
            scale = Math.min(opts.outWidth / size, opts.outHeight / size);
            scale = Math.max(1, scale);
            // Equal densities stop the decoder from rescaling beyond sampling.
            opts.inTargetDensity = 100;
            opts.inScreenDensity = 100;
            opts.inDensity = 100;
            opts.inSampleSize = scale;
            opts.inJustDecodeBounds = false;
            is.close();
            is = context.openFileInput(this.fileName);
            bitmap = BitmapFactory.decodeStream(is, null, opts);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
        return bitmap;
    }
}
