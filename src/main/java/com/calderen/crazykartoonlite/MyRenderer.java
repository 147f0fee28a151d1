/*
 * GLSurfaceView renderer that drives the native engine and forwards media, URL and ad calls to
 * ActivityPlay's static methods. onSurfaceChanged initializes the engine on the first surface and
 * reloads textures on later ones, then sets bReadyToRender. onDrawFrame then calls AndroidLoop
 * with the elapsed milliseconds, capped near 30 frames per second.
 */
package com.calderen.crazykartoonlite;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//--------------------------------------------------------------------------------------
// Renderer Methods
//--------------------------------------------------------------------------------------
class MyRenderer implements GLSurfaceView.Renderer
{
	static
	{
		System.loadLibrary("DG");
	}

	Activity mActivity;
	MyRenderer(Activity activity)
	{
		mActivity = activity;
		bInitialized = false;
	}
	
	public int StartURL( String URLToStart )
	{
		return ActivityPlay.StartURL(URLToStart);
	}
	
	public void OpenURL( String URLToOpen )
	{
		ActivityPlay.OpenURL(URLToOpen);		
	}
	
	public void InitAD( int bBottom )
	{
		ActivityPlay.InitAD(bBottom);
	}
	
	public void FreeAD()
	{
		ActivityPlay.FreeAD();
	}
	
	public void PlayVideo(String video)
	{
		ActivityPlay.PlayVideo(video);
	}
	
	public void PlayMusic(String music)
	{
		ActivityPlay.PlayMusic(music);
	}
	
	public void SetMusicVolume(float vol)
	{
		ActivityPlay.SetMusicVolume(vol);
	}
	
	
	public void StopVideo()
	{
		ActivityPlay.StopVideo();
	}
	
	public void StopMusic()
	{
		ActivityPlay.StopMusic();
	}
	
	/**
	 * ActivityPlay.finish clears this before AndroidUninit, so later frames skip AndroidLoop.
	 */
	public boolean bReadyToRender;
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		bReadyToRender = false;
	}
	
    public native void AndroidInit(int width, int height);
    public native int AndroidLoop(long dt);
    public native void AndroidReLoadAllTextures();
    public native void AndroidOnSurfaceChanged(int width, int height);

    private boolean bInitialized; 
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
        bReadyToRender = false;
        gl.glViewport(0, 0, w, h);
        
	    // Touch coordinates in ActivityPlay are divided by these, giving values from 0 to 1.
	    ActivityPlay.width = w;
	    ActivityPlay.height = h;

		// GL textures belong to the context, so a surface after the first needs
		// AndroidReLoadAllTextures rather than a second AndroidInit.
		if( !bInitialized )
		{
			AndroidInit(ActivityPlay.width, ActivityPlay.height);
			
			bInitialized = true;
	        bReadyToRender = true;
	        // Keeps the first frame's delta from including init time.
	        startTime = System.currentTimeMillis();
		}
		else 
		{
			AndroidReLoadAllTextures();
	        bReadyToRender = true;
	        startTime = System.currentTimeMillis();
		}
	}

    long startTime = 0;
    public void onDrawFrame(GL10 gl)
    {
    	if (gl == null) // no GL context to draw into
    		return;

    	if (bInitialized && bReadyToRender)
    	{
    		long end = System.currentTimeMillis();
    		long delta = end - startTime;

    		// Limit to about 30 frames per second
    		if( delta < 33 )
    		{
    			// E.g. delta 20 ms sleeps 13 ms; delta is then measured again, so AndroidLoop gets
    			// the real elapsed time, 33 ms or more.
    			try {
    				Thread.sleep(33 - delta);
    			} catch (InterruptedException e) {
    				// Restores the interrupt flag that the sleep cleared.
    				Thread.currentThread().interrupt();
    			}
    			end = System.currentTimeMillis();
    			delta = end - startTime;
    		}

    		startTime = end;
    		AndroidLoop(delta);
    	}
    } 
}
