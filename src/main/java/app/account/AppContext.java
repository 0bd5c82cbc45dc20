package app.account;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

/**
 * The app's shared context and state, created at startup by RTConfigManagerInitializer.
 */
public class AppContext extends ContextWrapper {
    public static AppContext instance;
    public static Context context;
    public static Resources resources;

    public AppContext(Context base) {
        super(base);
        AppPrefs.sharedPrefs = AppPrefs.prefs = PreferenceManager.getDefaultSharedPreferences(base);
    }
}
