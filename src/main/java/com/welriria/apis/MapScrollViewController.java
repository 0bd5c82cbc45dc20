/*
 * Builds the trail map screen. onCreateView gives the TrailMapView its image and bounds from the
 * resort and registers one receiver for the trail, lift, foreground, background, following, status
 * and contacts actions; onDestroyView unregisters it. showPaths and addPath project each trail's
 * points into mapView.paths, with a matching colour in pathColors, so the two lists stay
 * index-aligned. onResume starts GPS updates and onPause stops them, and each fix moves
 * mapView.here. Member markers come from LeaderboardService.sharingData.
 */
package com.welriria.apis;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welriria.SNT.R;

import app.account.AppContext;
import app.account.AppSession;
import app.account.ContactsSync;
import app.account.LeaderboardService;
import app.account.TrailsFeature;
import data.DataList;
import data.DataMap;
import ui.HostActivity;

import java.util.Locale;

/**
 * A map of the resort to pan around, with trail paths on it: mode 1 shows one trail's path (the
 * profile's), mode 0 every trail that has one, coloured open or closed. The device's place shows
 * while the app may read it, and the members of the group it is shared with at theirs. The menu
 * shares the location with one of the user's groups or stops sharing, and shows the device's place.
 */
public class MapScrollViewController extends Fragment implements LocationListener {

    public HostActivity host;
    public TrailMapView mapView;
    /** The map view that takes gestures, while the screen is in front. */
    public View activeView;
    /**
     * The trail shown in mode 1, set by newInstance and replaced by dataUpdated. Only mode is kept
     * in the arguments, so this field alone holds the profile.
     */
    public DataMap profile;
    /**
     * 0 shows all trails and 1 shows the profile's trail; the value is read from the arguments in
     * onCreate.
     */
    public int mode;
    /**
     * The last GPS fix, null until one arrives; the My Location alert reads it.
     */
    public Location location;
    private final BroadcastReceiver receiver = new ControllerReceiver(this, 1);

    /**
     * The arguments exist from construction, so newInstance can put mode in them.
     */
    public MapScrollViewController() {
        setArguments(new Bundle());
    }

    public static Fragment newInstance(DataMap profile, int mode) {
        MapScrollViewController controller = new MapScrollViewController();
        controller.profile = profile;
        // mode goes in the arguments, where onCreate reads it back.
        controller.getArguments().putInt("mode", mode);
        return controller;
    }

    public static Location getLocation(MapScrollViewController controller) {
        return controller.location;
    }

    /**
     * A subclass may give another layout, which must still hold an R.id.mapView of this view type.
     */
    protected int layoutId() {
        return R.layout.fragview_map;
    }

