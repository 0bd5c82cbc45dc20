package callbacks;

import app.account.ProfileHolder;
import app.account.TaggedCallback;
import callback.Callback;

/**
 * Completions that retry work once the app token is settled, picked by kind: 7 sends a profile
 * request again after its token was renewed.
 */
public final class RetryCallback implements Callback {
    public final Object target;
    public final int kind;

    public RetryCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onResult(Object result, Exception error) {
        if (kind == 7 && error == null) ((ProfileHolder) ((TaggedCallback) target).target).send();
    }
}
