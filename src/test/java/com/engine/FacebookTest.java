/*
 * Drives the FacebookConnector that GameActivity builds under Robolectric, and checks each
 * operation by the last native call that ShadowJniWrapper recorded and by the graph writes it
 * made. setUp empties every static record (the shadow's calls and settings, Request.graph and
 * writes, AppEventsLogger.events, WebDialog.picked) before the activity starts, so nothing from an
 * earlier test leaks in. It also supplies app id "42" and namespace "ns", which later show up in
 * the paths "42/scores" and "me/ns:win". The login helper approves the session's login screen. The
 * after helper runs an action, drains the main looper so posted callbacks fire, and then reads the
 * named call. Canned responses must be put in Request.graph before the read that should see them.
 */
package com.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.torletor.facebook.FacebookConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	private GameActivity activity;
	private FacebookConnector fb;

	@Before
	public void setUp()
	{
		ShadowJniWrapper.reset();
		ShadowJniWrapper.settings.put("facebook_app_id", "42");
		ShadowJniWrapper.settings.put("facebook_namespace", "ns");
		Request.graph.clear();
		Request.writes.clear();
		AppEventsLogger.events.clear();
		WebDialog.picked.clear();
		activity = start();
		// The cast lets tests reach FacebookConnector's own methods such as setListener; it throws
		// ClassCastException if the activity built a different connector.
		fb = (FacebookConnector) activity.socialConnector;
	}

	private static GameActivity start()
	{
		// Each call builds a fresh activity through a full setup, which is how the token test
		// checks that a second instance reuses the saved login.
		return Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	// The login screen the session started, or null
	private static Intent screen(Activity a)
	{
		ShadowActivity.IntentForResult r;
		// Pops intents started for result until one carries Session.LOGIN_ACTION; any other
		// intents met on the way are consumed, and null means no login screen was pending.
		while ((r = shadowOf(a).getNextStartedActivityForResult()) != null)
		{
			if (Session.LOGIN_ACTION.equals(r.intent.getAction()))
			{
				return r.intent;
			}
		}
		return null;
	}

	private void answer(int result)
	{
		// screen returns null when no login screen is pending, so answer is only meaningful right
		// after a call that opened one.
		shadowOf(activity).receiveResult(screen(activity), result, null);
	}

	private void login()
	{
		fb.login();
		answer(Activity.RESULT_OK);
	}

	private static void idle()
	{
		// Runs everything queued on the main looper, so callbacks the connector posted there
		// arrive before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String after(Runnable call, String name)
	{
		call.run();
		idle();
		// This gives the latest call of that name, so a call left over from earlier in the same
		// test could match; tests compare the full argument text to tell calls apart.
		return ShadowJniWrapper.last(name);
	}

	private static void graph(String path, String json) throws Exception
	{
		// Keyed by the exact path the connector requests, such as "me" or "42/scores"; a second
		// put for the same path replaces the first response.
		Request.graph.put(path, new JSONObject(json));
	}

	@Test
	public void loginLogoutAndCachedToken()
	{
		fb.login();
		// A cancelled login reports false before the successful one that follows.
		answer(Activity.RESULT_CANCELED);
		assertEquals("nativeFbSession(false)", ShadowJniWrapper.last("nativeFbSession"));
		login();
		assertEquals("nativeFbSession(true)", ShadowJniWrapper.last("nativeFbSession"));
		String token = fb.getToken();
		assertNotNull(token);

		GameActivity next = start();
		// Cleared after start(), so the exact-list check below sees only what login produced: one
		// session call and no login screen, because the token was kept.
		ShadowJniWrapper.calls.clear();
		next.socialConnector.login();
		assertNull(screen(next));
		assertEquals("[nativeFbSession(true)]", ShadowJniWrapper.calls.toString());
		assertEquals(token, next.socialConnector.getToken());
		// Logout drops the kept token, so the next login opens the screen again.
		next.socialConnector.logout();
		assertEquals("nativeFbSession(false)", ShadowJniWrapper.last("nativeFbSession"));
		next.socialConnector.login();
		assertNotNull(screen(next));
	}

	@Test
	public void info() throws Exception
	{
		login();
		List<String> heard = new ArrayList<String>();
		fb.setListener((ok, id, name, url) -> heard.add(ok + " " + id + " " + name + " " + url));
		graph("me", "{id:'1',name:'Ann',picture:{data:{url:'u1'}}}");
		assertEquals("nativeFbInfo(true, 1, Ann, u1)", after(fb::getInfo, "nativeFbInfo"));
		// A picture without a url counts as failure: ok is false and all three fields are null,
		// never a partial result, and the listener gets the same values.
		graph("me", "{id:'1',name:'Ann',picture:{data:{}}}");
		assertEquals("nativeFbInfo(false, null, null, null)", after(fb::getInfo, "nativeFbInfo"));
		assertEquals("[true 1 Ann u1, false null null null]", heard.toString());
	}

	@Test
	public void closedSessionRefused()
	{
		// With no login, none of these may reach any nativeFb callback, not even a failure report.
		fb.getInfo();
		fb.getScores();
		fb.sendRequests("7", "m", "d", 1);
		idle();
		for (String call : ShadowJniWrapper.calls)
		{
			assertFalse(call, call.startsWith("nativeFb"));
		}
	}

	@Test
	public void friends() throws Exception
	{
		login();
		graph("me/friends", "{data:[{id:'2',name:'Bob',picture:{data:{url:'u2'}}}]}");
		// The arrays are parallel: index 0 of ids, names and pictures is the same friend.
		assertEquals("nativeFbFriends(true, [2], [Bob], [u2])", after(fb::getFriends, "nativeFbFriends"));
	}

	@Test
	public void scores() throws Exception
	{
		login();
		assertEquals("nativeFbSetScore(true)", after(() -> fb.setScore(1500), "nativeFbSetScore"));
		assertEquals("[POST me/scores {score=1500}]", Request.writes.toString());
		// Scores are read from the app id's path, not from me.
		graph("42/scores", "{data:[{user:{id:'2',name:'Bob'},score:1500}]}");
		assertEquals("nativeFbScores(true, [2], [Bob], [1500])", after(fb::getScores, "nativeFbScores"));
	}

	@Test
	public void achievements() throws Exception
	{
		login();
		graph("me/achievements", "{data:[{data:{achievement:{url:'a1'}}}]}");
		assertEquals("nativeFbGetAchievements(true, [a1])", after(fb::getAchievements, "nativeFbGetAchievements"));
		assertEquals("nativeFbSetAchievement(true, a1)", after(() -> fb.setAchievement("a1"), "nativeFbSetAchievement"));
		assertEquals("nativeFbDelAchievement(true, a1)", after(() -> fb.delAchievement("a1"), "nativeFbDelAchievement"));
		// Set and delete hit the same me/achievements entry, recorded in call order.
		assertEquals("[POST me/achievements {achievement=a1}, DELETE me/achievements {achievement=a1}]", Request.writes.toString());
	}

	@Test
	public void requests() throws Exception
	{
		login();
		graph("me/apprequests", "{data:[{id:'8801_5501',from:{id:'5',name:'Eve'},message:'hi',data:'gift'},"
				+ "{id:'8802_5501',from:{id:'6',name:'Max'},message:'yo',data:'coin'}]}");
		// Asking for "8802_5501" returns only that request, with its message.
		assertEquals("nativeFbGetRequestsIds(true, [8802_5501], [Max], [6], [yo])",
				after(() -> fb.getRequestsIds("8802_5501"), "nativeFbGetRequestsIds"));
		assertEquals("nativeFbDelRequest(true, 8801_5501)", after(() -> fb.deleteRequest("8801_5501"), "nativeFbDelRequest"));
		// After the delete only 8802_5501 is listed, now with its data field rather than its
		// message.
		assertEquals("nativeFbGetRequests(true, [8802_5501], [Max], [6], [coin])", after(fb::getRequests, "nativeFbGetRequests"));
		// An empty id reports failure and echoes the empty id.
		assertEquals("nativeFbDelRequest(false, )", after(() -> fb.deleteRequest(""), "nativeFbDelRequest"));
	}

	@Test
	public void dialogs()
	{
		login();
		String sent = after(() -> fb.sendRequests("7,8", "m", "d", 99), "nativeFbSendRequests");
		// The pattern accepts 7, 8 or 8, 7, so the check doesn't depend on the order of ids; 99
		// comes back as the last argument.
		assertTrue(sent, sent.matches("nativeFbSendRequests\\(true, \\[(7, 8|8, 7)\\], 99\\)"));
		WebDialog.picked.addAll(Arrays.asList("3", "4", "5"));
		// With 3, 4 and 5 picked and 3 and 5 passed in, only 4 is reported.
		assertEquals("nativeFbInvite(true, [4])", after(() -> fb.inviteFriends("t", "m", new String[] {"3", "5"}), "nativeFbInvite"));
		// Logging out before the looper runs makes this invite report false with null ids.
		assertEquals("nativeFbInvite(false, null)", after(() -> {
			fb.inviteFriends("t", "m", null);
			fb.logout();
		}, "nativeFbInvite"));
	}

	@Test
	public void actionQueuedUntilPublishGranted()
	{
		login();
		fb.performAction("win", "level", "3");
		idle();
		// Right after login nothing is written: the action waits on the next login screen.
		assertTrue(Request.writes.isEmpty());
		// Approving that screen releases the queued action, and the second action posts at once,
		// so both writes appear in order with the "ns" prefix.
		answer(Activity.RESULT_OK);
		fb.performAction("lose", "level", "4");
		idle();
		assertEquals("[POST me/ns:win {level=3}, POST me/ns:lose {level=4}]", Request.writes.toString());
	}

	@Test
	public void appEvents()
	{
		// No login here: app events are logged without a session.
		fb.reportPayment("gem", "USD", 2.5f, "inapp", 3);
		fb.reportNewLevel(7);
		fb.reportTutorialComplete();
		// The purchase carries 2.5 as its value and the rest as parameters; the level and tutorial
		// events have a null value, and the tutorial event has no parameters.
		assertEquals("[fb_mobile_purchase 2.5 {fb_content_id=gem, fb_content_type=inapp, fb_currency=USD, fb_num_items=3}, "
				+ "fb_mobile_level_achieved null {fb_level=7}, fb_mobile_tutorial_completion null {}]",
				AppEventsLogger.events.toString());
	}
}
