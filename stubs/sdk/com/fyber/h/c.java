// Stand-in for the Fyber SDK's ad request callback: an ad's Intent, no ad, or a request error.
package com.fyber.h;

import android.content.Intent;

public interface c {
    void a(Intent intent);

    void a(com.fyber.ads.b_2 adFormat);

    void a(d requestError);
}
