// Stands in for Games achievements: unlock (remembered for the process) and the achievements screen.
package com.google.android.gms.games.a;

import android.content.Intent;

import com.google.android.gms.common.api.c;
import com.google.android.gms.games.d_2;

import java.util.HashSet;
import java.util.Set;

public class d {
    private final Set<String> unlocked = new HashSet<>();

    // Unlock: 0 the first time, 3003 (already unlocked) after.
    public synchronized c.Pending<a_2> a(c client, String id) {
        client.check(d_2.c_3);
        // Unlocks stay in this in-process set; the real call records them with the Games service.
        return new c.Pending<>(unlocked.add(id) ? new a_2(new c.Status(0, "OK"))
                : new a_2(new c.Status(3003, "achievement already unlocked: " + id)));
    }

    public Intent a(c client) {
        client.check(d_2.c_3);
        return new Intent("gms.games.SHOW_ACHIEVEMENTS");
    }

    // The unlock result.
    public static class a_2 {
        private final c.Status status;

        a_2(c.Status status) {
            this.status = status;
        }

        public c.Status b() {
            return status;
        }
    }
}
