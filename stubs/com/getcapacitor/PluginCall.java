/*
 * Stand-in for Capacitor's PluginCall (see README.md): one call's options, settled once by
 * resolve or reject, which the host reads back.
 */
package com.getcapacitor;

public class PluginCall {
    private final JSObject options;
    private JSObject resolvedData;
    private String rejectMessage;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String name) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public void resolve(JSObject data) {
        resolvedData = data;
    }

    public void reject(String message) {
        rejectMessage = message;
    }

    /** The data the call was resolved with, or null when it was not resolved. */
    public JSObject getResolvedData() {
        return resolvedData;
    }

    /** The message the call was rejected with, or null when it was not rejected. */
    public String getRejectMessage() {
        return rejectMessage;
    }
}
