package app.account;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.welriria.app.AppManager;

/**
 * The device's location from Android's LocationManager (GPS), while tracking or sharing is on.
 * Each fix goes to today's log when tracking, and tells whether the device is at the resort.
 */
public final class LocationMonitor implements LocationListener {
    /** The index of the resort the device is at (0, there is one), or -1 when it is not at it. */
    public static int nearbyIndex = -1;
    private static LocationMonitor instance;

    /** ACCESS_FINE_LOCATION as last checked: PackageManager.PERMISSION_GRANTED or _DENIED. */
    public int locationPermission = PackageManager.PERMISSION_DENIED;
    public Location lastLocation;
    public boolean updating;

    /** The monitor, with the location permission checked again. */
    public static synchronized LocationMonitor getInstance() {
        if (instance == null) instance = new LocationMonitor();
        instance.locationPermission = ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.ACCESS_FINE_LOCATION);
        return instance;
    }

    private static LocationManager manager() {
        return (LocationManager) AppContext.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Whether the GPS is on in the system's settings. */
    public static boolean isEnabled() { return manager().isProviderEnabled(LocationManager.GPS_PROVIDER); }

    /** Updates run while tracking or sharing (mode bits 4 and 8) is on and the permission is given. */
    public void update(int mode) {
        if ((mode & 0xc) != 0 && locationPermission == PackageManager.PERMISSION_GRANTED) {
            if (!updating) {
                manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
                updating = true;
            }
        } else if (updating) {
            manager().removeUpdates(this);
            updating = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        // At the resort: within "nearbyRadius" metres (10 km without one) of its position.
        data.DataMap resort = AppContext.resort.getResort();
        double radius = resort.containsKey("nearbyRadius") ? resort.getNumber("nearbyRadius") : 10000;
        int wasNearby = nearbyIndex;
        nearbyIndex = ProviderHolder.distance(location.getLatitude(), location.getLongitude(),
                resort.getNumber("latitude"), resort.getNumber("longitude")) <= radius ? 0 : -1;
        TrackingController tracking = TrackingController.getInstance();
        if ((tracking.mode & 8) != 0) LocationSyncWorker.getInstance().postLocation(location.getLatitude(), location.getLongitude());
        if ((tracking.mode & AppManager.TRACKING) != 0) {
            ProviderHolder.shared.addLocation(location);
        } else if (nearbyIndex == 0 && wasNearby != 0) {
            // Sharing brought the device to the resort with tracking off: offer to start it.
            tracking.notify(4, AppContext.appTitle, "You are at " + AppContext.resort.displayName() + ". Start tracking?");
        }
    }
}
