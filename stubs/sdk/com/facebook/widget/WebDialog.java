// Stand-in for the Facebook SDK 3.x WebDialog: the requests and feed dialogs complete on the UI thread
// without a screen.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    private static long lastId = 1000;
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
        new Handler(Looper.getMainLooper()).post(this::complete);
    }

    /**
     * Fails when the session is not open; else the feed answers a new "post_id", and the requests
     * dialog a new "request" id with "to[i]" for each comma-separated id in its "to" parameter.
     */
    private void complete() {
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
            String[] ids = to != null ? to.split(",") : new String[0];
            for (int i = 0; i < ids.length; i++) {
                values.putString("to[" + i + "]", ids[i].trim());
            }
        }
        builder.listener.onComplete(values, null);
    }
}
