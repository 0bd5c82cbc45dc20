package app.account;

import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.welriria.SNT.R;
import com.welriria.apis.ProfileDialogFragment;

import callback.Callback;
import data.Attribute;
import data.ByteData;
import data.DataMap;
import ui.HostActivity;

/**
 * The user's account: signing up, in and out with the sign-in service, and the profile (email
 * address, display name and picture) kept on this device ("RT-ProfileData") and on the account
 * server through the leaderboard service, which a sign-in also signs in to. The password stays with
 * the sign-in service.
 */
public final class AuthManager {
    /** Sign-in or sign-out; one action under the names its listeners know it by. */
    public static final String signInChangedAction = ".signInChanged", accountChangedAction = signInChangedAction,
            ApiLoginCompleteNotification = signInChangedAction, ACTION_STATE_CHANGED = signInChangedAction;
    /** The profile changed. */
    public static final String profileUpdatedAction = ".profileUpdated", profileAction = profileUpdatedAction,
            profileChangedNotification = profileUpdatedAction;

    private static AuthManager instance;

    public final FirebaseAuth auth, firebaseAuth;
    /** The stored profile, under the names its users know it by; never null, empty before any sign-in. */
    public final DataMap profile, credentials, userProfile;
    /** The profile while signed in, else null. */
    public DataMap user;
    /** The last alert shown about the account. */
    public AlertDialog dialog;
    /** A screen to show once signed in, or null. */
    public Fragment callback;

    public static synchronized AuthManager getInstance() {
        if (instance == null) instance = new AuthManager();
        return instance;
    }
    public static AuthManager shared() { return getInstance(); }

    private AuthManager() {
        auth = firebaseAuth = FirebaseAuth.getInstance();
        Attribute stored = AppPrefs.getObject("RT-ProfileData");
        profile = credentials = userProfile = stored instanceof DataMap ? (DataMap) stored : new DataMap();
        if (auth.getCurrentUser() != null) user = profile;
        // The leaderboard's session follows the sign-in.
        else if (LeaderboardService.getInstance().isSignedIn()) LeaderboardService.getInstance().signOut();
    }

    public DataMap getUser() { return user; }
    public boolean isSignedIn() { return auth.getCurrentUser() != null; }
    /** Signed in without a display name, or not signed in. */
    public boolean isGuest() { return user == null || user.getString("display_name") == null; }

    // The account dialog

    /**
     * Opens the account dialog: the account settings once signed in, else sign-in or sign-up.
     * With manage, a signed-in user first chooses between the settings and signing out.
     */
    public void showAccount(HostActivity host, boolean manage) {
        if (user != null && manage) {
            dialog = new AlertDialog.Builder(host, R.style.DialogTheme)
                    .setTitle("Signed in as \u201c" + profile.getString("display_name") + "\u201d")
                    .setItems(new String[] { "Account Settings", "Sign Out" }, new EmailVerificationClickListener(this, 0))
                    .setNegativeButton("Cancel", null)
                    .create();
            host.showDialog(dialog, "AccountMenu", true, true);
        } else {
            host.present(ProfileDialogFragment.newInstance(user != null), "Profile", true, false);
        }
    }
    public void manageAccount(HostActivity host, boolean manage) { showAccount(host, manage); }
    public void openSettings(HostActivity host, boolean manage) { showAccount(host, manage); }
    public void presentLogin(HostActivity host, boolean manage) { showAccount(host, manage); }

    // Signing in and out

    /**
     * The sign-in service took the user: the leaderboard is signed in to with its uid (a new user
     * with its display name and picture), and the profile it keeps is taken on.
     */
    void signIn(String email, String name, Callback callback) {
        DataMap params = new DataMap();
        params.putString(auth.getCurrentUser().getUid(), "uid");
        params.putString(email, "email_address");
        if (name != null) {
            params.putString(name, "display_name");
            Attribute image = profile.get("profile_image");
            if (image != null) params.putString(image.toString(), "profile_image");
        }
        profile.putString(email, "email_address");
        LeaderboardService.getInstance().register(params, new ProfileFieldCallback(this, null, callback, 3));
    }

    /** Takes on the account server's copy of the profile (display name, email address, picture). */
    void takeUser(DataMap serverUser) {
        for (String key : new String[] { "display_name", "email_address" }) {
            if (serverUser.getString(key) != null) profile.putString(serverUser.getString(key), key);
        }
        String image = serverUser.getString("profile_image");
        if (image != null) profile.put(new ByteData(Base64.decode(image, Base64.DEFAULT)), "profile_image");
        user = profile;
        AppPrefs.putString("RT-ProfileData", profile.serialize());
        postChange();
    }

    public void signOut() {
        auth.signOut();
        user = null;
        LeaderboardService.getInstance().signOut();
        postChange();
    }

    /** Fetches the account server's copy of the profile again. */
    public void reload() {
        LeaderboardService.getInstance().sendRequest(null, "users/me", "GET", new ProfileFieldCallback(this, null, null, 2));
    }

    private void postChange() {
        AppContext.broadcast(signInChangedAction);
        AppContext.broadcast(profileUpdatedAction);
    }

    // Changing the profile

    /**
     * Makes the changes (password, email_address, display_name, profile_image) one after the other,
     * each removed from changes once made; the callback hears when all are made or one fails.
     */
    public void updateProfile(DataMap changes, Callback callback) {
        FirebaseUser current = auth.getCurrentUser();
        String value;
        if ((value = changes.getString("password")) != null) {
            current.updatePassword(value).addOnCompleteListener(new ProfileUpdateListener(this, value, changes, callback, 1));
        } else if ((value = changes.getString("email_address")) != null) {
            // The account server keeps the address too: it takes the new one once the sign-in service has.
            DataMap address = new DataMap();
            address.putString(value, "email_address");
            current.updateEmail(value).onSuccessTask(done -> {
                TaskCompletionSource<Object> stored = new TaskCompletionSource<>();
                LeaderboardService.getInstance().updateUser(address, (result, error) -> {
                    if (error != null) stored.setException(error); else stored.setResult(result);
                });
                return stored.getTask();
            }).addOnCompleteListener(new ProfileUpdateListener(this, value, changes, callback, 2));
        } else if ((value = changes.getString("display_name")) != null) {
            current.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(value).build())
                    .addOnCompleteListener(new ProfileUpdateListener(this, value, changes, callback, 0));
        } else if (changes.containsKey("profile_image")) {
            DataMap values = new DataMap();
            values.putString(changes.get("profile_image").toString(), "profile_image");
            LeaderboardService.getInstance().updateUser(values, new ProfileFieldCallback(this, changes, callback, 0));
        } else {
            AppPrefs.putString("RT-ProfileData", profile.serialize());
            postChange();
            callback.onResult(null, null);
        }
    }
    public void saveProfile(DataMap changes, Callback callback) { updateProfile(changes, callback); }

    /**
     * Passes the error on; a change refused for want of a recent sign-in is explained here, so the
     * dialog shows nothing more for it.
     */
    public void handleError(Exception error, Callback callback) {
        if (error instanceof FirebaseAuthRecentLoginRequiredException) {
            AppContext.showAlert(0, "Sign In Again", "For your security, sign out and sign in again before you change your email address or password.");
        }
        if (callback != null) callback.onResult(null, error);
    }
}
