// Stand-in for the Fyber SDK's payment part: a(appId).a(activity) starts it; nothing else here.
package com.fyber.g;

import android.app.Activity;

public class b_2 {
    public static b_2 a(String appId) {
        return new b_2();
    }

    public void a(Activity activity) {
    }
}
