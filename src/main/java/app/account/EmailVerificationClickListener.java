package app.account;

import android.content.DialogInterface;

import com.welriria.apis.ProfileDialogFragment;

/**
 * Buttons of the account's alerts, picked by kind: 0 the signed-in user's choice between the
 * account settings and signing out, 2 the OK of the note that a confirmation email was sent.
 */
public final class EmailVerificationClickListener implements DialogInterface.OnClickListener {
    public final AuthManager owner;
    public final int kind;

    public EmailVerificationClickListener(AuthManager owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                if (which == 0) AppContext.activity.present(ProfileDialogFragment.newInstance(true), "Profile", true, false);
                else owner.signOut();
                break;
            default:
                owner.dialog = null;
                break;
        }
    }
}
