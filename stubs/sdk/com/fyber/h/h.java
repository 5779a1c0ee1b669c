// Stand-in for the Fyber SDK's virtual currency requester: answers the coins earned since the last request.
package com.fyber.h;

import android.app.Activity;

public class h {
    // Coins earned and not yet requested: none unless a test credits some
    private static double earned = 0;
    private final g callback;

    private h(g callback) {
        this.callback = callback;
    }

    public static h a(g callback) {
        return new h(callback);
    }

    /** Test hook: the user earns coins, as the ad service's server would record them. */
    public static void credit(double coins) {
        earned += coins;
    }

    /** Whether the SDK shows its own toast on a reward; the stand-in shows none. */
    public h a(boolean notifyUser) {
        return this;
    }

    public void a(Activity activity) {
        if (!com.fyber.a_2.isStarted()) {
            callback.a(new d("SDK not started"));
            return;
        }
        double delta = earned;
        earned = 0;
        callback.a(new com.fyber.d.b_2(delta));
    }
}
