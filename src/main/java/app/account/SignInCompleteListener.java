package app.account;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import callback.Callback;

/**
 * The sign-in service's answer to a sign-in with email and password; once it took the user, the
 * account server is signed in to and its profile taken on.
 */
public final class SignInCompleteListener implements OnCompleteListener {
    public final AuthManager owner;
    public final String email, password;
    public final Callback callback;

    public SignInCompleteListener(AuthManager owner, String email, String password, Callback callback) {
        this.owner = owner;
        this.email = email;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) owner.signIn(email, password, null, callback);
        else owner.handleError(task.getException(), callback);
    }
}
