/*
 * Stand-in for Firebase Authentication's sign-in result (see FirebaseAuth). Called members only.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
