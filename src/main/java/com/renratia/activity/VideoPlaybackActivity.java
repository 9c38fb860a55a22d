/*
 * Plays a video full screen with an optional media controller and close button, configured from
 * Intent extras that onCreate reads once. onCreate hides the system bars, loads the layout, tints
 * the root view and wires the close button. onResume calls initVideoPlayer on every resume and
 * installs a listener that hides the bars again. A video flagged as an absolute path is parsed
 * directly as a URI. Otherwise it is resolved through a local copy under getFilesDir(), made from
 * the APK assets or the expansion zip, with the name tried as a plain file path as the last
 * fallback. Back, whether handled by the activity or by the controller, finishes the activity.
 */
package com.renratia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ResourceUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * It can play files from the assets folder or from external storage on the device (with absolute path).
 */
public class VideoPlaybackActivity extends Activity implements SessionTrackedActivity {

    private static final String TAG = VideoPlaybackActivity.class.getSimpleName();

    /**
     * Intent extra keys; MOVIE_URI and the colour, aspect, start and UI keys use the same strings
     * as VideoCallbackActivity, so one set of extras works for both activities.
     */
    public static final String MOVIE_URI = "movieuri_key";
    public static final String IS_ABSOLUTE_PATH = "isabsolutepath_key";
    public static final String ALPHA = "alpha";
    public static final String BLUE = "blue";
    public static final String GREEN = "green";
    public static final String RED = "red";
    public static final String ASPECT_FIT = "aspectFit";
    public static final String START_POS = "startpos";
    public static final String SHOW_UI = "showUI";
    public static final String SHOW_CLOSE_BUTTON = "showCloseButton";

    /**
     * Filled by initParams; showCloseButton defaults to true, isAbsolutePath to false, and
     * startPos is in seconds.
     */
    private String fileName;
    private float alpha;
    private boolean showUI;
    private boolean showCloseButton;
    private boolean isAbsolutePath;

    private float blue;
    private float green;
    private float red;
    private boolean aspectFit;
    private float startPos;

    private VideoView videoView;
    private ImageButton closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The flags are applied here only once, and only without a permanent menu key; the
        // listener installed in onResume keeps them applied afterwards.
        boolean hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        if(!hasPermanentMenuKey){
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(getSystemUIFlags());
        }

        // Layout and ids are resolved by name through ResourceUtil, and initParams must run before
        // the colour check reads the fields.
        setContentView(ResourceUtil.getResourceIdentifier(this, "activity_video_playback", ResourceUtil.DefType.layout));
        initParams();

