/*
 * An accessibility service that ignores every event and interrupt; only whether the system has it
 * enabled is used.
 */
package app.notification.listener;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service whose state AccessibilitySwitchPreference checks.
 */
public class NotificationAccessibilityService extends AccessibilityService {

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
	}

	@Override
	public void onInterrupt() {
	}
}
