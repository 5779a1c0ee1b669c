// Stand-in for the Facebook SDK 3.x WebDialog: the requests and feed dialogs complete on the UI thread
// without a screen.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebDialog {
    private static long lastId = 1000;
    /** The friends that the user picks in a requests dialog without "to"; empty unless the host fills it. */
    public static final List<String> picked = new ArrayList<>();
    private final Builder builder;

    private WebDialog(Builder builder) {
        this.builder = builder;
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final Session session;
        private final Bundle parameters;
        private final boolean feed;
        private OnCompleteListener listener;

        Builder(Session session, Bundle parameters, boolean feed) {
            this.session = session;
            this.parameters = parameters;
            this.feed = feed;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(this);
        }
    }

    public static class RequestsDialogBuilder extends Builder {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(session, parameters, false);
        }
    }

    public static class FeedDialogBuilder extends Builder {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(session, parameters, true);
        }
    }

    public void show() {
        // No web view appears: completion is posted with made-up ids, so the user can never
        // cancel, unlike the SDK, which reports a cancel as an error.
        new Handler(Looper.getMainLooper()).post(this::complete);
    }

    /**
     * Fails when the session is not open; else the feed answers a new "post_id", and the requests
     * dialog a new "request" id with "to[i]" for each comma-separated id in its "to" parameter, or
     * without "to" for each picked friend whose id is not in its "exclude_ids" parameter, e.g. "[1,2]".
     */
    private void complete() {
        // The session is checked only on completion, where the SDK's dialog builder throws at once
        // on a session that is not open.
        if (builder.session == null || !builder.session.isOpened()) {
            builder.listener.onComplete(null, new FacebookException("session is not open"));
            return;
        }
        Bundle values = new Bundle();
        String id = Long.toString(++lastId);
        if (builder.feed) {
            values.putString("post_id", id);
        } else {
            values.putString("request", id);
            String to = builder.parameters.getString("to");
            List<String> ids = new ArrayList<>(to != null ? Arrays.asList(to.split(",")) : picked);
            String exclude = builder.parameters.getString("exclude_ids");
            if (to == null && exclude != null) {
                ids.removeAll(Arrays.asList(exclude.replaceAll("[\\[\\] ]", "").split(",")));
            }
            for (int i = 0; i < ids.size(); i++) {
                values.putString("to[" + i + "]", ids.get(i).trim());
            }
        }
        builder.listener.onComplete(values, null);
    }
}
