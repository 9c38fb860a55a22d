/*
 * Hosts the Unity player, first showing an optional intro video from a raw resource and then
 * putting the player's view in as the content view. The video ending, or an unhandled touch,
 * reaches startGame, which removes the video and gives the player view focus. Lifecycle, focus,
 * configuration and key events are forwarded to the Unity player, and activity results go to an
 * observer if one was set. When a resource flag asks for it, accelerometer readings choose
 * landscape or reverse landscape, with the listener registered in onResume and removed in onPause.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.renratia.utils.ResourceUtil;
import com.unity3d.player.UnityPlayer;

public class RenraTiaSystemActivity extends Activity implements ObservableActivity, SensorEventListener, MediaPlayer.OnCompletionListener {
	private UnityPlayer mUnityPlayer;
    private VideoView mVideoView;
    private boolean mSkipVideo;
	private LinearLayout mLayout;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    /**
     * Passed as the geomagnetic vector to getRotationMatrix; no magnetometer is read, so only the
     * accelerometer shapes the matrix.
     */
    private static final float[] GEOMAGNETIC_FIELD = {1, 1, 1};
    /**
     * Reused buffers: the 4x4 rotation matrix, its form remapped for the current display rotation,
     * and azimuth, pitch and roll from getOrientation.
     */
    private float[] mRotationMatrix = new float[16];
    private float[] mRemappedRotationMatrix = new float[16];
    private float[] mOrientationValues = new float[3];
    private float[] mAccelerometerValues = new float[3];
    /**
     * Lets the first computed orientation apply without passing the tilt threshold.
     */
    private boolean mInitialRun = true;

    /**
     * Set through setActivityObserver and receives forwarded activity results; it may stay null.
     */
    protected ActivityObserver mObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the flag off, mSensorManager stays null, so onResume and onPause skip listener
        // registration.
        if (ResourceUtil.getResourceBoolean(this, "needs_sensitive_landscape_orientation")) {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

    	// requestWindowFeature must come before setContentView, so all window setup happens here
    	// before the layout or the player view is attached.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
    	getWindow().setFormat(PixelFormat.RGB_565);
    	getWindow().setBackgroundDrawableResource(android.R.color.white);

        mLayout = new LinearLayout(this);
        mLayout.setBackgroundColor(Color.WHITE);
        mLayout.setGravity(Gravity.CENTER);
        mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    	mUnityPlayer = new UnityPlayer(this);
        mUnityPlayer.resume();
    	if(mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))	{
    		getWindow().setFlags(
    				WindowManager.LayoutParams.FLAG_FULLSCREEN,
    				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	// GLES mode is read from the player settings with a default of 1, and init is called with
    	// 32-bit colour off.
    	int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
    	boolean trueColor8888 = false;
    	mUnityPlayer.init(glesMode, trueColor8888);
        // An empty intro_video resource skips the video and shows the game view at once.
        if (ResourceUtil.getResourceString(this, "intro_video").compareTo("") == 0) {
            mSkipVideo = true;
        } else {
            mVideoView = new VideoView(this);
            mVideoView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Drawn above other surfaces, so the video shows on top until startGame removes it.
            mVideoView.setZOrderOnTop(true);
            mLayout.addView(mVideoView);
            // Builds an android.resource URI to the raw resource named by intro_video; playback
            // begins in onStart.
            String path = "android.resource://" + getPackageName()+ "/raw/" + ResourceUtil.getResourceString(this, "intro_video");
            mVideoView.setVideoURI(Uri.parse(path));
            mVideoView.setOnCompletionListener(this);
            setContentView(mLayout);
            mLayout.requestFocus();
        }
        if (mSkipVideo) {
            startGame();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        startGame();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch the views don't consume skips the intro. Each later touch reaches startGame
        // again and sets the player view once more.
        startGame();
        return false;
    }

    protected void startGame() {
        // mVideoView is null when the intro was skipped, so only the player view is set.
        if (mVideoView != null) {
            mLayout.removeView(mVideoView);
            if (mVideoView.isPlaying()) mVideoView.stopPlayback();
        }

        View playerView = mUnityPlayer.getView();
        setContentView(playerView);
        playerView.requestFocus();

    }

    @Override protected void onDestroy ()
    {
    	super.onDestroy();
    	// Shuts the player down; onPause also quits it when the activity is finishing.
    	mUnityPlayer.quit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the intro each time the activity starts, as long as the video view exists.
        if (mVideoView != null) mVideoView.start();
    }

    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();

        if (isFinishing()) {
            mUnityPlayer.quit();
        }

        // Paired with the registration in onResume, so readings arrive only while the activity is
        // in the foreground.
        if (mSensorManager != null) mSensorManager.unregisterListener(this);
    }

    @Override protected void onResume()
    {
    	super.onResume();
    	mUnityPlayer.resume();

        if (mSensorManager != null) mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * Key handling is left entirely to the player; its return value tells Android whether the key
     * was consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mObserver != null) mObserver.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void setActivityObserver(ActivityObserver observer) {
        mObserver = observer;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // not needed
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Copied, as the framework may reuse the event's values array.
                mAccelerometerValues = sensorEvent.values.clone();
                break;

            default:
                return;
        }

        // getRotationMatrix returns false when it can't build a matrix. The remap is then skipped,
        // and getOrientation below reads the previous remapped matrix, which is all zeros before
        // the first success.
        if (mAccelerometerValues != null && SensorManager.getRotationMatrix(mRotationMatrix, null,
                    mAccelerometerValues, GEOMAGNETIC_FIELD)) {
            // Remaps device axes by display rotation: portrait rotations use (-X, Y) and landscape
            // ones use (Y, -X).
            switch (getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_Y, mRemappedRotationMatrix);
                    break;

                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRemappedRotationMatrix);
                    break;
            }
        }
        SensorManager.getOrientation(mRemappedRotationMatrix, mOrientationValues);

        // Pick landscape or reverse landscape from the pitch; only switch once the tilt passes the threshold
        int orientation = (mOrientationValues[1] < 0) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        if (orientation != getRequestedOrientation()) {
            // Example: a pitch of -0.1 gives LANDSCAPE. If reverse landscape is requested and this
            // isn't the first run, 0.1 is not above 0.15 radians, so nothing changes. At -0.2 it
            // switches.
            if (mInitialRun || Math.abs(mOrientationValues[1]) > 0.15) {
                setRequestedOrientation(orientation);
                mInitialRun = false;
            }
        }
    }
}