    /** The resort keys of this map: key + "Image" names its drawable and key + "Bounds" its edges. */
    protected String mapKey() {
        // With this key the resort's trailMapImage and trailMapBounds are read in onCreateView.
        return "trailMap";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (HostActivity) getActivity();
        mode = getArguments().getInt("mode");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layoutId(), container, false);
        mapView = v.findViewById(R.id.mapView);
        // The view reaches back to this controller through container.
        mapView.container = this;
        DataMap resort = AppContext.resort.getResort();
        mapView.image = AppContext.drawableNamed(resort.getString(mapKey() + "Image"));
        mapView.bounds = resort.getMap(mapKey() + "Bounds");
        IntentFilter filter = new IntentFilter(TrailsFeature.trailsUpdatedAction);
        filter.addAction(AppSession.liftsUpdatedAction);
        filter.addAction(".appToForeground");
        filter.addAction(".appToBackground");
        filter.addAction(LeaderboardService.followingChangedAction);
        filter.addAction(LeaderboardService.statusChangedAction);
        filter.addAction(ContactsSync.contactsUpdatedAction);
        AppContext.broadcastManager.registerReceiver(receiver, filter);
        // The path is placed once the view has its size.
        v.post(new UpdateRunnable(this, 0));
        // Member markers are placed now, without waiting for a broadcast.
        updateFollowingState();
        return v;
    }

    @Override
    public void onDestroyView() {
        AppContext.broadcastManager.unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // activeView is set only between resume and pause.
        activeView = mapView;
        // Location updates run only while the screen is resumed.
        onAppForeground(this);
    }

    @Override
    public void onPause() {
        activeView = null;
        onAppBackground(this);
        super.onPause();
    }

    /** Draws the paths and, in mode 1, centres the map on the trail. */
    public void updatePath() {
        showPaths();
        // Only the first path is used for centring; in mode 1 showPaths adds at most one path.
        if (mode == 1 && !mapView.paths.isEmpty()) {
            float[] points = mapView.paths.get(0);
            // A bounding box of the points, started from the first point so no sentinel values are
            // needed; x sits at even indices and y at odd ones.
            float left = points[0], right = points[0], top = points[1], bottom = points[1];
            for (int i = 0; i < points.length; i += 2) {
                left = Math.min(left, points[i]);
                right = Math.max(right, points[i]);
                top = Math.min(top, points[i + 1]);
                bottom = Math.max(bottom, points[i + 1]);
            }
            mapView.originX = mapView.originY = 0;
            // The offsets put the box's centre at the view's centre: in a 1000 by 800 view, a box
            // from x 100 to 300 and y 200 to 400 gives offsetX 500 - 200 = 300 and offsetY 400 -
            // 300 = 100.
            mapView.offsetX = mapView.getWidth() / 2f - (left + right) / 2;
            mapView.offsetY = mapView.getHeight() / 2f - (top + bottom) / 2;
        }
        TrailAnimator.advance(mapView);
    }

    /** A new trails report: the trail shown is taken from it again, by name. */
    public void dataUpdated() {
        if (mode == 1) {
            // Matched by name. When several trails share a name the last one wins, and with no
            // match the old profile stays.
            for (Object group : TrailsFeature.shared().trailGroups.items)
                for (Object trail : ((DataMap) group).getList("trails").items)
                    if (profile.getString("name").equals(((DataMap) trail).getString("name"))) profile = (DataMap) trail;
        }
        // Paths are rebuilt in both modes, since a status, and so a colour, may have changed.
        showPaths();
        TrailMapView.redraw(mapView);
    }

    /** Marks the shared group's members at their last positions (LeaderboardService.sharingData). */
    public void updateFollowingState() {
        // Both lists are cleared and filled in step, so index i of members and memberNames is the
        // same person.
        mapView.members.clear();
        mapView.memberNames.clear();
        DataMap sharing = LeaderboardService.shared().sharingData;
        // With no sharing data or no locations, the markers are just cleared.
        DataList locations = sharing == null ? null : sharing.getList("locations");
        for (int i = 0; locations != null && i < locations.size(); i++) {
            DataMap member = locations.getMap(i);
            mapView.members.add(mapView.project(member.getNumber("latitude"), member.getNumber("longitude")));
            mapView.memberNames.add(member.getString("display_name"));
        }
        TrailMapView.redraw(mapView);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Cleared first, so items from an earlier pass are not added twice.
        menu.clear();
        inflater.inflate(R.menu.map_sharing, menu);
        // Each group is an item whose id is its group_id; the group shared with is checked.
        SubMenu subMenu = menu.findItem(R.id.mapShare).getSubMenu();
        LeaderboardService service = LeaderboardService.shared();
        for (int i = 0; i < service.groups.size(); i++)
            subMenu.add(R.id.mapShareGroups, service.groups.getMap(i).getInt("group_id"), 0, service.groups.getMap(i).getString("group_name"));
        // The exclusive flag means checking one group unchecks the others.
        subMenu.setGroupCheckable(R.id.mapShareGroups, true, true);
        // The group is looked up by group_id, the same id its menu item was given above.
        if (service.sharingGroup != null) subMenu.findItem(service.sharingGroup.getInt("group_id")).setChecked(true);
        subMenu.findItem(R.id.mapShareStop).setVisible(service.sharingGroup != null);
        host.prepareMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.mapShareManage) {
            LeaderGroupController groups = new LeaderGroupController();
            groups.sharingMode = true;
            host.pushFragment(groups, "Location Sharing");
        } else if (item.getItemId() == R.id.mapShareStop) {
            LeaderboardService.shared().setSharingGroup(null);
        } else if (item.getGroupId() == R.id.mapShareGroups) {
            // A group item's id is a group_id, so it maps back to that group.
            LeaderboardService.shared().setSharingGroup(LeaderboardService.shared().groupForId(item.getItemId()));
        } else if (item.getItemId() == R.id.mapLocation) {
            AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.DialogTheme);
            builder.setTitle("My Location");
            // Six decimals in the US locale, so the decimal mark is always a dot: latitude 46.5
            // and longitude 7.25 show as 46.500000, 7.250000.
            builder.setMessage(location == null ? "Your location is not known yet."
                    : String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude()));
            builder.setPositiveButton("Open in Google Maps", new DialogClickListener(this, 5));
            builder.setNegativeButton("OK", null);
            host.showAlert(builder.create(), "LocationAlert", true, true);
        } else {
            // Items not handled here go to the Fragment default, which returns false.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showPaths() {
        mapView.paths.clear();
        mapView.pathColors.clear();
        // Mode 1 draws only the profile, while mode 0 walks every group's trails.
        if (mode == 1) addPath(profile);
        else {
            for (Object group : TrailsFeature.shared().trailGroups.items)
                for (Object trail : ((DataMap) group).getList("trails").items) addPath((DataMap) trail);
        }
    }

    /** A trail's "path" is a list of [latitude, longitude] points. */
    private void addPath(DataMap trail) {
        DataList path = trail.getList("path");
        // A trail with no path adds neither points nor a colour, so paths and pathColors stay
        // aligned.
        if (path == null) return;
        // Two floats per point: x at 2i and y at 2i + 1.
        float[] points = new float[path.size() * 2];
        for (int i = 0; i < path.size(); i++) {
            DataList point = (DataList) path.get(i);
            // Each point is a data.Number pair of latitude and longitude, which project turns into
            // map coordinates.
            PointF at = mapView.project(((data.Number) point.get(0)).doubleValue, ((data.Number) point.get(1)).doubleValue);
            points[2 * i] = at.x;
            points[2 * i + 1] = at.y;
        }
        mapView.paths.add(points);
        // Status 1 is open; any other value colours the path as closed.
        mapView.pathColors.add(ContextCompat.getColor(mapView.getContext(), trail.getInt("status") == 1 ? R.color.trailOpen : R.color.trailClosed));
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        this.location = location;
        // here is the projected spot for the device's place on the map.
        mapView.here = mapView.project(location.getLatitude(), location.getLongitude());
        TrailMapView.redraw(mapView);
    }

    /** The device's place is followed while the app is in front and may read it. */
    public static void onAppForeground(MapScrollViewController controller) {
        // Without fine location permission nothing is requested, and the shown place stays as it
        // was.
        if (!controller.host.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) return;
        LocationManager manager = (LocationManager) controller.host.getSystemService(Context.LOCATION_SERVICE);
        // GPS fixes come at most every 5000 ms and 10 m of movement, delivered to this
        // controller's onLocationChanged.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, controller);
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The last known fix shows at once instead of waiting for the first update.
        if (last != null) controller.onLocationChanged(last);
    }

    /**
     * Runs on every pause and removes this listener whether or not updates were requested.
     */
    public static void onAppBackground(MapScrollViewController controller) {
        ((LocationManager) controller.host.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(controller);
    }
}
