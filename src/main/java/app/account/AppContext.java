package app.account;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.ar.core.ArCoreApk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welriria.SNT.R;
import com.welriria.apis.ResultCallback;
import com.welriria.apis.SpinnerFragment;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.time.OffsetDateTime;

import callback.Callback;
import data.DataMap;
import net.CallbackAdapter;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import ui.HostActivity;

/**
 * The app's shared context and state, created at startup by RTConfigManagerInitializer. It keeps
 * the current activity, broadcasts the app's moves to the foreground and background and the
 * network's return, and shows messages through the current host activity.
 */
public class AppContext extends ContextWrapper implements Application.ActivityLifecycleCallbacks, LifecycleEventObserver {
    public static AppContext instance;
    public static Context context;
    public static Resources resources;
    public static String packageName, appName = "", appTitle = "", versionName = "", urlScheme, masterId, baseUrl, storeId;
    public static float density = 1;
    public static int screenWidth, resortId, versionCode;
    public static boolean isTablet, isStarted, supports3d, cloudFirstRun;
    public static File filesDir;
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** Feature flags: some set per resort at startup, the rest by refreshSettings. */
    public static boolean showPrices, showSnow, showRatings, showMap, showLogo, showWeather, showAlerts,
            stravaEnabled, leaderboardEnabled, speedEnabled, hideSpeeds;

    public static final long dayMillis = 24 * 60 * 60 * 1000L;
    /** The review prompt's unit of time, one day. */
    public static final long reviewInterval = dayMillis;
    /** How long a notice or a cached image counts as new. */
    public static final long NOTE_INTERVAL = 7 * dayMillis, cacheIntervalMillis = dayMillis;

    /** The resort and season settings, known under several names. */
    public static TrackSettings trackSettings, resort, resortInfo, settings, config;
    /** The configuration the server last sent. */
    public static DataMap configDictionary;

    public static LocalBroadcastManager broadcastManager;
    public static ConnectivityManager connectivityManager;
    public static volatile boolean networkStatus;
    public static final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(@NonNull Network network) {
            boolean wasOnline = networkStatus;
            networkStatus = true;
            if (!wasOnline) handler.post(() -> broadcast(".networkOn"));
        }

