/*
 * Builds a play/pause button and a seek bar from a layout inflated into a parent view, and ties
 * the bar to a VideoView. The bar starts disabled at 0 of SEEK_MAX steps. setVideoLengthMillis
 * enables it and marks the video prepared; after that, user drags are scaled to a time and passed
 * to seekTo. Touching the bar pauses a playing video, and releasing it starts the video again, so
 * setVideoLengthMillis must be called before the bar does anything.
 */
package com.renratia.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.renratia.R;

public class TBMediaController
{
    /**
     * Resolution of the seek bar: progress runs 0..SEEK_MAX, so each step is one thousandth of the
     * video length.
     */
    private static final int SEEK_MAX = 1000;
    private VideoView mVideoView;
    private ViewGroup mContainer;
    private SeekBar mSeekBar;
    private ImageButton mPausePlayButton;
    /**
     * Stays -1 until setVideoLengthMillis is called, and it is only read once videoViewPrepared is
     * true, so the -1 never reaches seekTo.
     */
    private long videoLengthMillis = -1;
    private boolean videoViewPrepared = false;
    /**
     * Set only when a touch paused a video that was playing, so releasing the bar never starts a
     * video the user had already paused.
     */
    private boolean shouldResumePlayer = false;

    public TBMediaController(ViewGroup parent, VideoView videoView, Context context)
    {
        mVideoView = videoView;

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With parent as root the inflated layout is attached to it and inflate returns parent
        // itself, so mContainer is parent and the lookups below search all of its children.
        mContainer = (ViewGroup) layoutInflater.inflate(R.layout.mediacontroller_layout, parent);
        mPausePlayButton  = (ImageButton)mContainer.findViewById(R.id.mediacontroller_playpause);
        mSeekBar = (SeekBar)mContainer.findViewById(R.id.mediacontroller_seekbar);
        init();
    }

    public void init(){
        mPausePlayButton.setImageResource(android.R.drawable.ic_media_play);
        mSeekBar.setMax(SEEK_MAX);
        mSeekBar.setProgress(0);
        mSeekBar.setOnSeekBarChangeListener(new TBOnSeekBarChangeListener());
        // Kept disabled until setVideoLengthMillis supplies a length to scale progress against.
        mSeekBar.setEnabled(false);
    }

    private void onDestroy(){
        videoViewPrepared = false;
        mVideoView.setOnPreparedListener(null);
        mVideoView.setOnInfoListener(null);

        mSeekBar.setEnabled(false);
        mSeekBar.setOnSeekBarChangeListener(null);

        // Make sure that all the layout members get removed from memory.
        mVideoView    = null;
        mSeekBar      = null;
        mPausePlayButton = null;
    }

    public void setVideoLengthMillis(long videoLengthMillis)
    {
        this.videoLengthMillis = videoLengthMillis;

        mSeekBar.setEnabled(true);

        videoViewPrepared = true;
    }

    private final class TBOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        /**
         * Example: for a 120000 ms video, dragging to progress 250 seeks to 120000 * 250 / 1000 =
         * 30000 ms; progress set by code (fromUser false) never seeks.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            //If VideoView is prepared, seek for the user's drag only: dont interfere when onSeek is triggered from UnityPlayer update.
            if( videoViewPrepared && fromUser )
            {
                // The product is computed as a long before dividing, so a long video cannot
                // overflow int and small progress values are not truncated to zero early.
                mVideoView.seekTo( (int)(videoLengthMillis * progress / SEEK_MAX ) );
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            if( videoViewPrepared && mVideoView.isPlaying() ){
                mVideoView.pause();
                shouldResumePlayer = true;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // shouldResumePlayer is cleared before start, so a later touch on a video the user
            // paused does not restart it.
            if( videoViewPrepared && shouldResumePlayer ){
                shouldResumePlayer = false;
                mVideoView.start();
            }
        }
    }


}
