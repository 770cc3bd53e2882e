package app.gallery;

import app.billing.ErrorLogger;
import app.brilera.p3dio.P3dFile;

import com.quanevex.brilera.ImageViewActivity;

import java.io.IOException;

public final class UploadResultListener implements UploadDialog.UploadListener {

	public final ImageViewActivity activity;

	public UploadResultListener(ImageViewActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * A finished upload or edit sets result 1002 and saves the image's depth data under its id, so
	 * the gallery reloads the state that was sent; a failed one does nothing.
	 */
	@Override public final void onResult(boolean ok) {
		if (ok) {
			activity.setResult(1002);
			try {
				P3dFile.saveData(activity, activity.imageId, activity.renderView.depthMap);
			} catch (IOException e) {
				ErrorLogger.logError("Depth save failed for " + activity.imageSource.getName(), e);
			}
		}
	}
}
