/*
 * Checks the ways the game plays video: the intro movie activity, the playback activity, the
 * texture activity with its colour and start position, a video view laid over the Unity player,
 * and a web video activity. A movie named without a path is looked for in internal storage first,
 * then among the app assets or in the expansion file, and copied into internal storage before it
 * plays; an absolute path is played as given. Each screen whose movie is found nowhere finishes,
 * and the texture screen also finishes when its player cannot open the file. startNext takes the
 * intent the game activity last started and builds that activity, so a bridge call must come
 * before it.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.renratia.Host;
import com.renratia.NativeBridge;
import com.renratia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Built fresh before each test; bridge calls start their activities from it, and startNext
     * reads the intents it started.
     */
    private RenraTiaNativeActivity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(RenraTiaNativeActivity.class).setup().get();
    }

    private <T extends android.app.Activity> T startNext(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each startNext call consumes
        // one started activity.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String read(File file) throws Exception {
        // Decodes with the platform default charset, which is enough for the ASCII contents these
        // tests write.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private File internal(String name) {
        return new File(game.getFilesDir(), name);
    }

    @Test
    public void introMoviePlaysTheInternalCopyUntilTapped() throws Exception {
        NativeBridge.PlayIntroMovie("intro.mp4");
        VideoCallbackActivity movie = startNext(VideoCallbackActivity.class);

        ShadowVideoView video = shadowOf((VideoView) movie.findViewById(R.id.video));
        // The video plays from the internal copy, not straight from assets, and the copy holds the
        // asset's bytes.
        assertEquals(internal("intro.mp4").getPath(), video.getVideoURIString());
        assertEquals("fake video bytes\n", read(internal("intro.mp4")));
        // The prepared callback is called by hand, with no player, and the activity must start
        // playback in it.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // A tap on the input receiver layer, not on the video itself, ends the movie.
        movie.findViewById(R.id.video_input_receiver).performClick();
        assertTrue(movie.isFinishing());
    }

    @Test
    public void backDuringTheIntroMovieSendsTheTaskBack() {
        NativeBridge.PlayIntroMovie("intro.mp4");
        VideoCallbackActivity movie = startNext(VideoCallbackActivity.class);

        // Back does not finish the intro movie; it moves the whole task to the background instead.
        movie.onBackPressed();

        assertFalse(movie.isFinishing());
        assertTrue(shadowOf(movie).isTaskMovedToBack());
    }

    private static File expansionFile(String entry, String content) throws Exception {
        // The same expansion file path as in StartGatesTest.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia/main.1.com.renratia.obb");
        obb.getParentFile().mkdirs();
        // ZipOutputStream compresses entries with DEFLATED by default, which the broken-video test
        // relies on.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        // The entry path starts with "assets/", matching where the movie would sit among the app
        // assets.
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(content.getBytes());
        zip.close();
        return obb;
    }

    @Test
    public void introMovieOnlyInTheExpansionFileIsFoundThere() throws Exception {
        expansionFile("assets/extra.mp4", "expansion video");

        // extra.mp4 exists only in the expansion file, so finding it shows that the lookup falls
        // back there and copies the entry out.
        NativeBridge.PlayIntroMovie("extra.mp4");
        VideoCallbackActivity movie = startNext(VideoCallbackActivity.class);

        assertEquals(internal("extra.mp4").getPath(), shadowOf((VideoView) movie.findViewById(R.id.video)).getVideoURIString());
        assertEquals("expansion video", read(internal("extra.mp4")));
    }

    @Test
    public void playbackLooksInInternalStorageBeforeAssetsThenTakesAnAbsolutePath() throws Exception {
        // A copy already in internal storage must be played as it is; the later check on its
        // content shows the asset did not overwrite it.
        Files.write(internal("intro.mp4").toPath(), "copied before".getBytes());
        File outside = new File(Environment.getExternalStorageDirectory(), "outside.mp4");
        Files.write(outside.toPath(), "outside".getBytes());

        VideoPlaybackActivity cached = Robolectric.buildActivity(VideoPlaybackActivity.class,
                new Intent().putExtra(VideoPlaybackActivity.MOVIE_URI, "intro.mp4")).setup().get();
        VideoPlaybackActivity absolute = Robolectric.buildActivity(VideoPlaybackActivity.class,
                new Intent().putExtra(VideoPlaybackActivity.MOVIE_URI, outside.getPath())).setup().get();
        VideoPlaybackActivity missing = Robolectric.buildActivity(VideoPlaybackActivity.class,
                new Intent().putExtra(VideoPlaybackActivity.MOVIE_URI, "missing.mp4")).setup().get();

        assertEquals(internal("intro.mp4").getPath(), shadowOf((VideoView) cached.findViewById(R.id.video_playback)).getVideoURIString());
        assertEquals("copied before", read(internal("intro.mp4")));
        assertEquals(outside.getPath(), shadowOf((VideoView) absolute.findViewById(R.id.video_playback)).getVideoURIString());
        assertFalse(absolute.isFinishing());
        // Only the screen whose movie was found nowhere finishes.
        assertTrue(missing.isFinishing());
    }

    @Test
    public void introMovieAsAViewPlaysOverUnityUntilTapped() {
        Host.RecordingPlayer player = new Host.RecordingPlayer(game);
        // The recording player replaces the real one so the pause and resume around the video view
        // can be checked.
        game.mUnityPlayer = player;
        // Copies the asset first, so the video view is given the internal file path.
        NativeBridge.CopyStreamingAssetToInternalStorage("intro.mp4");

        NativeBridge.getInstance().PlayIntroMovieAsView("intro.mp4");

        ViewGroup content = game.findViewById(android.R.id.content);
        // The video view is added as a second child of the content frame, on top of the Unity view
        // at index 0, and Unity is paused while it plays.
        assertEquals(2, content.getChildCount());
        FrameLayout videoPlayer = (FrameLayout) content.getChildAt(1);
        ShadowVideoView video = shadowOf((VideoView) videoPlayer.getChildAt(0));
        assertEquals(internal("intro.mp4").getPath(), video.getVideoPath());
        assertEquals(Arrays.asList("paused"), player.calls);

        // Tapping it removes the view, resumes Unity and logs that the reference was cleared.
        videoPlayer.performClick();

        assertEquals(1, content.getChildCount());
        assertEquals(Arrays.asList("paused", "resumed"), player.calls);
        assertTrue(Host.logged("NativeBridge").contains("onVideoPlayer finished. Clearing reference."));
    }

    @Test
    public void movieWithPropertiesOpensOncePerSecondWithItsColourStartAndControls() throws Exception {
        // Two calls within the same second start only one activity; the null next intent shows the
        // second was ignored.
        NativeBridge.PlayMovieWithProperties("intro.mp4", 0.2f, 0.4f, 0.6f, 1f, 2.5f, 1, false);
        NativeBridge.PlayMovieWithProperties("intro.mp4", 0.2f, 0.4f, 0.6f, 1f, 2.5f, 1, false);
        VideoTextureActivity movie = startNext(VideoTextureActivity.class);
        assertNull(shadowOf(game).getNextStartedActivity());
        // After a real one-second wait, a third call starts another activity.
        Thread.sleep(1000);
        NativeBridge.PlayMovieWithProperties("intro.mp4", 1f, 1f, 1f, 1f, 0f, 0, false);
        assertEquals(VideoTextureActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        View container = movie.findViewById(R.id.video_texture_container);
        // The first three floats become colour channels scaled to 0..255: 0.2 to 51, 0.4 to 102
        // and 0.6 to 153, with the 1 giving an alpha of 255.
        assertEquals(Color.argb(255, 51, 102, 153), ((ColorDrawable) container.getBackground()).getColor());
        // Registers a 10-second duration for the internal file with the shadow player; without it
        // the screen finishes, as aVideoThePlayerCannotOpenEndsItsScreen shows.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie, Uri.parse(internal("intro.mp4").getPath())),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        SurfaceTexture texture = new SurfaceTexture(0);
        // An available surface is what opens and starts the player; idling runs its preparation.
        movie.onSurfaceTextureAvailable(texture, 320, 480);
        shadowOf(Looper.getMainLooper()).idle();
        // The 2.5 passed as the fifth argument is a start time in seconds, giving a position of
        // 2500 ms.
        assertEquals(2500, movie.getCurrentPosition());
        assertEquals(10000, movie.getDuration());
        assertTrue(movie.isPlaying());
        // A touch shows the media controls in a window of their own, so they are read from the
        // last window the window manager holds.
        movie.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(movie.getWindowManager())).getViews();
        View controls = ((ViewGroup) windows.get(windows.size() - 1).findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(controls instanceof MediaController);
        View close = movie.findViewById(R.id.video_texture_close);
        // The close button is visible after the touch, and a click on it finishes the screen.
        assertTrue(close.isShown());
        close.performClick();
        assertTrue(movie.isFinishing());

        // The player field is private, so reflection reads it to check what destroying the surface
        // did to it.
        Field playerField = VideoTextureActivity.class.getDeclaredField("mMediaPlayer");
        playerField.setAccessible(true);
        MediaPlayer player = (MediaPlayer) playerField.get(movie);
        assertTrue(movie.onSurfaceTextureDestroyed(texture));
        // Returning true and reaching END means the activity released its player when the texture
        // went away.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void videosMissingFromTheExpansionFileOrBrokenThereEndTheirScreens() throws Exception {
        File obb = expansionFile("assets/broken.mp4", "expansion video");
        // In a ZIP local header, 30 fixed bytes are followed by the file name and the extra field,
        // whose lengths sit at offsets 26 and 28; only their low bytes are read, which is enough
        // here because the entry name assets/broken.mp4 is 17 characters long.
        byte[] zip = Files.readAllBytes(obb.toPath());
        // The first byte of the entry's compressed data starts a block of a type that does not exist.
        zip[30 + (zip[26] & 0xff) + (zip[28] & 0xff)] = (byte) 0xff;
        // The damaged bytes are written back, so the entry is still listed but cannot be inflated.
        Files.write(obb.toPath(), zip);

        // Each of these three screens is given a name found neither in internal storage, nor among
        // the assets, nor in the expansion file.
        VideoCallbackActivity intro = Robolectric.buildActivity(VideoCallbackActivity.class, new Intent()
                .putExtra(VideoCallbackActivity.MOVIE_URI, "missing.mp4").putExtra(VideoCallbackActivity.IS_INTROMOVIE, true)).setup().get();
        VideoPlaybackActivity playback = Robolectric.buildActivity(VideoPlaybackActivity.class,
                new Intent().putExtra(VideoPlaybackActivity.MOVIE_URI, "missing.mp4")).setup().get();
        VideoTextureActivity texture = Robolectric.buildActivity(VideoTextureActivity.class,
                new Intent().putExtra(VideoTextureActivity.MOVIE_URI, "missing.mp4")).setup().get();
        // The texture screen is given a surface so that it goes on to open its movie.
        texture.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        VideoTextureActivity broken = Robolectric.buildActivity(VideoTextureActivity.class,
                new Intent().putExtra(VideoTextureActivity.MOVIE_URI, "broken.mp4")).setup().get();
        broken.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);

        assertTrue(intro.isFinishing());
        assertTrue(playback.isFinishing());
        assertTrue(texture.isFinishing());
        // No internal file is left behind for a movie that was not found, nor for one whose
        // inflation failed.
        assertFalse(internal("missing.mp4").exists());
        assertTrue(broken.isFinishing());
        assertFalse(internal("broken.mp4").exists());
    }

    @Test
    public void aVideoThePlayerCannotOpenEndsItsScreen() {
        VideoTextureActivity movie = Robolectric.buildActivity(VideoTextureActivity.class,
                new Intent().putExtra(VideoTextureActivity.MOVIE_URI, "intro.mp4")).setup().get();
        // Unlike the properties test, no media info is registered with the shadow player for this
        // file, so it cannot be opened.
        movie.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);

        assertTrue(movie.isFinishing());
    }

    @Test
    public void videoBackgroundIsPaintedOnlyWhenAChannelIsBelowOne() {
        VideoCallbackActivity plain = Robolectric.buildActivity(VideoCallbackActivity.class,
                new Intent().putExtra(VideoCallbackActivity.MOVIE_URI, "intro.mp4")).setup().get();
        VideoCallbackActivity faded = Robolectric.buildActivity(VideoCallbackActivity.class,
                new Intent().putExtra(VideoCallbackActivity.MOVIE_URI, "intro.mp4").putExtra(VideoCallbackActivity.ALPHA, 0.5f)).setup().get();

        // With every channel left at its default, the root layout gets no background.
        assertNull(plain.findViewById(R.id.video_rootlayout).getBackground());
        // Only alpha is lowered, to 0.5, which gives 127 after scaling and truncation, while the
        // other channels stay at 255.
        assertEquals(Color.argb(127, 255, 255, 255), ((ColorDrawable) faded.findViewById(R.id.video_rootlayout).getBackground()).getColor());
    }

    @Test
    public void playbackScreensPlayWhatTheirIntentsGiveAndCloseOnBack() {
        VideoActivity web = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra(VideoActivity.EXTRA_URL, "https://example.com/trailer.mp4")).setup().get();
        VideoPlaybackActivity file = Robolectric.buildActivity(VideoPlaybackActivity.class,
                new Intent().putExtra(VideoPlaybackActivity.MOVIE_URI, "intro.mp4")).setup().get();

        // VideoActivity builds its views in code, and its VideoView is the first child of the
        // first child of the content frame.
        ShadowVideoView webVideo = shadowOf((VideoView) ((ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0));
        // The URL extra is played as given, with no lookup in storage.
        assertEquals("https://example.com/trailer.mp4", webVideo.getVideoURIString());
        webVideo.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, webVideo.getCurrentVideoState());
        assertEquals(internal("intro.mp4").getPath(), shadowOf((VideoView) file.findViewById(R.id.video_playback)).getVideoURIString());

        web.onBackPressed();
        // Unlike the intro movie, both of these screens finish on back.
        file.onBackPressed();
        assertTrue(web.isFinishing());
        assertTrue(file.isFinishing());
    }
}
