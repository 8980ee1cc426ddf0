/*
 * Stand-in for Capacitor's Plugin base class (see README.md): holds the context that
 * BridgeActivity hands it.
 */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    private Context context;

    void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
