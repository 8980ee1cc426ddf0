package com.garvalor.musicarchive;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import devicekeystore.AndroidKeyStoreProvider;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part. It adds the AndroidKeyStore stand-in as the device would,
 * launches MainActivity and calls the plugins as the web layer would through the bridge. Run it
 * with `mvn -q test -Dtest=MainActivityExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {
    @Test
    public void run() {
        Security.addProvider(new AndroidKeyStoreProvider());
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

        print("CodexPrivacy.accept", app.invoke("CodexPrivacy", "accept", new JSObject()));
        JSObject session = new JSObject()
            .put("endpoint", "https://social.example.com/api")
            .put("token", "token-123")
            .put("expiresAt", "2027-01-31T08:00:00Z");
        print("CodexSocialSession.writeSession", app.invoke("CodexSocialSession", "writeSession", session));
        print("CodexSocialSession.readSession", app.invoke("CodexSocialSession", "readSession", new JSObject()));
        print("CodexSocialSession.clearSession", app.invoke("CodexSocialSession", "clearSession", new JSObject()));
        print("CodexSocialSession.readSession", app.invoke("CodexSocialSession", "readSession", new JSObject()));
    }

    private static void print(String name, PluginCall call) {
        if (call.getRejectMessage() != null) {
            System.out.println(name + " rejected: " + call.getRejectMessage());
        } else {
            System.out.println(name + " resolved: " + call.getResolvedData());
        }
    }
}
