/*
 * Stand-in for Firebase Remote Config (not served here): there is no remote side, so a fetch
 * completes at once and every value keeps its default. Called members only.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Nothing new is fetched, so nothing is activated. */
    public Task<Boolean> fetchAndActivate() { return Tasks.forResult(false); }
}
