/*
 * Plays a video full screen from the path in the Intent extra "videoPath", then hands control back
 * to the game. Back, playback completion and player errors each resume paused music through
 * ActivityPlay.resumeGame, tell the native engine with AndroidEndOfVideo and finish. The static
 * stVideo reference lets ActivityPlay.StopVideo end playback from outside by simulating Back.
 */
package com.calderen.crazykartoonlite;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

//------------------------------------------------------------
// Native external functions & libraries
//------------------------------------------------------------
public class ActivityMyMediaPlayerVideo extends Activity  
implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    static
    {
    	// Provides AndroidEndOfVideo; the play screen and renderer load the same library.
    	System.loadLibrary("DG");
    }

    //--------------------------------------------------------------------------------------
    // Native Methods
	//--------------------------------------------------------------------------------------
	public native void AndroidEndOfVideo();

    //--------------------------------------------------------------------------------------
    // Data
	//--------------------------------------------------------------------------------------
    private VideoView mPreview;
    public String videoPath;

    private boolean _active = false;
    /**
     * The latest video screen, which StopVideo ends; it stays set once that screen finishes.
     */
    static ActivityMyMediaPlayerVideo stVideo;

	@Override
    public void onCreate(Bundle icicle) 
	{
        super.onCreate(icicle);
        _active = false;
        stVideo = this;
        setContentView(R.layout.videoview);
        mPreview = findViewById(R.id.surface_view);
        Bundle extras = this.getIntent().getExtras();
        // getExtras returns null for an Intent without extras, so this activity needs an Intent
        // carrying videoPath, as ActivityPlay.PlayVideo builds.
        videoPath = extras.getString("videoPath");
        mPreview.setOnCompletionListener(this);
        mPreview.setOnErrorListener(this);
        mPreview.setKeepScreenOn(true);
        mPreview.setVideoPath(videoPath);
        mPreview.requestFocus();
        mPreview.start();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			_active = true;
			mPreview.stopPlayback();
			mPreview.clearFocus();
			// Music restarts only if pauseGame paused it when PlayVideo launched this screen.
			ActivityPlay.resumeGame();
	        AndroidEndOfVideo();
			finish();
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
    	if ( event.getAction() == MotionEvent.ACTION_DOWN )
    	{
    	}
    	// Consumes every touch so tapping does not reach anything behind the video.
    	return true;          
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		_active = true;
		ActivityPlay.resumeGame();
        AndroidEndOfVideo();
        finish();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		ActivityPlay.resumeGame();
		AndroidEndOfVideo();
        finish();
		// Returning true marks the error handled, so VideoView shows no error dialog and
		// onCompletion does not also run for it.
		return true;
	}
}
