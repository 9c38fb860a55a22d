/*
 * Plays one full-screen video in a VideoView, configured entirely from Intent extras that are read
 * once in onCreate. onCreate hides the system bars, loads the layout, reads the extras into fields
 * and tints the root view. onResume then calls initVideoPlayer on every resume to set the source,
 * controller, start offset and listeners. Intro movies are resolved to a local copy under
 * getFilesDir(), made from the APK assets or the expansion zip on first use; other videos are
 * parsed straight from the extra as a URI. An intro ends on completion or on a tap, and back sends
 * the task to the background instead of finishing.
 */
package com.renratia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a video, with or without media controls.
 * When shown with UI the video can be paused or stopped by the user.
 * An intro movie plays until it's completed, or is shut down early
 * if the receiver view is clicked before the end of the video is reached.
 */
public class VideoCallbackActivity extends Activity implements SessionTrackedActivity {

    private static final String TAG = VideoCallbackActivity.class.getSimpleName();

    /**
     * Intent extra keys; initParams reads the movie, colour, aspect, start, intro and UI keys,
     * each with its own default.
     */
    public static final String MOVIE_URI = "movieuri_key";
    public static final String IS_ABSOLUTE_PATH = "isabsolutepath_key";
    public static final String ALPHA = "alpha";
    public static final String BLUE = "blue";
    public static final String GREEN = "green";
    public static final String RED = "red";
    public static final String ASPECT_FIT = "aspectFit";
    public static final String START_POS = "startpos";
    public static final String IS_INTROMOVIE = "isIntroMovie";
    public static final String SHOW_UI = "showUI";

    /**
     * Copied from the Intent by initParams; colour components are fractions where 1 means full
     * intensity, and startPos is in seconds.
     */
    private String fileName;
    private float alpha;
    private boolean isIntroMovie;
    private boolean showUI;

    private float blue;
    private float green;
    private float red;
    private boolean aspectFit;
    private float startPos;

