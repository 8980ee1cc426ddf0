/*
 * Records the user's consent to the privacy policy, which gates codex_SocialSessionPlugin.
 * Withdrawing it also wipes the stored social session.
 */
package com.garvalor.musicarchive;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;

@CapacitorPlugin(name = "CodexPrivacy")
public class codex_PrivacyPlugin extends Plugin {
    /**
     * Consent is one boolean in a private preferences file; an absent key reads as not accepted.
     */
    private static final String PREFERENCES_NAME = "codex_privacy", KEY_ACCEPTED =
        "privacy_policy_accepted";

    @PluginMethod
    public void accept(PluginCall call) {
        // commit writes before returning, so a consent check made right after this call already
        // sees the change.
        preferences(getContext()).edit().putBoolean(KEY_ACCEPTED, true).commit();
        call.resolve(new JSObject().put("ok", true));
    }

    @PluginMethod
    public void withdraw(PluginCall call) {
        Context context = getContext();
        // Consent goes first, so even when clearing the session fails and the call is rejected,
        // later session calls already meet the consent check.
        preferences(context).edit().remove(KEY_ACCEPTED).commit();
        try {
            codex_SocialSessionPlugin.clearStoredSession(context);
        } catch (IOException | RuntimeException error) {
            // Any I/O or runtime failure while clearing gives ERROR_CLEAR, but consent stays
            // withdrawn.
            call.reject(codex_SocialSessionPlugin.ERROR_CLEAR);
            return;
        }
        call.resolve(new JSObject().put("ok", true));
    }

    static boolean isAccepted(Context context) {
        return preferences(context).getBoolean(KEY_ACCEPTED, false);
    }

    /** Rejects the call and gives false when consent is missing; the caller then just returns. */
    static boolean requireConsent(Context context, PluginCall call) {
        if (isAccepted(context)) return true;
        // Consent that was never given and consent that was withdrawn both read as false here, so
        // both reject with ERROR_CONSENT.
        call.reject(codex_SocialSessionPlugin.ERROR_CONSENT);
        return false;
    }

    private static SharedPreferences preferences(Context context) {
        // Going through the application context lets static callers holding any Context reach the
        // same file.
        return context.getApplicationContext()
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
