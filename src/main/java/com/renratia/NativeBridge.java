package com.renratia;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.activity.VideoCallbackActivity;
import com.renratia.activity.VideoTextureActivity;
import com.renratia.plugin.Tracker;
import com.renratia.utils.FileManager;
import com.renratia.utils.UnityMessenger;
import com.renratia.view.VideoPlayer;
import com.renratia.xwalk.WebView;
import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

/**
 * Class holding static methods bridge the native android code to unity (aka the unityplayer java) and unity javascript, 
 */
public class NativeBridge {
	private static final String TAG = NativeBridge.class.getSimpleName();
	
	/**
	 * Lazily created and unsynchronized; the public constructor also allows other instances, so
	 * this is not a strict singleton.
	 */
	private static NativeBridge instance = null;
	public static NativeBridge getInstance() {
		if(instance == null) {
			instance = new NativeBridge();
		}
		return instance;
	}
	
	private WeakReference<VideoPlayer> mVideoPlayer;
	private static WebView forParentsWebView;
	
	public NativeBridge() {
	}
	
	// video launches are throttled so they can only be executed once per second...
	private static long lastVideoOpen = 0;
	private static final long VIDEO_LAUNCH_THRESHOLD = 1000; // 1 second in milliseconds
	
	/**
	 * Always launches, with no throttle, plays a relative path with opaque white tint and aspect
	 * fit, and marks the launch as the intro movie.
	 */
	public static void PlayIntroMovie(String filename) {
		Logging.log(TAG, String.format("PlayIntroMovie(%s)", filename));
		Intent i = new Intent(UnityPlayer.currentActivity, VideoCallbackActivity.class);
		i.putExtra("movieuri_key", filename);
		i.putExtra("isabsolutepath_key", false);
		i.putExtra("alpha", 1.0f);
		i.putExtra("blue", 1.0f);
		i.putExtra("green", 1.0f);
		i.putExtra("red", 1.0f);
		i.putExtra("aspectFit", true);
		i.putExtra("isIntroMovie", true);
		UnityPlayer.currentActivity.startActivity(i);
	}
	
	public void PlayIntroMovieAsView(String filename) {
		if(UnityPlayer.currentActivity instanceof RenraTiaNativeActivity) {
			
			RenraTiaNativeActivity tbActivity = (RenraTiaNativeActivity)UnityPlayer.currentActivity;
			
			// The player is held only weakly, so this bridge never keeps it alive; once the
			// listener clears the reference, get() returns null.
			mVideoPlayer = new WeakReference<VideoPlayer>(
					new VideoPlayer.Builder(filename, tbActivity)
									.showUi(false)
									.showCloseButton(false)
									.closeOnClick(true)
									.closeOnFinish(true)
									.build());
			// get() is called right after construction while the new player is still strongly
			// reachable through the builder chain's result.
			mVideoPlayer.get().setVideoPlayerListener(new VideoPlayer.VideoPlayerListener() {
				public void onVideoFinished() {
					Logging.log(TAG, "onVideoPlayer finished. Clearing reference.");
					mVideoPlayer.clear();
				}
			});
			mVideoPlayer.get().init();
		} else {
			
			Logging.log(TAG, String.format("PlayIntroMovie(%s)", filename));
			Intent i = new Intent(UnityPlayer.currentActivity, VideoCallbackActivity.class);
			i.putExtra("movieuri_key", filename);
			i.putExtra("isabsolutepath_key", false);
			i.putExtra("alpha", 1.0f);
			i.putExtra("blue", 1.0f);
			i.putExtra("green", 1.0f);
			i.putExtra("red", 1.0f);
			i.putExtra("aspectFit", true);
			i.putExtra("isIntroMovie", true);
			UnityPlayer.currentActivity.startActivity(i);
		}
	}
	
