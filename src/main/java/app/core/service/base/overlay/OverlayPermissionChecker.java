package app.core.service.base.overlay;

import android.content.Context;
import android.provider.Settings;

public class OverlayPermissionChecker {

	/**
	 * True when the app may draw over other apps.
	 */
	public static boolean isGranted(Context context) {
		return Settings.canDrawOverlays(context);
	}
}
