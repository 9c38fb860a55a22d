/*
 * Stand-in for Fabric, which starts crash-reporting kits; the crash-reporting service can't be
 * reached here, so starting a kit only logs it.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
