// Stands in for a snapshot metadata change: only the empty one.
package com.google.android.gms.games.g;

public class i {
    public static final i a = new i();

    private i() {
    }
}