	public static void PlayMovieWithProperties(String filename, float red, float green, float blue, float alpha, 
			float startTime, int aspectFit, boolean isAbsolutePath) {
		Logging.log(TAG, String.format("PlayMovieWithProperties(%s, %s, %s, %s, %s, %s, %s)", filename, red, 
			green, blue, alpha, startTime, aspectFit));
		
		
		// A launch is dropped, not queued, if it comes within 1000 ms of the last accepted one;
		// with lastVideoOpen at 5000, a call at 5800 is ignored and one at 6000 goes through.
		if(lastVideoOpen + VIDEO_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
			Logging.log(TAG, "playing video too soon. can only play it once every second, you'll have to wait a bit....");
		}else {
			// The timestamp is taken only when a launch is accepted, so repeated rejected calls do
			// not push the window further out.
			lastVideoOpen = System.currentTimeMillis();	
			Intent i = new Intent(UnityPlayer.currentActivity, VideoTextureActivity.class);
			i.putExtra("movieuri_key", filename);
			i.putExtra("isabsolutepath_key", isAbsolutePath);
			i.putExtra("alpha", alpha);
			i.putExtra("blue", blue);
			i.putExtra("green", green);
			i.putExtra("red", red);
			// Unity passes the flag as an int; only 1 means aspect fit, any other value fills.
			i.putExtra("aspectFit", aspectFit == 1);
			i.putExtra("startpos", startTime);
			i.putExtra("showUI", true);
			UnityPlayer.currentActivity.startActivity(i);
		}
	}

	/**
	 * Overload for callers that omit the path flag; the file name is then treated as relative.
	 */
	public static void PlayMovieWithProperties(String filename, float red, float green, float blue, float alpha, float startTime, int aspectFit) {
		PlayMovieWithProperties(filename, red, green, blue, alpha, startTime, aspectFit, false);
	}

	public static void ShowForParents(String urlString) {
		// Held here until the dialog shows, since the web view's display runnable holds it only weakly.
		forParentsWebView = new WebView("ForParents", UnityMessenger.CONTROLLER_INVOKE_ON_PARENTS_WEB_VIEW_WILL_APPEAR,
				UnityMessenger.CONTROLLER_INVOKE_ON_PARENTS_WEB_VIEW_DID_DISAPPEAR, "true", "false");
		forParentsWebView.display(urlString);
	}

	public static void ShowMakiNews(String url) {
		ShowMakiNewsWithCallback(url, "");
	}

	public static void ShowMakiNewsWithCallback(String url, String gameObjectName) {
		Log.d(TAG, String.format("ShowMakiNewsWithCallback(%s, %s)", url, gameObjectName));
	}

	public static void LogEvent(String eventName) {
		Tracker.logEvent(eventName);
	}

	public static void LogEventWithParameters(String eventName, String keyName, String keyValue) {
		Tracker.logEventWithOneParameter(eventName, keyName, keyValue);
	}

	public static void LogEventWithTwoParameters(String eventName, String keyName1, String keyValue1, String keyName2, String keyValue2) {
		Tracker.logEventWithTwoParameters(eventName, keyName1, keyValue1, keyName2, keyValue2);
	}

	/**
	 * Asks the android java to copy an asset which is located deep down in the jar file (under the "assets" folder) out to internal storage
	 * @param assetRoot The folder located in the assets folder or the file to be copied from the assets folder
	 * @return True if successful
	 */
	public static boolean CopyStreamingAssetToInternalStorage(String assetRoot) {
		return FileManager.copyAssetToInternalStorage(assetRoot);
	}

	/**
	 * Asks the android java code to copy an asset which is located deep down in the jar file (under the "assets" folder) out to the
	 * specified path
	 * @param assetRoot The folder located in the assets folder or the file to be copied from the assets folder
	 * @param destination The destination path to copy it to
	 * @return True if successful
	 */
	public static boolean CopyStreamingAssetToDestination(String assetRoot, String destination) {
		return FileManager.copyAssetToDestination(assetRoot, destination);		
	}

	public void SaveImage(String path, Activity activity) {
		ContentResolver cr = activity.getContentResolver();
		String name = "fdfa";
		String description = "Hair Salon 2";
		try {
		    // insertImage copies the file into the shared image store under the given title and
		    // description; the parsed Uri is discarded. It gives null when the store refuses it.
		    String stored = MediaStore.Images.Media.insertImage(cr, path, name, description);
		    if (stored != null) {
		        Uri.parse(stored);
		    } else {
		        Logging.logError(TAG, "The media store did not store the image " + path);
		    }
		} catch (FileNotFoundException e) {
			Logging.logErrorWithException(TAG, "Exception while storing image", e);
		}
	}

	public static void CanPresentRatingRequestToUser() {
		Log.d(TAG, "CanPresentRatingRequestToUser()");
	}

	/**
	 * Lets the Unity side branch on the device's Android API level.
	 */
	public static int GetSdkLevel() {
		return Build.VERSION.SDK_INT;
	}
}
