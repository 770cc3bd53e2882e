/*
 * Receives the image download result, imports its bytes as a 3D photo file and starts rendering,
 * or toasts an error and finishes the activity. Only BinaryResponse results are handled; any other
 * response type is ignored without notice.
 */
package app.gallery;

import android.util.Log;
import android.widget.Toast;

import app.brilera.p3dio.P3dFile;
import app.photo.source.FileImageSource;
import app.net.message.BinaryResponse;
import app.net.message.Response;
import app.net.message.ResponseCallback;
import app.util.helpers.Helpers;

import com.quanevex.brilera.ImageViewActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class ImageLoadCallback implements ResponseCallback {

	public final ImageViewActivity activity;

	public ImageLoadCallback(ImageViewActivity imageViewActivity) {
		activity = imageViewActivity;
	}

	@Override
	public final void onResult(Response result, Object userData) {
		if (result instanceof BinaryResponse) {
			Log.d("Photo 3D", Helpers.newBuilderWith("Data store result, error code:").append(result.status).append(" ").append(result.errorCode).toString());
			BinaryResponse imageResult = (BinaryResponse) result;
			ByteArrayInputStream stream = null;
			// On error the activity is finished and nothing is imported.
			if (result.status == Response.STATUS_OK) {
				stream = new ByteArrayInputStream(imageResult.data);
			} else {
				Toast.makeText(activity, "Error in loading image", Toast.LENGTH_LONG).show();
				activity.finish();
				return;
			}
			try {
				// The imported file is saved under this fixed id, and importedFileName reads it
				// back with the same id, so both calls depend on the value set here.
				activity.imageId = 1000000;
				
				P3dFile.importStream(stream, activity, activity.screenWidth, activity.screenHeight, activity.imageId);
				String filename = P3dFile.importedFileName(activity.imageId);
				activity.thumbSource = new FileImageSource(filename);
				// The renderer is set up only when loadImage reports success.
				if (activity.loadImage()) {
					activity.setupRenderer();
				}
			} catch (IOException e) {
				// A failed import is reported with the same toast as a download error and also
				// ends the activity.
				Log.d("Photo 3D", "error in p3d read");
				Toast.makeText(activity, "Error in loading image", Toast.LENGTH_LONG).show();
				activity.finish();
			}

		}
	}
}
