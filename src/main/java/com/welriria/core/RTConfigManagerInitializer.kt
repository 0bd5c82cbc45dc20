/*
 * Runs once at process start to fill the shared AppContext statics that the rest of the app reads:
 * the context and system services, resort flags, preferences, the shared OkHttp client, resort
 * time zone and season, and the Firebase handles. create works in order, and later steps read
 * fields that earlier steps set: resortId comes before the feature flags, versionCode comes before
 * the upgrade check, and filesDir comes before the HTTP cache. On the first start after the stored
 * version changes, saved preferences are cleared, the HTTP cache is emptied and
 * TrackSettings.isVersionChanged is set, which later forces the active season to be recomputed.
 * Remote config and AppContext.initialize both finish asynchronously through listeners, so create
 * returns before they complete.
 */
package com.welriria.core

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.startup.Initializer

import data.DataMap
import data.StringAttribute

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.welriria.SNT.R
import com.welriria.apis.SettingsFragment
import com.welriria.app.AppManager.MainReceiver

import java.io.File
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.Date
import java.util.TimeZone
import java.util.logging.Level
import java.util.logging.Logger

import callbacks.CompletionListener

import okhttp3.Cache
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

import common.ApiInterceptor
import app.account.ApiUtils
import app.account.AppContext
import app.account.AppPrefs
import app.account.DateUtils
import app.account.HttpClient
import app.account.TrackSettings

import kotlin.math.abs
import kotlin.math.cos

/**
 * Sets up the shared AppContext, preferences, networking and Firebase at startup.
 */
