/*
 * Plays one video full screen on a TextureView, with an optional background color, close button
 * and media controls, all set from Intent extras. onCreate reads the extras, sets the window and
 * views, and registers the activity as the texture listener. When the texture becomes available,
 * initVideoPlayer finds the file, creates a MediaPlayer on a Surface built from that texture, and
 * starts playback. When the texture is destroyed, the player is released. A name that is not an
 * absolute path is copied from assets or the expansion zip into the app's files directory, and
 * later runs reuse that copy. The activity is also the MediaPlayerControl given to the
 * MediaController, so its control methods forward to mMediaPlayer.
 */
package com.renratia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.ResourceUtil.DefType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoTextureActivity extends Activity implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {
	private static final String TAG = VideoTextureActivity.class.getSimpleName();
	
	// incoming parameters
	public static final String ALPHA = "alpha";
	/**
	 * The color extras are floats that colorFromFloat scales by 255. Each defaults to 1. The
	 * background is painted only when at least one of the four is below 1.
	 */
	public static final String RED = "red";
	public static final String BLUE = "blue";
	public static final String GREEN = "green";
	public static final String ASPECT_FIT = "aspectFit";
	/**
	 * initVideoPlayer multiplies this by 1000 to get milliseconds, so 2.5 becomes 2500. Only
	 * values above zero cause a seek.
	 */
	public static final String START_POS = "startpos"; // in seconds
	public static final String SHOW_UI = "showUI";
	
	/**
	 * This is either an absolute path or URI, or a name looked up in the files directory, assets
	 * and the expansion file. IS_ABSOLUTE_PATH chooses between the two.
	 */
	public static final String MOVIE_URI = "movieuri_key";
	public static final String IS_ABSOLUTE_PATH = "isabsolutepath_key";
	/**
	 * Defaults to true. When false, the button is set to GONE and gets no click listener.
	 */
	public static final String SHOW_CLOSE_BUTTON = "showCloseButton";
	// fields
	private String mFileName;
	private float alpha;
	private float red;
	private float blue;
	private float green;
	private boolean aspectFit;
	private float startPos;
	/**
	 * Written by the buffering listener and returned by getBufferPercentage. It stays 0 until the
	 * first update.
	 */
	private int mBufferPercentage = 0;
	private boolean showUI;
	private boolean isAbsolutePath;
	private boolean showCloseButton;
	private ImageButton mCloseButton;
	
	/**
	 * Built with no Looper argument, so it uses the Looper of the thread that creates the
	 * activity, which is the main thread.
	 */
	private Handler handler = new Handler();
	private TextureView mSurface;
	/**
	 * Non-null only from a successful initVideoPlayer until onSurfaceTextureDestroyed releases it
	 * and sets it to null.
	 */
	private MediaPlayer	mMediaPlayer;
	/**
	 * Stays null unless SHOW_UI is true. The touch, prepared and destroy paths check for null
	 * before using it.
	 */
	private MediaController mMediaController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The immersive flags are applied only on devices without a hardware menu key.
		if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(getSystemUIFlags());
		}
		
		// The layout and view ids are looked up by name. The layout must therefore provide
		// activity_texture_video, video_texture_container, video_texture_surface and
		// video_texture_close.
		setContentView(ResourceUtil.getResourceIdentifier(this, "activity_texture_video", DefType.layout));
		initParams();
		
		// With the defaults (all 1.0) no background is set. With red, green and blue at 0 and
		// alpha at 1, the result is argb(255, 0, 0, 0), which is opaque black.
		if (red < 1.f || green < 1.f || blue < 1.f || alpha < 1.f) {
			Logging.log(TAG, "Showing video. Bg r: " + red + ", g: " + green + ", b: " + blue + ", a: " + alpha);
			View v = findViewById(ResourceUtil.getResourceIdentifier(this, "video_texture_container", DefType.id));
			v.setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
		}
		
		mSurface = (TextureView)findViewById(ResourceUtil.getResourceIdentifier(this, "video_texture_surface", DefType.id));
		// Playback does not start here. It waits for onSurfaceTextureAvailable, which supplies the
		// surface the player draws on.
		mSurface.setSurfaceTextureListener(this);
		mCloseButton = (ImageButton)findViewById(ResourceUtil.getResourceIdentifier(this, "video_texture_close",DefType.id));
		if (showCloseButton) {
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		else {
			mCloseButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the same flags every time the system UI visibility changes, so bars the system
		// brings back are hidden again.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if(!ViewConfiguration.get(VideoTextureActivity.this).hasPermanentMenuKey()) {
					getWindow().getDecorView().setSystemUiVisibility(getSystemUIFlags());
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * If there is no Intent, the fields keep their Java defaults rather than the extra defaults.
	 * The colors are then 0, which makes the background paint as argb(0, 0, 0, 0).
	 */
	private void initParams() {
		if (getIntent() != null) {
			mFileName = getIntent().getStringExtra(MOVIE_URI);
			alpha = getIntent().getFloatExtra(ALPHA, 1.f);
			blue = getIntent().getFloatExtra(BLUE, 1.f);
			green = getIntent().getFloatExtra(GREEN, 1.f);
			red = getIntent().getFloatExtra(RED, 1.f);
			aspectFit = getIntent().getBooleanExtra(ASPECT_FIT, true);
			startPos = getIntent().getFloatExtra(START_POS, 0);
			showUI = getIntent().getBooleanExtra(SHOW_UI, false);
			isAbsolutePath = getIntent().getBooleanExtra(IS_ABSOLUTE_PATH, false);
			showCloseButton = getIntent().getBooleanExtra(SHOW_CLOSE_BUTTON, true);
		}
	}
		
	/**
	 * Truncates and does not clamp. For example, 0.5 gives 127 (from 127.5), and 1.5 gives 382.
	 */
	private int colorFromFloat(float f) {
		return (int)(255 * f);
	}
	
	/**
	 * Runs once each time the texture becomes available. It tries the sources in this order: the
	 * absolute URI, then the files directory, assets and expansion file, then the raw path on the
	 * filesystem. The activity finishes if none gives a playable player.
	 */
	private void initVideoPlayer(Surface s) {
		Logging.log(TAG, String.format("initVideoPlayer(); with file: %s, r: %s, g: %s, b: %s, a: %s, abs.path: %s, show ui: %s", 
				mFileName, red, green, blue, alpha, isAbsolutePath, showUI));
		if (red < 1.f || green < 1.f || blue < 1.f || alpha < 1.f) {
			// Only the container is painted: a TextureView throws on a background from API 24 on.
			View v = findViewById(ResourceUtil.getResourceIdentifier(this, "video_texture_container", DefType.id));
			v.setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
		}
		
		if (isAbsolutePath) {
			// absolute path
			Logging.log(TAG, "Treating " + mFileName + " as an absolute path.");
			mMediaPlayer = MediaPlayer.create(this, Uri.parse(mFileName));
		}
		else {
			// should be in assets
			String filePath = getFilePathFromAssets(mFileName);
			if (filePath == null) {
				Logging.logError(TAG, "Failed to get file path from assets for file: " + mFileName);
				// check if file exists in filesystem
				File f = new File(mFileName);
				if (!f.exists()) {
					Logging.logError(TAG, "And path is not absolute");
					finish();
					return;
				}
				else {
					Logging.logWarning(TAG, "Using path " + mFileName + 
							" as absolute path. Please update referencing call to add correct prop.");
					mMediaPlayer = MediaPlayer.create(this, Uri.parse(mFileName));
				}
			}
			else {
				Logging.log(TAG, "Setting video uri to " + filePath);
				mMediaPlayer = MediaPlayer.create(this, Uri.parse(filePath));
			}
		}
		
		// MediaPlayer.create returns null for a bad URI or an unplayable file.
		if (mMediaPlayer == null) {
			Logging.logError(TAG, "Cannot play " + mFileName);
			finish();
			return;
		}
		mMediaPlayer.setSurface(s);

		if (showUI) {
			// The back key pressed while the controls receive key events also finishes the
			// activity, before the default handling runs.
			mMediaController = new MediaController(this) {
				public boolean dispatchKeyEvent(KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						((Activity)getContext()).finish();
					}
					return super.dispatchKeyEvent(event);
				};
			};
			mMediaController.setAnchorView(mSurface);
			mMediaController.setMediaPlayer(this);
			
		}

		// The seek happens before playback starts. The int cast drops fractional milliseconds, so
		// 1.0005 s becomes 1000 ms.
		if (startPos > 0.f) {
			Logging.log(TAG, "Setting start pos to " + (startPos * 1000));
			mMediaPlayer.seekTo((int)(startPos * 1000));
		}
		
		mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				Logging.log(TAG, "onBufferingUpdate -> " + percent);
				// This percentage is what the controller's progress bar reads through
				// getBufferPercentage.
				mBufferPercentage = percent;
			}
		});
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Logging.log(TAG, "onCompletionListener()");
			}
		});
		
		MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Logging.log(TAG, "onPrepared");
				// Enabling the controller is posted to the main-thread handler instead of being
				// done directly in the callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mMediaController != null) {
							mMediaController.setEnabled(true);
						}
					}
				});
				
				// The listener is invoked by hand just below, so this start runs synchronously
				// inside initVideoPlayer.
				mMediaPlayer.start();
			}
		};
		mMediaPlayer.setOnPreparedListener(preparedListener);
		// MediaPlayer.create has already prepared the player, so the listener is not called by it.
		preparedListener.onPrepared(mMediaPlayer);

		mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				Logging.log(TAG, "onVideoSizeChangedListener(mp, " + width + ", " + height + ")");
			}
		});
		
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		if (mMediaController != null) {
			mMediaController.setAnchorView(mSurface);
			mMediaController.setMediaPlayer(this);
		}
		
	}
	
	/**
	 * Any touch shows the controls for 5000 ms. Returning false leaves the event unhandled by the
	 * activity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMediaController != null) {
			mMediaController.show(5000);
		}
		return false;
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Logging.log(TAG, "onSurfaceTextureAvailable(surface, " + width + ", " + height + ")"); 
		// Each time the texture becomes available, a new Surface and a new player are created.
		initVideoPlayer(new Surface(surface));
	}
	
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Logging.log(TAG, "onSurfaceTextureSizeChanged");
	}
	
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Logging.log(TAG, "onSurfaceTextureDestroyed");
		// The controls stop asking the player before it is released.
		if (mMediaController != null) {
			mMediaController.hide();
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			// Nulling the field makes getAudioSessionId return 0 after release.
			mMediaPlayer = null;
		}
		// Returning true lets the TextureView release the SurfaceTexture.
		return true;
	}
	
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
	
	/**
	 * The MediaPlayerControl methods are called by mMediaController after setMediaPlayer(this).
	 * Each one forwards to the current mMediaPlayer.
	 */
	@Override
	public void start() {
		mMediaPlayer.start();
	}

	@Override
	public void pause() {
		mMediaPlayer.pause();
	}

	@Override
	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		mMediaPlayer.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	/**
	 * Returns the last value from the buffering listener, not a fresh query to the player.
	 */
	@Override
	public int getBufferPercentage() {
		return mBufferPercentage;
	}

	/**
	 * Pausing is always reported as possible, so the controller shows its pause button.
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	/**
	 * Backward seeking is allowed once the position has passed 0. Forward seeking is allowed while
	 * the position is below the duration.
	 */
	@Override
	public boolean canSeekBackward() {
		return mMediaPlayer.getCurrentPosition() > 0;
	}

	@Override
	public boolean canSeekForward() {
		return mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration(); 
	}

	@Override
	public int getAudioSessionId() {
		// Returns 0 when no player exists.
		return mMediaPlayer!=null?mMediaPlayer.getAudioSessionId():0;
	}
	
	/**
	 * Success is judged only by whether the destination file exists afterwards. The copy helpers'
	 * results are not used.
	 */
	private String getFilePathFromAssets(String filename) {
		String path = null;
		
		// Check if file has already been copied to internal storage
		String dstFileName = getFilesDir().getAbsolutePath() + "/" + filename;
		File dstFile = new File(dstFileName);
		// A copy left by an earlier run is reused without checking it against the source.
		if (dstFile.exists()) {
			Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
			return dstFile.getAbsolutePath();
		}
		
		// Not found, try in turn:
		//	Check assets folder
		//	Check expansion files
		
		// 1. Check assets folder & copy
		Logging.log(TAG, "Trying to copy file from assets to internal storage.");
		copyFileFromAssets(dstFileName, filename);
		dstFile = new File(dstFileName);
		if (dstFile.exists()) {
			Logging.log(TAG, "File copied to internal storage. Returning " + dstFile.getAbsolutePath() + " for playing the file.");
			return dstFile.getAbsolutePath();
		}
		
		// 2. Check expansion file & copy
		Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");
		copyFileFromExpansionFile(dstFileName, filename);
		dstFile = new File(dstFileName);
		if (dstFile.exists()) 
			path = dstFile.getAbsolutePath();
		else 
			Logging.log(TAG, "Failed to find video file."); 
		
		return path;
	}
	
	/**
	 * Any exception, including a missing asset, is swallowed. The caller finds out by checking
	 * whether the file exists.
	 */
	private void copyFileFromAssets(String dstFile, String filename) {
		try {
			InputStream in = getAssets().open(filename);
			copyVideo(in, dstFile);
		} catch (Exception e) {}
	}
	
	/**
	 * Opens the main expansion file for the current version code, with patch version 0, and reads
	 * the entry prefixed with "assets/". If either step fails, no file is written.
	 */
	private void copyFileFromExpansionFile(String dstFile, String filename) {
		ZipResourceFile expansionFile = null;
		// getVersionCode returns 0 if the package lookup fails.
		int versionCode = getVersionCode();
		
		try {
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, versionCode, 0);
		}
		catch (IOException e) {
			Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
		}
		
		if (expansionFile != null) {
			try {
				InputStream in = expansionFile.getInputStream("assets/" + filename);
				if (in != null) {
					copyVideo(in, dstFile);
				}
			} catch (IOException e) {
				Logging.logError(TAG, "Exception while trying to read " + filename + " from expansion file.", e);
			}
		}
	}

	/**
	 * Returns true only after every byte has been written and flushed. It closes in on every path,
	 * so the caller hands over ownership of the stream.
	 */
	private Boolean copyVideo(		InputStream 			in, 
							 		String 					destPath ) {
		BufferedOutputStream 	out 	= null; 
		Boolean					success = false;
		try 
		{ 
		  
			// Opening the FileOutputStream truncates or creates the file before any byte is read,
			// so the catch below deletes the partial or empty file that a failed copy leaves at
			// destPath, which getFilePathFromAssets would treat as present on this and every later run.
			out 		= new BufferedOutputStream(new FileOutputStream(new File(destPath)));
	
			Logging.log(TAG, "Created fileoutputstream for video.");
			
		    int len				= 0;
		    byte[] buffer 		= new byte[1024];
		    // Copies in 1 KB chunks until read returns -1.
		    while((len = in.read(buffer)) != -1) {
		    	out.write(buffer,0,len); 
		    }
		    out.flush();
		    success =  true;
		} 
		catch(IOException e){ 
			Logging.log(TAG, "An exception occurred while copying file. " + e.getMessage()); 
			new File(destPath).delete();
		} 
		finally { 
			if(in != null) { 
				try{ in.close(); } 
				catch(Exception e) {} 
			} 
			if(out != null) { 
				try { out.close(); } 
				catch(Exception e) {} 
			} 
		} 
		return success;
	}
	
    /**
     * Returns 0 when the package info cannot be read, because every exception is swallowed.
     */
    private int getVersionCode() {
    	int versionCode = 0;
    	
    	try {
    		versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    	} catch (Exception e) {}
    	
    	return versionCode;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Flags depend on the API level. Below 16, only the navigation bar is hidden. From 16 to 18,
     * fullscreen and stable layout flags are added. From 19, immersive sticky is also added, so
     * swiped-in bars hide again.
     */
    @SuppressLint("InlinedApi")
    private int getSystemUIFlags() {
    	return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? 
    			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 
    				Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 
    						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
    						View.SYSTEM_UI_FLAG_FULLSCREEN | 
    						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
    						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
    						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    						: 
    						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
    						View.SYSTEM_UI_FLAG_FULLSCREEN | 
    						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
    						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
    						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
    						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }
    
}
