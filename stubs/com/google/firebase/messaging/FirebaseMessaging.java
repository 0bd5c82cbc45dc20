/*
 * Stand-in for Firebase Cloud Messaging (not served here): no messages arrive. Called members
 * only.
 */
package com.google.firebase.messaging;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }
}
