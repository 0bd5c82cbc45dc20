/*
 * Stand-in for Firebase Authentication's profile change (see FirebaseAuth). Called members only.
 */
package com.google.firebase.auth;

public final class UserProfileChangeRequest {
    public static final class Builder {
        public Builder setDisplayName(String displayName) { return this; }

        public UserProfileChangeRequest build() { return new UserProfileChangeRequest(); }
    }
}
