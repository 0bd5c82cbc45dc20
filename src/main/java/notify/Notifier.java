/*
 * Lazily creates one shared Notifier that holds the system notification manager.
 */
package notify;

import android.app.NotificationManager;
import android.content.Context;

import app.account.AppContext;

/**
 * The app's notifications, through the system's notification manager.
 */
public final class Notifier {
    private static Notifier instance;

    public final NotificationManager manager;

    private Notifier() {
        manager = (NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; AppContext.context must
     * already be set before the first call.
     */
    public static synchronized Notifier shared() {
        if (instance == null) instance = new Notifier();
        return instance;
    }
}
