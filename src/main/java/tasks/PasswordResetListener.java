package tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.account.AppContext;
import app.account.AuthManager;

/**
 * The sign-in service's answer to a request for a password reset email (kind 1). The sending is
 * confirmed unless quiet; a refusal is shown.
 */
public final class PasswordResetListener implements OnCompleteListener<Void> {
    public final AuthManager owner;
    public final String email;
    public final int kind;
    public final boolean quiet;

    public PasswordResetListener(AuthManager owner, String email, int kind, boolean quiet) {
        this.owner = owner;
        this.email = email;
        this.kind = kind;
        this.quiet = quiet;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (!task.isSuccessful()) {
            AppContext.showError(task.getException());
        } else if (!quiet) {
            AppContext.showAlert(0, "Password Reset", "An email with a link to reset your password was sent to " + email + ".");
        }
    }
}
