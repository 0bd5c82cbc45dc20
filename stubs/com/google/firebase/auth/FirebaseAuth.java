/*
 * Stand-in for Firebase Authentication, a sign-in service not rebuilt here. Called members only.
 * The accounts are kept by the stand-in, in memory, for as long as the app runs; each call answers
 * through a real, already completed Task, whose listeners run on the main thread as the real
 * service's do.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class FirebaseAuth {
    private static FirebaseAuth instance;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /** The accounts, by lower-case email address. */
    final Map<String, FirebaseUser> accounts = new LinkedHashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        FirebaseAuthException error = check(email, password);
        if (error == null && accounts.containsKey(email.toLowerCase()))
            error = new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        if (error != null) return Tasks.forException(error);
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", "").substring(0, 28), email, password);
        accounts.put(email.toLowerCase(), user);
        currentUser = user;
        return Tasks.forResult(new AuthResult() {});
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email.toLowerCase());
        if (user == null) return Tasks.forException(noUser());
        if (!user.password.equals(password))
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
        currentUser = user;
        return Tasks.forResult(new AuthResult() {});
    }

    public void signOut() { currentUser = null; }

    /** The stand-in sends no mail: it answers as the service does for a known or unknown address. */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!EMAIL.matcher(email).matches())
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        return accounts.containsKey(email.toLowerCase()) ? Tasks.forResult(null) : Tasks.forException(noUser());
    }

    /** A bad address or a password of under 6 characters, or null. */
    static FirebaseAuthException check(String email, String password) {
        if (email != null && !EMAIL.matcher(email).matches())
            return new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        if (password != null && password.length() < 6)
            return new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        return null;
    }

    private static FirebaseAuthException noUser() {
        return new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
    }
}
