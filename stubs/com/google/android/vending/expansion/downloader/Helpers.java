/*
 * Stand-in for the expansion downloader: expansion file names and the texts of download states.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {
    /**
     * The resource names after "state_" of IDownloaderClient's states, in their order.
     */
    private static final String[] STATE_NAMES = {"idle", "fetching_url", "connecting", "downloading", "completed",
            "paused_by_request", "paused_wifi_disabled_need_cellular_permission", "paused_need_cellular_permission",
            "paused_roaming", "paused_sdcard_unavailable", "failed_unlicensed", "failed_fetching_url", "failed_canceled",
            "failed"};

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /**
     * The app's string resource state_&lt;name&gt; for the state, for example state_failed_unlicensed.
     */
    public static int getDownloaderStringResourceIDFromState(Context c, int state) {
        // A state outside 1 to 14 throws here; the library gives its unknown-state text.
        return c.getResources().getIdentifier("state_" + STATE_NAMES[state - 1], "string", c.getPackageName());
    }
}
