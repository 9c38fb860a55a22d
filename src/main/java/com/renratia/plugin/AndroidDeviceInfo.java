package com.renratia.plugin;

import android.content.Context;

public class AndroidDeviceInfo {

	/**
	 * The package of the store that installed the app, or null when no store did.
	 */
	public static String getAppStoreName(Context context) {
		// Asks about this app's own package, so the answer describes this install.
		return context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}
}
