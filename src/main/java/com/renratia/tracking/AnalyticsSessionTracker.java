/*
 * Counts how many SessionTrackedActivity instances are started across the app, using lifecycle
 * callbacks that init registers. When the count rises from 0, the timer for the Mixpanel "App
 * Closed" event starts. When the count falls back to 0, that event is tracked. The recorded
 * duration therefore spans the time the app was in the foreground.
 */
package com.renratia.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renratia.Logging;
import com.renratia.plugin.Mixpanel;

public class AnalyticsSessionTracker  {
    private static final String TAG = AnalyticsSessionTracker.class.getSimpleName();
    /**
     * Shared by all callbacks. Android delivers these callbacks on the main thread.
     */
    private static int runningActivities = 0;

    private static final Application.ActivityLifecycleCallbacks lifeCycleListener = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            if (activity instanceof SessionTrackedActivity) {
                AnalyticsSessionTracker.registerActivityStart(activity.getClass().getSimpleName());
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity instanceof SessionTrackedActivity) {
                AnalyticsSessionTracker.registerActivityStop(activity.getClass().getSimpleName());
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public static void init(Activity context) {
        // Activities started before this registration are not counted.
        context.getApplication().registerActivityLifecycleCallbacks(lifeCycleListener);
    }


    private static void registerActivityStart(String className) {
        // For example: A starts (count 0→1, timer begins), B starts (2), A stops (1), B stops (0,
        // event sent). Switching between tracked activities keeps the count above 0.
        if(runningActivities == 0) {
            Logging.log(TAG, "App started");
            Mixpanel.timeEvent("App Closed");
        }
        runningActivities += 1;
    }

    private static void registerActivityStop(String className) {
        runningActivities -= 1;

        if(runningActivities == 0) {
            Logging.log(TAG, "No alive activities");
            Mixpanel.trackEvent("App Closed");
        }
    }
}
