/*
 * Holds process-wide state in static fields and sets it all up in onCreate: display metrics,
 * connectivity, feature flags derived from appType, preference defaults, the tracking notification
 * channel, the shared OkHttp client, the stored configuration and the Resort built from a bundled
 * resource, followed by one network request for the site configuration. The instance registers
 * itself with ProcessLifecycleOwner, so onStart, onResume, onPause and onStop follow the whole app
 * moving between foreground and background, not single activities. The static helpers for
 * broadcasts, resources, analytics, dialogs, the spinner and notifications read appContext,
 * localBroadcaster, analytics and currentActivity, so they depend on onCreate having run. The UI
 * helpers do nothing while currentActivity is null.
 */
package com.welriria.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import banners.BannerManager;

import com.google.android.gms.common.api.internal.j0_2;
import com.google.android.gms.common.internal.e0_2;
import com.google.ar.core.ArCoreApk;
import com.google.ar.sceneform.rendering.s1_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welriria.SNT.R;
import com.welriria.apis.SpinnerFragment;

import core.ActivityTracker;
import core.BadgeCounter;
import core.CloudMessaging;
import core.CloudStorage;
import core.ConfirmButtonListener;
import core.ContentCache;
import core.DataSource;
import core.Dates;
import core.DialogButtonListener;
import core.EventHandler;
import core.LocalDataSource;
import core.MessagingSettings;
import core.NetworkCallback;
import core.NetworkInterceptor;
import core.OverlayCache;
import core.Parameters;
import core.Preferences;
import core.PushCallback;
import core.PushNotifications;
import core.PushSettings;
import core.RequestQueue;
import core.Resort;
import core.ResortConfigListener;
import core.SessionCache;
import core.StatusCache;
import core.TrackTypes;
import core.Utils;
import core.ViewCache;

import data.Dictionary;
import data.NumberValue;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ResponseCallback;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import ui.BaseActivity;

public class TappedApp extends Application implements DefaultLifecycleObserver {

    /**
     * onCreate derives the feature flags from appType. checkArAvailability writes isArSupported,
     * onResume and onStop set isResumed, and onPause clears isActivityVisible, which starts as
     * true.
     */
    public static boolean isArSupported, isResumed, isActivityStarted, isActivityVisible = true, isNotRetailBuild, hasPremiumFeatures,
            isTrackingEnabled, isSharingEnabled, isMapEnabled, isSpecialEdition, isTablet;
    /**
     * Set once in onCreate from DisplayMetrics. isTablet divides the width by the density to get a
     * width in dp.
     */
    public static float screenDensity;
    public static int screenWidthPixels;
    public static final ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
    /**
     * Equals 86,400,000 ms. Because the field is long, products such as millisPerDay * 60 are
     * computed in long arithmetic.
     */
    public static final long millisPerDay = 24 * 60 * 60 * 1000;
    /**
     * Bound to the main looper, so the delayed AR availability retries run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static Context appContext;
    /**
     * Built in onCreate from the bundled "Resort" resource. onResume uses its id for the notice
     * URL and buildTrackingNotification uses its color, so both need onCreate to have finished.
     */
    public static Resort resort;
    /**
     * Null until switchStorageMode or other code assigns it. onResume calls switchStorageMode only
     * while this is still null.
     */
    public static DataSource dataSource;
    public static ConnectivityManager connectivityManager;
    /**
     * Non-null once the site configuration request has been enqueued, which keeps onCreate from
     * sending it twice. It stays null if building or enqueueing the request threw.
     */
    public static Call resortConfigCall;
    public static LocalBroadcastManager localBroadcaster;
    public static FirebaseAnalytics analytics;
    /**
     * After onCreate this is never null, because an empty Dictionary replaces a missing or
     * unparsable stored value. loadConfiguration replaces it only when a parse succeeds.
     */
    public static Dictionary configDictionary;
    /**
     * Non-null exactly while showSpinner has a spinner fragment added. Hiding it resets the field
     * to null.
     */
    public static SpinnerFragment spinnerFragment;
    /**
     * The dialog, toast and spinner helpers all return without effect while this is null.
     */
    public static BaseActivity currentActivity;
    public static NotificationManagerCompat notificationHelper;
    public static RequestQueue requestQueue;
    public static ShortcutInfoCompat shortcutInfo;
    /**
     * packageName stays "" until onCreate assigns it. Every getIdentifier lookup passes it, so
     * resource lookups made before then use an empty package name.
     */
    public static String packageName = "", instanceId, appName = "", versionName = "", apiBaseUrl, urlScheme = "";
    /**
     * The default of 1 is overwritten in onCreate by parsing R.string.app_enum. That resource must
     * hold an integer string, or startup throws NumberFormatException.
     */
    public static int appType = 1, appVersionCode;
    /**
     * Makes push registration in onStart happen once per process, even though onStart fires on
     * every return to the foreground.
     */
    public static boolean isPushRegistered;
    /**
     * Volatile so that a write from a non-UI thread is seen by readers on other threads. onCreate
     * seeds it from isNetworkAvailable.
     */
    public static volatile boolean isOnline;
    public static File filesDir;

