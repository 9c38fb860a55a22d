/*
 * Plays a video from the URL given in the launching intent, filling the screen and following the
 * device sensor for orientation. Playback starts once the player reports that it is prepared.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.renratia.tracking.SessionTrackedActivity;

public class VideoActivity extends Activity implements SessionTrackedActivity {
	
	public static final String EXTRA_URL = "com.renratia.video.url";
	
	private VideoView videoView;
	private FrameLayout videoHolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any orientation the sensor reports is allowed, so the video rotates with the device.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		videoHolder = new FrameLayout(this);
		videoHolder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		videoView = new VideoView(this);
		videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
		videoHolder.addView(videoView);
		
		setContentView(videoHolder);
		
		videoView.requestFocus();
		
		// The EXTRA_URL extra is parsed as given. The prepared listener is set after the URI, and
		// start waits for onPrepared.
		Uri uri = Uri.parse(getIntent().getExtras().getString(EXTRA_URL));
		videoView.setVideoURI(uri);
		videoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
