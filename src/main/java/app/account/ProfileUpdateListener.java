/*
 * Handles the completion of a sign-in-service profile task, with kind choosing the branch: 0 for
 * the display name, 1 for the password, and any other value for the email address. On success,
 * each branch writes the owner's cached profile back to preferences in serialized form and
 * continues the chain. Kind 0 sends the user to the leaderboard service. The other kinds strip
 * their field from the pending profile and pass it to owner.updateProfile. On failure, every
 * branch hands the task's exception and the caller's callback to owner.handleError.
 */
package app.account;

import callback.Callback;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.SNT.R;
import data.DataMap;

public final class ProfileUpdateListener implements OnCompleteListener {
    /**
     * Branch selector for onComplete: 0 is the display name, 1 is the password, and anything else
     * is the email address.
     */
    public final int kind;
    public final AuthManager owner;
    public final String newValue;
    public final Callback callback;
    /**
     * Pending profile changes still to be sent; the password and email branches remove their own
     * field from it before forwarding it.
     */
    public final DataMap profile;
    public ProfileUpdateListener(final AuthManager owner, final String newValue, final DataMap profile, final Callback callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.newValue = newValue;
        this.profile = profile;
        this.callback = callback;
    }
    @Override
    public final void onComplete(final Task task) {
        switch (kind) {
            case 0: {
                final DataMap userData = owner.userProfile;
                if (task.isSuccessful()) {
                    // Update local profile data.
                    userData.putString(newValue, "display_name");
                    AppPrefs.putString("RT-ProfileData", userData.serialize());
                    // Kind 0 leaves profile untrimmed and gives it, with the caller's callback, to
                    // a kind 1 ProfileFieldCallback, so the leaderboard result carries the chain
                    // forward.
                    LeaderboardService.getInstance().updateUser(userData, new ProfileFieldCallback(owner, profile, callback, 1));
                } else {
                    owner.handleError(task.getException(), callback);
                }
                break;
            }
            case 1: {
                final DataMap userData = owner.userProfile;
                if (task.isSuccessful()) {
                    // The password is kept by the sign-in service alone, never in the stored profile.
                    userData.remove("password");
                    AppPrefs.putString("RT-ProfileData", userData.serialize());
                    profile.remove("password");
                    // The map forwarded here no longer holds the password, so updateProfile
                    // receives only the remaining fields.
                    owner.updateProfile(profile, callback);
                } else {
                    owner.handleError(task.getException(), callback);
                }
                break;
            }
            default: {
                final DataMap userData = owner.userProfile;
                if (task.isSuccessful()) {
                    final String message;
                    // With verifiesEmailAddress on, the new address is only parked under
                    // RT-ProfileNewEmail and the cached profile keeps the old one; otherwise the
                    // cache is updated at once and a profile-changed notification is posted.
                    if (AppContext.settings.getBoolean("verifiesEmailAddress")) {
                        AppPrefs.putString("RT-ProfileNewEmail", newValue);
                        message = "Respond on this device to the email message to complete the change of address.";
                    } else {
                        // Update local profile data.
                        userData.putString(newValue, "email_address");
                        AppPrefs.putString("RT-ProfileData", userData.serialize());
                        message = "Your email will be changed after you respond to the confirmation email.\n\nYou must then sign out and sign in again with your new credentials.";
                        AppContext.postNotification(AuthManager.profileChangedNotification);
                    }
                    profile.remove("email_address");
                    owner.updateProfile(profile, callback);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.activity, R.style.DialogTheme);
                    builder.setTitle("Confirmation Email Sent To " + owner.auth.getCurrentUser().getEmail());
                    builder.setMessage(message);
                    builder.setPositiveButton("OK", new EmailVerificationClickListener(owner, 2));
                    // The dialog is kept on owner, and its OK button is wired to an
                    // EmailVerificationClickListener of kind 2.
                    owner.dialog = builder.create();
                    AppContext.activity.showDialog(owner.dialog, "Profile Callback", false, true);
                } else {
                    owner.handleError(task.getException(), callback);
                }
            }
        }
    }
}
