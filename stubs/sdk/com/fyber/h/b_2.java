// Stand-in for the Fyber SDK's rewarded video requester: answers an Intent for the stand-in's own screen.
package com.fyber.h;

import android.app.Activity;
import android.content.Intent;

public class b_2 {
    private final c callback;

    private b_2(c callback) {
        this.callback = callback;
    }

    public static b_2 a(c callback) {
        return new b_2(callback);
    }

    public void a(Activity activity) {
        if (com.fyber.a_2.isStarted()) {
            callback.a(new Intent("com.fyber.REWARDED_VIDEO"));
        } else {
            callback.a(new d("SDK not started"));
        }
    }
}
