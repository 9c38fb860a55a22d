package com.renratia.utils;

import android.content.Context;

import com.renratia.Logging;

/**
 * Looks up the app's resources by name, so code and settings can be shared between builds whose
 * generated R classes differ.
 */
public class ResourceUtil {
    private static final String TAG = ResourceUtil.class.getSimpleName();

    /**
     * Constant names must match Android's resource type names exactly, because type.name() is
     * passed to getIdentifier. That is why they are lower case.
     */
    public enum DefType {
        bool,
        drawable,
        id,
        layout,
        string,
        style
    }

    /**
     * Returns 0 when the app has no resource of that name and type.
     */
    public static int getResourceIdentifier(Context context, String name, DefType type) {
        // Looks only in this app's package, so a resource of a library's package under its own
        // name is not found.
        return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
    }

    /**
     * A missing bool resource reads as false.
     */
    public static boolean getResourceBoolean(Context context, String name) {
        int id = getResourceIdentifier(context, name, DefType.bool);
        if (id == 0) {
            Logging.logWarning(TAG, "No bool resource named " + name + ", using false.");
            return false;
        }
        return context.getResources().getBoolean(id);
    }

    /**
     * Returns null when the app has no string resource of that name.
     */
    public static String getResourceString(Context context, String name) {
        int id = getResourceIdentifier(context, name, DefType.string);
        // Callers must handle null: the licence key and the Mixpanel token are read through here.
        if (id == 0) {
            Logging.logWarning(TAG, "No string resource named " + name + ".");
            return null;
        }
        return context.getResources().getString(id);
    }

    /**
     * Logs the package whose resources are looked up and the build flags read at start.
     */
    public static void LogResourceUtil(Context context) {
        // Each missing flag also logs a warning and prints as false, so this line cannot tell
        // false from missing.
        Logging.log(TAG, "Resources of " + context.getPackageName() + ": uses_apk_expansion=" + getResourceBoolean(context, "uses_apk_expansion")
                + ", build_for_amazon=" + getResourceBoolean(context, "build_for_amazon")
                + ", is_system_app=" + getResourceBoolean(context, "is_system_app"));
    }
}