    // Callback registration for tracking online state
    public static final NetworkCallback networkCallback = new NetworkCallback();

    /**
     * Sends -1 as the noteIndex extra and no noteTag extra.
     */
    public static void broadcastAction(String action) {
        broadcastWithExtras(action, -1, null);
    }
    /**
     * sendBroadcastSync runs the matching local receivers on the calling thread before it returns.
     * The noteTag extra is added only for a non-null tag, so receivers find it absent rather than
     * null. This needs localBroadcaster from onCreate.
     */
    public static void broadcastWithExtras(String action, int index, Serializable tag) {
        Intent intent = new Intent(action);
        intent.putExtra("noteIndex", index);
        if (tag != null) {
            intent.putExtra("noteTag", tag);
        }
        localBroadcaster.sendBroadcastSync(intent);
    }

    /**
     * Each call overwrites isArSupported with the latest answer. While ARCore reports a transient
     * state, the check reposts itself every 200 ms on mainHandler until a final state arrives.
     * appType 10 and 18 force false whatever the device supports.
     */
    public static void checkArAvailability() {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(appContext);
        // A transient state means the check is still running, so query again shortly
        if (availability.isTransient()) mainHandler.postDelayed(() -> checkArAvailability(), 200);
        isArSupported = availability.isSupported() && appType != 10 && appType != 18;
    }

    /**
     * Mode 1 always goes to CloudStorage.connect. Any other mode switches to local storage only
     * when no network is active or the cloudFirstRun flag is set. For example, mode 0 while online
     * with cloudFirstRun false still connects to cloud storage.
     */
    public static void switchStorageMode(final int mode) {
        if (mode != 1 && (!isNetworkAvailable() || Preferences.getBoolean("cloudFirstRun"))) {
            DataSource dataSource = TappedApp.dataSource;
            // Only a non-local source is stopped, so the shared LocalDataSource instance keeps
            // running when it is already current.
            if (dataSource != null && dataSource.getClass() != LocalDataSource.class) TappedApp.dataSource.stop();
            if (LocalDataSource.instance == null) LocalDataSource.instance = new LocalDataSource();
            DataSource localSource = LocalDataSource.instance;
            localSource.syncing = false;
            TappedApp.dataSource = localSource;
            // Stored as the string "0" because onResume reads it back through
            // Preferences.getStringInt.
            Preferences.shared.edit().putString("pref_useCloud", Integer.toString(0)).apply();
            // Listeners are notified only after dataSource already points at the local instance.
            DataSource.notifyChanged();
        }
        else CloudStorage.getInstance().connect();
    }

