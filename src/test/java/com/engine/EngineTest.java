/*
 * Drives GameActivity and the engine's Java helpers under Robolectric and checks the engine calls
 * they make, which ShadowJniWrapper records as text. setUp builds a resumed activity and clears
 * the calls that construction made, so each test sees only its own. The tests cover construction
 * arguments, lifecycle forwarding, holding engine calls until a surface exists, touch conversion,
 * timers, audio and video, network status, notifications and the text input overlay. Background
 * work is awaited by sleeping and then running the main looper.
 */
package com.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void setUp()
	{
		ShadowJniWrapper.reset();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		// Construction's calls are dropped so each assertion lists only what its test caused.
		calls().clear();
	}

	private static List<String> calls()
	{
		return ShadowJniWrapper.calls;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void surface(int width, int height)
	{
		// Calls the renderer directly with a null GL handle; idle then runs whatever it posted to
		// the main thread.
		activity.renderer.onSurfaceChanged(null, width, height);
		idle();
	}

	@Test
	public void startPassesTagPathsAndLocale()
	{
		// Rebuilds the activity so that construction is recorded. The tag must be set before setup
		// because nativeInit receives it, and it is restored afterwards for other tests.
		ShadowJniWrapper.reset();
		Log.setTag("Tag");
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		Log.setTag("Game");
		assertEquals("nativeInit(Tag)", calls().get(0));
		String construct = ShadowJniWrapper.last("nativeConstruct");
		// The test expects version 1.0, and an offset of 0 right after the code path.
		assertTrue(construct, construct.startsWith("nativeConstruct(com.engine.GameActivity, 1.0, " + activity.getPackageCodePath() + ", 0, "));
		assertTrue(construct, construct.contains(activity.getFilesDir().getAbsolutePath() + ", "));
		assertTrue(construct, construct.contains(", en, US, "));
	}

	@Test
	public void lifecycleReachesEngine()
	{
		// Start and resume add nothing here: resume reaches the engine only through a surface
		// change, which never happens in this test.
		controller.pause().stop().restart().start().resume();
		activity.onLowMemory();
		activity.onBackPressed();
		controller.pause().stop().destroy();
		// Each pause sends nativePause then nativePauseRender, and the restart sends
		// nativeRestart.
		assertEquals("[nativePause(), nativePauseRender(), nativeRestart(), nativeLowMemory(), nativeBack(), "
				+ "nativePause(), nativePauseRender(), nativeDestroy()]", calls().toString());
	}

	@Test
	public void gatingKeepsOrder()
	{
		// Before any surface exists, resume, draw and timer calls are all held back, and none
		// reach the engine.
		JniWrapper.onResume();
		activity.renderer.onDrawFrame(null);
		JniWrapper.onTimer(7);
		assertTrue(calls().toString(), calls().isEmpty());

		// Once the surface exists, rendering resumes with the larger side first (480 by 800 gives
		// 800.0, 480.0), then the engine resumes and draws and timers pass.
		surface(480, 800);
		activity.renderer.onDrawFrame(null);
		JniWrapper.onTimer(7);
		assertEquals("[nativeResumeRender(800.0, 480.0, 160.0, 160.0), nativeResume(), nativeDraw(), nativeTimer(7)]",
				calls().toString());

		// A second surface change while rendering does not restart rendering.
		calls().clear();
		surface(480, 800);
		assertTrue(calls().toString(), calls().isEmpty());

		// While paused, draws and timers are dropped, not queued; only the pause calls appear.
		controller.pause();
		activity.renderer.onDrawFrame(null);
		JniWrapper.onTimer(7);
		assertEquals("[nativePause(), nativePauseRender()]", calls().toString());
		controller.resume();
		surface(600, 1024);
		// After resume the next surface resumes rendering again; this is the third call, after the
		// two pause calls.
		assertEquals("nativeResumeRender(1024.0, 600.0, 160.0, 160.0)", calls().get(2));
	}

	@Test
	public void kindleSizes()
	{
		// With this manufacturer and model, a 1024 by 600 surface is reported as 1024 by 580.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("Kindle Fire");
		surface(1024, 600);
		assertEquals("nativeResumeRender(1024.0, 580.0, 160.0, 160.0)", calls().get(0));

		// With this model, the last resume still reports 600 although the surface shrank to 552.
		ShadowBuild.setModel("KFTT");
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		controller.pause().resume();
		calls().clear();
		surface(600, 1024);
		controller.pause().resume();
		surface(552, 1024);
		assertEquals("nativeResumeRender(1024.0, 600.0, 160.0, 160.0)", ShadowJniWrapper.last("nativeResumeRender"));
	}

	@Test
	public void touchGivesTypePerPointer()
	{
		// A single-finger ACTION_DOWN becomes type 0 with its own coordinates and the event time,
		// 20.
		activity.dispatchTouchEvent(MotionEvent.obtain(10, 20, MotionEvent.ACTION_DOWN, 5f, 6f, 0));
		assertEquals("nativeInput(20, [0], [5.0], [6.0])", ShadowJniWrapper.last("nativeInput"));

		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		props[1].id = 1;
		coords[1].x = 30f;
		// Pointer index 1 lifts while pointer 0 stays, giving types [2, 1], that is MOVE and UP.
		activity.onTouchEvent(MotionEvent.obtain(10, 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
		assertEquals("nativeInput(30, [2, 1], [0.0, 30.0], [0.0, 0.0])", ShadowJniWrapper.last("nativeInput"));
	}

	private void waitTicks(int count) throws InterruptedException
	{
		// Waits up to about one second for the given number of timer calls.
		for (int i = 0; i < 100 && countOf("nativeTimer") < count; i++)
		{
			Thread.sleep(10);
			idle();
		}
	}

	private static int countOf(String name)
	{
		int count = 0;
		for (String call : calls())
		{
			count += call.startsWith(name + "(") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void timersTickWhileResumed() throws InterruptedException
	{
		surface(480, 800);
		Timer timer = new Timer(activity);
		// A non-repeating timer fires once, and even after a further wait there is still one call,
		// carrying the timer's hashCode as its id.
		timer.start(5, false);
		waitTicks(1);
		Thread.sleep(50);
		idle();
		assertEquals("nativeTimer(" + timer.hashCode() + ")", ShadowJniWrapper.last("nativeTimer"));
		assertEquals(1, countOf("nativeTimer"));

		calls().clear();
		// A repeating timer fires at least twice; after stop, no more calls arrive.
		timer.start(5, true);
		waitTicks(2);
		assertTrue(countOf("nativeTimer") >= 2);
		timer.stop();
		idle();
		calls().clear();
		Thread.sleep(50);
		idle();
		assertEquals(0, countOf("nativeTimer"));
	}

	private AssetFileDescriptor mediaFile() throws Exception
	{
		File file = File.createTempFile("media", ".ogg");
		new FileOutputStream(file).close();
		// Every media file claims a length of 1000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
	}

	@Test
	public void audioLoopsAndStopReports() throws Exception
	{
		// Loaded without a container, the media plays as looping audio; stop reports completion,
		// and playing again works.
		Media media = Media.load(activity, mediaFile(), activity.handler, null);
		MediaPlayer player = ReflectionHelpers.getField(media, "player");
		// EMULATE makes calls in the wrong state act as on a device instead of failing the test.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		media.play();
		assertTrue(media.isPlaying());
		assertTrue(player.isLooping());
		media.stop();
		assertEquals("nativeMediaComplete(" + media.hashCode() + ")", ShadowJniWrapper.last("nativeMediaComplete"));
		media.play();
		assertTrue(media.isPlaying());
	}

	@Test
	public void videoUsesContainerUntilComplete() throws Exception
	{
		int views = activity.container.getChildCount();
		// With a container, play adds a SurfaceView, and playback starts once its surface is
		// created. After the 1000 ms length, the view is removed and completion is reported.
		Media media = Media.load(activity, mediaFile(), activity.handler, activity.container);
		media.play();
		assertEquals(views + 1, activity.container.getChildCount());
		SurfaceView view = (SurfaceView) activity.container.getChildAt(views);
		media.surfaceCreated(view.getHolder());
		assertTrue(media.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(views, activity.container.getChildCount());
		assertEquals("nativeMediaComplete(" + media.hashCode() + ")", ShadowJniWrapper.last("nativeMediaComplete"));

		// Played again, the video shows on its new surface.
		media.play();
		// A new view is added, and the player must use its holder, not the removed one.
		view = (SurfaceView) activity.container.getChildAt(views);
		media.surfaceCreated(view.getHolder());
		assertTrue(media.isPlaying());
		assertEquals(view.getHolder(), ReflectionHelpers.getField(ReflectionHelpers.getField(media, "player"), "mSurfaceHolder"));
	}

	private void network(NetworkInfo info)
	{
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(info);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void networkChangeReportedOnce()
	{
		// Two reports of no network give one call, and a connected Wi-Fi network then gives the
		// second.
		network(null);
		network(null);
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		assertEquals("[nativeNetStatus(false), nativeNetStatus(true)]", calls().toString());
	}

	@Test
	public void notificationsScheduleShowAndCancel()
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Seventeen requests leave sixteen alarms, so the test expects at most 16 scheduled at
		// once.
		for (int i = 0; i < 17; i++)
		{
			Notifications.set(activity, android.R.drawable.ic_dialog_info, "Come back " + i, "Game", 60000);
		}
		assertEquals(16, alarms.getScheduledAlarms().size());

		Intent fired = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
		// Delivering the first alarm's intent by hand shows its notification, and tapping that
		// notification opens GameActivity.
		new Notifications().onReceive(activity, fired);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Come back 0", shadowOf(shown).getContentText());
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("com.engine.GameActivity", tap.getComponent().getClassName());

		// cancel clears both scheduled alarms and shown notifications.
		Notifications.cancel(activity);
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void textInputOkAndBack()
	{
		// Child 1 of the container is the overlay's bar, added after the surface view; clicking
		// the bar's third child confirms the pending text.
		LinearLayout bar = (LinearLayout) activity.container.getChildAt(1);
		activity.textInput.setPrompt("Name");
		activity.textInput.setPendingText("Bob");
		activity.textInput.show();
		bar.getChildAt(2).performClick();
		assertEquals("nativeInputText(true, Bob)", ShadowJniWrapper.last("nativeInputText"));

		activity.textInput.show();
		// Back while the input shows cancels it with its text and keeps nativeBack from the
		// engine; afterwards nothing is left to dismiss.
		activity.onBackPressed();
		assertEquals("[nativeInputText(true, Bob), nativeInputText(false, Bob)]", calls().toString());
		assertNull(ShadowJniWrapper.last("nativeBack"));
		assertFalse(activity.textInput.dismissIfShowing());
	}
}
