/*
 * Hosts the Capacitor web bridge and makes the native TCP server plugin available to the web layer
 * by registering its class while the activity is created.
 */
package me.briritra.yachtmanagement;

import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the plugin before super.onCreate()
        try {
            this.registerPlugin(TcpServerPlugin.class);
            Log.d(TAG, "TcpServerPlugin registered successfully");
        } catch (Exception e) {
            // A failed registration is logged and swallowed, so the activity still starts, only
            // without the TCP server plugin.
            Log.e(TAG, "Failed to register TcpServerPlugin", e);
        }

        super.onCreate(savedInstanceState);
    }
}
