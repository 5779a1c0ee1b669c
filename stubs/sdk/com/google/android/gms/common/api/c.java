// Stands in for Play services' API client (with its builder, callbacks, status and pending result).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class c {
    // Test hook: the next connect fails with this result, then the hook is cleared.
    private static com.google.android.gms.common.a_2 nextFailure;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<b_2> callbacks;
    private final List<c_2> listeners;
    private final Set<String> apis;
    private volatile boolean connected;
    private volatile boolean connecting;

    c(List<b_2> callbacks, List<c_2> listeners, Set<String> apis) {
        this.callbacks = callbacks;
        this.listeners = listeners;
        this.apis = apis;
    }

    // For tests: make the next connect fail, with a resolution (sign-in required) or without (network error).
    public static void failNextConnect(boolean withResolution) {
        nextFailure = withResolution
                ? new com.google.android.gms.common.a_2(4, new Intent("gms.SIGN_IN"))
                : new com.google.android.gms.common.a_2(7, null);
    }

    // Connect: the outcome reaches the callbacks on the UI thread.
    public void b() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final com.google.android.gms.common.a_2 failure = nextFailure;
        nextFailure = null;
        handler.post(() -> {
            if (!connecting) {
                return; // disconnected meanwhile
            }
            connecting = false;
            if (failure != null) {
                for (c_2 listener : listeners) {
                    listener.a(failure);
                }
            } else {
                connected = true;
                for (b_2 callback : callbacks) {
                    callback.a((Bundle) null);
                }
            }
        });
    }

    // Disconnect.
    public void c() {
        connected = false;
        connecting = false;
    }

    public boolean d() {
        return connected;
    }

    public boolean e() {
        return connecting;
    }

    // Throws unless connected with the API.
    public void check(String api) {
        if (!connected) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        if (!apis.contains(api)) {
            throw new IllegalStateException("API not added: " + api);
        }
    }

    public static class a_2 {
        private final List<b_2> callbacks = new ArrayList<>();
        private final List<c_2> listeners = new ArrayList<>();
        private final Set<String> apis = new HashSet<>();

        public a_2(Activity activity) {
        }

        public a_2 a(b_2 callback) {
            callbacks.add(callback);
            return this;
        }

        public a_2 a(c_2 listener) {
            listeners.add(listener);
            return this;
        }

        // Adds an API or a scope.
        public a_2 a(String api) {
            apis.add(api);
            return this;
        }

        public c b() {
            return new c(callbacks, listeners, apis);
        }
    }

    public interface b_2 {
        void a(Bundle hint);

        void a(int cause);
    }

    public interface c_2 {
        void a(com.google.android.gms.common.a_2 result);
    }

    public static class Status {
        private final int code;
        private final String message;

        public Status(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public String c() {
            return message;
        }

        public boolean d() {
            return code == 0;
        }

        public int e() {
            return code;
        }
    }

    // A call's result: a() waits for it, a(callback) delivers it on the UI thread.
    public static class Pending<R> {
        private final R result;

        public Pending(R result) {
            this.result = result;
        }

        /**
         * Returns at once on any thread, unlike Play services, whose await blocks and throws on
         * the UI thread.
         */
        public R a() {
            return result;
        }

        public void a(g<R> callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.a(result));
        }
    }
}
