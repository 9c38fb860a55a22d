/*
 * Base for an image tile drawn over an activity, carrying a spring system for animation and a
 * liveness flag driven by activity lifecycle events. The constructor registers a listener on the
 * current Unity activity when it is a RenraTiaNativeActivity: resume and pause flip
 * activityIsAlive, and destroy also drops the tile and activity references. getRootContainer walks
 * from the content view down to a leaf and returns that leaf's parent, and tileIsVisible uses its
 * height as the lower bound; logState writes these flags and the tile geometry to the log.
 */
package com.renratia.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.renratia.Logging;
import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

public class Tile
{
    protected ImageView tile;

    protected Spring spring;
    protected SpringSystem springSystem;
    protected Activity activity;

    /**
     * Starts true and is changed only by the lifecycle listener.
     */
    protected Boolean activityIsAlive = true;

    public Tile()
    {
        // Lifecycle events are only available from RenraTiaNativeActivity. For any other activity
        // no listener is set, and activityIsAlive stays true.
        if (UnityPlayer.currentActivity instanceof RenraTiaNativeActivity) {
            ((RenraTiaNativeActivity)UnityPlayer.currentActivity).addLifecycleEventListener(new RenraTiaNativeActivity.LifecycleEventListener() {
                @Override
                public void onActivityResume() {
                    activityIsAlive = true;
                }
                @Override
                public void onActivityPause() {
                    activityIsAlive = false;
                }
                @Override
                public void onActivityDestroy() {
                    // Clearing tile and activity means this object no longer holds the destroyed
                    // activity's views, and tileIsVisible then returns false without touching
                    // activity.
                    activityIsAlive = false;
                    tile = null;
                    Tile.this.activity = null;
                }
            });
        } else {
            Logging.log(getClass().getSimpleName(), "Failed to set LifeCycleEventListener for Activity. Class name: " + UnityPlayer.currentActivity.getClass().getSimpleName());
        }
    }

    /**
     * Requires activity to be non-null, because it is dereferenced without a check.
     */
    protected ViewGroup getRootContainer()
    {
        ViewGroup androidContentView = (ViewGroup) activity.findViewById(android.R.id.content);

        View rootView = ViewUtil.getLeafView(androidContentView);
        ViewGroup rootContainer = (ViewGroup)rootView.getParent();

        return rootContainer;
    }

    /**
     * Visible means the tile exists, is VISIBLE, and its top y lies above the root container's
     * height. For example, in a 1920-high container y = 1900 counts and y = 1920 does not. The
     * null check runs first, so getRootContainer is only reached when a tile exists.
     */
    protected Boolean tileIsVisible()
    {
        Boolean isVisible = false;

        if (tile != null
                && tile.getVisibility() == View.VISIBLE
                && tile.getY() < ViewUtil.getViewDimension(this.getRootContainer()).y) {
            isVisible = true;
        }
        return isVisible;
    }

    /**
     * Calls tileIsVisible, so activity must be set whenever tile is non-null.
     */
    protected void logState(String logtag) {
        StringBuilder sb = new StringBuilder(String.format("Activity is alive: %s, tile: %s, isVisible: %s",
                activityIsAlive ? "true" : "false",
                tile == null ? "null" : "exists",
                tileIsVisible() ? "true" : "false" ));
        sb.append(String.format("Screen h: %s, w: %s", ViewUtil.getScreenDimension(UnityPlayer.currentActivity), ViewUtil.getScreenDimension(UnityPlayer.currentActivity)));
        if (tile != null) {
            sb.append(String.format("Tile x: %s, y: %s, h: %s, w: %s, visible: %s, alpha: %s", tile.getX(), tile.getY(), tile.getHeight(), tile.getWidth(), tile.getVisibility() == View.VISIBLE, tile.getAlpha()));
        } else {
            sb.append("Tile is null.");
        }
        Logging.log(logtag, sb.toString());
    }


}
