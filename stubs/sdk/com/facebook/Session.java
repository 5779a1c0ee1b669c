// Stand-in for the Facebook SDK 3.x Session: login and permission screens for result, the token kept
// by the caching strategy.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session {
    /** The login screen's Intent action and request code. */
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST = 0x4642;

    private final String applicationId;
    private final SharedPreferencesTokenCachingStrategy cache;
    private final List<StatusCallback> callbacks = new ArrayList<>();
    private final Set<String> permissions;
    private SessionState state;
    private String token;
    private List<String> asked; // permissions on the screen shown, null when none

    private Session(Builder builder) {
        applicationId = builder.applicationId;
        cache = builder.cache;
        token = cache.token();
        permissions = cache.permissions();
        state = token != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        private String applicationId;
        private SharedPreferencesTokenCachingStrategy cache;

        /**
         * The context is ignored, so an unset application id stays null here, where the SDK would
         * read it from the app's manifest metadata.
         */
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setTokenCachingStrategy(SharedPreferencesTokenCachingStrategy cache) {
            this.cache = cache;
            return this;
        }

        public Session build() {
            return new Session(this);
        }
    }

    public static class OpenRequest {
        final Activity activity;
        List<String> permissions = new ArrayList<>();

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setPermissions(String... permissions) {
            this.permissions = Arrays.asList(permissions);
            return this;
        }
    }

    public static class NewPermissionsRequest extends OpenRequest {
        public NewPermissionsRequest(Activity activity, String... permissions) {
            super(activity);
            setPermissions(permissions);
        }
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return token;
    }

    public boolean isPermissionGranted(String permission) {
        return permissions.contains(permission);
    }

    /** Opens at once with a cached token, else shows the login screen. */
    public void openForRead(OpenRequest request) {
        if (token != null) {
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.OPENING, null);
            showScreen(request);
        }
    }

    /**
     * Shows the screen in any state, even with a request still pending, where the SDK throws
     * unless the session is open.
     */
    public void requestNewReadPermissions(NewPermissionsRequest request) {
        showScreen(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        showScreen(request);
    }

    private void showScreen(OpenRequest request) {
        asked = request.permissions;
        // Starts this stub's own login screen by Intent, in place of the SDK's login activity or
        // the native app.
        Intent intent = new Intent(LOGIN_ACTION).putExtra("app_id", applicationId)
                .putExtra("permissions", asked.toArray(new String[0]));
        request.activity.startActivityForResult(intent, LOGIN_REQUEST);
    }

    /**
     * The screen's answer: RESULT_OK opens the session (a new token) or adds the permissions to the
     * open one; another result fails a login and leaves an open session as it is.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST || asked == null) {
            return false;
        }
        List<String> granted = asked;
        asked = null;
        if (resultCode == Activity.RESULT_OK) {
            boolean login = !isOpened();
            if (login) {
                // A random UUID stands in for the token, and every asked permission counts as
                // granted.
                token = UUID.randomUUID().toString();
            }
            permissions.addAll(granted);
            cache.save(token, permissions);
            setState(login ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
        } else if (!isOpened()) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("login refused"));
        }
        return true;
    }

    /** Closes the session and clears the cached token. */
    public void close() {
        cache.clear();
        token = null;
        permissions.clear();
        setState(SessionState.CLOSED, null);
    }

    private void setState(SessionState state, Exception exception) {
        this.state = state;
        for (StatusCallback callback : new ArrayList<>(callbacks)) {
            callback.call(this, state, exception);
        }
    }
}
