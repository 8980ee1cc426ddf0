/*
 * Starts the bridge with the privacy and social-session plugins registered.
 */
package com.garvalor.musicarchive;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration must precede super.onCreate, which creates the registered plugins.
        registerPlugin(codex_PrivacyPlugin.class);
        registerPlugin(codex_SocialSessionPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
