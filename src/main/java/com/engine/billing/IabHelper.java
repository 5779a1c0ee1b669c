/*
 * Talks to the store's in-app billing service. startSetup binds the service and checks support.
 * queryInventoryAsync lists owned, signature-checked purchases and, on request, prices.
 * consumeAsync uses up purchases, and launchPurchaseFlow opens the buy screen, whose answer
 * returns through handleActivityResult. flagStart and flagEnd let only one operation run at a time
 * through asyncOperation, and disposeWhenFinished waits for it. Background work reports through
 * report, which ends the operation on the main thread just before calling the listener. The
 * service must be connected before any operation starts.
 */
package com.engine.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play in-app billing (version 3, type inapp) through the Play Store's service. One async
 * operation runs at a time; queries and consumes run on a background thread and report on the
 * UI thread.
 */
public class IabHelper
{
	// Service response codes; the helper's own failures are negative
	static final int OK                  = 0;
	/**
	 * Positive codes come from the store's Bundles; only this class sets the negative ones.
	 */
	static final int USER_CANCELED       = 1;
	static final int BILLING_UNAVAILABLE = 3;
	static final int BAD_RESPONSE        = -1;
	static final int VERIFICATION_FAILED = -2;
	static final int REMOTE_ERROR        = -3;
	static final int SEND_INTENT_FAILED  = -4;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public static class IabAsyncInProgressException extends Exception
	{
		IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	private final Context context;
	private final String  publicKey;
	/**
	 * Bound to the main looper, so every report runs on the UI thread, whichever thread finished
	 * the work.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private boolean debug;
	private String  tag;

	private ServiceConnection    connection;
	private IInAppBillingService service;
	/**
	 * Set when disposal is asked for during an operation; flagEnd then disposes.
	 */
	private boolean              disposeAfterAsync;
	/**
	 * Name of the running operation, or null when idle; flagStart refuses a second one and puts
	 * this name in the refusal message.
	 */
	private String               asyncOperation;

	/**
	 * The open purchase: its request code and listener. A null listener means no purchase screen
	 * is waiting.
	 */
	private int                           purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String publicKey)
	{
		// Keeps the application context, so the helper does not hold the calling activity.
		this.context = context.getApplicationContext();
		this.publicKey = publicKey;
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		debug = enable;
		this.tag = tag;
	}

	private void log(String line)
	{
		if (debug)
		{
			android.util.Log.d(tag, line);
		}
	}

