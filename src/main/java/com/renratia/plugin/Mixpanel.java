package com.renratia.plugin;

import android.app.Activity;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.renratia.Logging;
import com.renratia.utils.ResourceUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static analytics calls for the Java code and the web pages, sent through the Mixpanel client of
 * the project whose token the mixpanel_token resource holds.
 */
public class Mixpanel {
	private static final String TAG = Mixpanel.class.getSimpleName();

	/**
	 * Looked up again on every call from Unity's current activity. MixpanelAPI.getInstance returns
	 * the same client for the same token, so queued events are kept between calls.
	 */
	private static MixpanelAPI getInstance() {
		Activity activity = UnityPlayer.currentActivity;
		return MixpanelAPI.getInstance(activity, ResourceUtil.getResourceString(activity, "mixpanel_token"));
	}

	/**
	 * Properties from a JSON object string that every later event carries.
	 */
	public static void registerSuperProperties(String json) {
		try {
			// A string that is not a JSON object only logs, and no property is registered.
			getInstance().registerSuperProperties(new JSONObject(json));
		} catch (JSONException e) {
			Logging.logErrorWithException(TAG, "Super properties are not a JSON object: " + json, e);
		}
	}

	/**
	 * Starts the clock for the event; when it is tracked, it carries the time since this call.
	 */
	public static void timeEvent(String eventName) {
		getInstance().timeEvent(eventName);
	}

	public static void trackEvent(String eventName) {
		// With null properties the event carries only the registered super properties.
		getInstance().track(eventName, null);
	}

	public static void trackEventWithPropertiesJSONObject(String eventName, JSONObject properties) {
		getInstance().track(eventName, properties);
	}

	/**
	 * Sends the events queued so far.
	 */
	public static void flush() {
		// Used on pause so events leave the device before the app may be stopped.
		getInstance().flush();
	}
}