class RTConfigManagerInitializer : Initializer<Any> {
    /**
     * With no dependencies, androidx.startup can run this initializer without first running any
     * other.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    /**
     * The annotation only exposes these checked exceptions to Java callers; Kotlin does not
     * require callers to catch them.
     */
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    override fun create(context: Context): Any {
        // The statics are set inside also, so they exist before any later step reads them; the
        // same object is both the process lifecycle observer and the activity lifecycle callback,
        // and the cast assumes the given context is the Application.
        val appContext = AppContext(context).also {
            AppContext.instance = it
            AppContext.context = context
            AppContext.resources = context.resources
            AppContext.packageName = it.packageName
            ProcessLifecycleOwner.get().lifecycle.addObserver(it)
            (AppContext.context as Application).registerActivityLifecycleCallbacks(it)
            val displayMetrics = it.resources.displayMetrics
            AppContext.density = displayMetrics.density
            AppContext.screenWidth = displayMetrics.widthPixels
            AppContext.broadcastManager = LocalBroadcastManager.getInstance(AppContext.context)
            AppContext.connectivityManager =
                it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            AppContext.networkStatus = AppContext.loadNetworkStatus()

            // MainReceiver registration
            val receiver = MainReceiver()
            // The receiver is registered with LocalBroadcastManager, so it only gets intents sent
            // through that manager in this process.
            val filter = IntentFilter("android.app.action.APP_BLOCK_STATE_CHANGED").apply {
                addAction(SettingsFragment.settingsChangedAction)
                addAction("com.welriria.action.startLogging")
                addAction("com.welriria.action.stopLogging")
                addAction("com.welriria.action.resumeLogging")
            }
            AppContext.broadcastManager.registerReceiver(receiver, filter)
        }

        // === Resort id ===
        val resortName = appContext.getString(R.string.app_enum) ?: throw NullPointerException("Name is null")
        // A resource name with no branch throws IllegalArgumentException and aborts startup; for
        // example "STOWE" gives 15.
        AppContext.resortId = when (resortName) {
            "NO_RESORT" -> 1
            "JH" -> 2
            "SMUGGS" -> 3
            "MAMMOTH" -> 4
            "PERISHER" -> 5
            "HOTHAM" -> 6
            "BULLER" -> 7
            "SUGARBUSH" -> 8
            "MTSNOW" -> 9
            "STEVENSPASS" -> 10
            "FSJH" -> 11
            "CRYSTAL" -> 12
            "FALLSCREEK" -> 13
            "STEAMBOAT" -> 14
            "STOWE" -> 15
            "SNOWKING" -> 16
            "SUNSHINE" -> 17
            "RUSSELLLANDS" -> 18
            "THREDBO" -> 19
            "TELLURIDE" -> 20
            "YELLOWSTONE" -> 21
            "PGRWINTERGREEN" -> 22
            "PGRWISP" -> 23
            "PGRMTWASHINGTON" -> 24
            "PGRPOWDERHORN" -> 25
            "PGRRAGGEDMTN" -> 26
            "PGRJAYPEAK" -> 27
            "CRANMORE" -> 28
            else -> throw IllegalArgumentException("No enum constant com.welriria.app.ResortID.$resortName")
        }
        val activityManager = AppContext.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // glEsVersion is a string such as "3.2", which parses to 3.2 and passes; a failure inside
        // initGraphics is swallowed, so startup goes on without it.
        if (activityManager.deviceConfigurationInfo.glEsVersion.toDouble() >= 3.0) {
            try {
                AppContext.initGraphics()
            } catch (e: Exception) {
            }
        }

        // === Feature flags per resort ===
        AppContext.baseUrl = "https://api.welriria.com/api/v1/"
        // Resort 18 hides prices, snow, map and alerts, but it is still in the weather list below.
        AppContext.showPrices = AppContext.resortId != 18
        AppContext.showSnow = AppContext.resortId != 18
        AppContext.showRatings = AppContext.resortId == 2 || AppContext.resortId == 5 || AppContext.resortId == 13 ||
                AppContext.resortId == 6 || AppContext.resortId == 20 || AppContext.resortId == 24 ||
                AppContext.resortId == 25 || AppContext.resortId == 26 || AppContext.resortId == 22 || AppContext.resortId == 23
        AppContext.showMap = AppContext.resortId != 18
        AppContext.showLogo = true
        AppContext.showWeather = AppContext.resortId == 2 || AppContext.resortId == 17 || AppContext.resortId == 3 ||
                AppContext.resortId == 21 || AppContext.resortId == 25 || AppContext.resortId == 24 || AppContext.resortId == 26 ||
                AppContext.resortId == 22 || AppContext.resortId == 23 || AppContext.resortId == 27 || AppContext.resortId == 16 ||
                AppContext.resortId == 20 || AppContext.resortId == 18 || AppContext.resortId == 7 || AppContext.resortId == 19 ||
                AppContext.resortId == 5 || AppContext.resortId == 13 || AppContext.resortId == 6 || AppContext.resortId == 28
        AppContext.showAlerts = AppContext.resortId != 18
        AppContext.urlScheme = appContext.getString(R.string.app_urlScheme)
        AppContext.masterId = appContext.getString(R.string.masterID)

        // === Preferences and Registration ===
        PreferenceManager.setDefaultValues(context, R.xml.preferences_main, true)
        PreferenceManager.setDefaultValues(context, R.xml.preferences_track, true)
        PreferenceManager.setDefaultValues(context, R.xml.preferences_refresh, true)
        AppPrefs.registerKey("RT-LeaderboardHideUserName", "LeaderParameters")
        AppPrefs.registerKey("RT-StravaWinterSportType", "StravaWinterParameters")
        AppPrefs.registerKey("RT-StravaSummerSportType", "StravaSummerParameters")

        // === InResort notification pref ===
        val prefs = AppPrefs.sharedPrefs
        // These three keys are written only when absent; for example, the check date is set to now
        // plus 300000 ms, which is five minutes.
        if (!prefs.contains("RT-InResortPushAllowed")) AppPrefs.putBoolean("RT-InResortPushAllowed", true)
        if (!prefs.contains("RT-CurrentNotificationStatus")) AppPrefs.putInt(1, "RT-CurrentNotificationStatus")
        if (!prefs.contains("RT-NotificationCheckDate")) {
            AppPrefs.putDate("RT-NotificationCheckDate", Date(System.currentTimeMillis() + 5 * 60 * 1000L))
        }

        // === Device and package info ===
        ApiUtils.useMetric = AppPrefs.getBoolean("RT-DisplayMetric")
        val packageManager = appContext.packageManager
        // A device counts as a tablet if it has a telephony service but no voice or no SIM, or if
        // it is wider than 600 dp; for example, 1600 px at density 2 is 800 dp, so it is a tablet.
        val telephonyManager = AppContext.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        AppContext.isTablet = (telephonyManager != null && (!telephonyManager.isVoiceCapable || telephonyManager.simState == TelephonyManager.SIM_STATE_ABSENT)) ||
                (AppContext.screenWidth / AppContext.density > 600)
        try {
            val packageInfo = packageManager.getPackageInfo(AppContext.packageName, PackageManager.GET_META_DATA)
            AppContext.versionName = packageInfo.versionName
            // longVersionCode is narrowed to Int, which keeps the value as long as it fits in 32
            // bits.
            AppContext.versionCode = packageInfo.longVersionCode.toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            // Only versionName gets a fallback; versionCode keeps whatever value it already had.
            AppContext.versionName = "Unknown"
        }
        AppContext.filesDir = appContext.filesDir

        // === HTTP client ===
        val httpClient = HttpClient()
        // Each start creates a fresh HttpClient wrapper, but the OkHttp instance inside it is
        // built only once per process because of the null check.
        httpClient.entries = mutableListOf()
        if (HttpClient.okHttp == null) {
            val httpCacheDirectory = File(AppContext.filesDir.path, "okhttp3Cache").apply { if (!exists()) mkdir() }
            // The disk cache is capped at 10 × 1024 × 1024 = 10485760 bytes in a subfolder of
            // filesDir; mkdir creates only that last folder.
            val cache = Cache(httpCacheDirectory, 10L * 1024 * 1024)

            // First spec, with every TLS version and cipher suite enabled
            val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .allEnabledTlsVersions().allEnabledCipherSuites().build()

            // Second spec, also with every TLS version and cipher suite enabled
            val secondSpec = ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .allEnabledTlsVersions().allEnabledCipherSuites().build()

            val clientBuilder = OkHttpClient.Builder()
            // Having CLEARTEXT in the list lets the client make plain http requests as well as TLS
            // ones.
            clientBuilder.connectionSpecs(Arrays.asList(spec, secondSpec, ConnectionSpec.CLEARTEXT))
            // As a network interceptor, ApiInterceptor runs only for requests that reach the
            // network, not for responses served from the cache.
            clientBuilder.addNetworkInterceptor(ApiInterceptor())
            clientBuilder.cache(cache)
            // The limit is changed after build on the client's own dispatcher, so it applies to
            // this client.
            HttpClient.okHttp = clientBuilder.build()
            // Up to 12 requests at once to one host, above OkHttp's default of 5.
            HttpClient.okHttp.dispatcher.maxRequestsPerHost = 12
            Logger.getLogger(OkHttpClient::class.java.name).level = Level.FINE
        }
        AppContext.httpClient = httpClient
        // Runs on first launch after an install or upgrade. The preferences stored before this start
        // are wiped (the defaults written above stay) and review prompts are rescheduled.
        if (AppPrefs.getInt("RT-CurrentAppVersion") != AppContext.versionCode) {
            // The new version code is stored right after clear, so the next start with the same
            // code skips this block.
            AppPrefs.clear()
            AppPrefs.putInt(AppContext.versionCode, "RT-CurrentAppVersion")
            try {
                // If emptying the cache throws, the error is printed and the upgrade steps
                // continue.
                HttpClient.okHttp.cache?.evictAll()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            TrackSettings.isVersionChanged = true
            val lastReviewDate = (AppPrefs.getDate("RT-LastReviewedDate"))
            if (lastReviewDate != null) {
                // The stored review date is dropped only when that date plus reviewInterval × 60
                // is already in the past.
                if (((AppContext.reviewInterval * 60L) + lastReviewDate.getTime()) < System.currentTimeMillis()) AppPrefs.remove("RT-LastReviewedDate")
            }
            AppPrefs.remove("RT-DeclinedToRate")
            // The next review check is set to now plus three times reviewInterval.
            AppPrefs.putDate("RT-ReviewCheckDate", Date(System.currentTimeMillis() + AppContext.reviewInterval * 3L))
        }

        // === Configuration and resort settings ===
        AppContext.configDictionary = ApiUtils.parseDataMap(AppPrefs.getJson("RT-ConfigurationDictionary")) as DataMap?
        if (AppContext.configDictionary == null) AppContext.configDictionary = DataMap()
        val settings = TrackSettings()
        // The cast is non-null, so a missing Resort map makes create throw here.
        settings.resort = ApiUtils.loadDataMap(null, "Resort") as DataMap
        settings.seasonsEnabled = settings.resort!!.getFlag("seasonsEnabled")
        settings.logoEnabled = settings.resort!!.getFlag("logoEnabled")
        settings.hemisphere = settings.resort!!.getFlag("hemisphere")
        // Java's getTimeZone returns GMT for an unknown ID; setDefault changes the default time
        // zone for the whole process.
        val tz = TimeZone.getTimeZone(settings.resort!!.getText("timeZone"))
        TimeZone.setDefault(tz)
        settings.zoneId = tz.toZoneId()
        DateUtils.zone = tz.toZoneId()
        ApiUtils.calendar.setTimeZone(tz)
        // One degree of latitude is taken as 111111 m, scaled by cos(latitude) for longitude; for
        // example, at latitude 60 this gives 111111 × 0.5 = 55555.5.
        settings.metersPerDegree = abs((111111.0 * cos(Math.toRadians((settings.resort!!.getAttribute("latitude") as StringAttribute).asDouble()))))
        if (TrackSettings.isVersionChanged) {
            // After an upgrade, the active season is overwritten with the computed one, written as
            // "1" or "0".
            AppPrefs.sharedPrefs.edit().putString("RT-ActiveSeason", if (settings.computeSeason()) "1" else "0").apply()
        }
        settings.applySeason()
        AppContext.trackSettings = settings
        // All four aliases point to the same TrackSettings object.
        AppContext.resort = settings; AppContext.resortInfo = settings; AppContext.settings = settings; AppContext.config = settings
        if (settings.storedSeason != settings.computeSeason()) {
            if (!AppPrefs.getBoolean("RT-ManualSeasonChange")) {
                // If the stored season does not match the computed one and the user never chose a
                // season by hand, the negation of storedSeason is written and applied again.
                AppPrefs.sharedPrefs.edit().putString("RT-ActiveSeason", if (!AppContext.trackSettings.storedSeason) "1" else "0").apply()
                AppContext.trackSettings.applySeason()
            }
        }

        AppContext.refreshSettings()

        try {
            // If registering the callback throws, the error is printed and startup continues
            // without it.
            AppContext.connectivityManager.registerDefaultNetworkCallback(AppContext.networkCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        AppContext.appName = appContext.getString(R.string.app_name)
        ApiUtils.initialize()

        // === Firebase ===
        val configFetcher = FirebaseRemoteConfig.getInstance()
        AppContext.messaging = FirebaseMessaging.getInstance()
        AppContext.auth = FirebaseAuth.getInstance()
        // Analytics collection follows the stored RT-AnalyticsAllowed preference.
        AppContext.analytics = FirebaseAnalytics.getInstance(appContext).apply {
            setAnalyticsCollectionEnabled(AppPrefs.getBoolean("RT-AnalyticsAllowed"))
        }

        // fetchAndActivate is asynchronous; its result goes to the listener later, and create does
        // not wait for it.
        configFetcher.fetchAndActivate().addOnCompleteListener(CompletionListener(22))

        AppContext.initialize(false, CompletionListener(23))
        // androidx.startup keeps this returned AppContext as the initializer's result.
        return appContext
    }
}