        // The tint is skipped when all four components are 1. Example: red 1, green 1, blue 1,
        // alpha 0.5 gives argb(127, 255, 255, 255), half-transparent white.
        if (red < 1 || green < 1 || blue < 1 || alpha < 1) {
            Logging.log(TAG, "Showing video. Bg r: " + red + ", g: " + green + ", b: " + blue +", a: " + alpha);
            View rootView = findViewById(ResourceUtil.getResourceIdentifier(this, "video_playback_rootlayout", ResourceUtil.DefType.id));
            rootView.setBackgroundColor(Color.argb(colorFromFloat(alpha) ,colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
        }

        // When showCloseButton is false, the button is set to GONE, so it also takes no space in
        // the layout.
        closeButton = (ImageButton) findViewById(ResourceUtil.getResourceIdentifier(this, "video_playback_close", ResourceUtil.DefType.id));
        if (showCloseButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        else {
            closeButton.setVisibility(View.GONE);
        }

        // Replaces the listener set above, so clicks on the close button are only logged.
        if (findViewById(ResourceUtil.getResourceIdentifier(this, "video_playback_close", ResourceUtil.DefType.id)) != null) {
            findViewById(ResourceUtil.getResourceIdentifier(this, "video_playback_close", ResourceUtil.DefType.id)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logging.log(TAG, "Fake close button clicked.");
                }
            });
        }

        // The VideoView is stored here for initVideoPlayer, which runs only later, from onResume.
        videoView = (VideoView) findViewById(ResourceUtil.getResourceIdentifier(this, "video_playback", ResourceUtil.DefType.id));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The player is rebuilt on each resume, and the visibility listener is set again each time,
     * replacing the one set before.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initVideoPlayer();

        // Listen for changes to system UI so if compatible nav-bar appears, it gets hidden again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The menu-key check is repeated on every change, matching the one in onCreate, so
                // devices with the key are never forced into immersive flags.
                boolean hasPermanentMenuKey = ViewConfiguration.get(VideoPlaybackActivity.this).hasPermanentMenuKey();
                if (!hasPermanentMenuKey) {
                    getWindow().getDecorView().setSystemUiVisibility(getSystemUIFlags());
                }
            }
        });
    }

    /**
     * Back always finishes here, with no intro handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Defaults are 1 for every colour channel, true for aspectFit and showCloseButton, 0 for
     * startPos, and false for showUI and isAbsolutePath; a null Intent leaves Java defaults.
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
            showUI = getIntent().getBooleanExtra(SHOW_UI, false);
            isAbsolutePath = getIntent().getBooleanExtra(IS_ABSOLUTE_PATH, false);
            showCloseButton = getIntent().getBooleanExtra(SHOW_CLOSE_BUTTON, true);
        }
    }

    /**
     * Truncates a 0..1 fraction to a 0..255 channel; for example, 0.25 gives (int) 63.75 = 63.
     */
    private int colorFromFloat(float value) {
        return (int) (255*value);
    }

    /**
     * Steps run in order: tint, choose the source, attach or drop the controller, seek, then start
     * once prepared.
     */
    private void initVideoPlayer() {
        Logging.log(TAG, String.format("initVideoPlayer(); with file: %s, r: %s, g: %s, b: %s, a: %s, abs.path: %s, show ui: %s", 
        		fileName, red, green, blue, alpha, isAbsolutePath, showUI));

        // Tints both the VideoView and the root layout; the root is found through the generated R
        // id here instead of by name.
        if (red < 1 || green < 1 || blue < 1 || alpha < 1) {
            videoView.setBackgroundColor(Color.argb(colorFromFloat(alpha) ,colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
            
            findViewById(R.id.video_playback_rootlayout).setBackgroundColor(Color.argb(colorFromFloat(alpha) ,
            		colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
        }

        videoView.requestFocus();
        
        // With the flag set, the extra string is parsed as a URI exactly as given, and no cache
        // copy is made.
        if (isAbsolutePath) {
        	Logging.log(TAG, "Treating " + fileName + " as an absolute path.");
        	videoView.setVideoURI(Uri.parse(fileName));
        } else {
        	// A null path means no cached copy exists, no asset matched and no expansion entry
        	// matched; the name is then tried as a file on disk, and a warning asks callers to set
        	// IS_ABSOLUTE_PATH.
        	String path = getFilePathFromAssets(fileName);
        	
        	if (path == null) {
        		Logging.logError(TAG, "Failed to get file path from assets for file: " + fileName);
        		
        		// The video file is not in the assets folder, check if it is an absolute path to an external folder.
        		File canBeAbsoluteFile = new File(fileName);
        		
        		// When no such file exists either, the activity finishes with no source set.
        		if (!canBeAbsoluteFile.exists()) {
        			Logging.logError(TAG, "And path is not absolute");
            		finish();
            	} else {
            		Logging.logWarning(TAG, "Using path " + fileName + " as absolute path. Please update referencing call to add correct prop.");
            		videoView.setVideoURI(Uri.parse(fileName));
            	}
        	} else {
        		Logging.log(TAG, "Setting video uri to " + path);
        		videoView.setVideoURI(Uri.parse(path));
        	}
        }
        
        if (showUI) {
            // A back key event sent to the controller finishes the hosting activity, which is the
            // controller's context because it was built with this; the event is still passed on to
            // the base class.
            MediaController mediaController = new MediaController(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) ) {
                        ((Activity) getContext()).finish();
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
        } else {
            videoView.setMediaController(null);
        }

        // Seconds are converted to milliseconds for seekTo; for example, 1.5 becomes 1500, and
        // zero or below skips the seek.
        if (startPos > 0) {
            Logging.log(TAG, "Setting start pos to " + startPos*1000);
            videoView.seekTo((int)(startPos*1000));
        }

        // Playback starts only once the player is prepared; the seek above is requested before
        // that.
        videoView.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Logging.log(TAG, "Video prepared. Playing video");
                videoView.start();
            }
        });
    }

    /**
     * Same lookup order as in VideoCallbackActivity: a cached copy at <filesDir>/<filename>, then
     * the APK assets, then the expansion zip; returns null when none of them yields a file.
     */
    private String getFilePathFromAssets(String filename) {
        String fullFilePathOnDevice = getFilesDir().getAbsolutePath() + "/" + filename;
        File videoFile = new File(fullFilePathOnDevice);

        // Only existence is checked; copyVideo deletes what a failed copy has written.
        if(videoFile.exists()) {
            Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
            return videoFile.getAbsolutePath();
        } else {
            Logging.log(TAG, "Trying to copy file from assets to internal storage.");
            copyFileFromAssets(fullFilePathOnDevice, filename);
            videoFile = new File (fullFilePathOnDevice);

            if (videoFile.exists()) {
                Logging.log(TAG, "File copied to internal storage. Returning " + videoFile.getAbsolutePath() + " for playing the file.");
                return videoFile.getAbsolutePath();
            } else {
                Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");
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
     * Any exception from opening the asset, such as a missing name, is ignored, and the caller
     * moves on to the expansion zip. copyVideo takes over and closes the stream.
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
     * Uses the app's version code as the main expansion version and 0 as the patch version, then
     * copies entry assets/<filename>, for example assets/clip.mp4. Failures are logged only.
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
     * Copies in 1024-byte chunks until read returns -1, for example 3000 bytes as 1024, 1024 and
     * 952. Returns true after a full copy and flush, though callers check file existence instead.
     * Both streams are closed in finally.
     */
    private Boolean copyVideo(InputStream in, String dstPath)
    {
        Boolean result = false;

        BufferedOutputStream out = null;

        try {
            int read = 0;
            byte[] bytes = new byte[1024];

            try {
                // Opening the stream truncates any existing file at dstPath; the catch below deletes
                // what a failed copy has written, which later lookups would accept.
                out = new BufferedOutputStream (new FileOutputStream(new File(dstPath)));
                Logging.log(TAG, "Created fileoutputstream for video.");

                while ((read = in.read(bytes)) != -1)
                {
                    out.write(bytes, 0, read);
                }

                // Flushing inside the try means an error on the last buffered bytes still reaches
                // the catch and its delete.
                out.flush();
                result = true;

            } catch (IOException io) {
                Logging.log(TAG, "An exception occurred while copying file. " + io.getMessage());
                new File(dstPath).delete();
            }

        } finally {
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
     * Returns the installed version code, or 0 if the lookup throws; it selects the main expansion
     * file.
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
     * Only delegates to the base class, so no views are rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Select the correct flags for the immersive mode system UI hider.
     * Older systems only get the navigation bar hidden.
     */
    @SuppressLint("InlinedApi")
    private int getSystemUIFlags() {
        // Below API 16 only the navigation bar is hidden; API 16 to 18 add the layout and
        // fullscreen flags; API 19 and up add IMMERSIVE_STICKY, so bars revealed by a swipe hide
        // again by themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }
}
