/*
 * Checks through Robolectric's package manager that the merged manifest exposes exactly one
 * notification listener in the app's package. That listener must be NowPlayingNotificationService,
 * guarded by the bind-listener permission, and a created instance must return a binder for the
 * listener intent.
 */
package com.garvalor.musicarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.service.notification.NotificationListenerService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingNotificationServiceTest {
    @Test
    public void systemFindsTheListenerBehindTheBindPermissionAndBindsIt() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(NotificationListenerService.SERVICE_INTERFACE)
            .setPackage(application.getPackageName());
        // The query reads the manifest's intent filters, so a missing or duplicated filter changes
        // the count.
        List<ResolveInfo> found = application.getPackageManager().queryIntentServices(intent, 0);

        assertEquals(1, found.size());
        ServiceInfo service = found.get(0).serviceInfo;
        assertEquals(NowPlayingNotificationService.class.getName(), service.name);
        // Android binds a notification listener only when its service requires this permission.
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, service.permission);
        assertNotNull(Robolectric.buildService(NowPlayingNotificationService.class, intent)
            .create().get().onBind(intent));
    }
}
