/*
 * Stand-in for Firebase Analytics (not served here). Events are kept in memory, not sent.
 * Called members only.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    public final List<String> events = new ArrayList<>();
    public final List<Bundle> parameters = new ArrayList<>();
    public boolean collectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }

    /**
     * Any name is recorded here; Firebase Analytics checks event names and drops invalid ones.
     */
    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) return;
        events.add(name);
        parameters.add(params);
    }
}
