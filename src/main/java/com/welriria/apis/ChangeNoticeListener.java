package com.welriria.apis;

import android.content.DialogInterface;

import app.account.AppPrefs;

/**
 * OK on the leaderboard change notice: it counts as shown today, once more.
 */
public final class ChangeNoticeListener implements DialogInterface.OnClickListener {
    public final int shownCount;

    public ChangeNoticeListener(int shownCount) { this.shownCount = shownCount; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPrefs.putInt(shownCount + 1, "RT-LeaderboardChangeFlaggedCount");
        AppPrefs.putDate("RT-LeaderboardChangeFlaggedDate", null);
    }
}
