/*
 * Turns the game's analytics calls into Mixpanel events, with name and value pairs gathered into
 * one JSONObject of properties. Events wait in Mixpanel's queue until sendCachedData flushes them.
 */
package com.renratia.plugin;

import com.renratia.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's analytics events, tracked with their parameters as event properties.
 */
public class Tracker {
	private static final String TAG = Tracker.class.getSimpleName();

	public static void logEvent(String eventName) {
		Mixpanel.trackEvent(eventName);
	}

	public static void logEventWithOneParameter(String eventName, String keyName, String keyValue) {
		logEventWithProperties(eventName, keyName, keyValue);
	}

	public static void logEventWithTwoParameters(String eventName, String keyName1, String keyValue1, String keyName2, String keyValue2) {
		logEventWithProperties(eventName, keyName1, keyValue1, keyName2, keyValue2);
	}

	/**
	 * Sends the events queued since the last call.
	 */
	public static void sendCachedData() {
		Mixpanel.flush();
	}

	/**
	 * keysAndValues alternate name, value, name, value. Both public callers pass whole pairs, so
	 * index n + 1 always stays in range.
	 */
	private static void logEventWithProperties(String eventName, String... keysAndValues) {
		try {
			JSONObject properties = new JSONObject();
			// For example, ("level", "3", "stars", "2") becomes {"level":"3","stars":"2"}.
			for (int n = 0; n < keysAndValues.length; n += 2) {
				// A repeated name keeps only its last value. A null name makes put throw, and the
				// event is then not tracked at all.
				properties.put(keysAndValues[n], keysAndValues[n + 1]);
			}
			Mixpanel.trackEventWithPropertiesJSONObject(eventName, properties);
		} catch (JSONException e) {
			Logging.logErrorWithException(TAG, "Event " + eventName + " has a parameter without a name.", e);
		}
	}
}
