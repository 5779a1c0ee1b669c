// Stand-in for the Fyber SDK's entry point: a(appId, activity).b(userId).b() starts the SDK for a user.
package com.fyber;

import android.app.Activity;

public class a_2 {
    private static String startedUserId;
    private String userId;

    public static a_2 a(String appId, Activity activity) {
        return new a_2();
    }

    public a_2 b(String userId) {
        this.userId = userId;
        return this;
    }

    public void b() {
        startedUserId = (userId != null) ? userId : "";
    }

    /** True once the SDK has been started. */
    public static boolean isStarted() {
        return startedUserId != null;
    }
}
