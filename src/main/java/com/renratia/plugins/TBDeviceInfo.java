package com.renratia.plugins;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers read from the Unity side. getScreenDensity, getVersionName and getVersionCode
 * dereference UnityPlayer.currentActivity, so they need a current activity.
 */
public class TBDeviceInfo {

	/* singleton */
	private static TBDeviceInfo _instance = null;
	public static TBDeviceInfo instance() {
		if(_instance == null) {
			_instance = new TBDeviceInfo();
		}

		return _instance;
	}

	private static String TAG = "RenraTia";

	/**
	 * Get the current main activity (see <code>android.app.Activity</code>) from UnityPlayer
	 * @return Activity	The current activity
	 */
	private static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * Helper function that mimics sending a UnitySendMessage directly.
	 * @param objectName	The name of the GameObject in the scene, to which the message is sent
	 * @param methodName	The name of the function being called on the GameObject supplied above
	 * @param message		The value of the parameter being sent to method on GameObject
	 */
	private void UnitySendMessage(String objectName, String methodName, String message) {
		UnityPlayer.UnitySendMessage(objectName, methodName, message);
	}

	public static float getScreenDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		Activity act = getActivity();
		WindowManager wm = act.getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		// Scale factor relative to 160 dpi, e.g. a 480 dpi screen gives 3.0.
		return metrics.density;
	}

	public static int getSDKLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static String getVersionName() {
		Activity act = getActivity();
		// Stays empty when the package lookup throws.
		String version = "";
		try {
			PackageInfo currentApk = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);

			version = currentApk.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {

		}
		return version;
	}

	public static int getVersionCode() {
		Activity act = getActivity();
		// Stays -1 when the package lookup throws.
		int versionCode = -1;
		try {
			PackageInfo currentApk = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);

			versionCode = currentApk.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {

		}
		return versionCode;
	}

	public static String getTimeZoneName() {
		// Zone ID such as "Europe/London".
		return TimeZone.getDefault().getID();
	}

	public static String getTimeZoneGMT() {
		// false asks for the standard-time name, so daylight saving is ignored.
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
	}
	
	public static String getLocale() {
		// Underscore form such as "en_US", not a language tag.
		return Locale.getDefault().toString();
	}
}
