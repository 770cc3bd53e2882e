package app.gallery;

import app.billing.ErrorLogger;
import app.brilera.p3dio.P3dFile;

import com.quanevex.brilera.ImageViewActivity;

import java.io.IOException;

public final class PickResultListener implements UploadDialog.UploadListener {

	public final ImageViewActivity activity;

	public PickResultListener(ImageViewActivity a) {
		activity = a;
	}
	
	/**
	 * Confirm sets result 1002 and saves the image's depth data under its id, so the gallery
	 * reloads the state that was confirmed; cancel does nothing.
	 */
	@Override public final void onResult(boolean f) {
		ImageViewActivity a = activity;
		if (f) {
			a.setResult(1002);
			try {
				P3dFile.saveData(a, a.imageId, a.renderView.depthMap);
			} catch (IOException e) {
				ErrorLogger.logError("Depth save failed for " + a.imageSource.getName(), e);
			}
		}
	}
}
