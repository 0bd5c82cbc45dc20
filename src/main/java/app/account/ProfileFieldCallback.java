package app.account;

import callback.Callback;
import data.DataMap;

/**
 * Answers of the account server about the profile, picked by kind: 0 the picture stored and 1 the
 * display name stored (each then removed from the changes, and the next change made); 2 the
 * profile fetched again; 3 the sign-in (the account, with its user).
 */
public final class ProfileFieldCallback implements Callback {
    public final AuthManager owner;
    public final DataMap changes;
    public final Callback callback;
    public final int kind;

    public ProfileFieldCallback(AuthManager owner, DataMap changes, Callback callback, int kind) {
        this.owner = owner;
        this.changes = changes;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onResult(Object result, Exception error) {
        switch (kind) {
            case 0:
            case 1:
                if (error != null) {
                    owner.handleError(error, callback);
                    return;
                }
                String key = kind == 0 ? "profile_image" : "display_name";
                owner.profile.put(changes.get(key), key);
                changes.remove(key);
                owner.updateProfile(changes, callback);
                break;
            case 2:
                if (error == null) owner.takeUser((DataMap) result);
                break;
            default:
                if (error != null) {
                    owner.auth.signOut();
                    owner.handleError(error, callback);
                    return;
                }
                owner.takeUser(((DataMap) result).getMap("user"));
                callback.onResult(null, null);
                break;
        }
    }
}
