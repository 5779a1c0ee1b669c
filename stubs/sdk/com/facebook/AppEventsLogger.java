// Stand-in for the Facebook SDK 3.x AppEventsLogger: records each logged event where tests can read it.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    /** Every logged event as "name value {parameters}", value null when none. */
    public static final List<String> events = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context, String applicationId, Session session) {
        return new AppEventsLogger();
    }

    /**
     * Records nothing in this stub, unlike the SDK, which logs an app activation event.
     */
    public static void activateApp(Context context, String applicationId) {
    }

    public static void deactivateApp(Context context, String applicationId) {
    }

    public void logEvent(String name) {
        record(name, null, null);
    }

    public void logEvent(String name, Bundle parameters) {
        record(name, null, parameters);
    }

    public void logEvent(String name, double valueToSum, Bundle parameters) {
        record(name, valueToSum, parameters);
    }

    private static void record(String name, Double value, Bundle parameters) {
        events.add(name + " " + value + " " + Request.text(parameters));
    }
}
