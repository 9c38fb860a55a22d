/*
 * Hosts the Unity player inside a NativeActivity and keeps the window full-screen. onCreate builds
 * the UnityPlayer, sets up the window, installs the player view as content and creates both
 * listener sets, so the listener methods depend on onCreate having run. Lifecycle callbacks go to
 * the player and to registered LifecycleEventListeners, visibility and configuration changes go to
 * UIChangeListeners, and back-key handling is offered first to an optional BackButtonListener.
 * pauseUnity and resumeUnity hold the player paused across onResume through shouldResumeUnity, and
 * activity results go to an ActivityObserver if one is set.
 */
package com.renratia.activity;

import android.annotation.SuppressLint;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.renratia.Logging;
import com.renratia.plugin.Tracker;
import com.renratia.tracking.AnalyticsSessionTracker;
import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

public class RenraTiaNativeActivity extends NativeActivity implements ObservableActivity, SessionTrackedActivity {

  private static final String TAG = RenraTiaNativeActivity.class.getSimpleName();

  protected UnityPlayer mUnityPlayer; // don't change the name of this variable; referenced from native code

  /**
   * Cleared by pauseUnity so that onResume leaves the player paused until resumeUnity sets it
   * again.
   */
  private boolean shouldResumeUnity = true;

  protected ActivityObserver mObserver;

  // Keep track of all the UI Change listeners
  private Set<UIChangeListener> uiChangeListeners;
  /**
   * Holds at most one handler; setBackButtonListener replaces it, and null removes it.
   */
  private BackButtonListener backButtonListener;
  
  /**
   * Created in onCreate; add and remove calls before then would dereference null.
   */
  private Set<LifecycleEventListener> lifeCycleEventListeners;

  public interface UIChangeListener {
    void uiChanged(int visible);

    void configurationChanged(Configuration newConfig);
  }

  public UnityPlayer getUnityPlayer() {
    return mUnityPlayer;
  }

  public void addUIChangeListener(UIChangeListener toBeAdded) {
    uiChangeListeners.add(toBeAdded);
  }

  public void removeUIChangeListener(UIChangeListener toBeRemoved) {
    uiChangeListeners.remove(toBeRemoved);
  }

  public void addLifecycleEventListener(LifecycleEventListener toBeAdded) {
    lifeCycleEventListeners.add(toBeAdded);
  }

  public void removeLifecycleEventListener(LifecycleEventListener toBeRemoved) {
    lifeCycleEventListeners.remove(toBeRemoved);
  }
  
  public void setBackButtonListener(BackButtonListener toBeSet) {
      backButtonListener = toBeSet;
  }

  /**
   * method is one of RESUME, PAUSE or DESTROY; any other value does nothing. Null entries are
   * skipped, and as a HashSet the listeners are called in no fixed order.
   */
  private void callLifeCycleListeners(int method) {
    if(lifeCycleEventListeners != null && lifeCycleEventListeners.size() > 0) {
      for(LifecycleEventListener listener : lifeCycleEventListeners) {
        if(listener == null) continue;
        switch(method) {
          case LifecycleEventListener.RESUME:
            listener.onActivityResume();
            break;
          case LifecycleEventListener.PAUSE:
            listener.onActivityPause();
            break;
          case LifecycleEventListener.DESTROY:
            listener.onActivityDestroy();
            break;
        }
      }
    }
  }
  
  public interface BackButtonListener {
      public boolean onBackButtonPressed();
  }
  
  public interface LifecycleEventListener {
      /**
       * Codes passed to callLifeCycleListeners to choose which listener method to invoke.
       */
      public final int RESUME = 1;
      public final int PAUSE = 2;
      public final int DESTROY = 3;
      public void onActivityResume();
      public void onActivityPause();
      public void onActivityDestroy();
  }

