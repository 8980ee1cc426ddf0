/*
 * Declares an empty Android notification listener service subclass.
 */
package com.garvalor.musicarchive;

import android.service.notification.NotificationListenerService;

public class NowPlayingNotificationService extends NotificationListenerService {}
