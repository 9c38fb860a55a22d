/*
 * Stand-in for the Adjust install-attribution client, whose service can't be reached here:
 * onCreate enables tracking with the given configuration and isEnabled says whether it is on;
 * nothing is sent and no attribution arrives.
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i("Adjust", "Tracking installs in the " + config.environment + " environment.");
    }

    public static boolean isEnabled() {
        return config != null;
    }

    /**
     * Does nothing here; the real SDK starts a session.
     */
    public static void onResume() {
    }

    public static void onPause() {
    }
}
