/*
 * Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth). Called members only.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    String password;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() { return uid; }
    public String getEmail() { return email; }

    /**
     * Neither this nor updateEmail asks for a recent sign-in in this stub, unlike Firebase, which
     * can refuse both with FirebaseAuthRecentLoginRequiredException.
     */
    public Task<Void> updatePassword(String password) {
        FirebaseAuthException error = FirebaseAuth.check(null, password);
        if (error != null) return Tasks.forException(error);
        this.password = password;
        return Tasks.forResult(null);
    }

    public Task<Void> updateEmail(String email) {
        FirebaseAuthException error = FirebaseAuth.check(email, null);
        FirebaseUser other = auth.accounts.get(email.toLowerCase());
        if (error == null && other != null && other != this)
            error = new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        if (error != null) return Tasks.forException(error);
        auth.accounts.remove(this.email.toLowerCase());
        this.email = email;
        auth.accounts.put(email.toLowerCase(), this);
        return Tasks.forResult(null);
    }

    /** The stand-in keeps no display name: the app keeps it with the account server. */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return Tasks.forResult(null);
    }
}