    /**
     * Static so the system can create it without an outer instance. It only logs boot completion
     * and package replacement, and it ignores any other action.
     */
    public static class RestartReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Log.i("RTTappedApp", "Boot Completed");
            } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                Log.i("RTTappedApp", "Package Replaced");
            }
        }
    }

    /**
     * Returns null for a non-positive id or when decoding runs out of memory. The OutOfMemoryError
     * is swallowed so a large icon cannot crash the caller.
     */
    public static Bitmap decodeBitmapResource(int resourceId) {

        if (resourceId > 0) try {
            return BitmapFactory.decodeResource(appContext.getResources(), resourceId);
        }
        catch (OutOfMemoryError ignored) { }
        return null;
    }
    /**
     * Resolves the name through getDrawableResourceId. An unknown or null name gives id 0, and
     * this method then returns null.
     */
    public static Drawable getDrawableByName(String name) {

        int resourceId = getDrawableResourceId(name);
        return resourceId > 0 ? ContextCompat.getDrawable(appContext, resourceId) : null;
    }
    /**
     * The name is lower-cased before lookup, so "Logo" and "logo" find the same drawable.
     * getIdentifier returns 0 when nothing matches.
     */
    public static int getDrawableResourceId(String imageName) {
        return imageName == null ? 0 : appContext.getResources().getIdentifier(
            imageName.toLowerCase(), "drawable", packageName
        );
    }
    /**
     * itemId becomes the single bundle key and name its value. A null itemId logs the event with
     * no parameters. Both paths need analytics, which is assigned last in onCreate.
     */
    public static void logAnalyticsEvent(String eventName, String itemId, String name) {

        if (itemId != null) {
            Bundle bundle = new Bundle(1);
            bundle.putString(itemId, name);
            TappedApp.analytics.logEvent(eventName, bundle);
        }
        else TappedApp.analytics.logEvent(eventName, (Bundle) null);
    }
    /**
     * Logs the standard Firebase screen_view event with the screen class and name as parameters.
     */
    public static void logScreenView(String screenClass, String screenName) {
        Bundle bundle = new Bundle(2);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        TappedApp.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
    /**
     * Reports true whenever a default network exists. It does not check that the network actually
     * reaches the internet.
     */
    public static boolean isNetworkAvailable() {

        return connectivityManager.getActiveNetwork() != null;
    }
    /**
     * Returns true only when the JSON parses to a Dictionary. A non-object result fails the cast
     * and lands in the catch, so the current configuration and stored values stay untouched and
     * the method returns false.
     */
    public static boolean loadConfiguration(String jsonString) {

        Dictionary dictionary = null;
        try {
            dictionary = (Dictionary) Utils.parseJson(jsonString);
            if (dictionary != null) {
                TappedApp.configDictionary = dictionary;
                // Persists the raw JSON so the next onCreate can restore configDictionary from it.
                // It also clears configurationValidDate_1 by storing a null date.
                Preferences.putString("configurationDictionary_1", jsonString);
                Preferences.putDate("configurationValidDate_1", null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dictionary != null;
    }
    public static void updateShortcuts(final ShortcutInfoCompat... shortcutInfos) {
        // A fresh single-thread executor runs one s1_2 task. shutdown still lets that task finish,
        // and the thread ends afterwards.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new s1_2(shortcutInfos, 8));
        executor.shutdown();
    }

    // User interface
    public static void showWarningAlert(int iconId, String title, String message) {

        // No dialog is built when no activity is current.
        BaseActivity activity = TappedApp.currentActivity;
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            // A non-positive iconId falls back to the default alert icon. The message is set only
            // when it is non-null.
            builder.setTitle(title).setIcon(iconId > 0 ? iconId : R.drawable.ic_dialog_alert)
                .setNegativeButton("OK", new DialogButtonListener(3));
            if (message != null) builder.setMessage(message);
            TappedApp.currentActivity.showDialog(builder.create(), "WarnAlert", false, false);
        }
    }
    public static void showToast(int gravity, String message) {

        BaseActivity activity = TappedApp.currentActivity;
        if (activity != null) {
            // The message is wrapped in red, enlarged, bold HTML markup, and any markup inside the
            // message is also rendered.
            Toast toast = Toast.makeText(activity, HtmlCompat.fromHtml("<font color='#ff0000' size='+2'><b>" +message+ "</b></font>", 0), Toast.LENGTH_SHORT);
            // A gravity of 0 or less keeps the platform's default toast position.
            if (gravity > 0) toast.setGravity(gravity, 0, 0);
            toast.show();
        }
    }
    /**
     * The positive button is always added. The negative button appears only when negativeButton is
     * non-null. Each ConfirmButtonListener gets 0 or 1, the tag and that button's event string,
     * and the tag also names the shown dialog.
     */
    public static void showConfirmDialog(String tag, String title, String message,
        String positiveButton, String negativeButton, String positiveEvents, String negativeEvents) {

        BaseActivity activity = TappedApp.currentActivity;
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            builder.setTitle(title).setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(positiveButton, new ConfirmButtonListener(0, tag, positiveEvents))
                .setMessage(message);
            if (negativeButton != null) builder.setNegativeButton(negativeButton, new ConfirmButtonListener(1, tag, negativeEvents));
            TappedApp.currentActivity.showDialog(builder.create(), tag, false, true);
        }
    }
    /**
     * A non-null message shows the spinner and null hides it. A show request is dropped when a
     * spinner is already present or the app is not resumed, so a second message never replaces the
     * first.
     */
    public static void showSpinner(String message) {

        FragmentActivity activity = TappedApp.currentActivity;
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (message != null) {
                if (TappedApp.spinnerFragment == null && isResumed) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    SpinnerFragment fragment = new SpinnerFragment();
                    fragment.setArguments(new Bundle());
                    fragment.message = message;
                    TappedApp.spinnerFragment = fragment;
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
                    // The current activity's layout must contain R.id.spinnerContainer for this
                    // add to find a parent.
                    transaction.add(R.id.spinnerContainer, fragment, "spinner");
                    // commitAllowingStateLoss avoids the IllegalStateException that commit throws
                    // after the activity has saved its state.
                    transaction.commitAllowingStateLoss();
                }
            }
            else if (TappedApp.spinnerFragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(TappedApp.spinnerFragment);
                transaction.commitAllowingStateLoss();
                // Cleared here so the next non-null message can show a new spinner.
                TappedApp.spinnerFragment = null;
            }
        }
    }
    /**
     * Treats key.toString() as a string resource name and returns the resolved text. The name
     * itself is returned when no resource matches, and "" is returned for a null key. onCreate
     * uses it with "app_urlScheme" to build the shortcut URI.
     */
    public static String getLocalizedString(Object key) {

        if (key != null) {
            String keyString = key.toString();
            int resourceId = appContext.getResources().getIdentifier(keyString, "string", packageName);
            keyString = resourceId != 0 ? appContext.getString(resourceId) : keyString;
            return keyString;
        }
        return "";
    }

    // Cancels pending requests and clears the cached application state
    public static void resetAll() {
        Preferences.reset();
        RequestQueue requestQueue = TappedApp.requestQueue;
        // Cancels every queued and running call on the shared OkHttp client, not only those
        // tracked in connections.
        RequestQueue.client.dispatcher().cancelAll();
        // Each entry whose "connection" value is an ExecutorService is shut down immediately,
        // which interrupts its running tasks. Entries with other values are skipped.
        for (HashMap connection : requestQueue.connections) {
            Object executor = connection.get("connection");
            if (executor instanceof ExecutorService) {
                ((ExecutorService) executor).shutdownNow();
            }
        }
        // Replaced with a new list rather than cleared, so a caller holding the old list keeps its
        // contents.
        requestQueue.connections = new ArrayList<>();
        try {
            // evictAll can throw IOException. The error is printed so that the remaining caches
            // are still cleared.
            RequestQueue.client.cache().evictAll();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        SessionCache.getInstance().clear();
        ContentCache.getInstance().clear();
        StatusCache.getInstance().clear();
        TrackTypes.getInstance().reset();
        // TrackTypes is reset before it is updated, so the update starts from a cleared state.
        TrackTypes.getInstance().update();
        OverlayCache.instance.clear();
        ViewCache viewCache = ViewCache.instance;
        // ViewCache.instance may be null, while OverlayCache.instance above is used without a
        // check.
        if (viewCache != null) {
            viewCache.clear();
        }
        EventHandler.getInstance().reset(31);
        Utils.refresh();
    }

    /**
     * noteType 3 adds Stop and Resume actions and noteType 4 adds Start Tracking, but only while
     * an activity is current. Any other type has no actions. Stop and Resume share request code 0,
     * yet they stay distinct PendingIntents because their intent actions differ.
     */
    public static Notification buildTrackingNotification(int noteType, String ticker, String title, String message) {

        Action action1 = null, action2 = null;
        Intent intent;
        PendingIntent actionIntent;
        BaseActivity activity = currentActivity;
        if (activity != null && (noteType == 3 | noteType == 4)) {
            if (noteType == 3) {
                intent = new Intent(EventHandler.ACTION_STOP);
                actionIntent = PendingIntent.getBroadcast(TappedApp.appContext, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                action1 = new Action.Builder(R.drawable.ic_note, "Stop", actionIntent).build();

                intent = new Intent(EventHandler.ACTION_RESUME);
                actionIntent = PendingIntent.getBroadcast(TappedApp.appContext, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                action2 = new Action.Builder(R.drawable.ic_note, "Resume", actionIntent).build();
            }
            else {
                intent = new Intent(EventHandler.ACTION_START);
                actionIntent = PendingIntent.getBroadcast(TappedApp.appContext, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                action2 = new Action.Builder(R.drawable.ic_note, "Start Tracking", actionIntent).build();
            }
        }
        // The tap target is the package's launcher activity class, carrying noteType, title and
        // message as extras. FLAG_UPDATE_CURRENT refreshes those extras each time the notification
        // is rebuilt.
        intent = new Intent(EventHandler.ACTION_OPEN);
        String className = appContext.getPackageManager().getLaunchIntentForPackage(packageName)
            .getComponent().getClassName();
        intent.setClassName(TappedApp.appContext, className);
        intent.putExtra("noteType", noteType);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        actionIntent = PendingIntent.getActivity(TappedApp.appContext, 0, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // ".tracking" is the channel id created in onCreate. Priority 1 is PRIORITY_HIGH and badge
        // type 2 is BADGE_ICON_LARGE. The badge number is 0 for noteType 1 and 1 for every other
        // type.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(TappedApp.appContext, ".tracking")
            .setSmallIcon(R.drawable.ic_note).setLargeIcon(decodeBitmapResource(R.mipmap.ic_launcher))
            .setColor(TappedApp.resort.color).setContentTitle(title).setContentText(message).setTicker(ticker)
            .setPriority(1).setBadgeIconType(2).setOngoing(true).setCategory("alarm")
            .setContentIntent(actionIntent).setNumber(noteType == 1 ? 0 : 1);
        if (action1 != null) builder.addAction(action1);
        if (action2 != null) builder.addAction(action2);
        return builder.build();
    }
    /**
     * Shows a fixed message under the dialog tag "ReachableAlert", with a single OK button handled
     * by DialogButtonListener(4).
     */
    public static void showNoInternetAlert(String title) {

        BaseActivity activity = TappedApp.currentActivity;
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            builder.setTitle(title).setIcon(R.drawable.ic_dialog_alert)
                .setMessage("There is no internet connection").setNegativeButton("OK", new DialogButtonListener(4));
            TappedApp.currentActivity.showDialog(builder.create(), "ReachableAlert", true, true);
        }
    }

    // Application lifecycle handlers
    @Override
    public final void onStop(LifecycleOwner owner) {

        // ProcessLifecycleOwner calls this after the last activity stops, not on each activity
        // change. Clearing isResumed keeps showSpinner from adding spinners while the app is in
        // the background.
        isResumed = false;
        EventHandler.getInstance().pause(2);
        broadcastAction(".appToBackground");
    }
    @Override // application starts
    public final void onStart(LifecycleOwner owner) {

        // Register for notifications
        if (!isPushRegistered) {
            // apiKey and senderId are read but not used in this method.
            String apiKey = PushSettings.apiKey, senderId = MessagingSettings.senderId;

            final PushNotifications notificationParams = PushNotifications.getInstance();
            notificationParams.pushManager.registerForPushNotificationsWithoutPermission(
                new PushCallback(notificationParams, 1));

            BadgeCounter.getInstance().reset();

            if (TappedApp.appType == 17) {
                CloudMessaging.register();
            }
            // The flag is set only after registration code has run without throwing. If any step
            // throws, the next onStart tries again.
            isPushRegistered = true;
        }
    }
    @Override // at application startup and when returning from background
    public final void onResume(LifecycleOwner owner) {
        // isResumed is set before any other step in this method.
        isResumed = true;
        EventHandler eventHandler = EventHandler.getInstance();
        eventHandler.resume();

        // Check the storage mode
        if (Preferences.shared.contains("cloudFirstRun") && dataSource == null) {
            // Runs only when a cloudFirstRun flag has been stored and no dataSource exists yet.
            // The stored pref_useCloud string is passed as the mode.
            switchStorageMode(Preferences.getStringInt("pref_useCloud"));
        }
        // Update parameters
        Parameters parameters = Parameters.getInstance();
        parameters.update();

        // Update track types
        TrackTypes.getInstance().update();

        // Check for banner file updates
        if (BannerManager.instance == null) {
            // Created once per process, seeded from the banner dictionary saved in preferences,
            // and checked for updates on every resume.
            BannerManager.instance = new BannerManager(17);
            BannerManager.instance.dictionary = (Dictionary) Preferences.getObject("bannerDictionary");
        }
        BannerManager.instance.checkForUpdates();

        // Check for application notice
        final j0_2 noticeCheck = j0_2.c();
        // The notice request is sent at most once an hour, only when a is false and a network is
        // available. For example, with lastNoticeCheck at 10:00, a resume at 10:30 skips the
        // request and one at 11:01 sends it.
        Date lastCheckDate = Preferences.getDate("lastNoticeCheck");
        if ((lastCheckDate == null || System.currentTimeMillis() > lastCheckDate.getTime() + 60 * 60 * 1000)
            && !noticeCheck.a && isNetworkAvailable()) {

            // a is set to true before the request is enqueued, so a second resume before the
            // response arrives does not send another.
            noticeCheck.a = true;
            Request.Builder builder = new Request.Builder();
            // noticeCheck.e is used as a format string that receives the resort id, so resort must
            // already be set by onCreate.
            builder.url(String.format((String) noticeCheck.e, resort.getId()));

            // Check if there is a cached eTag value
            if (Preferences.shared.contains("lastNoticeETag")) {
                // This will cause the server to return 304 "Not Modified" if
                // the data has not changed since we last downloaded it.
                builder.header("If-None-Match", Preferences.getString("lastNoticeETag"));
            }
            Request request = builder.build();
            // The response goes to an e0_2 built around noticeCheck. This method never writes
            // lastNoticeCheck or lastNoticeETag.
            e0_2 callback = new e0_2(noticeCheck, 28);
            RequestQueue.enqueue(request, callback);
        }
        // Check for tags updates
        PushNotifications notificationParams = PushNotifications.getInstance();
        // The tags URL is fetched on this resume unless Utils.isSameDay matches the stored
        // tagsCheckDate.
        if (!Utils.isSameDay(null, Preferences.getDate("tagsCheckDate"))) {
            requestQueue.fetch(
                notificationParams.tagsUrl, new com.welriria.apis.ApiCallback(notificationParams, 2));
        }
        // Reset app badge count
        BadgeCounter.getInstance().reset();

        // Sent after all the checks above have been started, not after they have finished.
        broadcastAction(".appToForeground");
    }
    @Override
    public final void onPause(LifecycleOwner owner) {

        // Only clears isActivityVisible, which starts as true. This method leaves isResumed
        // unchanged.
        isActivityVisible = false;
    }

    // Application init
    @Override
    public final void onCreate() {
        super.onCreate();
        // Registering here makes this instance receive the process-level onStart, onResume,
        // onPause and onStop callbacks.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Initialize device display properties
        DisplayMetrics dimensions = getResources().getDisplayMetrics();
        screenDensity = dimensions.density;
        screenWidthPixels = dimensions.widthPixels;

        // Initialize local broadcast manager to allow receipt of public events
        appContext = getApplicationContext();
        // appContext and localBroadcaster are assigned early because the static helpers and the
        // later steps of onCreate depend on them.
        localBroadcaster = LocalBroadcastManager.getInstance(appContext);

        // Connectivity manager
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // This is only the initial value, taken from whether a default network exists at launch.
        isOnline = isNetworkAvailable();

        // Set application type
        appType = Integer.parseInt(getString(R.string.app_enum));
        if (appType == 17) {
            instanceId = FirebaseInstanceId.getInstance().getId();
        }
        // Check for ARCore capabilities
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        String openGlVersion = activityManager.getDeviceConfigurationInfo().getGlEsVersion();
        // The GL ES version string is parsed as a number. For example, "3.2" runs the AR check,
        // while "2.0" skips it and isArSupported stays false. Exceptions from ARCore are ignored
        // so startup continues.
        if (Double.parseDouble(openGlVersion) >= 3.0) try {
            checkArAvailability();
        }
        catch (Exception ignored) { }

        // Initialize feature flags
        apiBaseUrl = "https://api.app.example/api/v1/";
        isSpecialEdition = appType == 2 || appType == 7 || appType == 5
            | appType == 13 || appType == 6;
        // appType 18 disables sharing, tracking and isNotRetailBuild, while it still counts toward
        // hasPremiumFeatures below.
        isSharingEnabled = appType != 18;
        isNotRetailBuild = appType != 18;
        isMapEnabled = true;
        hasPremiumFeatures = appType == 2 || appType == 17 || appType == 3
            || appType == 21 || appType == 25 || appType == 24 || appType == 26 || appType == 22
            || appType == 23 || appType == 27 || appType == 16 || appType == 20 || appType == 18
            || appType ==7 || appType == 19 || appType == 5 || appType == 13 || appType == 6 || appType == 28;
        isTrackingEnabled = appType != 18;
        urlScheme = getString(R.string.app_urlScheme);

        // Register preferences
        s3.a0_2.e(appContext, R.xml.preferences_main);
        s3.a0_2.e(appContext, R.xml.preferences_track);
        s3.a0_2.e(appContext, R.xml.preferences_refresh);
        Preferences.registerParameter("leaderboardHideName", "LeaderParameters");
        Preferences.registerParameter("stravaWinterType", "StravaWinterParameters");
        Preferences.registerParameter("stravaSummerType", "StravaSummerParameters");

        // Set the initial app preferences values if necessary
        SharedPreferences preferences = Preferences.shared;

        // Each default is written only when its key is absent, so values changed by the user
        // survive later launches.
        if (!preferences.contains("localPushEnabled")) {
            Preferences.putBoolean("localPushEnabled", true);
        }
        if (!preferences.contains("notificationStatus")) {
            Preferences.putInt(1, "notificationStatus");
        }
        if (!preferences.contains("notificationCheckDate")) {
            // On the very first launch, the notification check date is set 300,000 ms, or five
            // minutes, ahead.
            long nextInterval = System.currentTimeMillis() + (5 * 60 * 1000);
            Preferences.putDate("notificationCheckDate", new Date(nextInterval));
        }
        int patchLevel = Preferences.getInt("prefsPatchLevel");
        // Raises the stored patch level to 1 when it is lower. Higher levels are left as they are.
        if (patchLevel < 1) {
            Preferences.putInt(1, "prefsPatchLevel");
        }

        Utils.metricUnits = Preferences.getFlag("pref_units");

        packageName = getPackageName();
        filesDir = getFilesDir();

        // Get the version of this application
        PackageManager packageManager = getPackageManager();

        // Get app capabilities
        packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        // Check for a phone and tablet device
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The device counts as a tablet when the telephony service exists and either has no voice
        // capability or has no SIM, or when the width exceeds 600 dp. For example, 1600 px at
        // density 2.0 is 800 dp, which counts as a tablet, while 1200 px at density 2.0 is 600 dp,
        // which does not pass the width test.
        isTablet = telephonyManager != null && (
            !telephonyManager.isVoiceCapable() || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
            || screenWidthPixels / screenDensity > 600;

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            // The long version code is narrowed to an int. When the package lookup fails,
            // versionName becomes "Unknown" and appVersionCode keeps its previous value.
            appVersionCode = (int) packageInfo.getLongVersionCode();
        }
        catch (PackageManager.NameNotFoundException ignored) {
            versionName = "Unknown";
        }

        // Set up a channel for tracking notifications
        notificationHelper = NotificationManagerCompat.from(appContext);
        // The id ".tracking" must match the channel id used in buildTrackingNotification. High
        // importance lets tracking notifications alert the user.
        NotificationChannel channel = new NotificationChannel(".tracking", "Tracking & Sharing", NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        notificationHelper.createNotificationChannel(channel);

        // Channels under these old ids are deleted on every launch.
        notificationHelper.deleteNotificationChannel(packageName + "_on");
        notificationHelper.deleteNotificationChannel(packageName + "_off");

        notificationHelper.deleteNotificationChannel("glympse_message_channel");
        notificationHelper.deleteNotificationChannel("glympse_channel");
        notificationHelper.deleteNotificationChannel("glympse_user_msg_channel");

        // Create a basic cached HTTP connection
        RequestQueue queue = new RequestQueue();
        // A new RequestQueue is made on every onCreate, but the static client is built only while
        // it is still null.
        queue.connections = new ArrayList<>();
        if (RequestQueue.client == null) {
            File cacheDir = new File(filesDir.getPath(), "okhttp3Cache");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            // A 10 MiB (10,485,760-byte) HTTP cache is stored under filesDir/okhttp3Cache. mkdir
            // creates only that one level, which works because filesDir already exists.
            Cache cache = new Cache(cacheDir, 10L * 1024 * 1024);
            ConnectionSpec modernSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledTlsVersions().allEnabledCipherSuites().build();
            ConnectionSpec compatibleSpec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .allEnabledTlsVersions().allEnabledCipherSuites().build();
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // Modern TLS, compatible TLS and cleartext specs are all accepted, so plain HTTP URLs
            // are allowed as well.
            clientBuilder.connectionSpecs(Arrays.asList(modernSpec, compatibleSpec, ConnectionSpec.CLEARTEXT));
            clientBuilder.addNetworkInterceptor(new NetworkInterceptor());
            clientBuilder.cache(cache);
            RequestQueue.client = clientBuilder.build();
            // Raises OkHttp's per-host concurrency limit from its default of 5 to 12.
            RequestQueue.client.dispatcher().setMaxRequestsPerHost(12);
            Logger.getLogger(OkHttpClient.class.getName()).setLevel(Level.FINE);
        }
        requestQueue = queue;

        // Check for launches since the last update
        if (Preferences.getInt("versionNumber") != appVersionCode) {
            Preferences.reset();
            Date reviewDate = Preferences.getDate("lastReviewedDate");
            if (reviewDate != null) {
                // A review date is kept for 60 days, which is 5,184,000,000 ms, and removed once
                // it is older than that.
                long deferInterval = reviewDate.getTime() + millisPerDay * 60;
                if (deferInterval < System.currentTimeMillis()) Preferences.remove("lastReviewedDate");
            }
            Preferences.remove("declinedToRate");

            // The next review check is scheduled 3 days ahead, which is 259,200,000 ms.
            long nextInterval = System.currentTimeMillis() + millisPerDay * 3;
            Preferences.putDate("reviewCheckDate", new Date(nextInterval));

            try {
                // The HTTP cache is emptied after an upgrade so that responses cached by the
                // previous version are not served.
                RequestQueue.client.cache().evictAll();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            Resort.versionUpgraded = true; // version upgraded
        }
        // Get the configuration
        TappedApp.configDictionary = (Dictionary) Utils.parseJson(Preferences.getString("configurationDictionary_1"));
        if (TappedApp.configDictionary == null) {
            TappedApp.configDictionary = new Dictionary();
        }
        // Initialize shortcuts
        ShortcutInfoCompat.Builder shortcutBuilder = new ShortcutInfoCompat.Builder(appContext, "id1")
            .setShortLabel("Check for Update")
            .setIcon(IconCompat.createWithResource(appContext, R.drawable.square_and_arrow));
        // The scheme comes from the app_urlScheme string resource, which is the same resource
        // urlScheme was read from above. The shortcut is only built and stored here.
        String shortcutUri = getLocalizedString("app_urlScheme") + "://shortcut/update";
        shortcutBuilder.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(shortcutUri)));
        TappedApp.shortcutInfo = shortcutBuilder.build();

        // Parse the initial resort configuration
        Resort resort = new Resort();
        // The bundled resource must provide timeZone and latitude. A missing latitude makes the
        // doubleValue call below throw during startup.
        Dictionary dictionary = (Dictionary) Utils.loadResource(null, "Resort");
        resort.dictionary = dictionary;

        // Extract the database settings
        resort.seasonsEnabled = dictionary.getBoolean("seasonsEnabled");
        resort.logoEnabled = dictionary.getBoolean("logoEnabled");
        resort.hemisphere = dictionary.getBoolean("hemisphere");

        TimeZone timeZone = TimeZone.getTimeZone(dictionary.getString("timeZone"));
        // This changes the JVM-wide default time zone, so all later Date and Calendar work in the
        // process uses the resort's zone. An unknown id gives GMT.
        TimeZone.setDefault(timeZone);
        Dates.zoneId = timeZone.toZoneId();
        Utils.calendar.setTimeZone(timeZone);

        NumberValue latitude = (NumberValue) dictionary.get("latitude");
        // Scaling by the cosine of the latitude gives the east-west distance covered by one degree
        // of longitude. For example, at 45° this is 0.7071 × 111,111, or about 78,567 m.
        resort.metersPerDegree = Math.abs(Math.cos(Math.toRadians(latitude.doubleValue())) * 111111L); // one degree is about 111,111 meters

        // Refresh the season if necessary
        if (Resort.versionUpgraded) {
            // After an upgrade, the stored season is reset to "1" for winter or "0" otherwise.
            // setSeason then reads it back as a flag.
            int type = resort.isWinter() ? 1 : 0;
            Preferences.shared.edit().putString("pref_season", Integer.toString(type)).apply();
        }
        resort.setSeason(Preferences.getFlag("pref_season"));
        TappedApp.resort = resort;

        // Get the configuration from server
        if (TappedApp.resortConfigCall == null) {
            RequestQueue configQueue = TappedApp.requestQueue;
            String configUrl = String.format("https://functions.app.example/getSiteConfig?siteId=%s", resort.getId());
            ResortConfigListener listener = new ResortConfigListener();
            Call call = null;
            try {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(configUrl);
                requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                Request request = requestBuilder.build();
                call = RequestQueue.enqueue(request, new ResponseCallback(configQueue, listener, request, 0));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            TappedApp.resortConfigCall = call;
        }

        // Register network callback
        try {
            // A failure to register is printed and startup continues, so isOnline keeps its
            // initial value.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Get application name
        appName = getString(R.string.app_name);

        // Register callback for computing active class
        registerActivityLifecycleCallbacks(new ActivityTracker());
        // Called only after the resort, the time zone and the request queue have been set up.
        Utils.refresh();

        // initialize the firebase analytics library
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(
            Preferences.getFlag("pref_analytics"));
    }
}
