// Stands in for the Games entry point: its API, its scope, achievements and snapshots.
package com.google.android.gms.games;

import com.google.android.gms.games.a.d;
import com.google.android.gms.games.g.o;

public class d_2 {
    /**
     * A plain string here, unlike the real Api object.
     */
    public static final String c_3 = "games";
    public static final String b = "games.scope";
    public static final d g = new d();
    public static final o s = new o();
}
