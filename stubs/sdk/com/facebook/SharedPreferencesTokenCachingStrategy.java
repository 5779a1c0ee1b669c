// Stand-in for the Facebook SDK 3.x SharedPreferencesTokenCachingStrategy: keeps the token and its
// permissions in the app's SharedPreferences file named by the key.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferencesTokenCachingStrategy {
    private final SharedPreferences prefs;

    public SharedPreferencesTokenCachingStrategy(Context context, String key) {
        prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    String token() {
        return prefs.getString("token", null);
    }

    Set<String> permissions() {
        return new HashSet<>(prefs.getStringSet("permissions", new HashSet<String>()));
    }

    /**
     * Keeps no expiry date, unlike the SDK, so a cached token here never lapses.
     */
    void save(String token, Set<String> permissions) {
        prefs.edit().putString("token", token).putStringSet("permissions", new HashSet<>(permissions)).apply();
    }

    void clear() {
        prefs.edit().clear().apply();
    }
}
