package com.renratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.renratia.licensing.RenraTiaDownloaderService;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the Android system does for the app and Robolectric leaves to the test: binding the
 * download service. And what the stand-ins wrote to the log.
 */
public class Host {

    /**
     * Lets bindService reach the app's download service, as the system would.
     */
    public static void bindDownloaderService() {
        // Built through Robolectric, so its onCreate runs before its binder is handed out.
        RenraTiaDownloaderService service = Robolectric.buildService(RenraTiaDownloaderService.class).create().get();
        // Without this, bindService has no binder to connect the download service to.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RenraTiaDownloaderService.class),
                service.onBind(new Intent()));
    }

    /**
     * A player stand-in that notes when Unity is paused and resumed.
     */
    public static class RecordingPlayer extends UnityPlayer {
        /**
         * Calls are kept in order, so a test can check that pause came before resume.
         */
        public final List<String> calls = new ArrayList<String>();

        public RecordingPlayer(Activity activity) {
            super(activity);
        }

        @Override
        public void pause() {
            // Does not call super, so the engine is never really paused or resumed.
            calls.add("paused");
        }

        @Override
        public void resume() {
            calls.add("resumed");
        }
    }

    /**
     * The messages of the log lines with that tag, oldest first.
     */
    public static List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only the message is kept. Level and throwable are dropped.
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The messages that the game's scripts received, as "GameObject.Method(message)".
     */
    public static List<String> unityMessages() {
        // Every line under the "Unity" tag counts, so lines there in another form would show up
        // too.
        return logged("Unity");
    }
}
