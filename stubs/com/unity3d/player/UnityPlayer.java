/*
 * Stand-in for the Unity engine's player, which can't run here: it makes the hosting activity
 * UnityPlayer.currentActivity, shows a plain view where the game would draw, has no settings (so
 * the callers' defaults apply), and writes each message sent to the game's scripts to the log
 * (tag "Unity"). Its other calls do nothing.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class UnityPlayer {
    public static Activity currentActivity;

    private final View view;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
        view = new View(activity);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }

    public Bundle getSettings() {
        return new Bundle();
    }

    public View getView() {
        return view;
    }

    public void init(int glesMode, boolean trueColor8888) {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
