/*
 * Stand-in for Firebase Authentication's error (see FirebaseAuth). Called members only.
 */
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
    }
}
