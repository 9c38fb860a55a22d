/*
 * Stand-in for the Mixpanel analytics client, whose service can't be reached here: it keeps super
 * properties and event timers, queues each tracked event with the super properties merged in and
 * a timed event's duration in seconds, and writes the queue to the log (tag "MixpanelAPI") on
 * flush, where the client would send it.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAPI {
    private static final String TAG = "MixpanelAPI";
    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

    /**
     * Kept only in memory; the library stores super properties on the device.
     */
    private final JSONObject superProperties = new JSONObject();
    private final Map<String, Long> eventStarts = new HashMap<String, Long>();
    private final List<JSONObject> queue = new ArrayList<JSONObject>();

    /**
     * One client for each project token.
     */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        // The context is ignored; the library returns null for a null token or context.
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            instances.put(token, instance);
        }
        return instance;
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        copy(properties, superProperties);
    }

    public synchronized void timeEvent(String eventName) {
        eventStarts.put(eventName, SystemClock.elapsedRealtime());
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject merged = new JSONObject();
        copy(superProperties, merged);
        copy(properties, merged);
        try {
            Long start = eventStarts.remove(eventName);
            if (start != null) {
                merged.put("$duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
            }
            queue.add(new JSONObject().put("event", eventName).put("properties", merged));
        } catch (JSONException e) {
            Log.e(TAG, "Event " + eventName + " could not be queued.", e);
        }
    }

    public synchronized void flush() {
        for (JSONObject event : queue) {
            Log.i(TAG, "Sent " + event);
        }
        queue.clear();
    }

    private static void copy(JSONObject from, JSONObject to) {
        if (from == null) {
            return;
        }
        try {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                to.put(key, from.get(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Properties could not be copied.", e);
        }
    }
}
