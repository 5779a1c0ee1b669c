/*
 * Connects the game to the Fyber SDK. start hands the app id, activity and user id to two SDK
 * builder chains. Each request method passes one of three listener objects together with the
 * activity. The offer wall and video listeners launch the intent they receive with a request code,
 * and each activity result forwarded here then triggers a currency request. That request's
 * listener sends positive coin deltas to native code on the UI thread. start and the three request
 * methods catch RuntimeException and only log it, so those failures never reach the caller.
 */
package com.app.fyber;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.engine.JniWrapper;
import com.engine.Log;
import com.fyber.d.b_2;
import com.fyber.h.c;
import com.fyber.h.d;
import com.fyber.h.f;
import com.fyber.h.g;
import com.fyber.h.h;

public class FyberConnector {
    private final Activity activity;
    private final String appId;
    private final String userId;

    public FyberConnector(Activity activity, String appId, String userId, boolean log) {
        this.activity = activity;
        this.appId = appId;
        this.userId = userId;
        // The log flag is only passed on here; no other member of this class reads it.
        com.fyber.utils.a_2.a(log);
    }

    public void start() {
        try {
            // Both chains run inside one try, so an exception in the first skips the second, which
            // is also the only one given userId.
            com.fyber.g.b_2
                    .a(appId)
                    .a(activity);
            com.fyber.a_2.a(appId, activity)
                    .b(userId)
                    .b();
        }
        catch(RuntimeException e) {
            // Only the localized message is logged, not the stack trace, and it may be null for
            // exceptions built without a message.
            com.fyber.utils.a_2.b("FyberConnector", e.getLocalizedMessage());
        }
    }

    /**
     * requestCode, resultCode and data are ignored, so each forwarded result leads to one currency
     * request, including results for 879510 and 879511 started by the listeners below.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        requestCurrency();
    }

    public void requestCurrency() {
        try {
            h.a(currencyListener)
                    .a(false)
                    .a(activity);
        } catch (RuntimeException e) {
            com.fyber.utils.a_2.a("FyberConnector", "FyberPay SDK Exception: ", e);
        }
    }

    public void requestVideo() {
        try {
            com.fyber.h.b_2.a(videoListener)
                    .a(activity);
        } catch (RuntimeException e) {
            com.fyber.utils.a_2.a("FyberConnector", "FyberPay SDK Exception: ", e);
        }
    }

    public void requestOfferWall() {
        try {
            f.a(offerWallListener)
                    .a(activity);
        } catch (RuntimeException e) {
            com.fyber.utils.a_2.a("FyberConnector", "FyberPay SDK Exception: ", e);
        }
    }

    /**
     * Shared by every requestCurrency call. The first delta ever received is dropped through the
     * SkipFirstResult flag, which lives in private preferences named Fyber, persists across
     * launches and defaults to true when missing.
     */
    private final g currencyListener = new g() {
        @Override
        public void a(b_2 deltaOfCoins) {
            final int points = (int) deltaOfCoins.a();
            Log.Info("FyberConnector.onSPCurrencyDeltaReceived deltaPoints: " + points);
            SharedPreferences pref = activity.getSharedPreferences("Fyber", Activity.MODE_PRIVATE);
            // Example: a first callback with delta 5 stores false and returns without crediting. A
            // later delta 3 reaches native code, while a delta of 0 or below is only logged.
            if (pref.getBoolean("SkipFirstResult", true)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("SkipFirstResult", false);
                // apply writes to disk asynchronously, but the in-memory preferences already read
                // false on the next callback.
                editor.apply();
                Log.Info("FyberConnector.onSPCurrencyDeltaReceived skipping first result");
                return;
            }
            if (points > 0) {
                // The native credit is posted to the UI thread rather than made from the
                // callback's thread, and its first argument is always 0.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JniWrapper.nativeBillingDirect(0, points);
                    }
                });
            }
        }

        // Both error callbacks only log, and no credit or retry follows them.
        @Override
        public void a(d deltaOfCoinsError) {
            Log.Error("FyberConnector.onRequestError:" + deltaOfCoinsError.a());
        }

        @Override
        public void a(com.fyber.d.a_2 currencyError) {
            Log.Error("FyberConnector.onError:" + currencyError.a());
        }
    };

    /**
     * Hands the received intent to startActivityForResult with request code 879511; the other two
     * callbacks only log.
     */
    private c offerWallListener = new c() {

        @Override
        public void a(d intentError) {
            Log.Error("FyberConnector.onRequestError:" + intentError.a());
        }

        @Override
        public void a(com.fyber.ads.b_2 adFormat) {
            Log.Info("FyberConnector.onAdNotAvailable");
        }

        @Override
        public void a(Intent intent) {
            Log.Info("FyberConnector.onAdAvailable");
            activity.startActivityForResult(intent, 879511);
        }
    };

    /**
     * Differs from offerWallListener only in request code 879510, and onActivityResult does not
     * tell the two apart.
     */
    private c videoListener = new c() {

        @Override
        public void a(d intentError) {
            Log.Error("FyberConnector.onRequestError:" + intentError.a());
        }

        @Override
        public void a(com.fyber.ads.b_2 adFormat) {
            Log.Info("FyberConnector.onAdNotAvailable");
        }
        @Override
        public void a(Intent intent) {
            Log.Info("FyberConnector.onAdAvailable");
            activity.startActivityForResult(intent, 879510);
        }
    };
}
