/*
 * Shows the trails report as a grouped list: section 0 holds one status row, and each later
 * section lists the "trails" of one entry of trailGroups. onCreate takes the groups from the
 * shared TrailsFeature and gives the base class an intent filter for the trails-updated action
 * along with a receiver. The refresh menu item asks the feature to fetch again while progress
 * shows, and tapping a trail pushes its profile.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welriria.SNT.R;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.TrailsFeature;
import data.DataList;
import data.DataMap;

/**
 * The trails report: the open and groomed counts first, then a section for each trail group. A
 * trail opens its profile.
 */
public class TrailViewController extends GroupedListController {

    /** Kinds past 16 are the trail screen's. */
    private final BroadcastReceiver receiver = new ControllerReceiver(this, 17);
    /**
     * Each item is a map with "groupName" and a "trails" list. The section counts call size() on
     * it, so it must be set before the list is built.
     */
    public DataList trailGroups;

    public void setTrailGroups(DataList groups) {
        trailGroups = groups;
        dataUpdated();
    }

    public DataMap trailAt(IndexPath ip) {
        // Sections are shifted by one for the status row, so section 2, row 3 reads item 3 of
        // group 1's trails.
        return (DataMap) ((DataMap) trailGroups.get(ip.section - 1)).getList("trails").get(ip.row);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        lFilter = new IntentFilter(TrailsFeature.trailsUpdatedAction);
        lReceiver = receiver;
        trailGroups = TrailsFeature.shared().trailGroups;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.generalrefresh_main, menu);
        host.configureMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_generalrefresh) {
            AppContext.showProgress("");
            TrailsFeature.shared().fetchTrails(true);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Clears the progress shown by a refresh, so it does not stay up once the screen leaves.
        AppContext.showProgress(null);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppContext.trackEvent("Report", "Trails");
    }

    @Override
    public int numberOfSections() {
        return 1 + trailGroups.size();
    }

    @Override
    public int numberOfRowsInSection(int section) {
        return section == 0 ? 1 : ((DataMap) trailGroups.get(section - 1)).getList("trails").size();
    }

    @Override
    public int viewTypeAt(IndexPath path) {
        // Type 1 marks only the status row; holderForType gives it the sectioned header layout and
        // gives every trail a LiftCellHolder.
        return path.section == 0 ? 1 : 0;
    }

    @Override
    public BaseCellViewHolder holderForType(int type) {
        if (type == 1) return new TrailStatusHolder(this, vInflater.inflate(R.layout.listheader_sectioned, recyclerView, false));
        return new LiftCellHolder(this, 2);
    }

    @Override
    public String titleForHeaderInSection(int section) {
        return section == 0 ? null : ((DataMap) trailGroups.get(section - 1)).getString("groupName");
    }

    @Override
    public void tappedAt(IndexPath path) {
        // The status row has no trail to open.
        if (path.section == 0) return;
        DataMap trail = trailAt(path);
        host.pushFragment(new TrailProfileController(trail), ApiUtils.formatTitle(trail.getString("name")));
    }
}
