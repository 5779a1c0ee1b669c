/*
 * Checks that the Fyber connector reports currency changes through nativeBillingDirect after its
 * offer-wall and video screens return. It skips the first change and any zero change. setUp clears
 * the "Fyber" shared preferences so state kept by an earlier test doesn't carry over.
 */
package com.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FyberTest
{
	private GameActivity activity;

	@Before
	public void setUp()
	{
		ShadowJniWrapper.reset();
		ShadowJniWrapper.settings.put("fyber_app_id", "app");
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		activity.getSharedPreferences("Fyber", Context.MODE_PRIVATE).edit().clear().commit();
	}

	private void result(int requestCode)
	{
		// Asserts the expected request code (879511 or 879510), answers RESULT_OK and drains the
		// looper so the currency reply arrives.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void offerWallAndVideoResultsRequestCurrency()
	{
		com.fyber.h.h.credit(5);
		activity.fyberConnector.requestOfferWall();
		result(879511);
		assertNull("first delta is skipped", ShadowJniWrapper.last("nativeBillingDirect"));

		com.fyber.h.h.credit(7);
		activity.fyberConnector.requestVideo();
		result(879510);
		// The second change of 7 is reported with status 0.
		assertEquals("nativeBillingDirect(0, 7)", ShadowJniWrapper.last("nativeBillingDirect"));

		ShadowJniWrapper.calls.clear();
		// Nothing new was credited, so this request reports nothing.
		activity.fyberConnector.requestCurrency();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("zero delta", ShadowJniWrapper.last("nativeBillingDirect"));
	}
}
