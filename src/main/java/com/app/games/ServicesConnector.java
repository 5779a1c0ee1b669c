/*
 * Manages one Google Play services API client whose APIs are chosen by the requested scopes, and
 * registers itself on the builder through both interfaces it implements. connect builds the client
 * without calling client.b(). That call comes from onStart, beginUserInitiatedSignIn, a successful
 * 1001 result or the int callback, and client.c() comes from sign-out or the last releaseHold.
 * Session outcomes go to native code. signInRequested and autoSignIn hold sign-in intent, and
 * autoSignIn can be saved in preferences between launches. holdCount lets in-flight work such as
 * CloudSaveManager's tasks delay client.c(). The class also fetches the advertising id in the
 * background and reports achievement unlocks to native code on the UI thread.
 */
package com.app.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.engine.JniWrapper;
import com.engine.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.c;
import com.google.android.gms.common.api.g;
import com.google.android.gms.common.e;
import com.google.android.gms.games.a.d;
import com.google.android.gms.games.d_2;

import java.io.IOException;
import java.util.EnumSet;

public class ServicesConnector  implements c.b_2, c.c_2 {

    private final Activity activity;
    /**
     * Set while a resolution started by the failure callback is pending, which blocks a second one
     * until the 1001 result arrives or launching fails.
     */
    private boolean resolvingError = false;
    private com.google.android.gms.common.api.c client;
    /**
     * Starts false and is set by onStart or beginUserInitiatedSignIn; userInitiatedSignOut clears
     * it, and while it is false the last releaseHold calls client.c().
     */
    private boolean signInRequested = false;
    /**
     * Set by the Bundle callback and cleared when onStart uses it. With persistState it starts
     * from saved preferences, defaulting to true.
     */
    private boolean autoSignIn = false;
    private boolean persistState = false;
    /**
     * Counts acquireHold calls not yet matched by releaseHold, so each acquire must be paired with
     * exactly one release.
     */
    private int holdCount = 0;
    private String advertisingId = "";

    public enum Scope
    {
        GAMES_GAMES,
        DRIVE_APPFOLDER
    }

    public ServicesConnector(Activity activity) {
        this.activity = activity;
    }

    public void connect(EnumSet<Scope> scopes, boolean persistState) {
        Log.Info("ServicesConnect.addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)or.onCreate");
        // An empty scope set adds no APIs, and the built client has not yet had client.b() called.
        c.a_2 builder = new c.a_2(activity)
                .a((c.b_2)this)
                .a((c.c_2)this);
        if (scopes.contains(Scope.GAMES_GAMES)) {
            builder.a(d_2.c_3)
                .a(d_2.b);
        }
        if (scopes.contains(Scope.DRIVE_APPFOLDER)) {
            builder.a(com.google.android.gms.drive.a_2.c);
        }
        client = builder.b();

        // The advertising id lookup starts on every connect call, whatever the scopes.
        fetchAdvertisingId();

        this.persistState = persistState;
        if (this.persistState) {
            // Without persistState, autoSignIn keeps its current value, which is false on a new
            // instance.
            loadAutoSignIn();
        }
    }

    /**
     * Every start sets signInRequested. client.b() is called only when autoSignIn is set and
     * client.e() and client.d() are both false. Clearing autoSignIn stops later starts from
     * calling it again until the Bundle callback sets it.
     */
    public void onStart() {
        signInRequested = true;
        if (autoSignIn && !client.e() && !client.d()) {
            autoSignIn = false;
            client.b();
        }
    }

    /**
     * Saves on every stop so the next launch's connect loads the latest autoSignIn.
     */
    public void onStop() {
        if (persistState) {
            saveAutoSignIn();
        }
    }

    public void acquireHold() {
        ++holdCount;
    }