        @Override public void onLost(@NonNull Network network) { networkStatus = loadNetworkStatus(); }
    };

    public static HttpClient httpClient;
    /** The app token request and the configuration request under way, if any. */
    public static Call pendingTokenRequest, activeRequest;

    public static FirebaseMessaging messaging;
    public static FirebaseAuth auth;
    public static FirebaseAnalytics analytics;

    /** The current host activity, under both names, while one is started. */
    public static HostActivity activity, hostActivity;
    public static Object activePage;
    private static SpinnerFragment spinner;

    public static final Drawable backgroundDrawable = new ColorDrawable(Color.TRANSPARENT);
    public static Drawable dialogBackground;
    public static final Theme theme = new Theme();

    /** The colours the screens draw with. */
    public static final class Theme {
        public int accentColor;
    }

    public AppContext(Context base) {
        super(base);
        // A new start has no requests under way.
        pendingTokenRequest = activeRequest = null;
        tokenWaiters.clear();
        AppPrefs.sharedPrefs = AppPrefs.prefs = PreferenceManager.getDefaultSharedPreferences(base);
        AppPrefs.storedBefore = AppPrefs.sharedPrefs.getAll().keySet();
        resources = base.getResources();
        dialogBackground = new ColorDrawable(ContextCompat.getColor(base, R.color.popupBackgroundColor));
        theme.accentColor = ContextCompat.getColor(base, R.color.themeColor);
    }

    // Activity and process lifecycle

    @Override public void onActivityCreated(@NonNull Activity a, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(@NonNull Activity a) {
        if (a instanceof HostActivity) activity = hostActivity = (HostActivity) a;
    }
    @Override public void onActivityResumed(@NonNull Activity a) { onActivityStarted(a); }
    @Override public void onActivityPaused(@NonNull Activity a) {}
    @Override public void onActivityStopped(@NonNull Activity a) {}
    @Override public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle outState) {}
    @Override public void onActivityDestroyed(@NonNull Activity a) {
        if (a == activity) activity = hostActivity = null;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            isStarted = true;
            broadcast(".appToForeground");
        } else if (event == Lifecycle.Event.ON_STOP) {
            isStarted = false;
            broadcast(".appToBackground");
        }
    }

    // Broadcasts

    /** Sent to the app's own receivers at once, with index -1 and no tag. */
    public static void broadcast(String action) { broadcast(action, -1, null); }
    public static void postNotification(String action) { broadcast(action); }
    public static void sendBroadcast(String action) { broadcast(action); }

    /** The tag, when given, travels as the extra "noteTag" and the index as "noteIndex". */
    public static void broadcast(String action, int index, Serializable tag) {
        Intent intent = new Intent(action);
        intent.putExtra("noteIndex", index);
        if (tag != null) intent.putExtra("noteTag", tag);
        broadcastManager.sendBroadcastSync(intent);
    }

    // Network

    /** Only whether a network is active, not whether it reaches the internet. */
    public static boolean isNetworkAvailable() { return connectivityManager.getActiveNetwork() != null; }
    public static boolean loadNetworkStatus() { return isNetworkAvailable(); }
    public static boolean isOnline() { return networkStatus; }

    // Analytics: events are logged only while the user allows it.

    public static void logEvent(Bundle params, String event) { analytics.logEvent(event, params); }

    public static void logEvent(String category, String name) {
        Bundle params = new Bundle(1);
        params.putString("item_name", name);
        logEvent(params, category);
    }
    public static void trackEvent(String category, String name) { logEvent(category, name); }

    // Messages through the current host activity

    /** An alert with an OK button; icon 0 gives the standard alert icon. */
    public static void showAlert(int icon, String title, String message) {
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title)
                .setIcon(icon > 0 ? icon : android.R.drawable.ic_dialog_alert).setNegativeButton("OK", null);
        if (message != null) builder.setMessage(message);
        activity.showDialog(builder.create(), "WarnAlert", false, false);
    }
    public static void showError(int icon, String title, String message) { showAlert(icon, title, message); }
    public static void showNotice(int icon, String title, String message) { showAlert(icon, title, message); }

    /** An error made by ApiUtils.makeError reads "title: reason". */
    public static void showError(Exception error) {
        String text = String.valueOf(error.getMessage());
        int split = text.indexOf(": ");
        if (split > 0) showAlert(0, text.substring(0, split), text.substring(split + 2));
        else showAlert(0, "Error", text);
    }

    /** A short message; a gravity of 0 keeps the default place. */
    public static void showMessage(int gravity, String message) {
        if (activity == null) return;
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        if (gravity > 0) toast.setGravity(gravity, 0, 0);
        toast.show();
    }
    public static void showMessage(String message) { showMessage(0, message); }

    /** A message shows the spinner over the screen; null takes it away. */
    public static void showProgress(String message) {
        if (activity == null) return;
        FragmentManager manager = activity.getSupportFragmentManager();
        if (message != null) {
            if (spinner == null) {
                spinner = new SpinnerFragment();
                spinner.message = message;
                manager.beginTransaction().add(R.id.spinnerContainer, spinner, "spinner").commitAllowingStateLoss();
            }
        } else if (spinner != null) {
            manager.beginTransaction().remove(spinner).commitAllowingStateLoss();
            spinner = null;
        }
    }

    /** A status line under the title; null clears it. */
    public static void showStatus(String message) {
        ActionBar bar = activity == null ? null : activity.getSupportActionBar();
        if (bar != null) bar.setSubtitle(message);
    }

    public static void setActivePage(Object page) { activePage = page; }

    // Images by name, from the app's drawables

    /** The drawable resource of that name (lower case), 0 when there is none. */
    public static int resourceId(String name) {
        return name == null ? 0 : resources.getIdentifier(name.toLowerCase(), "drawable", packageName);
    }

    public static Drawable drawableNamed(String name) {
        int id = resourceId(name);
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }
    public static Drawable imageNamed(String name) { return drawableNamed(name); }
    public static Drawable rawIcon(String name) { return drawableNamed(name); }
    public static Drawable loadImage(String name) { return drawableNamed(name); }

    /** Sized to the given height in dp, or as it comes for a height of 0 or less. */
    public static Drawable drawableNamed(int height, String name) {
        Drawable d = drawableNamed(name);
        if (d != null && height > 0) {
            int h = Math.round(height * density);
            int w = d.getIntrinsicHeight() > 0 ? h * d.getIntrinsicWidth() / d.getIntrinsicHeight() : h;
            d.setBounds(0, 0, w, h);
        }
        return d;
    }

    /** Drawn once into a bitmap, so it scales as a picture. */
    public static Drawable renderedDrawable(String name) {
        int id = resourceId(name);
        if (id == 0) return null;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        return bitmap != null ? new BitmapDrawable(resources, bitmap) : drawableNamed(name);
    }

    /** The drawable tinted with the colour resource. */
    public static Drawable tintedDrawable(int drawableId, int colorId) {
        return tint(ContextCompat.getDrawable(context, drawableId), ContextCompat.getColor(context, colorId));
    }
    /** The named drawable tinted with the colour resource. */
    public static Drawable tintedImage(int colorId, String name) {
        return tint(drawableNamed(name), ContextCompat.getColor(context, colorId));
    }
    /** The named drawable tinted with the colour value. */
    public static Drawable tintedIcon(int color, String name) { return tint(drawableNamed(name), color); }

    private static Drawable tint(Drawable d, int color) {
        if (d == null) return null;
        d = DrawableCompat.wrap(d.mutate());
        DrawableCompat.setTint(d, color);
        return d;
    }

    /** A lift type's name from the resort's "liftTypes", else the type as a title. */
    public static String typeName(String type) {
        DataMap names = trackSettings.getResort().getMap("liftTypes");
        String name = names == null ? null : names.getString(type);
        return name != null ? name : ApiUtils.formatTitle(type);
    }

    // Settings and storage

    /** A setting from the server's configuration, else from the resort's property list. */
    private static DataMap settingsWith(String key) {
        return configDictionary != null && configDictionary.containsKey(key) ? configDictionary : trackSettings.getResort();
    }

    /** Applies the resort's settings and the server's configuration to the feature flags. */
    public static void refreshSettings() {
        stravaEnabled = settingsWith("stravaEnabled").getBoolean("stravaEnabled");
        leaderboardEnabled = settingsWith("leaderboardEnabled").getBoolean("leaderboardEnabled");
        speedEnabled = settingsWith("speedEnabled").getBoolean("speedEnabled");
        hideSpeeds = !speedEnabled;
        storeId = settingsWith("storeId").getString("storeId");
        if (storeId == null) storeId = packageName;
        appTitle = settingsWith("appTitle").getString("appTitle");
        if (appTitle == null) appTitle = appName;
        String accent = settingsWith("accentColor").getString("accentColor");
        if (accent != null) theme.accentColor = ApiUtils.parseColor(accent);
    }

    /** Stores the track storage choice ("RT-UseCloud") and starts syncing with it. */
    public static void setCloudStorage(int mode) {
        AppPrefs.putString("RT-UseCloud", Integer.toString(mode));
        startCloudSync(mode);
    }

    /**
     * Cloud storage is a sign-in service that is not to be had here, so every mode keeps the logs
     * on this device.
     */
    public static void startCloudSync(int mode) {
        AppPrefs.putString("RT-UseCloud", "0");
    }

    /** Runs the target's pending work, for a target that has any. */
    public static void runAction(Object target) {
        if (target instanceof Runnable) handler.post((Runnable) target);
    }

    // The app token and the server's configuration

    /** Those waiting for the token request under way. */
    private static final List<Callback> tokenWaiters = new ArrayList<>();

    /**
     * Renews the app token when forced, missing or expired, then tells the callback (which may
     * be null); while a renewal is under way, callers wait for its answer.
     */
    public static void renewAppToken(boolean force, Callback callback) {
        if (!force && !tokenExpired()) {
            if (callback != null) callback.onResult(null, null);
            return;
        }
        if (callback != null) tokenWaiters.add(callback);
        if (pendingTokenRequest != null) return;
        Request request = new Request.Builder().url(baseUrl + "token")
                .post(new FormBody.Builder().add("resort", String.valueOf(masterId)).add("platform", "android").build()).build();
        Callback answer = (result, error) -> {
            List<Callback> waiting = new ArrayList<>(tokenWaiters);
            tokenWaiters.clear();
            for (Callback c : waiting) c.onResult(result, error);
        };
        pendingTokenRequest = HttpClient.enqueue(request, new TaggedCallback(answer, 0));
    }

    private static boolean tokenExpired() {
        String token = AppPrefs.getString("RT-AppAuthToken"), expiration = AppPrefs.getString("RT-AppAuthTokenDate");
        try {
            return token == null || expiration == null || OffsetDateTime.parse(expiration).toInstant().toEpochMilli() < System.currentTimeMillis();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Stores the configuration the server sent and applies it. */
    public static void handleResponse(String json) {
        DataMap dictionary = (DataMap) ApiUtils.parseDataMap(json);
        if (dictionary == null) return;
        configDictionary = dictionary;
        AppPrefs.putString("RT-ConfigurationDictionary", json);
        refreshSettings();
    }

    /**
     * Makes sure of the app token and asks the server for its configuration. The listener hears
     * when the token is settled.
     */
    public static void initialize(boolean force, OnCompleteListener<Object> listener) {
        TaskCompletionSource<Object> done = new TaskCompletionSource<>();
        done.getTask().addOnCompleteListener(listener);
        renewAppToken(force, (result, error) -> {
            if (error != null) done.trySetException(error); else done.trySetResult(null);
        });
        if (activeRequest == null) {
            Request request = new Request.Builder().url(baseUrl + "config?resort=" + masterId).build();
            activeRequest = HttpClient.enqueue(request, new CallbackAdapter(new ResultCallback(1)));
        }
        // The managers load their reports on the foreground and network broadcasts from now on.
        AppSession.getInstance();
        TrailsFeature.getInstance();
        ForecastManager.getInstance();
        CamsManager.getInstance();
        EventManager.getInstance();
        ContactsSync.getInstance();
        NoticeChecker.getInstance();
        PushState.getInstance();
        TicketStore.getInstance();
        LeaderboardService.getInstance();
        LocationSyncWorker.getInstance();
        TrackingController.getInstance();
    }

    /** 3D maps need AR support, which may take a moment to be known. */
    public static void initGraphics() {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context);
        if (availability.isTransient()) handler.postDelayed(AppContext::initGraphics, 200);
        supports3d = availability.isSupported();
    }
}
