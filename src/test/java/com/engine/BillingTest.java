/*
 * Runs GameActivity under Robolectric with a fake store, BillingService, bound to the billing
 * intent, and drives GooglePlayBilling through setup, price queries, purchases and account lookup.
 * ShadowJniWrapper records engine calls as text such as nativeBillingInfo(true, [a, b], [$1, ]),
 * and the tests compare that text. await waits for background billing work by polling while
 * running the main looper, so posted reports are delivered.
 */
package com.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingService;
import com.app.games.GooglePlayBilling;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	/**
	 * Fake store: catalogue maps sku to price, and owned holds purchases keyed by token.
	 */
	private BillingService store;
	private GameActivity activity;

	@Before
	public void setUp()
	{
		ShadowJniWrapper.reset();
		store = new BillingService(RuntimeEnvironment.getApplication());
	}

	private GooglePlayBilling start(boolean withStore)
	{
		if (withStore)
		{
			// start(false) skips this binding, and those tests then expect billing to be
			// unavailable.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "BillingService"), store);
		}
		// setup runs create, start and resume, so billing setup has begun when the activity comes
		// back.
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		return activity.billing;
	}

	// A purchase's JSON; no key is set, so no signature verifies
	private static String purchase(String sku) throws Exception
	{
		return new JSONObject().put("productId", sku).put("purchaseToken", "t-" + sku).toString();
	}

	private void result(int code, String json)
	{
		// The response code is always 0 and the signature is fixed, so the outcome depends only on
		// whether the signature verifies.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", "signature");
		shadowOf(activity).callOnActivityResult(code, Activity.RESULT_OK, data);
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 500 times at 10 ms, about five seconds, running posted tasks each time. On
		// timeout it returns quietly and the assertion after it fails instead.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	private static long count(String name)
	{
		// Matches the name plus "(", so nativeBilling does not also count nativeBillingInfo.
		return ShadowJniWrapper.calls.stream().filter(c -> c.startsWith(name + "(")).count();
	}

	@Test
	public void setupMakesBillingAvailableAndReplaysEarlierRequest() throws Exception
	{
		store.catalogue.put("a", "$1");
		GooglePlayBilling billing = start(true);
		assertTrue(billing.isBillingAvailable());
		// After disposing and re-initialising, info is asked for before startSetup; the request
		// must wait and be answered once setup ends.
		billing.disposeHelper();
		billing.initHelper();
		billing.requestBillingInfo(new String[] {"a", "b"});
		billing.startSetup();
		// Nothing is answered synchronously; the answer comes only after setup.
		assertNull(ShadowJniWrapper.last("nativeBillingInfo"));
		await(() -> ShadowJniWrapper.last("nativeBillingInfo") != null);
		// b is not in the catalogue, so its price slot comes back empty.
		assertEquals("nativeBillingInfo(true, [a, b], [$1, ])", ShadowJniWrapper.last("nativeBillingInfo"));
	}

	@Test
	public void pricesComeInBatchesAndUnverifiedOwnedItemsStay() throws Exception
	{
		String[] skus = new String[40];
		String[] prices = new String[40];
		for (int i = 0; i < 40; i++)
		{
			skus[i] = "s" + i;
			// Every third sku (s0, s3 … s39) has a price, and the rest are unknown to the store.
			// The 40 skus need two detail calls of 20.
			prices[i] = (i % 3 == 0) ? "$" + i : "";
			if (!prices[i].isEmpty())
			{
				store.catalogue.put(skus[i], prices[i]);
			}
		}
		store.own(purchase("s5"), "signature"); // does not verify: left out, not consumed
		GooglePlayBilling billing = start(true);
		// a store disconnect keeps the service object; its calls answer for themselves
		shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		billing.requestBillingInfo(skus);
		billing.requestBillingInfo(new String[] {"x"}); // refused while the first runs
		await(() -> ShadowJniWrapper.last("nativeBillingInfo") != null);
		assertEquals("nativeBillingInfo(true, " + Arrays.toString(skus) + ", " + Arrays.toString(prices) + ")",
				ShadowJniWrapper.last("nativeBillingInfo"));
		// Only the first request is answered.
		assertEquals(1, count("nativeBillingInfo"));
		// The store still owns the unverified purchase, so it was never consumed.
		assertEquals("[t-s5]", store.owned.keySet().toString());
	}

	@Test
	public void purchaseFailuresFreeTheNextPurchase() throws Exception
	{
		store.catalogue.put("a", "$1");
		store.catalogue.put("b", "$2");
		GooglePlayBilling billing = start(true);
		billing.purchaseItem("a");
		// Opening the purchase screen records an IntentSender request on the activity.
		IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
		billing.purchaseItem("b"); // refused: a is open
		assertSame(screen, shadowOf(activity).getLastIntentSenderRequest());
		billing.requestBillingInfo(new String[] {"a", "b"}); // refused: a is open
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null); // not billing's request
		assertEquals(0, count("nativeBilling"));
		// Request code 0 is the one billing used; the cancel reports failure for a with empty
		// remaining fields and releases the operation.
		shadowOf(activity).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
		assertEquals(1, count("nativeBilling"));
		assertEquals("nativeBilling(false, a, , )", ShadowJniWrapper.last("nativeBilling"));
		// With the purchase ended, this query is accepted.
		billing.requestBillingInfo(new String[] {"a", "b"});
		await(() -> ShadowJniWrapper.last("nativeBillingInfo") != null);
		assertEquals("nativeBillingInfo(true, [a, b], [$1, $2])", ShadowJniWrapper.last("nativeBillingInfo"));
		assertEquals(1, count("nativeBillingInfo"));

		billing.purchaseItem("b");
		assertNotSame(screen, shadowOf(activity).getLastIntentSenderRequest());
		screen = shadowOf(activity).getLastIntentSenderRequest();
		// The fixed signature does not verify, so the returned purchase is reported as failed.
		result(0, purchase("b"));
		assertEquals("nativeBilling(false, b, , )", ShadowJniWrapper.last("nativeBilling"));

		billing.purchaseItem("z"); // not in the catalogue
		// The store refuses an unknown sku, so failure is reported at once and no screen opens.
		assertEquals("nativeBilling(false, z, , )", ShadowJniWrapper.last("nativeBilling"));
		assertSame(screen, shadowOf(activity).getLastIntentSenderRequest());
		// That failure released the operation, so this purchase opens a new screen.
		billing.purchaseItem("a");
		assertNotSame(screen, shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void withoutStoreBillingIsUnavailableAndPurchaseRefused()
	{
		GooglePlayBilling billing = start(false);
		assertFalse(billing.isBillingAvailable());
		// With no service bound, the purchase opens no screen, and a later activity result is not
		// taken as a purchase result.
		billing.purchaseItem("a");
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		shadowOf(activity).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
		assertNull(ShadowJniWrapper.last("nativeBilling"));
	}

	@Test
	public void accountNameIsTheGoogleOne()
	{
		GooglePlayBilling billing = start(false);
		// Only the account of type com.google is returned; with no accounts the name is empty.
		assertEquals("", billing.getGoogleAccountName());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("me@other", "com.other"));
		shadowOf(AccountManager.get(activity)).addAccount(new Account("me@gmail.com", "com.google"));
		assertEquals("me@gmail.com", billing.getGoogleAccountName());
	}
}
