// Stands in for a saved-game snapshot: its metadata (a()) and contents (b()).
package com.google.android.gms.games.g;

import java.io.IOException;

public class a_2 {
    final String name;
    final long time;
    private byte[] bytes;

    a_2(String name, byte[] bytes, long time) {
        this.name = name;
        this.bytes = bytes.clone();
        this.time = time;
    }

    byte[] bytes() {
        return bytes;
    }

    public Metadata a() {
        return new Metadata();
    }

    public Contents b() {
        return new Contents();
    }

    public class Metadata {
        // Last modified time.
        public long i() {
            return time;
        }
    }

    public class Contents {
        /**
         * Gives a fresh copy, so editing it leaves the snapshot unchanged.
         */
        public byte[] d() throws IOException {
            return bytes.clone();
        }

        public void a(byte[] data) {
            bytes = data.clone();
        }
    }
}
