// Stands in for Games snapshots: saved in memory for the process; a test may add a conflicting version.
package com.google.android.gms.games.g;

import com.google.android.gms.common.api.c.Pending;
import com.google.android.gms.common.api.c.Status;
import com.google.android.gms.games.d_2;

import java.util.HashMap;
import java.util.Map;

public class o {
    // For tests: forget every snapshot and conflict.
    public static void reset() {
        Saved.reset();
    }

    // For tests: another device saved these bytes at that time; the next open reports the conflict.
    public static void setConflict(String name, byte[] bytes, long time) {
        Saved.setConflict(name, bytes, time);
    }

    // Open.
    public Pending<c> a(com.google.android.gms.common.api.c client, String name, boolean create) {
        client.check(d_2.c_3);
        return new Pending<>(Saved.open(name, create));
    }

    // Resolve a conflict with the chosen snapshot.
    public Pending<c> a(com.google.android.gms.common.api.c client, String conflictId,
            com.google.android.gms.games.g.a_2 chosen) {
        client.check(d_2.c_3);
        return new Pending<>(Saved.resolve(conflictId, chosen));
    }

    // Commit the written bytes.
    public Pending<a_2> a(com.google.android.gms.common.api.c client, com.google.android.gms.games.g.a_2 snapshot,
            i change) {
        // The metadata change is ignored here, whereas the real commit applies it to the snapshot;
        // only the bytes and a fresh time get stored.
        client.check(d_2.c_3);
        return new Pending<>(Saved.commit(snapshot));
    }

    // The open result: status, snapshot, conflict id and conflicting snapshot.
    public static class c {
        private final Status status;
        private final String conflictId;
        private final com.google.android.gms.games.g.a_2 snapshot;
        private final com.google.android.gms.games.g.a_2 conflict;

        c(Status status, String conflictId, com.google.android.gms.games.g.a_2 snapshot,
                com.google.android.gms.games.g.a_2 conflict) {
            this.status = status;
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflict = conflict;
        }

        public Status b() {
            return status;
        }

        public com.google.android.gms.games.g.a_2 c() {
            return snapshot;
        }

        public String d() {
            return conflictId;
        }

        public com.google.android.gms.games.g.a_2 e() {
            return conflict;
        }
    }

    // The commit result.
    public static class a_2 {
        private final Status status;

        a_2(Status status) {
            this.status = status;
        }

        public Status b() {
            return status;
        }
    }
}

// The process's snapshots by name, and other devices' conflicting versions by name (the name is the conflict id).
class Saved {
    private static final Map<String, a_2> saved = new HashMap<>();
    private static final Map<String, a_2> conflicts = new HashMap<>();

    static synchronized void reset() {
        saved.clear();
        conflicts.clear();
    }

    static synchronized void setConflict(String name, byte[] bytes, long time) {
        conflicts.put(name, new a_2(name, bytes, time));
    }

    // 0 with the snapshot (created if missing and allowed), 4000 when missing, 4004 on a conflict.
    static synchronized o.c open(String name, boolean create) {
        a_2 server = saved.get(name);
        if (server == null && !create) {
            return new o.c(new Status(4000, "snapshot not found"), null, null, null);
        }
        if (server == null) {
            server = new a_2(name, new byte[0], System.currentTimeMillis());
            saved.put(name, server);
        }
        a_2 conflict = conflicts.get(name);
        if (conflict != null) {
            return new o.c(new Status(4004, "snapshot conflict"), name, copy(server), copy(conflict));
        }
        return new o.c(new Status(0, "OK"), null, copy(server), null);
    }

    static synchronized o.c resolve(String conflictId, a_2 chosen) {
        conflicts.remove(conflictId);
        saved.put(chosen.name, copy(chosen));
        return open(chosen.name, false);
    }

    // Stores the written bytes with a new time.
    static synchronized o.a_2 commit(a_2 snapshot) {
        // The passed snapshot stays readable and writable after this, unlike the real commit,
        // which closes its contents so they can't be reused.
        saved.put(snapshot.name, new a_2(snapshot.name, snapshot.bytes(), System.currentTimeMillis()));
        return new o.a_2(new Status(0, "OK"));
    }

    private static a_2 copy(a_2 s) {
        return new a_2(s.name, s.bytes(), s.time);
    }
}