    /**
     * Looked up in onCreate and used later by initVideoPlayer, which runs from onResume, so both
     * are set before any use.
     */
    private VideoView videoView;
    private View videoInputReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logging.log(TAG, "onCreate -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));

        // The no-title feature must be requested before setContentView below, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The immersive flags are applied only when the device reports no permanent menu key.
        boolean hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        if(!hasPermanentMenuKey){
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(getSystemUIFlags());
            // The system clears the hide flags when the user brings the bars back, so the listener
            // re-applies them on each visibility change.
            decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    getWindow().getDecorView().setSystemUiVisibility(getSystemUIFlags());
                }
            });
        }

        // Layout and view ids are resolved by name at run time through ResourceUtil.
        setContentView(ResourceUtil.getResourceIdentifier(this, "activity_video_callback", ResourceUtil.DefType.layout));
        // initParams must run before the colour check below because it fills the fields that the
        // check reads; if getIntent returned null they stay 0, and the root becomes fully
        // transparent black.
        initParams();

        // The tint is applied only when some component is below 1; with all four at the default 1
        // the layout's own background stays. Example: red 0, green 0, blue 0, alpha 1 gives
        // argb(255, 0, 0, 0), opaque black.
        if (red < 1 || green < 1 || blue < 1 || alpha < 1) {
            Logging.log(TAG, "Showing video. Bg r: " + red + ", g: " + green + ", b: " + blue +", a: " + alpha);
            View rootView = findViewById(ResourceUtil.getResourceIdentifier(this, "video_rootlayout", ResourceUtil.DefType.id));
            rootView.setBackgroundColor(Color.argb(colorFromFloat(alpha) ,colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
        }

        videoView = (VideoView) findViewById(ResourceUtil.getResourceIdentifier(this, "video", ResourceUtil.DefType.id));
        videoInputReceiver = findViewById(ResourceUtil.getResourceIdentifier(this, "video_input_receiver", ResourceUtil.DefType.id));

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logging.log(TAG, "onResume -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));

        initVideoPlayer();
    }

    @Override
    protected void onPause() {
        Logging.log(TAG, "onPause -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logging.log(TAG, "onDestroy -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // For an intro movie, back moves the whole task behind other tasks instead of finishing,
        // so the activity and its intro stay in place.
        if (isIntroMovie) {
            boolean sentAppToBackground = moveTaskToBack(true);

            // moveTaskToBack returns false when the task could not be moved; launching the HOME
            // category then leaves the app anyway.
            if (!sentAppToBackground) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
            }
        } else {
            finish();
        }
    }

    /**
     * Defaults are 1 for every colour channel, true for aspectFit, 0 for startPos and false for
     * both the intro and UI flags.
     */
    private void initParams() {
        if (getIntent() != null) {
            fileName = getIntent().getStringExtra(MOVIE_URI);
            alpha = getIntent().getFloatExtra(ALPHA, 1f);
            blue = getIntent().getFloatExtra(BLUE, 1f);
            green = getIntent().getFloatExtra(GREEN, 1f);
            red = getIntent().getFloatExtra(RED, 1f);
            aspectFit = getIntent().getBooleanExtra(ASPECT_FIT, true);
            startPos = getIntent().getFloatExtra(START_POS, 0f);
            isIntroMovie = getIntent().getBooleanExtra(IS_INTROMOVIE, false);
            showUI = getIntent().getBooleanExtra(SHOW_UI, false);
        }
    }

    /**
     * Maps a 0..1 fraction to a 0..255 channel by truncation; for example, 0.5 gives (int) 127.5 =
     * 127.
     */
    private int colorFromFloat(float value) {
        return (int) (255*value);
    }

    /**
     * Runs on every resume, so the source, controller, seek and listeners are set again each time
     * the activity returns to the foreground.
     */
    private void initVideoPlayer() {
        // Applies the same tint as the root view to the VideoView itself.
        if (red < 1 || green < 1 || blue < 1 || alpha < 1) {
            videoView.setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
        }

        // Focus lets the VideoView and any attached controller receive key events.
        videoView.requestFocus();

        if (isIntroMovie) {
            // getFilePathFromAssets returns null when no copy can be produced; the intro then ends.
            String path = getFilePathFromAssets(fileName);
            if (path != null) {
                videoView.setVideoURI(Uri.parse(path));
            } else {
                finish();
            }
        } else {
            videoView.setVideoURI(Uri.parse(fileName));
        }

        // Without UI, null drops any controller, so the user gets no pause or seek controls.
        if (showUI) {
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
        } else {
            videoView.setMediaController(null);
        }

        // Puts the video surface above the rest of the window's content.
        videoView.setZOrderOnTop(true);

        // startPos is in seconds and seekTo takes milliseconds, so 2.5 becomes 2500; a value of
        // zero or below leaves playback at the start.
        if (startPos > 0) {
            Logging.log(TAG, "Setting start pos to " + startPos*1000);
            videoView.seekTo((int)(startPos*1000));
        }

        // Playback begins only once the player reports it is prepared; the seek above is requested
        // before that point.
        videoView.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Logging.log(TAG, "Video prepared. Playing video");
                videoView.start();
            }
        });

        // Only intro movies get these exits: a tap on the receiver view stops playback and closes
        // early, and reaching the end closes normally.
        if (isIntroMovie) {
            videoInputReceiver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoView.stopPlayback();
                    finish();
                }
            });

            videoView.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    finish();
                }
            });
        }
    }

    /**
     * Opens the named APK asset and hands the stream to copyVideo, which closes it. A missing
     * asset throws and is ignored here; getFilePathFromAssets then finds no file and tries the
     * expansion zip.
     */
    private void copyFileFromAssets(String destinationFilePath, String filename) {
        try {
            InputStream in = getAssets().open(filename);
            copyVideo(in ,destinationFilePath);
        } catch (Exception e) {
            //Video it not in the assets folder. Ignoring
        }
    }

    /**
     * Opens the main expansion zip for the app's version code with patch version 0, then copies
     * one entry from it. Failures are only logged, and the caller judges success by whether the
     * file exists.
     */
    private void copyFileFromExpansionFile(String destinationFilePath, String filename) {
        int version = getVersionCode();
        ZipResourceFile expansionFile = null;

        try {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, version, 0);
        } catch (IOException e) {
            Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
        }

        if (expansionFile != null) {
            try {
                // Entries live under an assets/ prefix; for example, filename intro.mp4 reads
                // entry assets/intro.mp4.
                InputStream in = expansionFile.getInputStream("assets/" + filename);
                if (in != null) {
                    copyVideo(in, destinationFilePath);
                }

            } catch (IOException e) {
                Logging.logError(TAG, "Exception while trying to read " + filename + " from expansion file.", e);
            }
        }
    }

    /**
     * Lookup order is: a cached copy in getFilesDir(), then the APK assets, then the expansion
     * file. Any complete copy made is kept and reused on later calls.
     */
    private String getFilePathFromAssets(String filename) {
        // The cache path is, for example, <filesDir>/intro.mp4. Any subfolder named in filename
        // must already exist, or FileOutputStream fails and no copy is made.
        String fullFilePathOnDevice = getFilesDir().getAbsolutePath() + "/" + filename;
        File videoFile = new File(fullFilePathOnDevice);

        // Only existence is checked; copyVideo deletes what a failed copy has written.
        if(videoFile.exists()) {
            return videoFile.getAbsolutePath();

        } else {
            copyFileFromAssets(fullFilePathOnDevice, filename);
            // A fresh File is checked after each copy attempt, because the copy methods report no
            // result.
            videoFile = new File (fullFilePathOnDevice);

            if (videoFile.exists()) {
                return videoFile.getAbsolutePath();
            } else {
                copyFileFromExpansionFile(fullFilePathOnDevice, filename);
                videoFile = new File (fullFilePathOnDevice);

                if (videoFile.exists()) {
                    return videoFile.getAbsolutePath();
                } else {
                    Logging.log(TAG, "Failed to find video file.");
                    return null;
                }
            }
        }
    }

    /**
     * Returns the installed version code, or 0 if the package lookup throws; this value picks
     * which main expansion file is opened.
     */
    private int getVersionCode() {
        int versionCode = 0;

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (Exception e) {}

        return versionCode;
    }

    /**
     * Streams in to dstPath in 1024-byte chunks; for example, 2500 bytes are written as 1024, 1024
     * and 452 before read returns -1. Returns true only after a full copy and flush, and closes
     * both streams, so callers must not reuse in.
     */
    private Boolean copyVideo(InputStream in, String dstPath)
    {
        Boolean result = false;

        BufferedOutputStream out = null;

        try {
            int read = 0;
            byte[] bytes = new byte[1024];

            try {
                // FileOutputStream creates or truncates the destination; the catch below deletes
                // what a failed copy has written.
                out = new BufferedOutputStream (new FileOutputStream(new File(dstPath)));
                Logging.log(TAG, "Created fileoutputstream for video.");

                while ((read = in.read(bytes)) != -1)
                {
                    out.write(bytes, 0, read);
                }

                // The flush sits inside the try, so an error writing the last buffered bytes is
                // caught and the partial file is deleted.
                out.flush();
                result = true;

            } catch (IOException io) {
                Logging.log(TAG, "An exception occurred while copying file. " + io.getMessage());
                new File(dstPath).delete();
            }

        } finally {
            // Both streams are closed on success and on failure; close errors are swallowed so
            // they cannot replace the result.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {}
            }
        }

        return result;
    }

    /**
     * Select the correct flags for the immersive mode system UI hider.
     * Older systems only get the navigation bar hidden.
     */
    @SuppressLint("InlinedApi")
    private int getSystemUIFlags() {
        // Below API 16 only the hide-navigation flag applies; API 16 to 18 add the layout-stable
        // and fullscreen flags; API 19 and up also get IMMERSIVE_STICKY, so bars revealed by a
        // swipe hide again by themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }
}
