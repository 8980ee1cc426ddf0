/*
 * Stand-in for Capacitor's BridgeActivity (see README.md). It makes one instance of each
 * registered plugin in onCreate; in place of the JavaScript bridge, invoke calls a plugin method by
 * the names the web layer would use.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setContext(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("cannot create plugin " + pluginClass, error);
            }
        }
    }

    /** Calls pluginName.methodName with options and gives back the call it settled. */
    public PluginCall invoke(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        try {
            if (plugin != null) method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException error) {
            // Left null: rejected below like an unknown plugin.
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("unknown plugin method: " + pluginName + "." + methodName);
            return call;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("plugin method failed: " + methodName, error);
        }
        return call;
    }
}
