package com.welriria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welriria.apis.SettingsFragment;

import app.account.AppContext;
import app.account.AppPrefs;
import app.account.PushState;
import app.account.TrackSettings;
import app.account.TrackingController;

/**
 * The app's answers to its own and the system's broadcasts.
 */
public final class AppManager {
    /** Tracking mode bit (TrackingController.mode). */
    public static final int TRACKING = 4;

    private AppManager() {}

    /**
     * Settings changes (with the season switch), tracking start, stop and resume, and the
     * notification block state.
     */
    public static final class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            TrackingController tracking = TrackingController.getInstance();
            String action = String.valueOf(intent.getAction());
            switch (action) {
                case "com.welriria.action.startLogging":
                case "com.welriria.action.resumeLogging":
                    tracking.setMode(tracking.mode | TRACKING);
                    break;
                case "com.welriria.action.stopLogging":
                    tracking.setMode(tracking.mode & ~TRACKING);
                    break;
                case "android.app.action.APP_BLOCK_STATE_CHANGED":
                    // The topics show as off while the app's notifications are blocked.
                    PushState.getInstance().refresh();
                    break;
                default:
                    if (SettingsFragment.settingsChangedAction.equals(action)) {
                        AppContext.refreshSettings();
                        // A season chosen by hand is kept at later starts, and the screens'
                        // managers reload for it.
                        TrackSettings settings = AppContext.trackSettings;
                        if (AppPrefs.getBoolean("RT-ActiveSeason") != settings.storedSeason) {
                            AppPrefs.putBoolean("RT-ManualSeasonChange", true);
                            settings.applySeason();
                            AppContext.broadcast(".switchSeason");
                        }
                    }
                    break;
            }
        }
    }
}
