/*
 * Drives the game host activities through their Robolectric lifecycle and checks what they show
 * and pass on. The native activity must put the Unity player's view at the root of its content,
 * keep the immersive flags set, and relay resume, pause, destroy, UI, configuration, back and
 * activity result events to its listeners in order. A second test swaps in a recording player to
 * check that a Unity pause made on request survives an activity resume. The system activity must
 * show a plain view and switch between the two landscape orientations from the accelerometer's
 * pitch.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renratia.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameHostTest {
    /**
     * Only these three flags are compared, by masking, so other visibility bits the activity sets
     * do not affect the assertions.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Every listener appends to this one list, so the final assertion checks the order across all
     * listener kinds.
     */
    private final List<String> events = new ArrayList<String>();

    private static View content(android.app.Activity activity) {
        // Child 0 of the content frame is the view each activity sets as its own content.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void nativeActivityShowsThePlayerAndPassesEventsOn() {
        // Only create runs here, so the listeners added below are in place before start and
        // resume, and "resume" is the first event recorded.
        ActivityController<RenraTiaNativeActivity> controller = Robolectric.buildActivity(RenraTiaNativeActivity.class).create();
        RenraTiaNativeActivity activity = controller.get();
        // Creation alone already makes the player's view the content and registers the activity as
        // UnityPlayer.currentActivity.
        assertSame(activity.getUnityPlayer().getView(), content(activity));
        assertSame(activity, UnityPlayer.currentActivity);
        activity.addLifecycleEventListener(new RenraTiaNativeActivity.LifecycleEventListener() {
            public void onActivityResume() { events.add("resume"); }
            public void onActivityPause() { events.add("pause"); }
            public void onActivityDestroy() { events.add("destroy"); }
        });
        activity.addUIChangeListener(new RenraTiaNativeActivity.UIChangeListener() {
            public void uiChanged(int visible) { events.add("ui " + visible); }
            public void configurationChanged(Configuration newConfig) { events.add("configuration"); }
        });
        activity.setBackButtonListener(new RenraTiaNativeActivity.BackButtonListener() {
            public boolean onBackButtonPressed() { events.add("back"); return true; }
        });
        activity.setActivityObserver(new ActivityObserver() {
            public void onActivityResult(android.app.Activity source, int requestCode, int resultCode, Intent data) {
                events.add("result " + requestCode + " " + resultCode);
            }
        });

        controller.start().resume();
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        // Clearing the flags and dispatching the change must make the activity report "ui 0" and
        // set the immersive flags again, as the next assertion checks.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        activity.onConfigurationChanged(new Configuration());
        // Both the back press and the key-up of KEYCODE_BACK reach the back listener, which is why
        // "back" appears twice; onKeyUp returns true because the listener did.
        activity.onBackPressed();
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // RESULT_OK is -1, which gives the recorded "result 7 -1".
        activity.onActivityResult(7, android.app.Activity.RESULT_OK, null);
        // stop adds no event of its own, so the list ends with pause and then destroy.
        controller.pause().stop().destroy();

        assertEquals(Arrays.asList("resume", "ui 0", "configuration", "back", "back", "result 7 -1", "pause", "destroy"), events);
    }

    @Test
    public void pausedUnityStaysPausedThroughResumeUntilResumed() {
        ActivityController<RenraTiaNativeActivity> controller = Robolectric.buildActivity(RenraTiaNativeActivity.class).create();
        RenraTiaNativeActivity activity = controller.get();
        Host.RecordingPlayer player = new Host.RecordingPlayer(activity);
        // The recording player replaces the real one after create but before start, so it sees
        // every later lifecycle call.
        activity.mUnityPlayer = player;
        controller.start().resume();

        activity.pauseUnity();
        controller.pause().resume();
        activity.resumeUnity();

        // Trace: resume gives "resumed", pauseUnity gives "paused", the activity pause a second
        // "paused", the activity resume adds nothing because Unity was paused on request, and
        // resumeUnity gives the final "resumed".
        assertEquals(Arrays.asList("resumed", "paused", "paused", "resumed"), player.calls);
    }

    @Test
    public void systemActivityShowsTheGameWithoutAnIntroVideo() {
        RenraTiaSystemActivity activity = Robolectric.buildActivity(RenraTiaSystemActivity.class).setup().get();

        assertSame(UnityPlayer.currentActivity, activity);
        assertTrue(content(activity).isShown());
        // The exact class check passes only if the content is a plain View rather than a video
        // view subclass.
        assertEquals(View.class, content(activity).getClass());
    }

    @Test
    public void tiltFlipsLandscapeOnlyPastTheThreshold() {
        RenraTiaSystemActivity activity = Robolectric.buildActivity(RenraTiaSystemActivity.class).setup().get();

        // The first reading passes the threshold and requests landscape; the second is too small a
        // tilt, so the orientation stays; the third passes it the other way and flips to reverse
        // landscape.
        tilt(activity, 3f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        tilt(activity, -1f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        tilt(activity, -3f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
    }

    /**
     * An accelerometer reading lying flat with gravity's y part at y: about -0.3 rad of pitch
     * for 3, 0.1 for -1 and 0.3 for -3.
     */
    private static void tilt(RenraTiaSystemActivity activity, float y) {
        // The fixed z of 9.8 keeps gravity mostly on the z axis, so y alone sets the small pitch.
        activity.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0f, y, 9.8f})
                .setTimestamp(0)
                .build());
    }
}