    public void releaseHold() {
        --holdCount;
        // Here the client.c() call deferred by userInitiatedSignOut happens. For example, one
        // cloud save holds, sign-out leaves the client alone at holdCount 1, and this release
        // drops the count to 0 and calls client.c().
        if (!signInRequested && holdCount == 0 && client.d()) {
            client.c();
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // 1001 is the request code passed to result.a in the failure callback, so this branch ends
        // that resolution; any result code other than RESULT_OK reports no session.
        if (requestCode == 1001) {
            resolvingError = false;
            if (responseCode == Activity.RESULT_OK) {
                if (!client.e() && !client.d()) {
                    client.b();
                }
            }
            else {
                JniWrapper.nativePlayCenterSession(false);
            }
        } else if (requestCode == 1002 && responseCode == 10001) {
            userInitiatedSignOut();
            JniWrapper.nativePlayCenterSession(false);
        }
    }

    public void unlockAchievement(final String achievementId) {
        try {
            Log.Info("ServicesConnector.unlockAchievement id: " + achievementId);
            d_2.g
                    .a(client, achievementId)
                    .a(new g<d.a_2>() {
                        @Override
                        public void a(d.a_2 updateResult) {
                            Log.Info("ServicesConnector.unlockAchievement result: " + updateResult.b().c());
                            // Status 0 (unlocked now) and 3003 (already unlocked) are reported as
                            // success. Any other value reports false.
                            final int status = updateResult.b().e();
                            final boolean success = status == 0 || status == 3003;
                            reportAchievement(success, achievementId);
                        }
                    });
        } catch (IllegalStateException ex) {
            // The exception is only logged, and no achievement result goes to native code.
            Log.Info("ServicesConnector.unlockAchievement IllegalStateException: +" +
                ex.getMessage());
        }
    }

    void reportAchievement(final boolean success, final String achievementId) {
        // Called from the unlock result callback, and the native report always runs on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JniWrapper.nativePlayCenterAchievement(success, achievementId);
            }
        });
    }
    public void showAchievements() {
        Log.Info("ServicesConnector.showAchievements");
        // Uses request code 1002, which onActivityResult handles.
        activity.startActivityForResult(d_2.g.a(client), 1002);
    }

    /**
     * Setting autoSignIn here lets a later onStart call client.b(), and with persistState onStop
     * then saves true.
     */
    @Override
    public void a(Bundle bundle) {
        Log.Info("ServicesConnector.onConnected");
        autoSignIn = true;
        JniWrapper.nativePlayCenterSession(true);
    }

    /**
     * The cause value is not used.
     */
    @Override
    public void a(int cause) {
        Log.Info("ServicesConnector.onConnectionSuspended, trying to reconnect");

        // try to reconnect
        client.b();
    }

    @Override
    public void a(com.google.android.gms.common.a_2 result) {
        Log.Error("ServicesConnector.onConnectionFailed: " + result.toString());
        // While a resolution is pending, further failures are only logged. If result.a() is false,
        // native code is told there is no session. Otherwise resolvingError is set before
        // result.a(activity, 1001) is tried, and a SendIntentException clears it so the next
        // failure can try again.
        if (!resolvingError) {
            if (!result.a())
            {
                JniWrapper.nativePlayCenterSession(false);
                return;
            }
            else {
                try {
                    resolvingError = true;
                    result.a(activity, 1001);
                } catch (IntentSender.SendIntentException ex) {
                    Log.Error("ServicesConnector.onConnectionFailed: " + ex);
                    resolvingError = false;
                }
                return;
            }
        }
    }

    /**
     * Null until connect has run.
     */
    public com.google.android.gms.common.api.c getClient() {
        return client;
    }

    public void beginUserInitiatedSignIn()
    {
        Log.Info("ServicesConnector.beginUserInitiatedSignIn");
        signInRequested = true;
        // Calls client.b() with no state checks, unlike onStart.
        client.b();
    }

    public void userInitiatedSignOut()
    {
        Log.Info("ServicesConnector.userInitiatedSignOut");
        signInRequested = false;
        // While holds are outstanding, client.c() is left to the last releaseHold, which also
        // checks signInRequested.
        if (holdCount == 0 && client.d()) {
            client.c();
        }
        // autoSignIn is cleared, so the next onStart does not connect, and with persistState onStop
        // saves false for the next launch.
        autoSignIn = false;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    protected void setAdvertisingId(String id) {
        advertisingId = id;
    }

    /**
     * Runs in the background and stores the id on the UI thread through onPostExecute.
     * getAdvertisingId returns an empty string until the task finishes, and also when adInfo is
     * null, ad tracking is limited or any of the caught exceptions occurs.
     */
    public void fetchAdvertisingId() {

        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    if (adInfo == null)
                    {
                        Log.Info("Google Advertising Id is unavailable(probably GPS bug)");
                        return "";
                    }
                    else if (adInfo.isLimitAdTrackingEnabled()) {
                        Log.Info("Google Advertising Id is limited");
                        return "";
                    }
                    else {
                        String advertisingId = adInfo.getId();
                        Log.Info("Google Advertising Id: " + advertisingId);
                        return advertisingId;
                    }
                } catch (IllegalStateException ex) {
                    Log.Info("Google Advertising IllegalStateException");
                } catch (IOException ex) {
                    Log.Info("Google Advertising IOException");
                } catch (com.google.android.gms.common.d ex) {
                    Log.Info("Google Advertising GooglePlayServicesNotAvailableException");
                } catch (e ex) {
                    Log.Info("Google Advertising GooglePlayServicesRepairableException");
                }

                Log.Info("Google Advertising Id is not retrieved");
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                setAdvertisingId(result);
            }
        }.execute();
    }

    /**
     * commit writes synchronously, so the value is on disk before onStop returns.
     */
    private void saveAutoSignIn() {
        SharedPreferences.Editor editor = activity
            .getSharedPreferences(ServicesConnector.class.getSimpleName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean("auto_sign_in", autoSignIn);
        editor.commit();
    }

    private void loadAutoSignIn() {
        SharedPreferences preferences =
            activity.getSharedPreferences(ServicesConnector.class.getSimpleName(), Context.MODE_PRIVATE);
        // A missing key defaults to true, so on a first launch with persistState onStart may call
        // client.b().
        autoSignIn = preferences.getBoolean("auto_sign_in", true);
    }
}