	// Binds the store's service and reports whether it supports inapp billing
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// Assigned before bindService, so the callback can tell from a null connection that the
		// helper was disposed before the service came up.
		connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				if (connection == null)
				{
					return; // disposed
				}
				// No service behind the intent gives a null binder
				service = IInAppBillingService.Stub.asInterface(binder);
				int response = BILLING_UNAVAILABLE;
				try
				{
					if (service != null)
					{
						// Billing API version 3, type inapp; the store's code passes through
						// unchanged, and 0 means supported.
						response = service.isBillingSupported(3, context.getPackageName(), "inapp");
					}
				}
				catch (RemoteException e)
				{
					response = REMOTE_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When bindService returns false, no store service exists, and the listener hears at once
		// on the calling thread.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service not bound"));
		}
	}

	// Unbinds now, or when the running async operation ends
	public void disposeWhenFinished()
	{
		// A running operation still uses service, so unbinding waits for flagEnd.
		if (asyncOperation != null)
		{
			disposeAfterAsync = true;
			return;
		}
		if (connection != null)
		{
			context.unbindService(connection);
			connection = null;
		}
		service = null;
	}

	private void flagStart(String operation) throws IabAsyncInProgressException
	{
		if (asyncOperation != null)
		{
			// Example: a consume during an inventory query throws "consume refused: queryInventory
			// in progress".
			throw new IabAsyncInProgressException(operation + " refused: " + asyncOperation + " in progress");
		}
		asyncOperation = operation;
	}

	private void flagEnd()
	{
		// Cleared first, so the dispose check below is not deferred again.
		asyncOperation = null;
		if (disposeAfterAsync)
		{
			disposeWhenFinished();
		}
	}

	// Ends the operation and runs its report on the UI thread
	private void report(final Runnable done)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// flagEnd runs before the listener, so the listener may start the next operation
				// without being refused.
				flagEnd();
				done.run();
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		queryInventoryAsync(false, null, null, listener);
	}

	// Owned purchases and, when asked, the details of moreSkus (subscriptions are not sold)
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, List<String> moreSubsSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		// Claimed on the caller's thread before the worker starts, so a second request made right
		// away is refused; BillingTest sees only one answer.
		flagStart("queryInventory");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Inventory inv = new Inventory();
				int response;
				try
				{
					// moreSkus is used only when sku details were asked for.
					response = queryInventory(inv, querySkuDetails ? moreSkus : null);
				}
				catch (RemoteException e)
				{
					response = REMOTE_ERROR;
				}
				catch (JSONException e)
				{
					response = BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, "Inventory query");
				report(new Runnable()
				{
					@Override
					public void run()
					{
						// A failed query hands the listener a null inventory.
						listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on the worker thread. It first pages through owned purchases, following the
	 * continuation token until it is null or empty, and then fetches details. It returns the first
	 * non-OK code; entries already added stay in inv, but the caller discards inv on failure.
	 */
	private int queryInventory(Inventory inv, List<String> skus) throws RemoteException, JSONException
	{
		String token = null;
		do
		{
			Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", token);
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The code is checked before the lists, so a store error is reported as itself and not
			// as BAD_RESPONSE.
			int response = responseOf(owned);
			if (response != OK)
			{
				return response;
			}
			if (data == null || signatures == null)
			{
				return BAD_RESPONSE;
			}
			for (int i = 0; i < data.size(); i++)
			{
				// A purchase whose signature does not verify is left out
				if (verify(data.get(i), signatures.get(i)))
				{
					Purchase p = new Purchase(data.get(i), signatures.get(i));
					// Keyed by sku, so a later purchase of the same sku replaces an earlier one.
					inv.purchases.put(p.sku, p);
				}
			}
			token = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(token));

		// The service takes at most 20 skus a call
		for (int i = 0; skus != null && i < skus.size(); i += 20)
		{
			// Example: 45 skus take three calls, for items 0–19, 20–39 and 40–44. Skus the store
			// does not know are simply absent from the details.
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(skus.size(), i + 20))));
			Bundle answer = service.getSkuDetails(3, context.getPackageName(), "inapp", query);
			ArrayList<String> list = answer.getStringArrayList("DETAILS_LIST");
			int response = responseOf(answer);
			if (response != OK)
			{
				return response;
			}
			if (list == null)
			{
				return BAD_RESPONSE;
			}
			for (String json : list)
			{
				SkuDetails d = new SkuDetails(json);
				// Also keyed by sku.
				inv.details.put(d.sku, d);
			}
		}
		return OK;
	}

	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
	{
		consumeAsync(Collections.singletonList(purchase), new OnConsumeMultiFinishedListener()
		{
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
			{
				// Both lists hold exactly one entry, produced by the list form below.
				listener.onConsumeFinished(purchases.get(0), results.get(0));
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
			throws IabAsyncInProgressException
	{
		flagStart("consume");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed one at a time. A failure is recorded and the rest still
				// run, so results matches purchases index by index.
				for (Purchase p : purchases)
				{
					int response;
					try
					{
						response = service.consumePurchase(3, context.getPackageName(), p.token);
					}
					catch (RemoteException e)
					{
						response = REMOTE_ERROR;
					}
					results.add(new IabResult(response, "Consume " + p.sku));
				}
				report(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	// Opens the store's purchase screen for requestCode; handleActivityResult takes its result
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String payload) throws IabAsyncInProgressException
	{
		// On success the operation stays claimed until handleActivityResult, so no query or other
		// purchase can start while the screen is open.
		flagStart("launchPurchaseFlow");
		int response;
		try
		{
			Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", payload);
			PendingIntent intent = buy.getParcelable("BUY_INTENT");
			// A success without a BUY_INTENT counts as BAD_RESPONSE; any other code is kept as the
			// store gave it.
			response = (responseOf(buy) == OK && intent == null) ? BAD_RESPONSE : responseOf(buy);
			if (response == OK)
			{
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				// The empty Intent and zero flags add nothing to the screen's launch.
				activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		}
		catch (RemoteException e)
		{
			response = REMOTE_ERROR;
		}
		catch (IntentSender.SendIntentException e)
		{
			response = SEND_INTENT_FAILED;
		}
		// Every failure path clears the pending purchase, ends the operation and reports at once
		// with no purchase.
		purchaseListener = null;
		flagEnd();
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase of " + sku), null);
	}

	// Takes the purchase screen's result; false when no purchase waits for requestCode
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning false lets GameActivity pass results of other requests to its other
		// connectors.
		if (purchaseListener == null || requestCode != purchaseRequestCode)
		{
			return false;
		}
		// Cleared before the listener runs, so the listener can start a new purchase at once; a
		// second result for the same code is then ignored.
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		flagEnd();

		int response = (data == null) ? BAD_RESPONSE : responseOf(data.getExtras());
		Purchase purchase = null;
		if (resultCode != Activity.RESULT_OK)
		{
			// A screen that did not return OK keeps a positive store code and otherwise becomes
			// USER_CANCELED. Example: RESULT_CANCELED with null data turns BAD_RESPONSE (-1) into
			// USER_CANCELED (1).
			response = (response > OK) ? response : USER_CANCELED;
		}
		else if (response == OK)
		{
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try
			{
				// The purchase JSON must be present and verify against its signature; only then is
				// a Purchase built.
				response = (json == null) ? BAD_RESPONSE : verify(json, signature) ? OK : VERIFICATION_FAILED;
				purchase = (response == OK) ? new Purchase(json, signature) : null;
			}
			catch (JSONException e)
			{
				response = BAD_RESPONSE;
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
		return true;
	}

	private static int responseOf(Bundle bundle)
	{
		// The store may leave the code out when it is OK
		Object code = (bundle == null) ? null : bundle.get("RESPONSE_CODE");
		// Integer or Long codes are read as ints; a code of any other type is BAD_RESPONSE.
		return (code == null) ? OK : (code instanceof Number) ? ((Number) code).intValue() : BAD_RESPONSE;
	}

	// SHA1withRSA check of the signed JSON against the app's base64 X.509 key; no key fails
	private boolean verify(String json, String signature)
	{
		// Without a key or a signature nothing verifies, so every purchase is refused or left out.
		if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature))
		{
			return false;
		}
		try
		{
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			check.update(json.getBytes(Charset.forName("UTF-8")));
			// The signature is base64 as well; malformed base64 throws IllegalArgumentException,
			// which is caught below as a failed check.
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			log("Signature check failed: " + e);
			return false;
		}
	}
}
