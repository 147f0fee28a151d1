/*
 * Drives the game's Android side under Robolectric and checks each job by the messages logged
 * under the DG tag, in the order they were logged. The tests share state through the external
 * files folder, whose DATAS subfolder decides whether the launcher extracts or plays and whether
 * the play screen stays open. They also share the static fields ActivityPlay.width, height and mp.
 * The renderer is pulled out of the play screen by reflection, and its callbacks are called by
 * hand, with a GL10 that does nothing. ShadowLog.clear() comes before each checked step so that
 * earlier messages, such as the path set at creation, are not counted.
 */
package com.calderen.crazykartoonlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the game's jobs through its activities, doing the host's part: building each started
 * activity from its intent, handing results back, and calling the renderer as the GL thread
 * would. What reached the engine is read from the DG log of the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	/**
	 * Every GL10 call on this proxy does nothing and returns null, because no real GL context
	 * exists under Robolectric and the renderer only needs an object to pass around.
	 */
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	/**
	 * Keeps only the message text, in logging order; anything logged before the last
	 * ShadowLog.clear() is gone.
	 */
	private static List<String> engineCalls()
	{
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DG"))
			calls.add(item.msg);
		return calls;
	}

	/** The folder that the launcher, the extraction and the play screen all build. */
	private static File files()
	{
		// The path is resolved under Robolectric's external storage, so creating DATAS here is all
		// it takes to look like extracted data.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.calderen.crazykartoonlite/Game/files");
	}

	/**
	 * Runs what is queued on the main looper, such as an extraction's result or a media player's
	 * prepared callback.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> host(Intent intent) throws Exception
	{
		// The class named in the intent's component must match the caller's T, or the unchecked
		// cast fails where the result is used.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static ActivityController<ActivityPlay> playScreen()
	{
		// Without DATAS the play screen finishes at once with result -1, as the third test shows;
		// mkdirs also creates the files folder itself.
		new File(files(), "DATAS").mkdirs();
		return Robolectric.buildActivity(ActivityPlay.class).setup();
	}

	private static MyRenderer renderer(ActivityPlay play) throws Exception
	{
		// Renaming this field in ActivityPlay breaks every test that uses this helper.
		Field field = ActivityPlay.class.getDeclaredField("myRenderer");
		field.setAccessible(true);
		return (MyRenderer) field.get(play);
	}

	@Test
	public void launchExtractsTheDataOnAFreshInstallThenPlays() throws Exception
	{
		// Runs the AsyncTask's background work on the calling thread, so the extraction is done by
		// the time it starts; idle() then delivers what it posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DGandroidActivity launcher = Robolectric.buildActivity(DGandroidActivity.class).setup().get();
		IntentForResult extraction = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(1, extraction.requestCode);
		Activity extractor = host(extraction.intent).get();
		idle();
		assertTrue(extractor.isFinishing());
		// Hands the extractor's own result code to the launcher, which is expected to answer by
		// starting play with request code 2.
		shadowOf(launcher).receiveResult(extraction.intent, shadowOf(extractor).getResultCode(), null);

		IntentForResult play = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(ActivityPlay.class.getName(), play.intent.getComponent().getClassName());
		assertEquals(2, play.requestCode);
		assertFalse(host(play.intent).get().isFinishing());
		// A cancelled play screen is expected to make the launcher finish rather than restart the
		// game.
		shadowOf(launcher).receiveResult(play.intent, Activity.RESULT_CANCELED, null);
		assertTrue(launcher.isFinishing());

		// Once DATAS exists, the launcher starts the game directly.
		launcher = Robolectric.buildActivity(DGandroidActivity.class).setup().get();
		assertEquals(ActivityPlay.class.getName(),
				shadowOf(launcher).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void extractionUnzipsTheDataOnceThenIsSkipped() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Storage where the files folder cannot be made: the failure is reported, not the data.
		files().getParentFile().mkdirs();
		// The parent must exist for createNewFile to work; a plain file at the folder's path makes
		// creating the folder fail, giving -1.
		files().createNewFile();
		Activity extractor = Robolectric.buildActivity(ActivityExtractDatas.class).setup().get();
		idle();
		assertTrue(extractor.isFinishing());
		assertEquals(-1, shadowOf(extractor).getResultCode());
		files().delete();

		extractor = Robolectric.buildActivity(ActivityExtractDatas.class).setup().get();
		idle();
		// Result 1 marks a successful unzip; the placeholder's exact text shows the bundled
		// archive was expanded.
		assertEquals(1, shadowOf(extractor).getResultCode());
		File placeholder = new File(files(), "DATAS/placeholder.txt");
		assertEquals("Placeholder for the game's data files.\n",
				new String(Files.readAllBytes(placeholder.toPath()), StandardCharsets.UTF_8));

		// Only the file goes and DATAS stays, so a skipped extraction still returns 1 and leaves
		// the placeholder missing: the skip depends on the folder, not its contents.
		placeholder.delete();
		extractor = Robolectric.buildActivity(ActivityExtractDatas.class).setup().get();
		idle();
		assertTrue(extractor.isFinishing());
		assertEquals(1, shadowOf(extractor).getResultCode());
		assertFalse(placeholder.exists());
	}

	@Test
	public void playScreenShowsTheGameAndTheBannerOnlyWithData() throws Exception
	{
		Activity play = Robolectric.buildActivity(ActivityPlay.class).setup().get();
		assertTrue(play.isFinishing());
		assertEquals(-1, shadowOf(play).getResultCode());
		// With the files folder but no DATAS the screen still finishes with -1, and no
		// AndroidSetPath is sent.
		files().mkdirs();
		play = Robolectric.buildActivity(ActivityPlay.class).setup().get();
		assertEquals(-1, shadowOf(play).getResultCode());
		assertTrue(engineCalls().isEmpty());

		play = playScreen().get();
		assertFalse(play.isFinishing());
		RelativeLayout layout = play.findViewById(R.id.mainLayout);
		// The GL surface is child 0 and the banner child 1, so the banner is drawn over the game.
		assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);
		assertTrue(layout.getChildAt(1) instanceof AdView);
		String path = files().getAbsolutePath();
		// Both paths end in "/", the data folder first, then the files folder.
		assertEquals(List.of("AndroidSetPath " + path + "/DATAS/ " + path + "/"), engineCalls());
	}

	@Test
	public void rendererInitialisesOnceThenReloadsAndLoopsAtThirtyFramesASecond() throws Exception
	{
		MyRenderer renderer = renderer(playScreen().get());
		ShadowLog.clear();
		renderer.onSurfaceCreated(GL, null);
		// A frame before any surface size logs nothing; that is why the first call is AndroidInit.
		renderer.onDrawFrame(GL);
		renderer.onSurfaceChanged(GL, 480, 320);
		assertEquals(480, ActivityPlay.width);
		assertEquals(320, ActivityPlay.height);
		renderer.onDrawFrame(GL);
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, 320, 480);
		List<String> calls = engineCalls();
		assertEquals("AndroidInit 480 320", calls.get(0));
		assertTrue(calls.get(1), calls.get(1).startsWith("AndroidLoop "));
		// substring(12) drops "AndroidLoop " (11 letters and a space); at 30 frames a second a
		// frame is 1000 / 30 ≈ 33 ms, so the reported value is at least 33.
		assertTrue(calls.get(1), Long.parseLong(calls.get(1).substring(12)) >= 33);
		assertEquals("AndroidReLoadAllTextures", calls.get(2));
		// Exactly three calls: the second onSurfaceChanged sends no second AndroidInit yet still
		// updates width to 320.
		assertEquals(3, calls.size());
		assertEquals(320, ActivityPlay.width);
	}

	@Test
	public void touchesAndKeysReachTheEngineAndBackEndsTheGame() throws Exception
	{
		Activity early = playScreen().get();
		early.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back before the renderer has a size finishes the screen without AndroidUninit.
		assertTrue(early.isFinishing());
		assertFalse(engineCalls().contains("AndroidUninit"));

		ActivityPlay play = playScreen().get();
		renderer(play).onSurfaceChanged(GL, 400, 800);
		// Drops AndroidSetPath and AndroidInit so that only the input is checked.
		ShadowLog.clear();
		// Below the action bar, which takes the touches over it.
		play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
		play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 400, 0));
		play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 400, 0));
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Coordinates are divided by the 400 by 800 surface: x 100 / 400 = 0.25, 200 / 400 = 0.5,
		// 300 / 400 = 0.75, and y 400 / 800 = 0.5; the menu key becomes game key 19.
		assertEquals(List.of("AndroidLButtonDown 0.25 0.5", "AndroidMove 0.5 0.5", "AndroidLButtonUp 0.75 0.5",
				"AndroidGameKeyDown 19", "AndroidGameKeyUp 19", "AndroidUninit"), engineCalls());
		assertTrue(play.isFinishing());
		// Result 2 is what the launcher receives when back ends the game.
		assertEquals(2, shadowOf(play).getResultCode());
	}

	@Test
	public void engineFetchesAddressesAsIntegersAndOpensThemInTheBrowser() throws Exception
	{
		ActivityPlay play = playScreen().get();
		MyRenderer renderer = renderer(play);
		// Port 0 lets the system choose a free port; each body is served at "/" plus its length,
		// so "/2" serves "42" and "/10" serves "high score".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (String body : new String[] { "42", "high score" })
			server.createContext("/" + body.length(), exchange -> {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
		server.start();
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals(42, renderer.StartURL(address + "/2"));
			// A body that is not an integer gives -1.
			assertEquals(-1, renderer.StartURL(address + "/10"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			// The socket is closed as soon as its port is known, so nothing listens there and the
			// connection is refused, which must also give -1.
			closedPort = socket.getLocalPort();
		}
		assertEquals(-1, renderer.StartURL("http://127.0.0.1:" + closedPort + "/"));

		renderer.OpenURL(address + "/news");
		// Only the intent is checked; no browser is hosted, so the "/news" address is never
		// requested.
		Intent browser = shadowOf(play).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(address + "/news", browser.getDataString());
	}

	@Test
	public void turningTheDeviceRestartsNeitherTheLauncherNorTheGame() throws Exception
	{
		ActivityController<ActivityPlay> game = playScreen();
		ActivityController<DGandroidActivity> launcher = Robolectric.buildActivity(DGandroidActivity.class).setup();
		Configuration turned = new Configuration(game.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Swaps the width and height in dp to match the turn, with the old width read from the
		// untouched configuration.
		turned.screenWidthDp = turned.screenHeightDp;
		turned.screenHeightDp = game.get().getResources().getConfiguration().screenWidthDp;
		ActivityPlay play = game.get();
		DGandroidActivity launching = launcher.get();
		// Takes the launcher's pending start so that the check at the end sees only starts made
		// after the turn.
		shadowOf(launching).getNextStartedActivityForResult();
		// Robolectric recreates the activity unless its declared configChanges cover the change,
		// so assertSame shows each activity handles the turn itself.
		game.configurationChange(turned);
		launcher.configurationChange(turned);
		assertSame(play, game.get());
		assertSame(launching, launcher.get());
		// The single call is the AndroidSetPath from creation, so the game was not set up again.
		assertEquals(1, engineCalls().size());
		assertNull(shadowOf(launching).getNextStartedActivityForResult());
	}

	@Test
	public void musicPlaysAndItsEndOrAnErrorReachesTheEngine() throws Exception
	{
		ActivityController<ActivityPlay> game = playScreen();
		MyRenderer renderer = renderer(game.get());
		for (String track : new String[] { "/music/a.ogg", "/music/b.ogg" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowLog.clear();
		renderer.PlayMusic("/music/a.ogg");
		// Preparation completes on the main looper, and playback starts only after that.
		idle();
		MediaPlayer player = ActivityPlay.mp;
		assertTrue(player.isPlaying());
		renderer.SetMusicVolume(0.5f);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		game.pause();
		assertFalse(player.isPlaying());
		game.resume();
		assertTrue(player.isPlaying());
		// Two seconds is more than the 1000 ms track, so it finishes and AndroidEndOfMusic is sent
		// exactly once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("AndroidEndOfMusic"), engineCalls());

		renderer.PlayMusic("/music/b.ogg");
		idle();
		// The next track reuses the same player with its source replaced; no new MediaPlayer is
		// made.
		assertSame(player, ActivityPlay.mp);
		assertEquals(DataSource.toDataSource("/music/b.ogg"), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		renderer.StopMusic();
		assertNull(ActivityPlay.mp);
		// StopMusic releases the player and clears the static field, so later calls have no
		// player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		renderer.PlayMusic("/music/a.ogg");
		idle();
		player = ActivityPlay.mp;
		// Back also releases the music player.
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(ActivityPlay.mp);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		renderer = renderer(playScreen().get());
		renderer.PlayMusic("/music/a.ogg");
		idle();
		ShadowLog.clear();
		// A playback error is reported to the engine as the end of the music.
		shadowOf(ActivityPlay.mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(List.of("AndroidEndOfMusic"), engineCalls());
	}

	@Test
	public void eachEndingOfAVideoResumesTheMusicAndReachesTheEngine() throws Exception
	{
		ActivityPlay play = playScreen().get();
		MyRenderer renderer = renderer(play);
		// The 60 second track keeps the music from ending during the four videos.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/a.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		renderer.PlayMusic("/music/a.ogg");
		idle();
		for (int ending = 0; ending < 4; ending++)
		{
			renderer.PlayVideo("/videos/intro.mp4");
			// Starting a video pauses the music until the video ends.
			assertFalse(ActivityPlay.mp.isPlaying());
			Activity video = host(shadowOf(play).getNextStartedActivity()).get();
			VideoView view = video.findViewById(R.id.surface_view);
			ShadowVideoView shadowView = shadowOf(view);
			assertEquals("/videos/intro.mp4", shadowView.getVideoPath());
			assertEquals(ShadowVideoView.START, shadowView.getCurrentVideoState());
			// A touch does not end the video.
			video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
			assertFalse(video.isFinishing());
			ShadowLog.clear();
			// The endings tried, in order: completion, a playback error, back, and StopVideo from
			// the engine.
			if (ending == 0)
				shadowView.getOnCompletionListener().onCompletion(null);
			else if (ending == 1)
				shadowView.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			else if (ending == 2)
				video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else
				renderer.StopVideo();
			assertTrue("ending " + ending, ActivityPlay.mp.isPlaying());
			assertEquals(List.of("AndroidEndOfVideo"), engineCalls());
			assertTrue(video.isFinishing());
			// Only back and StopVideo stop the view; completion and an error end on their own.
			if (ending >= 2)
				assertEquals(ShadowVideoView.STOP, shadowView.getCurrentVideoState());
		}
		ShadowLog.clear();
		renderer.StopVideo();
		// StopVideo with no video running sends nothing, so each video's end is reported once.
		assertTrue(engineCalls().isEmpty());
	}
}
