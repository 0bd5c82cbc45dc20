package callbacks;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.account.AppContext;

/**
 * The app's task completions, picked by kind: 22 the remote configuration's fetch, 23 the start's
 * token and configuration check.
 */
public final class CompletionListener<T> implements OnCompleteListener<T> {
    public final int kind;

    public CompletionListener(int kind) { this.kind = kind; }

    @Override
    public void onComplete(@NonNull Task<T> task) {
        switch (kind) {
            case 22:
                // Freshly activated values change the settings that depend on them.
                if (task.isSuccessful() && Boolean.TRUE.equals(task.getResult())) AppContext.refreshSettings();
                break;
            default:
                if (!task.isSuccessful()) Log.e("AppContext", "Start check failed", task.getException());
                break;
        }
    }
}
