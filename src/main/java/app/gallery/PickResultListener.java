package app.gallery;

import com.quanevex.brilera.ImageViewActivity;

public final class PickResultListener implements UploadDialog.UploadListener {

	public final ImageViewActivity activity;

	public PickResultListener(ImageViewActivity a) {
		activity = a;
	}
	
	/**
	 * Confirm sets result 1002 and saves under the source name; cancel does nothing.
	 */
	@Override public final void onResult(boolean f) {
		ImageViewActivity a = activity;
		if (f) {
			a.setResult(1002);
			String n = a.source.getName();
			a.saver.save(n);
		}
	}
}
