// Stand-in for the Fyber SDK's rewarded video requester: answers an Intent for the stand-in's own screen.
package com.fyber.h;

public class b_2 extends f {
    private b_2(c callback) {
        super(callback, "com.fyber.REWARDED_VIDEO");
    }

    public static b_2 a(c callback) {
        return new b_2(callback);
    }
}
