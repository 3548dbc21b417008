/*
 * Empty notification listener; the audio service names it when asking for media sessions and
 * checks that the user has enabled it.
 */
package com.lorrolix.android.lorrolix;

import android.service.notification.NotificationListenerService;

public class QCYNotificationListener extends NotificationListenerService{
}
