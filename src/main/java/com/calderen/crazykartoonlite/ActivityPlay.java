package com.calderen.crazykartoonlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//------------------------------------------------------------
// Native external functions & libraries
//------------------------------------------------------------
public class ActivityPlay extends Activity implements SensorEventListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	static {
		// The same native library is loaded by MyRenderer and the video activity; loadLibrary
		// ignores repeat calls within a process.
		System.loadLibrary("DG");
	}

	/**
	 * These values must match DGandroidActivity and ActivityExtractDatas, which use the same
	 * codes.
	 */
	private static final int REQUESTCODE_EXTRACTDATAS = 1;
	private static final int REQUESTCODE_PLAY = 2;

	private static final int RESULT_DATASEXTRACTED = 1;
	private static final int RESULT_PLAYEDSUCCESSFULLY = 2;

	private static final int RESULT_ERROR = -1;

	/**
	 * Surface size in pixels, overwritten by MyRenderer.onSurfaceChanged. Touch positions are
	 * divided by it: x=160 on a 320-wide surface gives 0.5.
	 */
	public static int width = 320;
	public static int height = 240;
	private static final boolean NO_USE_SENSOR = true;

	/**
	 * Set once finish() has uninitialised the native side; while it is true, StopMusic does
	 * nothing.
	 */
	static Boolean bFinishing = false;
	/**
	 * Lets the static helpers start activities. It is set in onCreate, so OpenURL and PlayVideo
	 * need a created ActivityPlay.
	 */
	public static Context stContext;
	
	/**
	 * pauseGame and resumeGame act only on the music player, and do nothing when there is none.
	 * resumeGame restarts only a track that pauseGame paused, not one that has ended.
	 */
	static boolean bMpPaused = false;
	static void pauseGame()
	{
		if(mp!=null)
		{
			if(mp.isPlaying())
			{
				mp.pause();
				bMpPaused = true;
			}
		}
	}

	static void resumeGame()
	{
		if(mp!=null)
		{
			if(!mp.isPlaying() && bMpPaused) 
			{
				mp.start();
			}
		}
		bMpPaused = false;
	}

	//--------------------------------------------------------------------------------------
	// Open an URL in the browser
	//--------------------------------------------------------------------------------------
	public static void OpenURL(String URLToOpen) {
		Uri uriUrl = Uri.parse(URLToOpen);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		stContext.startActivity(launchBrowser);
	}

	//--------------------------------------------------------------------------------------
	// Read a stream into a single string (lines are concatenated)
	//--------------------------------------------------------------------------------------
	private static String inputStreamToString(InputStream is) {

		// Lines are joined without separators, so a body of "12\n3" becomes "123".
		String line = "";
		String total = "";

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		try {
			// Read response until the end
			while ((line = rd.readLine()) != null) {
				total += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Return full string
		return total;
	}

	//--------------------------------------------------------------------------------------
	// Request an URL and return its content parsed as an integer, -1 on failure
	//--------------------------------------------------------------------------------------
	public static int StartURL(String URLToStart) {
		try {
			HttpClient httpclient = new DefaultHttpClient();

			// Prepare a request object
			HttpGet httpget = new HttpGet(URLToStart);

			// Execute the request
			HttpResponse response = httpclient.execute(httpget);

			// Get hold of the response entity
			HttpEntity entity = response.getEntity();

			if (entity != null) {

				// convert inputstream to string
				String retString = inputStreamToString(entity.getContent());
				// The body must be a bare integer; Integer.valueOf does not trim whitespace. A
				// parse failure, a network failure or an empty entity all give -1, the same as a
				// body of "-1".
				return Integer.valueOf(retString);
			}
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Does nothing; the banner is created in onCreate whatever bBottom is.
	 */
	public static void InitAD(int bBottom)
	{
	}

    public static void FreeAD()
    {
        // adView is set to null after destroy, so a second call, such as the one from finish(),
        // does nothing.
        if( adView!=null )
        {
           adView.destroy();
           adView = null;
        }
    }

    public static void PlayVideo(String videoPath)
    {
    	// The music is paused here; the video activity resumes it when the video ends.
    	pauseGame();
		Intent myIntent = new Intent(stContext,
				ActivityMyMediaPlayerVideo.class);
		myIntent.putExtra("videoPath", videoPath);
		stContext.startActivity(myIntent);
	}

    public static void StopVideo()
    {
    	// Ends the playing video as Back does, on the video screen's UI thread; nothing once it
    	// is finishing or when none was started.
    	final ActivityMyMediaPlayerVideo video = ActivityMyMediaPlayerVideo.stVideo;
    	if( video!=null )
    		video.runOnUiThread(new Runnable() {
    			@Override
    			public void run()
    			{
    				if( !video.isFinishing() )
    					video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    			}
    		});
    }

    /**
     * One player is shared by the whole process. bMpPrepared is true only from onPrepared until
     * StopMusic or the next PlayMusic.
     */
    static MediaPlayer mp;
    /**
     * This is null until PlayMusic first runs. Unboxing it in SetMusicVolume or StopMusic throws,
     * and their catch blocks swallow it, so both do nothing.
     */
    static Boolean bMpPrepared;
    public static void PlayMusic(String music)
    {
    	// Cleared first, so volume and stop requests ignore the player while it is being reset and
    	// prepared.
    	bMpPrepared = false;
    	// reset() returns a reused player to the idle state, which setDataSource requires.
    	if( mp==null )
    		mp = new MediaPlayer();
    	else
    		mp.reset();
        // The play screen tells the engine when the track ends, and handles player errors.
        mp.setOnCompletionListener((ActivityPlay) stContext);
        mp.setOnErrorListener((ActivityPlay) stContext);
        try {
			// A failed setDataSource is ignored. prepareAsync then throws IllegalStateException,
			// also ignored, so the track never starts.
			mp.setDataSource(music);
		} catch (IllegalStateException | IOException e) {
		}
        // Playback starts only in this callback, after asynchronous preparation, and does not
        // loop.
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mp.setLooping(false);
				mp.start();
				bMpPrepared = true;
			}
		});
        try {
			mp.prepareAsync();
		} catch (IllegalStateException e) {
		}
	}

    public static void SetMusicVolume(float vol)
    {
    	try{
    		if( bMpPrepared && mp!=null )
    		{
    			mp.setVolume(vol, vol);
    		}
    	}catch(Exception e){
    	}
	}

    public static void StopMusic()
    {
    	try{
    		// Skipped while finishing, so finish() alone releases the player. The player is
    		// released rather than stopped, so the next PlayMusic creates a new one.
    		if( !bFinishing && bMpPrepared && mp!=null )
    		{
    			mp.release();
    			mp = null;
    			bMpPrepared = false;
    		}
    	}catch(Exception e){
    	}
    }

    //--------------------------------------------------------------------------------------
    // Activity Methods
	//--------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	static RelativeLayout layout;
	static AdView adView = null;
	private MyRenderer myRenderer;
	private GLSurfaceView mGLView;
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Returning false lets MediaPlayer go on to call its completion listener after the error.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mp = null;
		}
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		AndroidEndOfMusic();
	}

	@Override
	public void finish() {
		// The music is released first. Native uninit then runs only when the renderer had
		// completed its initialisation.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		
		if(myRenderer!=null)
		{
    		if( myRenderer.bReadyToRender )
    		{
    	        // Clearing this before AndroidUninit makes AndroidUninit run at most once. It also
    	        // stops onDrawFrame from calling AndroidLoop afterwards.
    	        myRenderer.bReadyToRender = false;
    	        bFinishing = true;
    	        
    	        AndroidUninit();
    		}
		}

		FreeAD();

		super.finish();
	}

    //--------------------------------------------------------------------------------------
    // Accelerometer Methods
	//--------------------------------------------------------------------------------------
	private SensorManager sensorManager = null;
	boolean bHasAccel = false;
	boolean bHasMagnetic = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // call upper level onCreate
		setContentView(R.layout.play);
        stContext = this;  // static context used by the static helpers

        mGLView = new GLSurfaceView( this );
        myRenderer = new MyRenderer(this);
		myRenderer.bReadyToRender = false;
		// The renderer starts not ready, so no frame reaches native code before onSurfaceChanged.
		mGLView.setRenderer(myRenderer);
        
        layout = findViewById(R.id.mainLayout);
        
        //--------------------------------------------------------------------------------------
        // Display ADS
        //--------------------------------------------------------------------------------------
        adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

        FrameLayout.LayoutParams params;
        // The GL view is added first, so the banner added after it draws on top.
        layout.addView(mGLView);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL|Gravity.TOP);
        layout.addView(adView, params);

        adView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);

        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
        adView.setVisibility(View.VISIBLE);

        // Do some initializations
		bFinishing = false;

		// Check if data exist
		final String packageName = this.getPackageName();
		File appDir = new File(android.os.Environment
				.getExternalStorageDirectory()
				+ File.separator
				+ "Android"
				+ File.separator
				+ "data"
				+ File.separator
				+ packageName
				+ File.separator
				+ this.getString(R.string.app_name)
				+ File.separator + "files");
		// mkdirs returns true only when it had to create the folder, in which case DATAS cannot
		// exist yet. finish() does not end onCreate, so the checks below still run.
		if (appDir.mkdirs()) {
			setResult(RESULT_ERROR);
			finish();
		}

		pathToDatas = appDir.getAbsolutePath();
		File appDirDATAS = new File(pathToDatas + File.separator + "DATAS");
		if (appDirDATAS.exists()) {
			// The first path is the DATAS folder and the second is its parent; both end with a
			// separator.
			AndroidSetPath(pathToDatas + File.separator + "DATAS"
					+ File.separator, pathToDatas + File.separator);

			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			bHasAccel = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
			bHasMagnetic = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0;
			if (bHasMagnetic) {
			}
			// Sensors are not used
			bHasMagnetic = false;
			bHasAccel = false;
		} else {
			setResult(RESULT_ERROR);
			finish();
		}
		
		//--------------------------------------------------------------------------------------
		// Keep screen on
		//--------------------------------------------------------------------------------------
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// A sensor is unregistered only if its flag says it was registered. Clearing the flag
		// means it is not registered again on resume.
		if (sensorManager != null && bHasAccel) {
			sensorManager.unregisterListener(this, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			bHasAccel = false;
		}

		if (sensorManager != null && bHasMagnetic) {
			sensorManager.unregisterListener(this, sensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
			bHasMagnetic = false;
		}

		pauseGame();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag takes the result of registerListener, so a failed registration leaves it false
		// and onPause skips unregistering.
		if (sensorManager != null && bHasAccel)
			bHasAccel = sensorManager.registerListener(this, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		if (sensorManager != null && bHasMagnetic)
			bHasMagnetic = sensorManager.registerListener(this, sensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_GAME);

		resumeGame();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu reaches native code as game key 19, on both press and release.
			AndroidGameKeyDown(19);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Back ends the game with RESULT_PLAYEDSUCCESSFULLY, which makes the launcher finish
			// too.
			setResult(RESULT_PLAYEDSUCCESSFULLY);
			finish();
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			AndroidGameKeyUp(19);
		}
		return super.onKeyUp(keyCode, msg);
	}

	float[] m_lastAccels;
	float[] m_lastMagFields;

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accel(event);
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mag(event);
		}
	}

	private void accel(SensorEvent event)
	{
		if (m_lastAccels == null) {
			m_lastAccels = new float[3];
		}

		// Only x, y and z are kept.
		System.arraycopy(event.values, 0, m_lastAccels, 0, 3);
	}

	private void mag(SensorEvent event)
	{
		if (m_lastMagFields == null) {
			m_lastMagFields = new float[3];
		}

		System.arraycopy(event.values, 0, m_lastMagFields, 0, 3);

		// Orientation is recomputed only on magnetic updates, and only after at least one
		// accelerometer reading.
		if (m_lastAccels != null) {
			computeOrientation();
		}
	}

	/**
	 * This 30 sizes m_prevPitch and m_prevRoll. Filter declares its own value of 10.
	 */
	static final int AVERAGE_BUFFER = 30;
	/**
	 * 2/π. It maps ±π/2 to ±1 (π/2 × 0.6366 ≈ 1.0) and ±π to ±2.
	 */
	private static final float TWO_INV_PI = 0.63661975f;

	/**
	 * Moving average over the last 10 samples in a ring buffer. Unfilled slots are 0, so the first
	 * sample v averages to v/10.
	 */
	private class Filter {
		static final int AVERAGE_BUFFER = 10;
		float[] m_arr;
		int m_idx;

		Filter() {
			m_arr = new float[AVERAGE_BUFFER];
			m_idx = 0;
		}

		public float append(float val)
		{
			m_arr[m_idx] = val;
			m_idx++;
			if (m_idx == AVERAGE_BUFFER)
			m_idx = 0;
			return avg();
		}
		public float avg()
		{
			float sum = 0;
			for (float x : m_arr)
			sum += x;
			return sum / AVERAGE_BUFFER;
		}
	}

	private float[] m_rotationMatrix = new float[16];
	// Matrix to hold remapped rotation vector
	private float[] m_remappedR = new float[16];
	private float[] m_orientation = new float[4];

	float[] m_prevPitch = new float[AVERAGE_BUFFER];  // remove jerky pitch
	float m_lastPitch = 0;
	float m_lastYaw = 0;
	int m_pitchIndex = 0;
	float[] m_prevRoll = new float[AVERAGE_BUFFER];  // remove jerky roll
	float m_lastRoll = 0;
	int m_rollIndex = 0;

	private float m_tiltCentreX = 0;
	private float m_tiltCentreY = 0;
	private float m_tiltCentreZ = 0;
	
	Filter[] m_filters = 
	{
		new Filter(),  // yaw
		new Filter(),  // pitch
		new Filter(),  // roll
	};

	private void computeOrientation()
	{
		// getRotationMatrix returns false when the readings cannot give a rotation, for example in
		// free fall. Nothing is sent to native code then.
		if (SensorManager.getRotationMatrix(m_rotationMatrix, null, m_lastAccels, m_lastMagFields))
		{
			// Yaw: "An angle of rotation about the -z axis. This value
			// represents the angle between the device's y axis and
			// the magnetic north pole. When facing north, this angle
			// is 0, when facing south, this angle is π. Likewise,
			// when facing east, this angle is π/2, and when facing
			// west, this angle is -π/2. The range of values is -π to π."
			//
			// Pitch: "An angle of rotation about the -x axis. This value
			// represents the angle between a plane parallel to the device's
			// screen and a plane parallel to the ground. The range of values
			// is -π to π."
			//
			// Roll: "An angle of rotation about the y axis. This value
			// represents the angle between a plane perpendicular to the
			// device's screen and a plane perpendicular to the ground.
			// The range of values is -π to π."
			//
			// Each angle is scaled by 2/π and smoothed by a moving average.

			SensorManager.getOrientation(m_rotationMatrix, m_orientation);
			float yaw = m_orientation[0] * TWO_INV_PI;
			float pitch = m_orientation[1] * TWO_INV_PI;
			float roll = m_orientation[2] * TWO_INV_PI;

			m_lastYaw = m_filters[0].append(yaw);
			m_lastPitch = m_filters[1].append(pitch);
			m_lastRoll = m_filters[2].append(roll);
					
			AndroidAccelerometer(m_lastYaw, m_lastPitch, m_lastRoll);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	//--------------------------------------------------------------------------------------
	// Touch Events Function
	//--------------------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Normalises to fractions of the latest surface size, so y=120 on a 240-high surface gives
		// 0.5.
		float x = event.getX() / width;
		float y = event.getY() / height;

		// getAction is not masked, so ACTION_POINTER_DOWN/UP and ACTION_CANCEL match none of these
		// and are dropped.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			AndroidLButtonDown(x, y);
		}
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			AndroidLButtonUp(x, y);
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			AndroidMove(x, y);
		}

		return true;
	}

	//--------------------------------------------------------------------------------------
	// Native Methods
	//--------------------------------------------------------------------------------------
	public native void AndroidAccelerometer(float x, float y, float z);
	public native void AndroidGameKeyDown(int iKeyCode);
	public native void AndroidGameKeyUp(int iKeyCode);
	public native void AndroidEndOfMusic();
	public native void AndroidLButtonDown(float posx, float posy);
	public native void AndroidLButtonUp(float posx, float posy);
	public native void AndroidMove(float posx, float posy);
	public native void AndroidSetPath(String pathDatas, String pathUser);
	public native void AndroidUninit();

	public String pathToDatas;
}