  /**
   * Replaces the UI listener set with a new empty one, then registers a visibility callback that
   * forwards each change to whatever listeners are in the set at that time.
   */
  private void SetupUiChangeListener() {
    uiChangeListeners = new HashSet<UIChangeListener>();

    View decorView = getWindow().getDecorView();
    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

      @Override
      public void onSystemUiVisibilityChange(int visibility) {

        // Listeners see the new visibility before the bars are hidden again below.
        for(UIChangeListener uiChangeListener : uiChangeListeners) {
          if(uiChangeListener != null) {
            uiChangeListener.uiChanged(visibility);
          }
        }

        // Status bar came back: request immersive mode again on KitKat and up
          boolean isStatusBarVisible = ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
          if(isStatusBarVisible) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                  enableImmersive(false);
              }
          }
         
        
      }

    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Logging.log(TAG, "onConfigurationChanged");

    // notify the configuration changed listeners as well
    if(uiChangeListeners.size() > 0) {
      // UI listeners are told of the new configuration before the superclass and the Unity player.
      for(UIChangeListener uiChangeListener : uiChangeListeners) {
        Logging.log(TAG, "onConfigurationChanged -> Passing on conf change to listener...");
        uiChangeListener.configurationChanged(newConfig);
      }
    }

    super.onConfigurationChanged(newConfig);
    mUnityPlayer.configurationChanged(newConfig);
  }

  public void onWindowFocusChanged(boolean hasFocus) {

    // Regaining focus, e.g. after a dialog closes, hides the system bars again before the player
    // is told.
    if(hasFocus) {
      enableImmersive(true);
    }

    super.onWindowFocusChanged(hasFocus);
    mUnityPlayer.windowFocusChanged(hasFocus);
  }

  @SuppressLint("InlinedApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The player exists before super.onCreate runs, and FEATURE_NO_TITLE is requested before any
    // content is set, which Android requires.
    mUnityPlayer = new UnityPlayer(this);

    // No title bar.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    Logging.log(TAG, "Setting up Android Window.");
    // takeSurface(null) stops NativeActivity from taking the window surface itself, leaving
    // drawing to the Unity view set below.
    getWindow().takeSurface(null); 

    setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

    // RGB_565 uses 16 bits per pixel for the window format.
    getWindow().setFormat(PixelFormat.RGB_565);

    getWindow().setBackgroundDrawableResource(android.R.color.white);
    Logging.log(TAG, "Done setting up Android Window.");

    // Set ux options. 
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      // The fullscreen window flag is used only below Jelly Bean; newer versions hide the bars
      // through getSystemUIFlags.
      if(mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
        // Hide status bar below 4.1
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Logging.log(TAG, "Fullscreen is on....");
      }
    }

    // gles_mode defaults to 1 when the player settings lack it.
    int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);

    mUnityPlayer.init(glesMode, false);

    // Set the content view to Unity.
    View playerView = mUnityPlayer.getView();
    playerView.setBackgroundColor(this.getResources().getColor(android.R.color.white));
    playerView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    setContentView(playerView);

    // Focus on the player view so key events reach it.
    playerView.requestFocus();

    // The lifecycle set exists only from here on; SetupUiChangeListener creates the UI set next.
    lifeCycleEventListeners = new HashSet<LifecycleEventListener>();

    // Setup the UI Change listener
    SetupUiChangeListener();

    AnalyticsSessionTracker.init(this);
  }

  // Quit Unity
  @Override
  protected void onDestroy() {
    // Listeners hear DESTROY before the superclass teardown and before the player quits.
    callLifeCycleListeners(LifecycleEventListener.DESTROY);
      
    super.onDestroy();
    mUnityPlayer.quit();
  }

  // Pause Unity
  @Override
  protected void onPause() {
    Logging.log(TAG, "onPause -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));

    callLifeCycleListeners(LifecycleEventListener.PAUSE);

    // Adjust is paused only when it reports itself enabled.
    if (Adjust.isEnabled()){
      Adjust.onPause();
    }

    // A failure sending cached tracking data is logged and does not stop the pause.
    try {
      Tracker.sendCachedData();
    } catch (Exception e) {
      Log.i(TAG, "Sending cached tracking data failed: " + e.getMessage());
    }

    mUnityPlayer.pause();
    // When the activity is finishing, the player quits here as well as in onDestroy.
    if(isFinishing()) {
      mUnityPlayer.quit();
    }

    super.onPause();
  }

  // Resume Unity
  @SuppressLint("InlinedApi")
  @Override
  protected void onResume() {
    Logging.log(TAG, "onResume()");
    Adjust.onResume();
    callLifeCycleListeners(LifecycleEventListener.RESUME);
    
    super.onResume();

    // The bars are hidden again on every resume.
    enableImmersive(false);

    
    // Unity resumes here only if pauseUnity has not held it paused.
    if(shouldResumeUnity) {
        mUnityPlayer.resume();
    }
  }

  public void pauseUnity() {
      shouldResumeUnity = false;
    mUnityPlayer.pause();
  }

  public void resumeUnity() {
      shouldResumeUnity= true;
      mUnityPlayer.resume();
  }
  
  /**
   * Hides the system bars with the strongest flags the API level supports.
   */
  public void enableImmersive(boolean oneTime) {
    getWindow().getDecorView().setSystemUiVisibility(getSystemUIFlags());
  }

  @SuppressLint("InlinedApi")
  private int getSystemUIFlags() {
    // Three tiers: below Jelly Bean only the navigation bar is hidden; from Jelly Bean to before
    // KitKat full-screen and stable-layout flags are added; KitKat and up adds IMMERSIVE_STICKY so
    // bars swiped into view hide again on their own.
    int immersiveFlags;
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      immersiveFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      Logging.log(TAG, "Going immersive below KitKat.");
      immersiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    } else {
      Logging.log(TAG, "Going immersive, KitKat and up.");
      immersiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    return immersiveFlags;
  }

  /**
   * Every key press goes straight to the player.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    return mUnityPlayer.onKeyDown(keyCode, event);
  }

  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
      // A back release is offered to backButtonListener first; true stops it from reaching the
      // player, false passes it on.
      if(keyCode == KeyEvent.KEYCODE_BACK) {
          if(backButtonListener != null) {
              if(backButtonListener.onBackButtonPressed()) {
                  return true;
              }
          }
      }
    return mUnityPlayer.onKeyUp(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    Logging.log(TAG, "onBackPressed()");
    // With a listener set, its return value is ignored here and the default back behaviour does
    // not run.
    if(backButtonListener != null) {
        backButtonListener.onBackButtonPressed();
    } else {
        super.onBackPressed();
    }
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results go to the observer after the superclass handles them; with no observer only the
    // superclass sees them.
    if(mObserver != null) {
      mObserver.onActivityResult(this, requestCode, resultCode, data);
    }
  }

  @Override
  public void setActivityObserver(ActivityObserver observer) {
    mObserver = observer;
  }

}
