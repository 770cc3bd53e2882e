package app.notification.listener;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener whose access NotificationListenerSwitchPreference checks.
 */
public class NotificationListener extends NotificationListenerService {
}
