package com.renratia.utils;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

/**
 * View and screen helpers for logging and for placing views over the game.
 */
public class ViewUtil {

    /**
     * The display's rotation and the requested orientation, for log lines.
     */
    public static String getScreenOrientationLog(Activity activity) {
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3, quarter turns.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Example: ROTATION_90 is 1 and gives "rotation 90 degrees". The requested orientation is
        // an ActivityInfo.SCREEN_ORIENTATION_ value, -1 when unspecified.
        return "rotation " + (rotation * 90) + " degrees, requested orientation " + activity.getRequestedOrientation();
    }

    /**
     * Follows the first child down from the given view until it reaches a view without children.
     */
    public static View getLeafView(View view) {
        // A ViewGroup with no children is returned itself. A null view is returned as null,
        // because instanceof is false.
        while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return view;
    }

    /**
     * The view's laid-out width (x) and height (y) in pixels.
     */
    public static Point getViewDimension(View view) {
        // Both are 0 until the view has been laid out.
        return new Point(view.getWidth(), view.getHeight());
    }

    /**
     * The display's width (x) and height (y) in pixels.
     */
    public static Point getScreenDimension(Activity activity) {
        Point size = new Point();
        // getSize can leave out system decorations such as the navigation bar, so the result may
        // be smaller than the physical screen.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
