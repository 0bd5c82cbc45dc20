/*
 * Stand-in for Firebase Authentication's error for a change that needs a recent sign-in (see
 * FirebaseAuth). Called members only.
 */
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
