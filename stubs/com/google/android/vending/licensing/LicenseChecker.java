/*
 * Stand-in for Google Play's licensing client. No licence server can be reached here, so it
 * stands in for one that always refuses: each check hands NOT_LICENSED to the policy and, later
 * on the main looper as a server's answer would come, tells the callback what the policy then
 * decides.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Policy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The key is neither decoded nor checked; the library rejects a malformed one.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                policy.processServerResponse(Policy.NOT_LICENSED);
                if (policy.allowAccess()) {
                    callback.allow(Policy.NOT_LICENSED);
                } else {
                    callback.dontAllow(Policy.NOT_LICENSED);
                }
            }
        });
    }

    /**
     * Drops the answers still on their way.
     */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
