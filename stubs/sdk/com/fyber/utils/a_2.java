// Stand-in for the Fyber SDK's logger: a(boolean) enables it.
package com.fyber.utils;

import android.util.Log;

public class a_2 {
    /**
     * Off until a(true) is called.
     */
    private static boolean enabled = false;

    public static void a(boolean enable) {
        enabled = enable;
    }

    public static void b(String tag, String message) {
        if (enabled) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void a(String tag, String message, Exception exception) {
        if (enabled) {
            Log.e(tag, message, exception);
        }
    }
}
