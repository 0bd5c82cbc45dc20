package com.welriria.apis;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.welriria.SNT.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import app.account.AppContext;
import app.account.AppPrefs;
import app.account.LeaderboardService;
import app.account.LocationMonitor;
import app.account.ProviderHolder;
import app.account.TrackingController;
import core.TrackStore;
import data.DataList;
import data.DataMap;

/**
 * The track screen. Its sections come from the resort's "trackSections", each named by its
 * "identifier": track_banner (the banner), track_today (today's figures and the tracking switch),
 * track_switch (the switch alone), track_signin (the account header), track_milestones and
 * track_campaigns (the leaderboard's achievements), track_logs (the season's summary and a row
 * per day), and any other section lists its "rows" (cellIdentifier leaderboard or tips). A
 * section's "header" map gives its header; "collapsible" sections open and close from it.
 */
public class TrackViewController extends GroupedListController {
    // Row types
    static final int BANNER = 0, TODAY = 1, SWITCH = 2, LINK = 3, ACHIEVEMENT = 4, SUMMARY = 5, DAY = 6, SUBHEADING = 7;
    // Header types
    static final int SIGNIN_HEADER = -1, LOG_HEADER = -2, SECTION_HEADER = -3;

    /** The sections shown: leaderboard sections only while the leaderboard is enabled. */
    public final ArrayList<DataMap> sections = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        isGrouped = true;
        for (Object o : ((DataList) AppContext.resort.config.get("trackSections")).items) {
            DataMap section = (DataMap) o;
            if (AppContext.leaderboardEnabled || !section.getBoolean("leaderboard")) sections.add(section);
        }
        lFilter = new IntentFilter(TrackingController.trackingChangedAction);
        lFilter.addAction(ProviderHolder.providerChangedAction);
        lFilter.addAction(LeaderboardService.accountChangedAction);
        lFilter.addAction(LeaderboardService.achievementsUpdatedAction);
        lFilter.addAction(LeaderboardService.trackRowUpdatedAction);
        lFilter.addAction(SettingsFragment.settingsChangedAction);
        lReceiver = new ControllerReceiver(this, 2);
        // The battery and Battery Saver rules start with the tracking controller.
        TrackingController.getInstance();
        ProviderHolder.shared.reload();
        // A season chosen in the menu, and a log detail closed (its runs may have changed).
        SwipeResultListener resultListener = new SwipeResultListener(this, 0);
        getParentFragmentManager().setFragmentResultListener("ChoiceListController", this, resultListener);
        getParentFragmentManager().setFragmentResultListener("TrackDetailController", this, resultListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View v = super.onCreateView(inflater, container, savedState);
        // Collapsible sections start open unless "collapsed".
        for (int i = 0; i < sections.size(); i++) collapsibleSections[i] = !sections.get(i).getBoolean("collapsed");
        rootAdapter.rebuildIndex();
        rootAdapter.notifyDataSetChanged();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        AppContext.logEvent("Activity", "Tracks");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldRefreshLeaderboard(this)) LeaderboardService.getInstance().fetchAchievements();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, R.id.trackSeasonMenu, Menu.NONE, "Season").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.trackSeasonMenu) return super.onOptionsItemSelected(item);
        // The choice is stored under "RT-LogSeasonYearIndex" and comes back as a fragment result.
        DataMap choices = new DataMap();
        DataMap names = ProviderHolder.periodNames();
        choices.put("Track Log Season", "name");
        choices.put("RT-LogSeasonYearIndex", "defaultKey");
        choices.put(Math.min(AppPrefs.getInt("RT-LogSeasonYearIndex"), names.size() - 1), "state");
        choices.put(names, "values");
        host.showFragment(new ListDialogFragment(choices, null), "dialog");
        return true;
    }

    // Sections and rows

    /** The section's configuration. */
    public static DataMap sectionData(TrackViewController c, int section) { return c.sections.get(section); }
    public static DataMap getSection(TrackViewController c, int section) { return sectionData(c, section); }

    /** The index of the section with that identifier, or -1. */
    public static int sectionIndex(TrackViewController c, String identifier) {
        for (int i = 0; i < c.sections.size(); i++) if (identifier.equals(c.sections.get(i).getString("identifier"))) return i;
        return -1;
    }

    /** A row's configuration: its entry of the section's "rows", else the section's "summary" or the section itself. */
    public static DataMap rowData(TrackViewController c, IndexPath ip) {
        DataMap section = sectionData(c, ip.section);
        DataList rows = section.getList("rows");
        if (rows != null && ip.row < rows.size()) return rows.getMap(ip.row);
        DataMap summary = section.getMap("summary");
        return summary != null ? summary : section;
    }
    public static DataMap rowDictionary(TrackViewController c, IndexPath ip) { return rowData(c, ip); }
    public static DataMap dictionaryAt(TrackViewController c, IndexPath ip) { return rowData(c, ip); }

    /** The logs section has no summary row when it says "hideSummary", or has no days. */
    public static boolean isSummaryHidden(TrackViewController c) {
        int logs = sectionIndex(c, "track_logs");
        return logs < 0 || sectionData(c, logs).getBoolean("hideSummary") || TrackStore.current.days().size() == 0;
    }

    /** Day rows have a 2D map button when the logs section asks for it ("show2dMap"). */
    public static boolean shows2d(TrackViewController c) {
        int logs = sectionIndex(c, "track_logs");
        return AppContext.showMap && logs >= 0 && sectionData(c, logs).getBoolean("show2dMap");
    }

    /** Whether the screen shows what the leaderboard account brings (milestones, campaigns). */
    public static boolean shouldRefreshLeaderboard(TrackViewController c) {
        return AppContext.leaderboardEnabled && (sectionIndex(c, "track_milestones") >= 0 || sectionIndex(c, "track_campaigns") >= 0);
    }

    /**
     * Whether tracking may be switched on: not with Battery Saver on or the battery below the
     * chosen level, and only with the location permission (asked for here) and the GPS on.
     */
    public static boolean canEnableTracking(TrackViewController c, SwitchCompat trackSwitch) {
        PowerManager powerManager = (PowerManager) AppContext.context.getSystemService(Context.POWER_SERVICE);
        TrackingController tracking = TrackingController.getInstance();
        if (powerManager.isPowerSaveMode() || powerManager.getLocationPowerSaveMode() > 0) {
            AppContext.showAlert(0, "Tracking", "Battery Saver is on. Tracking and sharing are disabled when Battery Saver is on.");
            return false;
        }
        if (tracking.batteryLevel < tracking.batteryMode) {
            AppContext.showAlert(0, "Tracking", "The battery is too low for tracking. Charge it, or lower the battery level in Settings.");
            return false;
        }
        if (LocationMonitor.getInstance().locationPermission != PackageManager.PERMISSION_GRANTED) {
            c.host.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            return false;
        }
        if (!LocationMonitor.isEnabled()) {
            AppContext.showAlert(0, "Tracking", "Location is off. Turn on location in the system settings to track.");
            return false;
        }
        return true;
    }
    public static boolean canTrack(TrackViewController c, SwitchCompat trackSwitch) { return canEnableTracking(c, trackSwitch); }

    @Override
    public int numberOfSections() { return sections.size(); }

    @Override
    public int numberOfRowsInSection(int section) {
        DataMap data = sections.get(section);
        if (data.getBoolean("collapsible") && !collapsibleSections[section]) return 0;
        switch (String.valueOf(data.getString("identifier"))) {
            case "track_banner":
            case "track_switch": return 1;
            case "track_signin": return 0;
            case "track_milestones": return LeaderboardService.getInstance().achievements.size();
            case "track_campaigns": return LeaderboardService.getInstance().campaigns.size();
            case "track_logs": return TrackStore.current.days().size() + (isSummaryHidden(this) ? 0 : 1);
            default: {
                DataList rows = data.getList("rows");
                return rows != null ? rows.size() : 0;
            }
        }
    }

    @Override
    public int viewTypeAt(IndexPath ip) {
        switch (String.valueOf(sections.get(ip.section).getString("identifier"))) {
            case "track_banner": return BANNER;
            case "track_today": return TODAY;
            case "track_switch": return SWITCH;
            case "track_milestones":
            case "track_campaigns": return ACHIEVEMENT;
            case "track_logs": return ip.row == 0 && !isSummaryHidden(this) ? SUMMARY : DAY;
            default: return "subheading".equals(rowData(this, ip).getString("cellIdentifier")) ? SUBHEADING : LINK;
        }
    }

    @Override
    public BaseCellViewHolder holderForType(int type) {
        switch (type) {
            case BANNER: return new TrackBannerCell(this);
            case TODAY: return new TrackTodayViewHolder(this);
            case SWITCH: return new TrackingSwitchHolder(this);
            case ACHIEVEMENT: return new AchievementRowHolder(this);
            case SUMMARY: return new TrackSummaryViewHolder(this);
            case DAY: return new RowHolder(this);
            case SUBHEADING: return new SectionHeaderHolder(this);
            default: return new SummaryRowHolder(this, 3);
        }
    }

    @Override
    public int headerTypeForSection(int section) {
        DataMap data = sections.get(section);
        if (data.getMap("header") == null) return AUTOMATICHEADER;
        if ("track_signin".equals(data.getString("identifier"))) return SIGNIN_HEADER;
        return "track_logs".equals(data.getString("identifier")) ? LOG_HEADER : SECTION_HEADER;
    }

    @Override
    public BaseCellViewHolder headerForType(int type) {
        if (type == SIGNIN_HEADER) return new SignInHeaderHolder(this);
        return new HeaderHolder(this, type == LOG_HEADER ? 1 : 0);
    }

    // Taps

    /** The day of a row of the logs section. */
    private DataMap dayAt(IndexPath ip) {
        return TrackStore.current.days().getMap(isSummaryHidden(this) ? ip.row : ip.row - 1);
    }

    private void showLog(DataMap day) {
        TrackDetailController detail = new TrackDetailController();
        detail.getArguments().putString("logName", day.getString("logName"));
        host.pushFragment(detail, TrackStore.titleFor(day));
    }

    @Override
    public void tappedAt(IndexPath ip) {
        switch (viewTypeAt(ip)) {
            case DAY:
                showLog(dayAt(ip));
                return;
            case ACHIEVEMENT: {
                boolean campaign = "track_campaigns".equals(sections.get(ip.section).getString("identifier"));
                DataMap record = (campaign ? LeaderboardService.getInstance().campaigns : LeaderboardService.getInstance().achievements).getMap(ip.row);
                AppContext.showNotice(0, record.getString("name"), record.getString("description"));
                return;
            }
            case LINK: {
                String identifier = rowData(this, ip).getString("cellIdentifier");
                if ("leaderboard".equals(identifier)) {
                    // The leaderboard is the screen of the menu's DateRangeDialog item.
                    for (Object item : host.viewItems.items) {
                        if ("DateRangeDialog".equals(((DataMap) item).getString("controllerName"))) {
                            host.handleItem((DataMap) item);
                            return;
                        }
                    }
                } else if ("tips".equals(identifier)) {
                    AppContext.showNotice(0, "Important Tips on Tracking", AppContext.resort.getResort().getString("trackTips"));
                }
                return;
            }
            default:
        }
    }

    @Override
    public void tappedAccessoryAt(IndexPath ip) {
        if (viewTypeAt(ip) == DAY) showLog(dayAt(ip));
    }

    @Override
    public void tappedButtonAt(IndexPath ip, String label) {
        if ("today".equals(label)) {
            DataMap today = TrackStore.current.load(TrackStore.nameFor(new java.util.Date()));
            if (today != null) showLog(today);
            else AppContext.showMessage(0, "No Tracks Recorded Today");
        } else if ("3d".equals(label)) {
            // The model (3D-Map.gltf) and its base image (TerrainBase.jpg) are read from the cache.
            File cacheDir = host.getCacheDir();
            try (InputStream in = host.getAssets().open("3D-Map.gltf");
                 FileOutputStream out = new FileOutputStream(new File(cacheDir, "3D-Map.gltf"))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (Exception e) {
                AppContext.showMessage(0, "Unable to Show the 3D Map");
                return;
            }
            TrackMapFragment.cacheDir = cacheDir;
            TrackMapFragment map = new TrackMapFragment();
            Bundle args = new Bundle();
            args.putString("logName", dayAt(ip).getString("logName"));
            args.putString("pageTitle", "3D Map");
            map.setArguments(args);
            host.pushFragment(map);
        } else if ("2d".equals(label)) {
            host.pushFragment(MapScrollViewController.newInstance(null, 0), "Trail Map");
        }
    }
}
