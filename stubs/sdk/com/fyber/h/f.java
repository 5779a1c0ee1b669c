// Stand-in for the Fyber SDK's offer wall requester: answers an Intent for the stand-in's own screen.
package com.fyber.h;

import android.app.Activity;
import android.content.Intent;

public class f {
    private final c callback;

    private f(c callback) {
        this.callback = callback;
    }

    public static f a(c callback) {
        return new f(callback);
    }

    public void a(Activity activity) {
        if (com.fyber.a_2.isStarted()) {
            callback.a(new Intent("com.fyber.OFFER_WALL"));
        } else {
            callback.a(new d("SDK not started"));
        }
    }
}
