/*
 * Drives GameActivity's ServicesConnector and gameSaver under Robolectric, checking sign-in,
 * achievements, the advertising id and cloud saves through the native calls ShadowJniWrapper
 * records. setUp resets that record and o before each test. start builds a fully set-up activity
 * and drains the main looper. Cloud-save and advertising-id results come from background work, so
 * call and waitFor poll until the expected record appears, sleeping and draining the looper in
 * turns.
 */
package com.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.app.games.ServicesConnector;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.c;
import com.google.android.gms.games.g.o;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest
{
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void setUp()
	{
		ShadowJniWrapper.reset();
		o.reset();
	}

	private void start()
	{
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws Exception
	{
		// At most 500 rounds of 10 ms, about 5 s. A timeout returns quietly, so the caller's
		// assertion is what fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idle();
		}
	}

	// Clears the record, runs the job and waits for the named call from its background task.
	private static String call(Runnable job, String name) throws Exception
	{
		// Clearing first means last(name) can only find a call this job caused.
		ShadowJniWrapper.calls.clear();
		job.run();
		waitFor(() -> ShadowJniWrapper.last(name) != null);
		return ShadowJniWrapper.last(name);
	}

	private static String session()
	{
		return ShadowJniWrapper.last("nativePlayCenterSession");
	}

	private c client()
	{
		return activity.servicesConnector.getClient();
	}

	// Answers the activity started for result, after checking its request code.
	private void answer(int requestCode, int resultCode)
	{
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadow.receiveResult(started.intent, resultCode, null);
		idle();
	}

	@Test
	public void signsInOnStartAndRemembersSignOut()
	{
		start();
		// Sign-in happens on start with no user action.
		assertEquals("nativePlayCenterSession(true)", session());
		activity.servicesConnector.userInitiatedSignOut();
		assertFalse(client().d());
		controller.pause().stop();
		ShadowJniWrapper.calls.clear();
		// The sign-out is remembered: the new activity neither reports a session nor leaves
		// client().e() or d() true.
		start();
		assertNull(session());
		assertFalse(client().e() || client().d());

		// Without persistState the sign-out holds too, when the activity stops and starts again.
		ServicesConnector plain = new ServicesConnector(activity);
		plain.connect(EnumSet.allOf(ServicesConnector.Scope.class), false);
		plain.beginUserInitiatedSignIn();
		idle();
		plain.userInitiatedSignOut();
		plain.onStop();
		plain.onStart();
		assertFalse(plain.getClient().e() || plain.getClient().d());
	}

	@Test
	public void signOutWaitsForCloudSaveHold() throws Exception
	{
		start();
		String result = call(() -> {
			activity.gameSaver.update(new byte[] {1}, new byte[] {2});
			activity.servicesConnector.userInitiatedSignOut();
			// While the update is pending after sign-out, client().d() stays true; it is false
			// only once the update has reported.
			assertTrue(client().d());
		}, "nativeCloudSaveUpdateResult");
		assertEquals("nativeCloudSaveUpdateResult(true)", result);
		assertFalse(client().d());
	}

	@Test
	public void connectionFailures()
	{
		c.failNextConnect(false);
		start();
		// When failNextConnect(false) is set before start, the session reports false and no
		// activity is started for result.
		assertEquals("nativePlayCenterSession(false)", session());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		c.failNextConnect(true);
		activity.servicesConnector.beginUserInitiatedSignIn();
		idle();
		// When failNextConnect(true) is set, sign-in opens a screen with code 1001, and RESULT_OK
		// on it gives a session.
		answer(1001, Activity.RESULT_OK);
		assertEquals("nativePlayCenterSession(true)", session());

		activity.servicesConnector.userInitiatedSignOut();
		c.failNextConnect(true);
		activity.servicesConnector.beginUserInitiatedSignIn();
		idle();
		// Cleared just before the answer, so the cancel alone decides the session check.
		ShadowJniWrapper.calls.clear();
		answer(1001, Activity.RESULT_CANCELED);
		assertEquals("nativePlayCenterSession(false)", session());
	}

	@Test
	public void achievements()
	{
		start();
		activity.servicesConnector.unlockAchievement("first");
		idle();
		assertEquals("nativePlayCenterAchievement(true, first)", ShadowJniWrapper.last("nativePlayCenterAchievement"));
		ShadowJniWrapper.calls.clear();
		// Unlocking the same id twice reports success both times.
		activity.servicesConnector.unlockAchievement("first");
		idle();
		assertEquals("nativePlayCenterAchievement(true, first)", ShadowJniWrapper.last("nativePlayCenterAchievement"));
		activity.servicesConnector.showAchievements();
		// Result 10001 from the achievements screen (code 1002) reports session false, leaves
		// client().d() false, and later unlocks report nothing.
		answer(1002, 10001);
		assertEquals("nativePlayCenterSession(false)", session());
		assertFalse(client().d());
		ShadowJniWrapper.calls.clear();
		activity.servicesConnector.unlockAchievement("second");
		idle();
		assertNull(ShadowJniWrapper.last("nativePlayCenterAchievement"));
	}

	@Test
	public void advertisingIdArrives() throws Exception
	{
		start();
		// The id may be empty at first; this waits until background work fills it.
		waitFor(() -> !activity.servicesConnector.getAdvertisingId().isEmpty());
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(),
				activity.servicesConnector.getAdvertisingId());
	}

	private String load() throws Exception
	{
		return call(() -> activity.gameSaver.load(), "nativeCloudSaveLoadResult");
	}

	private static String loaded(byte[] data, byte[] header)
	{
		// For data {1, 2, 3} and header {9, 8} this gives "nativeCloudSaveLoadResult([1, 2, 3],
		// [9, 8])".
		return "nativeCloudSaveLoadResult(" + Arrays.toString(data) + ", " + Arrays.toString(header) + ")";
	}

	@Test
	public void cloudSaveUpdateAndLoad() throws Exception
	{
		start();
		// Before any save, both data and header load as null.
		assertEquals("nativeCloudSaveLoadResult(null, null)", load());
		byte[] data = {1, 2, 3};
		byte[] header = {9, 8};
		assertEquals("nativeCloudSaveUpdateResult(true)",
				call(() -> activity.gameSaver.update(data, header), "nativeCloudSaveUpdateResult"));
		assertEquals(loaded(data, header), load());
		call(() -> activity.gameSaver.update(new byte[0], header), "nativeCloudSaveUpdateResult");
		// Saving empty data makes load report null, null again.
		assertEquals("nativeCloudSaveLoadResult(null, null)", load());
	}

	private static byte[] snapshot(byte[] data, byte[] header)
	{
		// The layout is a 4-byte big-endian header length, then the header, then the data; header
		// {6} with data {4} gives 00 00 00 01 06 04, six bytes.
		return ByteBuffer.allocate(4 + header.length + data.length).putInt(header.length).put(header).put(data)
				.array();
	}

	@Test
	public void conflictKeepsNewerSnapshot() throws Exception
	{
		start();
		byte[] data = {7};
		byte[] header = {6};
		call(() -> activity.gameSaver.update(data, header), "nativeCloudSaveUpdateResult");
		// With Long.MIN_VALUE the conflicting snapshot isn't taken, so load still gives the saved
		// {7}.
		o.setConflict("Snapshot-0", snapshot(new byte[] {4}, header), Long.MIN_VALUE);
		assertEquals(loaded(data, header), load());
		byte[] newer = {5};
		// With Long.MAX_VALUE it is taken, so load returns {5} with the same header.
		o.setConflict("Snapshot-0", snapshot(newer, header), Long.MAX_VALUE);
		assertEquals(loaded(newer, header), load());
	}
}
