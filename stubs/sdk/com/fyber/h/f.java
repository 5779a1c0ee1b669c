// Stand-in for the Fyber SDK's offer wall requester: answers an Intent for the stand-in's own screen.
package com.fyber.h;

import android.app.Activity;
import android.content.Intent;

public class f {
    private final c callback;
    private final String screen;

    f(c callback, String screen) {
        this.callback = callback;
        this.screen = screen;
    }

    public static f a(c callback) {
        return new f(callback, "com.fyber.OFFER_WALL");
    }

    public void a(Activity activity) {
        if (com.fyber.a_2.isStarted()) {
            callback.a(new Intent(screen));
        } else {
            callback.a(new d("SDK not started"));
        }
    }
}
