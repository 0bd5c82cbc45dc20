package run;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.startup.AppInitializer;

import java.lang.reflect.Field;

/**
 * The device's part when the app's process starts: it creates the content providers the manifest
 * declares, in order, as Android does (androidx.startup's provider runs the app's start). Every
 * test and the start runner get it through robolectric.properties.
 */
public class HostApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // A new process starts androidx.startup afresh; in the test JVM its singleton would
            // outlive the last test's app and skip the start as already done.
            Field startup = AppInitializer.class.getDeclaredField("sInstance");
            startup.setAccessible(true);
            startup.set(null, null);
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                // attachInfo creates the provider in this application, as Android does.
                ((ContentProvider) Class.forName(provider.name).getDeclaredConstructor().newInstance()).attachInfo(this, provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
