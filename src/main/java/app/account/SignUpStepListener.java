package app.account;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import callback.Callback;

/**
 * The steps of signing up or in, picked by kind: 0 the sign-in service created the account or took
 * the user, who then signs in to the account server, with the new display name (null on a sign-in).
 */
public final class SignUpStepListener implements OnCompleteListener {
    public final AuthManager owner;
    public final String name, email;
    public final Callback callback;
    public final int kind;

    /** The password is the sign-in service's alone: it is not kept here. */
    public SignUpStepListener(AuthManager owner, String name, String email, String password, Callback callback, int kind) {
        this.owner = owner;
        this.name = name;
        this.email = email;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) owner.signIn(email, name, callback);
        else owner.handleError(task.getException(), callback);
    }
}
