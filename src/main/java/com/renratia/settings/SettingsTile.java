/*
 * Shows and hides a settings button, an ImageView, over the Unity activity's content. The first
 * show builds the button on the UI thread and attaches it; later calls only change its visibility.
 * A click is forwarded to Unity as the settings-tap message, at most once per second. When the
 * activity is the native activity, the tile registers for its lifecycle events so that a resume
 * forces a redraw of the tile.
 */
package com.renratia.settings;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.renratia.view.Tile;
import com.unity3d.player.UnityPlayer;

public class SettingsTile extends Tile implements RenraTiaNativeActivity.LifecycleEventListener {
    private static final String TAG = SettingsTile.class.getSimpleName();
    boolean clickable = true;
    /**
     * Starts at construction time, so any click within the first second after the tile is created
     * is ignored.
     */
    private long lastClick = System.currentTimeMillis();
    private String url = null;



    public SettingsTile(Activity activity) {
        this.activity = UnityPlayer.currentActivity;
        // init needs activity to be assigned first, because it checks the activity's type.
        init();
    }

    // Registers for lifecycle events when running inside the native activity
    private void init() {
        // Only the native activity delivers lifecycle events; with any other activity,
        // onActivityResume is never called and no redraw happens on resume.
        if(activity instanceof RenraTiaNativeActivity) {
            RenraTiaNativeActivity tocactivity = (RenraTiaNativeActivity) activity;
            tocactivity.addLifecycleEventListener(this);
        }

    }

    /**
     * Tells the Java wrapper to show the settings tile dynamically
     * Called by the Unity-side of the GrowTool code.
     */
    public void ShowSettingsTile() {
        Logging.log(TAG, "SettingsTile.ShowSettingsTile(): ShowSettingsTile called.");
        // Skips the work when the activity is gone or the tile already shows, so repeated calls do
        // not add a second view.
        if (!activityIsAlive || tileIsVisible()) {
            logState(TAG);
            return;
        }

        // Views may only be created and changed on the UI thread, and this method can be called
        // from Unity's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logging.log(TAG, "SettingsTile.ShowSettingsTile(): Adding tile to root view.");
                // if null, populate with data
                if (tile == null) {
                    Logging.log(TAG, "SettingsTile.ShowSettingsTile(): Initializing tile: " + url);
                    tile = new ImageView(activity);

                    // Set up layout parameters for the tile: position and padding
                    FrameLayout.LayoutParams tileParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // Converts 10dp to pixels for the current density. For example, a density of
                    // 2.0 gives 20px margins on every side.
                    int tileMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
                    tileParams.setMargins(tileMargin, tileMargin, tileMargin, tileMargin);
                    // Places the tile in the top-right corner of its container.
                    tileParams.gravity = Gravity.TOP | Gravity.RIGHT;
                    tile.setLayoutParams(tileParams);
                    int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics());
                    tile.setPadding(pad, pad, pad, pad);
                    tile.setScaleType(ImageView.ScaleType.CENTER);
                    tile.setBackgroundColor(Color.TRANSPARENT);
                    // Looks up the drawable by its resource name "settings" at run time.
                    tile.setImageResource(ResourceUtil.getResourceIdentifier(activity, "settings", ResourceUtil.DefType.drawable));
                    tile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long now = System.currentTimeMillis();

                            // This is a one-second throttle. With lastClick at 4500 and a click at
                            // 5000, the gap is 500, so the click is dropped and lastClick stays
                            // unchanged. A click at 5600 then has a gap of 1100 and is sent.
                            if(now - lastClick >= 1000) {
                                lastClick = now;
                                Logging.log(TAG, "SettingsTile clicked!");
                                UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_ON_SETTINGS_TAP, "OK");
                            }
                        }
                    });

                    ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
                    // The tile is added to the parent of the view that ViewUtil.getLeafView
                    // returns, so it sits alongside that view. The parent is cast to a ViewGroup.
                    View topMostView = ViewUtil.getLeafView(rootView);
                    Logging.log(TAG, "Fetched leaf view");
                    ViewGroup tileContainer = (ViewGroup) topMostView.getParent();
                    tileContainer.addView(tile);
                    Logging.log(TAG, "Tile added to tileContainer.");
                }

                // Runs on the first show and on every later show.
                tile.setVisibility(View.VISIBLE);
                Logging.log(TAG, "Settings tile. Calling animate. Current dimensions h: " + tile.getHeight() + ", w: " + tile.getWidth());
            }
        });
    }

    /**
     * Tells the Java wrapper to hide the settings tile dynamically
     * Called by the Unity-side of the GrowTool code.
     */
    public void HideSettingsTile() {
        Logging.log(TAG, "HideSettingsTile called.");
        // Hiding sets the tile to GONE without removing it, so the next show can reuse it.
        if (!activityIsAlive || !tileIsVisible()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logging.log(TAG, "Hiding Settingstile on UI Thread.");
                tile.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Uses Android APIs to force the sub view hierarchy to redraw.
     */
    private void relayout() {
        // Nothing is redrawn when the tile has not been built yet or is fully transparent.
        if (tile == null || tile.getAlpha() <= 0) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tile.invalidate();
                tile.requestLayout();
            }
        });
    }


    @Override
    public void onActivityResume() {
        Logging.log(TAG, "onActivityResume()");

        if (tile != null) {
            // Forces the tile to lay out and redraw after the activity comes back to the
            // foreground.
            relayout();
        }
    }

    @Override
    public void onActivityPause() {
        Logging.log(TAG, "onActivityResume()");

    }

    @Override
    public void onActivityDestroy() {
        Logging.log(TAG, "onActivityResume()");

    }
}
