/*
 * Shows a full-screen video over the game's content and hands control back when it closes. Builder
 * gathers the file name, the activity and four display flags that all default to false. init
 * pauses Unity, builds a black FrameLayout holding the VideoView and the optional controls, lays
 * it over the content and starts playback once the file is prepared. close undoes this in reverse
 * order: it stops playback, detaches the views, resumes Unity and then calls the listener. close
 * relies on the views that init creates.
 */
package com.renratia.view;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.renratia.Logging;
import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.utils.ResourceUtil;

import java.io.File;

/**
 * Plays a video from internal storage in a full-screen view over the Unity view, with Unity
 * paused until the video is closed.
 */
public class VideoPlayer {
	private static final String TAG = VideoPlayer.class.getSimpleName();

	public interface VideoPlayerListener {
		void onVideoFinished();
	}

	/**
	 * A name relative to the activity's files directory, not a full path.
	 */
	private final String filename;
	private final RenraTiaNativeActivity activity;
	private final boolean showUi;
	private final boolean showCloseButton;
	private final boolean closeOnClick;
	private final boolean closeOnFinish;
	/**
	 * May stay null. close then tells no one that the video ended.
	 */
	private VideoPlayerListener listener;
	/**
	 * container, videoView and mediaController are created in init. mediaController stays null
	 * unless showUi is set.
	 */
	private FrameLayout container;
	private VideoView videoView;
	private TBMediaController mediaController;

	private VideoPlayer(Builder builder) {
		filename = builder.filename;
		activity = builder.activity;
		showUi = builder.showUi;
		showCloseButton = builder.showCloseButton;
		closeOnClick = builder.closeOnClick;
		closeOnFinish = builder.closeOnFinish;
	}

	public void setVideoPlayerListener(VideoPlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the player and starts the file once it is prepared. The file is looked up by name in
	 * internal storage, where FileManager copies the game's assets.
	 */
	public void init() {
		// Paired with resumeUnity in close.
		activity.pauseUnity();

		container = new FrameLayout(activity);
		container.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(activity);
		container.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		// A single listener serves both the tap on the player and the close button, so both take
		// the same close path.
		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		};
		if (closeOnClick) {
			container.setOnClickListener(closeListener);
		}
		if (showUi) {
			// The controller places its play/pause button and seek bar inside container.
			mediaController = new TBMediaController(container, videoView, activity);
		}
		if (showCloseButton) {
			ImageButton closeButton = new ImageButton(activity);
			// getResourceIdentifier gives 0 when the app has no drawable named close_button.
			closeButton.setImageResource(ResourceUtil.getResourceIdentifier(activity, "close_button", ResourceUtil.DefType.drawable));
			closeButton.setOnClickListener(closeListener);
			// Added after the video view, so it is drawn on top of it, in the top-right corner.
			container.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}

		// The duration is known only once the file is prepared. The controller's seek bar
		// therefore gets its length here and stays disabled until then.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mediaController != null) {
					mediaController.setVideoLengthMillis(videoView.getDuration());
				}
				videoView.start();
			}
		});
		// Without this flag, the end of the video leaves the player open on screen.
		if (closeOnFinish) {
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					close();
				}
			});
		}

		// For example, "intro.mp4" resolves to <filesDir>/intro.mp4, the same file that
		// CopyStreamingAssetToInternalStorage("intro.mp4") writes in the tests.
		String path = new File(activity.getFilesDir(), filename).getAbsolutePath();
		Logging.log(TAG, "Playing " + path);
		videoView.setVideoPath(path);
		// addContentView adds the container above the views already in the content, at full size.
		activity.addContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Removes the player's views, resumes Unity and tells the listener.
	 */
	private void close() {
		videoView.stopPlayback();
		((ViewGroup) container.getParent()).removeView(container);
		activity.resumeUnity();
		if (listener != null) {
			listener.onVideoFinished();
		}
	}

	/**
	 * Only filename and activity are required. A plain build() gives a player with no controls, no
	 * close button and no close at the end.
	 */
	public static class Builder {
		private final String filename;
		private final RenraTiaNativeActivity activity;
		private boolean showUi;
		private boolean showCloseButton;
		private boolean closeOnClick;
		private boolean closeOnFinish;

		public Builder(String filename, RenraTiaNativeActivity activity) {
			this.filename = filename;
			this.activity = activity;
		}

		/**
		 * Play/pause button and seek bar.
		 */
		public Builder showUi(boolean showUi) {
			this.showUi = showUi;
			return this;
		}

		public Builder showCloseButton(boolean showCloseButton) {
			this.showCloseButton = showCloseButton;
			return this;
		}

		/**
		 * A tap anywhere on the player closes it.
		 */
		public Builder closeOnClick(boolean closeOnClick) {
			this.closeOnClick = closeOnClick;
			return this;
		}

		/**
		 * The end of the video closes the player.
		 */
		public Builder closeOnFinish(boolean closeOnFinish) {
			this.closeOnFinish = closeOnFinish;
			return this;
		}

		public VideoPlayer build() {
			return new VideoPlayer(this);
		}
	}
}
