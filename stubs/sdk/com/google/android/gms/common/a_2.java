// Stands in for Play services' connection result: a failed connection and, maybe, the activity that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public class a_2 {
    private final int code;
    private final Intent resolution;

    public a_2(int code, Intent resolution) {
        this.code = code;
        this.resolution = resolution;
    }

    // Has a resolution.
    public boolean a() {
        return resolution != null;
    }

    // Starts the resolution for result.
    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            return;
        }
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException ex) {
            throw new IntentSender.SendIntentException(ex);
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{code=" + code + ", resolution=" + a() + "}";
    }
}
