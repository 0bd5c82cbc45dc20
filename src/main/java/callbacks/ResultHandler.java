package callbacks;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentResultListener;

import app.account.LeaderboardService;

/**
 * A choice made in a list dialog (ListDialogFragment's result: "index", "defaultKey"), picked by
 * kind: 6 the leaderboard's "Name on Leaderboards", which is sent to the server.
 */
public final class ResultHandler implements FragmentResultListener {
    public final int kind;

    public ResultHandler(int kind) { this.kind = kind; }

    @Override
    public void onFragmentResult(@NonNull String key, @NonNull Bundle result) {
        LeaderboardService.shared().updateDisplaySetting(result.getInt("index"));
    }
}
