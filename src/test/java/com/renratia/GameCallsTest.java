/*
 * Robolectric tests that call the app's entry points the way the game does and check the results.
 * Each test starts from a freshly set-up RenraTiaNativeActivity. Host reads results back from the
 * log: analytics arrive as "Sent {json}" lines under the MixpanelAPI tag, and Unity messages
 * arrive under the Unity tag. The tests cover event queuing and flushing, session timing,
 * attribution properties, asset copying, saving images, device facts, the settings tile, its
 * spring animation and video seeking.
 */
package com.renratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.adjust.sdk.AdjustAttribution;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.activity.VideoActivity;
import com.renratia.plugins.TBDeviceInfo;
import com.renratia.settings.SettingsTile;
import com.renratia.tracking.AdjustHandler;
import com.renratia.tracking.AnalyticsSessionTracker;
import com.renratia.utils.TileAnimationSpring;
import com.renratia.view.TBMediaController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    private ActivityController<RenraTiaNativeActivity> game;
    private RenraTiaNativeActivity activity;

    @Before
    public void startGame() {
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // and a later game.pause() runs the pause path.
        game = Robolectric.buildActivity(RenraTiaNativeActivity.class).setup();
        activity = game.get();
    }

    /**
     * The events that the analytics stand-in sent, with the name given, as {event, properties}.
     */
    private static List<JSONObject> sent(String eventName) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        // Lines come oldest first, so the list keeps the order in which events were sent.
        for (String line : Host.logged("MixpanelAPI")) {
            JSONObject event = new JSONObject(line.substring("Sent ".length()));
            if (event.getString("event").equals(eventName)) {
                events.add(event.getJSONObject("properties"));
            }
        }
        return events;
    }

    @Test
    public void gameEventsAreSentWithTheirParametersOnPause() throws Exception {
        NativeBridge.LogEvent("Level Started");
        NativeBridge.LogEventWithParameters("Item Bought", "item", "hat");
        NativeBridge.LogEventWithTwoParameters("Level Ended", "level", "3", "stars", "2");
        // Tracked events stay queued and are not yet sent.
        assertTrue(sent("Level Started").isEmpty());

        // Pausing the activity is expected to flush the queue.
        game.pause();

        assertEquals(1, sent("Level Started").size());
        assertEquals("hat", sent("Item Bought").get(0).getString("item"));
        JSONObject ended = sent("Level Ended").get(0);
        assertEquals("3", ended.getString("level"));
        assertEquals("2", ended.getString("stars"));
    }

    @Test
    public void appClosedIsTimedFromTheFirstTrackedStartToTheLastStop() throws Exception {
        // runningActivities is a static count that carries over between activities, including the
        // one built in startGame. It is reset to 0 here so that only the two activities below
        // count.
        Field running = AnalyticsSessionTracker.class.getDeclaredField("runningActivities");
        running.setAccessible(true);
        // The null target works because the field is static.
        running.setInt(null, 0);
        // Count goes from 0 to 1, and the session clock starts at this time.
        ActivityController<RenraTiaNativeActivity> first = Robolectric.buildActivity(RenraTiaNativeActivity.class).create().start();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Count goes to 2. This is 2 seconds after the first start.
        ActivityController<VideoActivity> second = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra(VideoActivity.EXTRA_URL, "https://example.com/a.mp4")).create().start();
        // Count drops back to 1, so the session has not ended.
        first.stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        NativeBridge.LogEvent("Flush");
        game.pause();
        // One tracked activity is still running, so no App Closed event is sent yet.
        assertTrue(sent("App Closed").isEmpty());

        // Count reaches 0 here, 2 s + 3 s = 5 s after the first start.
        second.stop();
        // Resuming and then pausing again runs another flush, which sends the App Closed event
        // tracked at the last stop.
        game.resume().pause();

        List<JSONObject> closed = sent("App Closed");
        assertEquals(1, closed.size());
        // The event's $duration, in seconds, should be 5.0 within 0.01.
        assertEquals(5.0, closed.get(0).getDouble("$duration"), 0.01);
    }

    @Test
    public void attributionBecomesSuperProperties() throws Exception {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        attribution.campaign = "Spring";
        attribution.adgroup = "Kids";
        attribution.creative = "Banner";
        // The attribution's four fields become properties under capitalised names that every later
        // event carries.
        new AdjustHandler().onAttributionChanged(attribution);

        NativeBridge.LogEventWithParameters("Shop Opened", "from", "menu");
        game.pause();

        JSONObject properties = sent("Shop Opened").get(0);
        assertEquals("Organic", properties.getString("Network"));
        assertEquals("Spring", properties.getString("Campaign"));
        assertEquals("Kids", properties.getString("Adgroup"));
        assertEquals("Banner", properties.getString("Creative"));
        // The event's own parameter sits alongside the attribution properties.
        assertEquals("menu", properties.getString("from"));
    }

    @Test
    public void streamingAssetsAreCopiedToInternalStorage() throws Exception {
        // The first call copies a single file. The second copies a folder named with leading and
        // trailing slashes, together with its sub-folders.
        assertTrue(NativeBridge.CopyStreamingAssetToInternalStorage("intro.mp4"));
        assertTrue(NativeBridge.CopyStreamingAssetToInternalStorage("/data/"));

        assertEquals("fake video bytes\n", read(new File(activity.getFilesDir(), "intro.mp4")));
        assertEquals("a\n", read(new File(activity.getFilesDir(), "data/a.txt")));
        assertEquals("b\n", read(new File(activity.getFilesDir(), "data/sub/b.txt")));
    }

    @Test
    public void assetsCopiedToADestinationLandUnderIt() throws Exception {
        File destination = new File(activity.getFilesDir(), "downloads");
        new File(activity.getFilesDir(), "data").mkdirs();
        // A different copy of data/a.txt already sits in internal storage. The checks below show
        // that the copy reads from the assets and leaves that file alone.
        Files.write(new File(activity.getFilesDir(), "data/a.txt").toPath(), "old\n".getBytes());

        assertTrue(NativeBridge.CopyStreamingAssetToDestination("data", destination.getPath()));
        assertTrue(NativeBridge.CopyStreamingAssetToDestination("intro.mp4", destination.getPath()));

        assertEquals("a\n", read(new File(destination, "data/a.txt")));
        assertEquals("b\n", read(new File(destination, "data/sub/b.txt")));
        assertEquals("fake video bytes\n", read(new File(destination, "intro.mp4")));
        assertEquals("old\n", read(new File(activity.getFilesDir(), "data/a.txt")));
        // Nothing from the copy lands in filesDir itself.
        assertFalse(new File(activity.getFilesDir(), "data/sub").exists());

        // A folder in the way of a file: that file is not copied, and the copy says so.
        File blocked = new File(activity.getFilesDir(), "blocked");
        // Folders stand where intro.mp4 and data/a.txt would be written, so those two files cannot
        // be created.
        new File(blocked, "intro.mp4/inside").mkdirs();
        new File(blocked, "data/a.txt/inside").mkdirs();
        assertFalse(NativeBridge.CopyStreamingAssetToDestination("intro.mp4", blocked.getPath()));
        // The folder copy reports the failure, yet it still writes the other files, as the check
        // on sub/b.txt shows.
        assertFalse(NativeBridge.CopyStreamingAssetToDestination("data", blocked.getPath()));
        assertEquals("b\n", read(new File(blocked, "data/sub/b.txt")));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedImageGoesToTheMediaStore() throws Exception {
        File image = new File(activity.getFilesDir(), "drawing.png");
        FileOutputStream out = new FileOutputStream(image);
        // Encoding a PNG needs real image code, which the NATIVE graphics mode provides.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The shadow resolver gives this stream to the row with id 1, which the first insert is
        // expected to create.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), stored);

        new NativeBridge().SaveImage(image.getPath(), activity);

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals("fdfa", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // The image bytes reached the store.
        assertTrue(stored.size() > 0);

        // The store has no file to write the next image to, and refuses it.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), null);
        new NativeBridge().SaveImage(image.getPath(), activity);
        // The failure is logged under the NativeBridge tag and names the image's path.
        assertTrue(Host.logged("NativeBridge").contains("The media store did not store the image " + image.getPath()));
    }

    @Test
    public void deviceInfoDescribesTheDeviceAndTheApp() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed for this test only and is restored in finally, so later
        // tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        try {
            // Density, SDK level, version and locale are the values the test environment reports
            // for this app.
            assertEquals(1.0f, TBDeviceInfo.getScreenDensity(), 0);
            assertEquals(35, TBDeviceInfo.getSDKLevel());
            assertEquals(35, NativeBridge.GetSdkLevel());
            assertEquals("1.0", TBDeviceInfo.getVersionName());
            assertEquals(1, TBDeviceInfo.getVersionCode());
            assertEquals("Europe/Stockholm", TBDeviceInfo.getTimeZoneName());
            assertEquals("CET", TBDeviceInfo.getTimeZoneGMT());
            assertEquals("en_US", TBDeviceInfo.getLocale());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void settingsTileShowsTopRightAndSendsATapAtMostOnceASecond() throws Exception {
        SettingsTile settingsTile = new SettingsTile(activity);
        settingsTile.ShowSettingsTile();
        // Runs the work waiting on the main thread so the tile is in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The Unity view stays the first child, and the tile sits above it as the second.
        assertEquals(activity.getUnityPlayer().getView(), content.getChildAt(0));
        ImageView tile = (ImageView) content.getChildAt(1);
        assertTrue(tile.isShown());
        assertNotNull(tile.getDrawable());
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) tile.getLayoutParams()).gravity);

        // The wait before the first tap lets that tap through. The second tap comes at once and is
        // dropped. The third, a second later, goes through, so three taps give two messages.
        Thread.sleep(1000);
        tile.performClick();
        tile.performClick();
        Thread.sleep(1000);
        tile.performClick();
        assertEquals(Arrays.asList("TocaGrowTool.OnSettingsTap(OK)", "TocaGrowTool.OnSettingsTap(OK)"), Host.unityMessages());

        settingsTile.HideSettingsTile();
        shadowOf(Looper.getMainLooper()).idle();
        // Hiding keeps the tile in the view tree and only sets it to GONE.
        assertEquals(View.GONE, tile.getVisibility());
    }

    @Test
    public void springMovesTheTileBetweenFloorAndRoof() {
        View view = new View(activity);
        Spring spring = SpringSystem.create().createSpring();
        // With these arguments, a spring value of 0.5 puts the view at y 200 and a value of 1 puts
        // it at y 300.
        spring.addListener(new TileAnimationSpring(view, 300, 100, false));

        spring.setCurrentValue(0.5);
        assertEquals(200f, view.getY(), 0.01);
        spring.setEndValue(1);
        // Five seconds of frames let the spring settle at its end value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(spring.isAtRest());
        assertEquals(300f, view.getY(), 0.01);
    }

    @Test
    public void mediaControllerSeeksOnTheUsersDragOnceTheLengthIsKnown() {
        FrameLayout parent = new FrameLayout(activity);
        VideoView videoView = new VideoView(activity);
        // The controller adds its views into parent. Its seek bar has 1000 steps and stays
        // disabled until the video's length is set.
        TBMediaController controller = new TBMediaController(parent, videoView, activity);

        SeekBar seekBar = parent.findViewById(R.id.mediacontroller_seekbar);
        assertNotNull(parent.findViewById(R.id.mediacontroller_playpause));
        assertEquals(1000, seekBar.getMax());
        assertFalse(seekBar.isEnabled());
        controller.setVideoLengthMillis(60000);
        assertTrue(seekBar.isEnabled());

        videoView.start();
        // A change made by code rather than by the user does not seek, so the position stays at 0.
        seekBar.setProgress(100);
        assertEquals(0, videoView.getCurrentPosition());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // Starting a drag pauses the video.
        assertFalse(videoView.isPlaying());
        drag.onProgressChanged(seekBar, 250, true);
        drag.onStopTrackingTouch(seekBar);
        // Step 250 of 1000 on a 60000 ms video gives 250 / 1000 × 60000 = 15000 ms. Releasing the
        // drag resumes playback.
        assertEquals(15000, videoView.getCurrentPosition());
        assertTrue(videoView.isPlaying());
    }
}
