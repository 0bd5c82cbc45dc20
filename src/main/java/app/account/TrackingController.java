package app.account;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.welriria.SNT.R;
import com.welriria.app.AppManager;
import com.welriria.cells.MultiActionReceiver;

import data.DataMap;

/**
 * The tracking and sharing modes, and the battery rules that suspend them. Tracking records
 * locations into today's log (ProviderHolder) through LocationMonitor; a suspended mode comes back
 * when the battery allows it again.
 */
public final class TrackingController {
    public static final String ACTION_STATE_CHANGED = ".trackingChanged";
    public static final String trackingChangedAction = ACTION_STATE_CHANGED;
    /** The lowest battery level tracking runs on, for each "RT-BatteryLevel" choice. */
    public static final float[] batteryModes = { 0f, 0.1f, 0.2f, 0.3f };
    /** The notification channel and id of the tracking notification. */
    public static final String CHANNEL = ".tracking";
    public static final int NOTIFICATION_ID = 1;
    private static TrackingController instance;

    /** Mode bits: 4 tracking, 8 sharing. suspendedMode is the mode a battery rule turned off. */
    public int mode, suspendedMode, shareCount, sharingGroupId;
    public float batteryLevel = 1f;
    /** Tracking and sharing are suspended below this battery level ("RT-AutoSuspend"). */
    public float batteryMode;

    public static synchronized TrackingController getInstance() {
        if (instance == null) instance = new TrackingController();
        return instance;
    }
    public static TrackingController shared() { return getInstance(); }

    private TrackingController() {
        batteryMode = batteryModes[AppPrefs.getInt("RT-BatteryLevel")];
        sharingGroupId = AppPrefs.getInt("RT-SharingGroupId");
        // The battery and Battery Saver rules (MultiActionReceiver kind 12).
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) AppContext.context.registerReceiver(new MultiActionReceiver(this, 12), filter, Context.RECEIVER_NOT_EXPORTED);
        else AppContext.context.registerReceiver(new MultiActionReceiver(this, 12), filter);
    }

    /** Sets the mode bits: location updates follow them, and tracking turned off stores the log. */
    public void setMode(int mode) {
        int old = this.mode;
        this.mode = mode;
        suspendedMode = 0;
        LocationMonitor.getInstance().update(mode);
        if ((old & AppManager.TRACKING) != 0 && (mode & AppManager.TRACKING) == 0) ProviderHolder.shared.finishLog();
        if ((mode & AppManager.TRACKING) != 0) notify(2, "Tracking", "Tracking is on");
        else NotificationManagerCompat.from(AppContext.context).cancel(NOTIFICATION_ID);
        AppContext.broadcast(ACTION_STATE_CHANGED);
    }

    /** Switches the bits of change (4 tracking, 8 sharing) on, or off when it has bit 16. */
    public void setState(int change) {
        setMode((change & 16) != 0 ? mode & ~(change & 0xc) : mode | (change & 0xc));
    }

    /** setState, once the current work is done. */
    public void postEvent(int change) { AppContext.handler.post(() -> setState(change)); }

    /** Applies changed settings (battery level, auto-suspend) to the current battery state. */
    public void applySettings() { onBatteryChanged(); }

    /**
     * Below batteryMode, tracking and sharing are suspended when "RT-AutoSuspend" is set; once the
     * battery allows it again (and Battery Saver is off), the suspended mode comes back.
     */
    public void onBatteryChanged() {
        if (batteryLevel < batteryMode) {
            if ((mode & 0xc) != 0 && AppPrefs.getBoolean("RT-AutoSuspend"))
                showWarning(String.format("The battery is at %d%%. Tracking and sharing are suspended until it is charged.", Math.round(batteryLevel * 100)));
        } else if (suspendedMode != 0 && !powerSaving()) {
            setMode(suspendedMode);
        }
    }

    private static boolean powerSaving() {
        PowerManager powerManager = (PowerManager) AppContext.context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isPowerSaveMode() || powerManager.getLocationPowerSaveMode() > 0;
    }

    /**
     * Suspends tracking and sharing (kept in suspendedMode until they come back) and says why: in
     * an alert while the app is on screen, and in the notification with Stop and Resume.
     */
    public void showWarning(String message) {
        if ((mode & 0xc) != 0) {
            int suspended = mode;
            setMode(0);
            suspendedMode = suspended;
        }
        notify(3, "Tracking Suspended", message);
        if (AppContext.isStarted) AppContext.showAlert(0, "Tracking", message);
    }

    /** The group the location is shared with ("RT-SharingGroupId"); 0 for none ends sharing. */
    public void setSharingGroupId(int groupId) {
        sharingGroupId = groupId;
        AppPrefs.putInt(groupId, "RT-SharingGroupId");
        if (groupId == 0 && (mode & 8) != 0) setState(24);
    }

    /** Shares the location with the user's group of an invitation, as the sharing menu does. */
    public void joinSharedGroup(int groupId) {
        LeaderboardService service = LeaderboardService.getInstance();
        service.fetchGroups((result, error) -> {
            DataMap group = service.groupForId(groupId);
            if (group != null) service.setSharingGroup(group);
        });
    }

    /**
     * The tracking notification. noteType 3 (suspended) has Stop and Resume, 4 (at the resort
     * without tracking) has Start Tracking; their broadcasts reach AppManager.MainReceiver.
     */
    public void notify(int noteType, String title, String message) {
        Context context = AppContext.context;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Tracking & Sharing", NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_note).setContentTitle(title).setContentText(message)
                .setOngoing(noteType != 4).setNumber(noteType == 1 ? 0 : 1);
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        if (noteType == 3) {
            builder.addAction(R.drawable.ic_note, "Stop", action("com.welriria.action.stopLogging"));
            builder.addAction(R.drawable.ic_note, "Resume", action("com.welriria.action.resumeLogging"));
        } else if (noteType == 4) {
            builder.addAction(R.drawable.ic_note, "Start Tracking", action("com.welriria.action.startLogging"));
        }
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    private static PendingIntent action(String action) {
        Intent intent = new Intent(action).setClass(AppContext.context, AppManager.MainReceiver.class);
        return PendingIntent.getBroadcast(AppContext.context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
